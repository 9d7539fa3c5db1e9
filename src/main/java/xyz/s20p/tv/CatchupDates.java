/*
 * Computes the start and end in milliseconds of the whole day a given number of days before now,
 * in the given time zone.
 */
package xyz.s20p.tv;

import java.util.Calendar;
import java.util.TimeZone;

final class CatchupDates {
  static long[] bounds(long now, int relative, TimeZone zone) {
    Calendar calendar = Calendar.getInstance(zone);
    calendar.setTimeInMillis(now);
    // Negative offsets count as zero, meaning today.
    calendar.add(Calendar.DAY_OF_YEAR, -Math.max(0, relative));
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    long start = calendar.getTimeInMillis();
    // Adding a calendar day rather than a fixed 24 hours keeps the end at the next midnight across
    // daylight-saving changes.
    calendar.add(Calendar.DAY_OF_YEAR, 1);
    return new long[] { start, calendar.getTimeInMillis() };
  }
}
