/*
 * Converts timestamps that may be seconds or milliseconds, picks the latest to rank content, and
 * breaks ties numerically or by text.
 */
package xyz.s20p.tv;

final class ContentRecency {
  static long millis(long raw) {
    if (raw <= 0) return 0;
    // Values below 1e11 are taken as seconds: 1700000000 becomes 1700000000000.
    return raw < 100_000_000_000L ? raw * 1000L : raw;
  }

  static long time(boolean series, long added, long lastModified, long firstSeen) {
    long best = millis(added);
    if (series) best = Math.max(best, millis(lastModified));
    return Math.max(best, millis(firstSeen));
  }

  static int tie(String first, String second) {
    try {
      // Arguments are swapped, so larger values sort first.
      return Long.compare(Long.parseLong(second), Long.parseLong(first));
    } catch (NumberFormatException ignored) {
      return second.compareTo(first);
    }
  }
}
