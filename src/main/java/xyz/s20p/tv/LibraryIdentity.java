/*
 * Derives match and sort keys from media library names. title removes leading language tags,
 * trailing quality tags and a trailing year, then lowercases the name and turns punctuation into
 * spaces. year and releaseDay produce integers from a release string or the name, releaseDay as
 * yyyymmdd. The order helpers turn future or year-only values into 0 so they sort as unknown. All
 * methods are static and keep no state.
 */
package xyz.s20p.tv;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LibraryIdentity {
    private static final Pattern WORDS = Pattern.compile("[^\\p{L}\\p{N}]+");
    private static final Pattern FULL_DATE = Pattern.compile("^((?:19|20)\\d{2})[-/](\\d{1,2})[-/](\\d{1,2})(?:[ T].*)?$");
    private static final Pattern DATE = Pattern.compile("(?:19|20)\\d{2}(?:[-/].*)?");
    private static final Pattern ENGLISH = Pattern.compile(".*\\b(EN|ENG|ENGLISH)\\s*[|:].*");
    private static final Pattern REGION = Pattern.compile("(?:US|USA|UK)\\s*[|:]\\s*");
    private static final Pattern PREFIX = Pattern.compile("(?i)^(?:(EN|ENG|ENGLISH|US|USA|UK|FR|FRENCH|ES|ESP|SPANISH|DE|GER|GERMAN|PT|POR|AR|ARA|TR|TUR|HI|HIN|IT|ITA|NL|DUTCH|RU|RUS)\\s*[|:]\\s*)+");
    private static final Pattern QUALITY = Pattern.compile("(?i)\\s*(?:\\[(?:4K|8K|UHD|FHD|SHD|HD|SD|1080P|720P|2160P)\\]|\\((?:4K|UHD|FHD|SHD|HD|SD|1080P|720P|2160P)\\))\\s*$");
    private static final Pattern YEAR = Pattern.compile("(?:\\((19\\d{2}|20\\d{2})\\)|\\[(19\\d{2}|20\\d{2})\\]|\\s+-\\s*(19\\d{2}|20\\d{2}))\\s*$");

    /**
     * Repeats until nothing changes, so stacked tags all go: "Film [HD] (4K)" first loses " (4K)",
     * then " [HD]".
     */
    static String withoutQuality(String name) { String old;
        do { old = name; name = QUALITY.matcher(name).replaceFirst(""); } while (!old.equals(name));
        return name.trim(); }

    /**
     * A release string that starts with 19xx or 20xx, alone or followed by - or /, wins. Otherwise
     * the year at the end of the name is used once quality tags are gone: "Film (1999) [HD]" gives
     * 1999. The result is 0 when neither is found.
     */
    static int year(String name, String date) {
        if (date != null && DATE.matcher(date).matches()) return Integer.parseInt(date.substring(0, 4));
        Matcher m = YEAR.matcher(withoutQuality(name == null ? "" : name));
        if (!m.find()) return 0;
        for (int i = 1; i <= 3; i++) if (m.group(i) != null) return Integer.parseInt(m.group(i));
        return 0;
    }

    /**
     * Example: "EN | Movie+ (2020) [HD]" becomes "movie plus". Quality tags are removed before the
     * year because YEAR matches only at the end of the string.
     */
    static String title(String name) {
        String value = name == null ? "" : name.trim();
        value = PREFIX.matcher(value).replaceFirst("");
        value = withoutQuality(value);
        value = YEAR.matcher(value).replaceFirst("").trim();
        boolean unicode = false;
        for (int i = 0; i < value.length(); i++) if (value.charAt(i) > 127) { unicode = true; break; }
        if (unicode) value = Normalizer.normalize(value, Normalizer.Form.NFKC);
        value = value.replace("+", " plus ").toLowerCase(Locale.US);
        return WORDS.matcher(value).replaceAll(" ").trim();
    }

    /** 2 for an English prefix, 1 for no prefix or a US/UK prefix, 0 otherwise. */
    static int english(String name) {
        String value = name == null ? "" : name.trim();
        Matcher m = PREFIX.matcher(value);
        if (!m.find()) return 1;
        // "US | EN |" scores 2, while "US | FR |" scores 0 because REGION must match the whole run
        // of prefixes.
        String prefix = m.group().toUpperCase(Locale.US);
        if (ENGLISH.matcher(prefix).matches()) return 2;
        return REGION.matcher(prefix).matches() ? 1 : 0;
    }

    static int yearOrder(int year, int currentYear) {
        return year > 0 && year <= currentYear ? year : 0;
    }

    /** Release date as yyyymmdd, or the year times 10000 when no valid full date is known. */
    static int releaseDay(String name, String release) {
        String value = release == null ? "" : release;
        Matcher m = FULL_DATE.matcher(value);
        if (m.matches()) {
            int y = Integer.parseInt(m.group(1)), month = Integer.parseInt(m.group(2)), day = Integer.parseInt(m.group(3));
            int[] days = {31,28,31,30,31,30,31,31,30,31,30,31};
            if (y % 4 == 0 && (y % 100 != 0 || y % 400 == 0)) days[1] = 29;
            // "2024-02-30" fails the day check and falls back to year(), giving 20240000;
            // "2023-07-04T10:00" gives 20230704.
            if (month >= 1 && month <= 12 && day >= 1 && day <= days[month - 1]) return y * 10000 + month * 100 + day;
        }
        return year(name, release) * 10000;
    }

    static int releaseOrder(int day, int today) { return day <= today ? day : 0; }
    static boolean recentRelease(int day, int cutoff, int today) {
        // day % 10000 rules out year-only keys and 0.
        return day % 10000 != 0 && day >= cutoff && day <= today;
    }

    /** Titles starting with a letter sort before all others. */
    static int compareAlphabetical(String left, String right) {
        // Only ASCII a to z counts as a letter, so titles should already be lowercased, as title()
        // returns them.
        boolean l = !left.isEmpty() && left.charAt(0) >= 'a' && left.charAt(0) <= 'z';
        boolean r = !right.isEmpty() && right.charAt(0) >= 'a' && right.charAt(0) <= 'z';
        if (l != r) return l ? -1 : 1;
        return left.compareTo(right);
    }
}
