/*
 * Turns provider channel and category names into keys for comparison. display removes a leading AM
 * tag, with or without a following US/USA tag. match builds on display: it lowercases, spells "+"
 * as "plus", drops a US prefix and quality words, and reduces other punctuation to single spaces.
 * category trims suffixes from match output and maps aliases, caching the results, and
 * categoryDisplay turns category keys back into labels. Separately, additional tests whether a key
 * starts with PREFIX and raw removes it.
 */
package xyz.s20p.tv;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

final class ProviderKey {
  static final String PREFIX = "p2~";
  /**
   * Case-insensitive, and needs a separator or space after AM: "AM | USA: ESPN" becomes "ESPN",
   * while "AMC" is left alone.
   */
  private static final Pattern AM_PREFIX = Pattern.compile("(?i)^\\s*AM(?:\\s*[|:]\\s*|\\s+)(?:USA?(?:\\s*[|:]\\s*|\\s+))?");
  private static final Pattern US_PREFIX = Pattern.compile("^(?:us|usa)(?:\\s*[|:]\\s*|\\s+)");
  /**
   * Whole words only: "espn hd" loses "hd", but "hdtv" stays.
   */
  private static final Pattern QUALITY = Pattern.compile("\\b(hd|fhd|uhd|shd|sd|4k|backup|alternate)\\b");
  private static final Pattern NON_ALNUM = Pattern.compile("[^a-z0-9]+");
  private static final Pattern SPACES = Pattern.compile("\\s+");
  private static final ConcurrentHashMap<String, String> CATEGORY_KEYS = new ConcurrentHashMap<>();

  static boolean additional(String key) {
    return key != null && key.startsWith(PREFIX);
  }

  static String raw(String key) {
    return additional(key) ? key.substring(PREFIX.length()) : key;
  }

  static String display(String name) {
    if (name == null) return "";
    return AM_PREFIX.matcher(name).replaceFirst("").trim();
  }

  /**
   * Example: "AM | US: Fox Sports 1 HD" gives "Fox Sports 1 HD" from display, "fox sports 1 hd"
   * after lowercasing, then "fox sports 1". Likewise "ESPN+" gives "espn plus".
   */
  static String match(String name) {
    if (name == null) return "";
    String value = display(name).replace("+", " plus ").toLowerCase(Locale.US);
    value = US_PREFIX.matcher(value).replaceFirst("");
    value = QUALITY.matcher(value).replaceAll(" ");
    value = NON_ALNUM.matcher(value).replaceAll(" ").trim();
    return SPACES.matcher(value).replaceAll(" ");
  }

  static String category(String name) {
    if (name == null) return "";
    String cached = CATEGORY_KEYS.get(name);
    if (cached != null) return cached;
    String computed = categoryUncached(name);
    // The cache stops accepting new names at about 1024 entries; names after that are computed on
    // every call.
    if (CATEGORY_KEYS.size() < 1024) CATEGORY_KEYS.putIfAbsent(name, computed);
    return computed;
  }

  private static String categoryUncached(String name) {
    // Trailing network, package, events or channels words are removed: "NBC Networks" gives "nbc",
    // and "ESPN Plus Events" gives "espn plus", which maps to "espnplus".
    String key = match(name)
        .replaceFirst("\\s+(?:local\\s+)?networks?$", "")
        .replaceFirst("\\s+(?:package|events|channels)$", "");
    if (key.equals("espn play plus") || key.equals("espn plus")) return "espnplus";
    if (key.equals("general")) return "entertainment";
    if (key.equals("movie")) return "movies";
    if (key.equals("kids famliy") || key.equals("kidsfamily")) return "kids";
    if (key.equals("cinema") || key.equals("movie") || key.equals("movies")) return "movies";
    if (key.equals("kids famliy") || key.equals("kids family")) return "kids";
    if (key.matches("ncaa(?:f|m|w| football| basketball)?")) return "ncaa";
    if (key.equals("ppv live") || key.equals("ppv live events") || key.equals("p p v live")) return "ppv";
    if (key.equals("flo") || key.equals("flosports")) return "flosports";
    if (key.equals("paramount")) return "paramount plus";
    if (key.equals("latino")) return "spanish";
    return key;
  }

  static String categoryDisplay(String name) {
    String key = category(name);
    if (key.equals("espnplus")) return "ESPN Plus Network";
    // For example, key "nfl" becomes "NFL Network". Keys not handled here fall back to display,
    // which keeps the original casing.
    if (key.matches("abc|cbs|nbc|fox|cw|pbs|nfl|nba|mlb|mls|nhl|ncaa|wnba")) return key.toUpperCase(Locale.US) + " Network";
    if (key.equals("milb")) return "MiLB Network";
    if (key.equals("espn")) return "ESPN Network";
    return display(name);
  }
}
