/*
 * Fetches per-league scoreboard events over HTTP, trims each event to the few fields the schedule
 * needs, and keeps them in a per-league JSON file in the app cache directory. load() merges
 * today's scoreboard with the saved events and, at most every WINDOW_TTL, refetches the next
 * fifteen days in parallel before writing the file and returning a Snapshot; today() does the same
 * merge without the window or any write, and cached() reads the file alone. Every path ends in
 * snapshot(), which hands the events and the bundled team table to SportsSchedule.parse. Team
 * logos come from bundled assets, then a files-directory cache, then a download that fills that
 * cache.
 */
package xyz.s20p.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class SportsRepository {
    /**
     * Age in milliseconds (five minutes) after which load() refetches the whole fifteen-day window
     * instead of merging into saved events.
     */
    static final long WINDOW_TTL = 300_000L;
    private final Context context;
    private final JSONObject teams;
    /**
     * The bundled team table is read once here; a missing or malformed asset makes construction
     * throw. Keeping the application context avoids holding on to the caller's context.
     */
    SportsRepository(Context c) throws Exception { context = c.getApplicationContext(); try (InputStream in = c.getAssets().open("sports/teams.json")) { teams = new JSONObject(read(in)); } }
    private File cache(String league) { return new File(context.getCacheDir(), "sports-schedule-v2-" + league + ".json"); }
    /**
     * Any failure, including a missing file or bad JSON, yields an empty object, so callers see no
     * "events" key and a "fetched" of 0.
     */
    private JSONObject saved(String league) { try (InputStream in = new FileInputStream(cache(league))) { return new JSONObject(read(in)); } catch (Exception ignored) { return new JSONObject(); } }
    /**
     * Marked stale when the file is over a minute old; with no file "fetched" is 0, so the result
     * is always stale.
     */
    Snapshot cached(String league) { JSONObject json = saved(league); return snapshot(league, json, System.currentTimeMillis() - json.optLong("fetched") > 60_000L); }
    /**
     * Passes only this league's sub-table of the team data, so Game looks up stored teams by team
     * id within one league.
     */
    private Snapshot snapshot(String league, JSONObject json, boolean stale) { JSONArray events = json.optJSONArray("events"); return new Snapshot(SportsSchedule.parse(league, events == null ? new JSONArray() : events, SportsSchedule.entry(teams, league), System.currentTimeMillis()), stale, json.optBoolean("partial", false), json.optLong("fetched")); }
    /**
     * Saved events go in first, and today's rows then replace entries with the same id while
     * keeping their original position in the LinkedHashMap. If the fetch fails the saved data
     * comes back marked stale, unless there is none, in which case the error is rethrown. The
     * result is flagged partial and never written to disk.
     */
    Snapshot today(String league) throws Exception { JSONObject saved = saved(league); LinkedHashMap<String, JSONObject> events = new LinkedHashMap<>(); JSONArray previous = saved.optJSONArray("events"); if (previous != null) for (int i = 0; i < previous.length(); i++) { JSONObject e = previous.optJSONObject(i); if (e != null) events.put(e.optString("id"), compact(e)); } try { JSONArray rows = new JSONObject(get(endpoint(league))).getJSONArray("events"); for (int i = 0; i < rows.length(); i++) { JSONObject e = rows.getJSONObject(i); events.put(e.getString("id"), compact(e)); } } catch (Exception e) { if (!saved.has("events")) throw e; return snapshot(league, saved, true); } JSONObject json = new JSONObject(); json.put("events", new JSONArray(events.values())); json.put("fetched", System.currentTimeMillis()); json.put("partial", true); return snapshot(league, json, false); }
    /**
     * Synchronized so two loads cannot read and rewrite the same cache file at the same time.
     */
    synchronized Snapshot load(String league) throws Exception {
        // Only these seven leagues reach the network or the cache file name.
        if (!Arrays.asList("nfl", "nba", "wnba", "mlb", "nhl", "ncaaf", "ncaam").contains(league)) throw new IOException("Unsupported league");
        long now = System.currentTimeMillis(); JSONObject saved = saved(league); JSONArray todays;
        // A failed scoreboard request returns the saved events marked stale, or rethrows when
        // nothing has been saved yet.
        try { todays = new JSONObject(get(endpoint(league))).getJSONArray("events"); } catch (Exception e) { if (!saved.has("events")) throw e; return snapshot(league, saved, true); }
        // A full refresh re-fetches the whole upcoming window instead of merging into the saved events.
        boolean full = now - saved.optLong("windowFetched") > WINDOW_TTL; LinkedHashMap<String, JSONObject> events = new LinkedHashMap<>(); JSONArray previous = saved.optJSONArray("events"); if (!full && previous != null) for (int i = 0; i < previous.length(); i++) { JSONObject e = previous.optJSONObject(i); if (e != null) events.put(e.optString("id"), compact(e)); }
        // Today's rows are written after any saved ones, so they win for the same event id.
        for (int i = 0; i < todays.length(); i++) { JSONObject e = todays.getJSONObject(i); events.put(e.getString("id"), compact(e)); }
        boolean partial = false;
        // The window fetch runs only on a full refresh; otherwise the saved window is reused and
        // only today's rows are fresh.
        if (full) {
            // Three worker threads share the fifteen day requests.
            ExecutorService pool = Executors.newFixedThreadPool(3);
            try {
                // Day keys use US Eastern time: at 02:00 UTC the Eastern clock is still on the
                // previous evening, so n = 0 asks for the previous UTC date.
                List<Callable<JSONArray>> calls = new ArrayList<>(); SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US); day.setTimeZone(TimeZone.getTimeZone("America/New_York"));
                // n runs from 0 to 14, which gives fifteen days and matches the fifteen-day
                // horizon in SportsSchedule.parse. Each lambda captures its own url, and
                // compaction runs on the worker thread.
                for (int n = 0; n <= 14; n++) { Calendar c = Calendar.getInstance(TimeZone.getTimeZone("America/New_York")); c.setTimeInMillis(now); c.add(Calendar.DAY_OF_YEAR, n); String url = endpoint(league) + "?dates=" + day.format(c.getTime()); calls.add(() -> compactRows(new JSONObject(get(url)).getJSONArray("events"))); }
                // Any failed or timed-out day marks the result as partial.
                for (Future<JSONArray> future : pool.invokeAll(calls, 45, TimeUnit.SECONDS)) { try { JSONArray rows = future.get(); for (int i = 0; i < rows.length(); i++) { JSONObject e = rows.getJSONObject(i); events.put(e.getString("id"), compact(e)); } } catch (Exception ignored) { partial = true; } }
            } finally { pool.shutdownNow(); }
        }
        // "windowFetched" moves forward only on a full refresh, and a non-full load keeps the
        // previous partial flag so an incomplete window stays flagged until the next full refresh.
        // Writing to a .tmp file and then renaming means a reader never sees a half-written cache;
        // if the rename fails the old file stays and the fresh snapshot is still returned.
        JSONObject cache = new JSONObject(); cache.put("events", new JSONArray(events.values())); cache.put("fetched", now); cache.put("windowFetched", full ? now : saved.optLong("windowFetched")); cache.put("partial", partial || (!full && saved.optBoolean("partial"))); File temp = new File(cache(league).getPath() + ".tmp"); try (FileOutputStream out = new FileOutputStream(temp)) { out.write(cache.toString().getBytes("UTF-8")); } if (!temp.renameTo(cache(league))) temp.delete(); return snapshot(league, cache, false);
    }
    /**
     * Any league not matched by name falls through to the NFL path; the base address can be
     * replaced through the s20p.sports_api system property.
     */
    static String endpoint(String league) { String path = "nba".equals(league) ? "basketball/nba" : "wnba".equals(league) ? "basketball/wnba" : "mlb".equals(league) ? "baseball/mlb" : "nhl".equals(league) ? "hockey/nhl" : "ncaaf".equals(league) ? "football/college-football" : "ncaam".equals(league) ? "basketball/mens-college-basketball" : "football/nfl"; return System.getProperty("s20p.sports_api", "https://site.api.espn.com") + "/apis/site/v2/sports/" + path + "/scoreboard"; }
    /**
     * Eight-second connect and read limits; any status other than 200 becomes an IOException, and
     * the connection is closed in every case.
     */
    static String get(String url) throws Exception { HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(); connection.setConnectTimeout(8000); connection.setReadTimeout(8000); connection.setRequestProperty("User-Agent", "S20P-TV/1.0"); try { if (connection.getResponseCode() != 200) throw new IOException("Schedule service unavailable"); try (InputStream in = connection.getInputStream()) { return read(in); } } finally { connection.disconnect(); } }
    /**
     * Reads 16 KiB at a time and gives up once the body passes 8 MiB (8 × 1024 × 1024 bytes); the
     * check runs after each write, so up to one extra buffer is held before it throws.
     */
    static String read(InputStream in) throws IOException { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[16384]; int n; while ((n = in.read(buffer)) != -1) { out.write(buffer, 0, n); if (out.size() > 8388608) throw new IOException("Response too large"); } return out.toString("UTF-8"); }
    /**
     * Maps a live team to a key in the bundled table: a direct id hit first, then the first entry
     * whose normalised display name or upper-cased abbreviation matches, and finally the live id
     * unchanged.
     */
    private String assetTeamId(String league, SportsSchedule.Team team) { JSONObject leagueTeams = teams.optJSONObject(league); if (leagueTeams == null) return team.id; if (leagueTeams.has(team.id)) return team.id; String name = SportsSchedule.key(team.name); String abbreviation = team.abbreviation == null ? "" : team.abbreviation.trim().toUpperCase(Locale.US); Iterator<String> keys = leagueTeams.keys(); while (keys.hasNext()) { String id = keys.next(); JSONObject candidate = leagueTeams.optJSONObject(id); if (candidate == null) continue; if (!name.isEmpty() && name.equals(SportsSchedule.key(candidate.optString("displayName")))) return id; if (!abbreviation.isEmpty() && abbreviation.equals(candidate.optString("abbreviation").trim().toUpperCase(Locale.US))) return id; } return team.id; }
    /**
     * Keeps only the event id, date and status, plus the first competition's date, status, venue
     * name and each competitor's side, score and six team fields. The competition date falls back
     * to the event date, and competitors without a team object are dropped. Compacting an already
     * compact event gives the same shape, which lets saved entries pass through again.
     */
    private static JSONObject compact(JSONObject event) throws Exception { JSONObject out = new JSONObject(); out.put("id", event.optString("id")); out.put("date", event.optString("date")); if (event.has("status")) out.put("status", event.get("status")); JSONArray competitions = new JSONArray(); JSONArray source = event.optJSONArray("competitions"); if (source != null && source.length() > 0) { JSONObject in = source.getJSONObject(0); JSONObject competition = new JSONObject(); competition.put("date", in.optString("date", event.optString("date"))); if (in.has("status")) competition.put("status", in.get("status")); JSONObject venue = in.optJSONObject("venue"); if (venue != null) competition.put("venue", new JSONObject().put("fullName", venue.optString("fullName"))); JSONArray sides = new JSONArray(); JSONArray competitors = in.optJSONArray("competitors"); if (competitors != null) for (int i = 0; i < competitors.length(); i++) { JSONObject side = competitors.getJSONObject(i); JSONObject team = side.optJSONObject("team"); if (team == null) continue; JSONObject t = new JSONObject(); for (String field : new String[]{"id", "displayName", "name", "abbreviation", "logo", "color"}) if (team.has(field)) t.put(field, team.get(field)); sides.put(new JSONObject().put("homeAway", side.optString("homeAway")).put("score", side.optString("score")).put("team", t)); } competition.put("competitors", sides); competitions.put(competition); } out.put("competitions", competitions); return out; }
    /**
     * Propagates the first row that fails, which fails that day's task and marks the load partial.
     */
    private static JSONArray compactRows(JSONArray rows) throws Exception { JSONArray out = new JSONArray(); for (int i = 0; i < rows.length(); i++) out.put(compact(rows.getJSONObject(i))); return out; }
    /**
     * Caps input at 4 MiB, reads only the bounds first, then doubles the sample size until both
     * sides fit in 512 pixels: a 1500 × 1000 image goes 1, 2, 4 and decodes at about 375 × 250.
     * Undecodable bytes give null.
     */
    private static Bitmap decodeLogo(InputStream in) throws IOException { ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[16384]; int n; while ((n = in.read(buffer)) != -1) { output.write(buffer, 0, n); if (output.size() > 4_194_304) throw new IOException("Artwork too large"); } byte[] bytes = output.toByteArray(); BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options); int sample = 1; while (options.outWidth / sample > 512 || options.outHeight / sample > 512) sample *= 2; options.inSampleSize = sample; options.inJustDecodeBounds = false; return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options); }
    // Tries bundled assets, then the on-disk cache, then downloads from the ESPN CDN.
    Bitmap logo(String league, SportsSchedule.Team team) { String assetId = assetTeamId(league, team); if ("nfl".equals(league)) try (InputStream in = context.getAssets().open("sports/nfl_helmet_" + assetId + ".png")) { Bitmap bitmap = decodeLogo(in); if (bitmap != null) return bitmap; } catch (Exception ignored) {} try (InputStream in = context.getAssets().open("sports/" + league + "_" + assetId + ".png")) { Bitmap bitmap = decodeLogo(in); if (bitmap != null) return bitmap; } catch (Exception ignored) {} File dir = new File(context.getFilesDir(), "sports-logos"); dir.mkdirs(); File cache = new File(dir, "sports-logo-" + league + "-" + SportsSchedule.key(assetId) + "-" + SportsSchedule.key(team.abbreviation) + ".png"); if (cache.isFile()) { Bitmap cached = null; try (InputStream in = new FileInputStream(cache)) { cached = decodeLogo(in); } catch (Exception ignored) {} if (cached != null) return cached; cache.delete(); } String source = team.logo; JSONObject leagueTeams = teams.optJSONObject(league); JSONObject override = leagueTeams == null ? null : leagueTeams.optJSONObject(assetId); if ((source == null || source.isEmpty()) && override != null) source = override.optString("logo", ""); if (source == null || !source.startsWith("https://") || (!source.contains("espncdn.com") && !source.contains("espn.com"))) return null; HttpURLConnection connection = null; try { connection = (HttpURLConnection) new URL(source).openConnection(); connection.setConnectTimeout(5000); connection.setReadTimeout(5000); connection.setRequestProperty("User-Agent", "S20P-TV/1.0"); if (connection.getResponseCode() != 200) return null; try (InputStream in = connection.getInputStream()) { Bitmap bitmap = decodeLogo(in); if (bitmap == null) return null; try (FileOutputStream out = new FileOutputStream(cache)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); } return bitmap; } } catch (Exception e) { return null; } finally { if (connection != null) connection.disconnect(); }
    }
    /**
     * Result of a load: the filtered games, whether they came from disk without a fresh fetch,
     * whether the day window was incomplete, and the fetch time saved with them.
     */
    static final class Snapshot { final List<SportsSchedule.Game> games; final boolean stale, partial; final long fetched; Snapshot(List<SportsSchedule.Game> games, boolean stale, boolean partial, long fetched) { this.games = games; this.stale = stale; this.partial = partial; this.fetched = fetched; } }
}
