/*
 * Finds past broadcasts on Lifetime or LMN channels that look like movies and can still be
 * replayed from the channel's catch-up archive. discover walks client.channels and keeps only
 * name-matched channels that have archive support. For each, it fetches the full programme table
 * and drops listings that have not ended, are not archived or fall outside the archive window. It
 * then filters with movieCandidate and dedupes by a compacted title across every channel. text
 * decodes listing fields that may be Base64, and the result comes back newest first.
 */
package xyz.s20p.tv;

import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class LifetimeMovieIndex {
    private LifetimeMovieIndex() {}

    static final class Entry { final PlaylistClient.Channel channel; final JSONObject listing; final String title; final long start; Entry(PlaylistClient.Channel channel, JSONObject listing, String title, long start) { this.channel = channel; this.listing = listing; this.title = title; this.start = start; } }

    static boolean lifetimeChannel(String name) {
        // Lower-cases the name and collapses every run of non-alphanumerics to one space, so "US|
        // Lifetime HD" becomes "us lifetime hd" and matches "lifetime" as a whole word;
        // "lifetimer" would not match.
        String value = (name == null ? "" : name).toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", " ").trim();
        return value.equals("lifetime") || value.startsWith("lifetime ") || value.contains(" lifetime ") || value.endsWith(" lifetime")
                || value.equals("lmn") || value.startsWith("lmn ") || value.contains(" lmn ") || value.endsWith(" lmn")
                || value.contains("lifetime movie network");
    }

    // Listing fields may be Base64-encoded; fall back to the raw value when decoding yields nothing readable.
    static String text(JSONObject item, String key) {
        String value = item.optString(key, "");
        if (value.isEmpty()) return value;
        try {
            String decoded = new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8);
            // Requiring more than one character and no control characters rejects plain text that
            // happens to be valid Base64 but decodes to binary noise; invalid Base64 throws and
            // also falls back to the raw value.
            if (decoded.length() > 1 && !hasControlCharacters(decoded)) return decoded;
        } catch (Exception ignored) {}
        return value;
    }

    private static boolean hasControlCharacters(String value) {
        // Steps by code point rather than char so a surrogate pair is examined once as a single
        // character.
        for (int index = 0; index < value.length();) {
            int codePoint = value.codePointAt(index);
            if (Character.isISOControl(codePoint)) return true;
            index += Character.charCount(codePoint);
        }
        return false;
    }

    static boolean movieCandidate(JSONObject item, long start, long stop) {
        // Timestamps are in seconds, so a 7200-second slot gives 120 minutes and passes, while a
        // 3600-second slot gives 60 and is rejected.
        long minutes = (stop - start) / 60L;
        if (minutes < 65 || minutes > 240) return false;
        // Description, category and genre are joined into one lower-cased string so any of them
        // naming series, episode or reality show excludes the listing.
        String text = (text(item, "description") + " " + text(item, "category") + " " + text(item, "genre")).toLowerCase(Locale.US);
        return !text.contains("series") && !text.contains("episode") && !text.contains("reality show");
    }

    static List<Entry> discover(PlaylistClient client, int maxChannels) throws Exception {
        ArrayList<Entry> movies = new ArrayList<>();
        HashSet<String> titles = new HashSet<>();
        long now = System.currentTimeMillis() / 1000L;
        int checked = 0;
        for (PlaylistClient.Channel channel : client.channels) {
            // && binds tighter than ||, so a channel is skipped when its name does not match, or
            // when it has neither an archive flag nor a positive archive-day count.
            if (!lifetimeChannel(channel.name) || !channel.archive && channel.archiveDays <= 0) continue;
            // Only qualifying channels count toward maxChannels, which caps how many table
            // requests are made; with maxChannels of zero nothing is fetched.
            if (++checked > maxChannels) break;
            // Any failure for one channel, whether the request or the JSON parse, is swallowed so
            // the remaining channels are still searched.
            try {
                JSONObject response = new JSONObject(client.get(client.channelApi(channel, "get_simple_data_table") + "&stream_id=" + Uri.encode(PlaylistClient.rawId(channel.id)), 6000));
                JSONArray listings = response.optJSONArray("epg_listings");
                for (int row = 0; listings != null && row < listings.length(); row++) {
                    JSONObject item = listings.optJSONObject(row);
                    if (item == null) continue;
                    long start = item.optLong("start_timestamp");
                    // The stop time falls back to end_timestamp, and then to 0, which the next
                    // check rejects.
                    long stop = item.optLong("stop_timestamp", item.optLong("end_timestamp"));
                    // Only programmes that have already ended qualify; a missing has_archive
                    // counts as archived.
                    if (start <= 0 || stop <= start || stop > now || item.optInt("has_archive", 1) == 0) continue;
                    // With archiveDays of 3 the start must be no earlier than now minus 259200
                    // seconds; channels with no day count skip this limit.
                    if (channel.archiveDays > 0 && start < now - channel.archiveDays * 86_400L) continue;
                    if (!movieCandidate(item, start, stop)) continue;
                    String title = text(item, "title").trim();
                    // "The Movie!" and "the movie" both reduce to "themovie", so the first
                    // occurrence in channel and row order wins; titles with no letters or digits
                    // are dropped.
                    String core = title.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
                    if (!core.isEmpty() && titles.add(core)) movies.add(new Entry(channel, item, title, start));
                }
            } catch (Exception ignored) {}
        }
        // Sorts by descending start time so the most recent airing comes first.
        Collections.sort(movies, (left, right) -> Long.compare(right.start, left.start));
        return movies;
    }
}
