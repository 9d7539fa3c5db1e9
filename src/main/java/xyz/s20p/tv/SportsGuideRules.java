/*
 * Classifies guide programmes and channels by matching titles, lower-cased and stripped of
 * punctuation, against league and sport keywords.
 */
package xyz.s20p.tv;

import java.util.Locale;

/** Pure schedule/channel matching rules. */
final class SportsGuideRules {
    /**
     * Returns 0 for a programme already on air and 1 for one still to come. It returns 2 for
     * unusable entries: blank titles, inverted or finished time ranges, and placeholders such as
     * "TBA" or a bare slot like "NBA 12".
     */
    static int rank(long now, long start, long end, String title) {
        if (title == null || title.trim().isEmpty()) return 2;
        if (end <= start || end <= now) return 2;
        String lower = text(title);
        if (lower.matches("tba|to be announced|off air|no (?:epg|information|programme information|program information|event|live event)|(?:nfl|nba|nhl|mlb|milb|mls|ncaa) *[0-9]+")) return 2;
        return start <= now ? 0 : 1;
    }

    static boolean college(String title) {
        String t = text(title);
        return t.matches(".*\\b(?:college|ncaa|ncaaf|ncaam|ncaaw)\\b.*");
    }

    static String text(String s) { return s == null ? "" : s.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", " ").trim(); }

    /**
     * An empty title allows anything, and a title naming another sport is refused. On ESPN, NBC,
     * CBS, ABC or FOX channels, the title must also name NFL football.
     */
    static boolean nflAllowed(String channel, String currentTitle) {
        String t = text(currentTitle), c = text(channel);
        if (t.isEmpty()) return true;
        if (t.matches(".*\\b(?:college|ncaa|ncaaf|ncaam|ncaaw|nhl|hockey|tennis|atp|wta|nba|wnba|basketball|mlb|baseball|mls|soccer)\\b.*")) return false;
        if (c.matches(".*\\b(?:espn|espn2|nbc|cbs|abc|fox)\\b.*"))
            return t.matches(".*\\b(?:nfl|redzone|red zone|monday night football|thursday night football|sunday night football)\\b.*");
        return true;
    }

    /** True for numbered league slot channels such as "NFL 3". */
    static boolean eventSlot(String channel) {
        return text(channel).matches(".*\\b(?:nfl|nba|wnba|mlb|milb|nhl|mls|ncaa|ncaaf)\\s*\\d+\\b.*");
    }

    /**
     * "Bears at Packers" normalizes to 16 characters, so it is rejected despite the "at".
     */
    static boolean matchup(String title) {
        String t = text(title);
        return t.length() > 18 && t.matches(".*\\b(?:at|vs|versus)\\b.*");
    }

    static boolean sameEvent(String a, String b) {
        return matchup(a) && matchup(b) && text(a).equals(text(b));
    }
}
