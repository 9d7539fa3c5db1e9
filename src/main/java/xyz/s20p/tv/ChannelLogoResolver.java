/*
 * Maps a channel display name to a logo URL using a public channel index and logo index, cached in
 * app storage and refreshed when older than a week. resolve first calls ensure, which downloads
 * stale files and, while holding the class lock, builds a static map from normalized keys to URLs.
 * Lookups then try a fixed table of six callsigns, a four-letter K or W token in the name, the
 * exact key, the key with quality and region words stripped, and the longest alias contained in
 * the name; a K or W token that matched nothing gets a URL built from it. An empty map leaves
 * ready false, so the next call tries the load again.
 */
package xyz.s20p.tv;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChannelLogoResolver {
  private static final String HOST = System.getProperty("s20p.logo_index", "https://iptv-org.github.io");
  private static final String CHANNELS_URL = HOST + "/api/channels.json";
  private static final String LOGOS_URL = HOST + "/api/logos.json";
  /**
   * Seven days in milliseconds; cached index files older than this are downloaded again.
   */
  private static final long MAX_AGE = 7L * 24L * 60L * 60L * 1000L;
  /**
   * Matches a standalone four-letter token starting with K or W; it is only applied to uppercased
   * text.
   */
  private static final Pattern CALL = Pattern.compile("\\b([KW][A-Z]{3})\\b");
  /**
   * Keys are uppercase letters and digits only, and the first URL stored for a key wins.
   */
  private static final Map<String, String> aliases = new HashMap<>();
  private static boolean ready;
  private static boolean loading;

  static String resolve(Context context, String name) {
    ensure(context);
    // A null name yields an empty string, which is also the result when nothing matches.
    if (name == null) return "";
    String upper = name.toUpperCase(Locale.US);
    // The fixed callsign check runs first, so a label like "Local 13" looks up KTRK before any
    // general matching; if the index lacks that callsign, the later steps still run.
    String houston = houstonCallsign(upper);
    if (!houston.isEmpty()) {
      String local = aliases.get(key(houston));
      if (local != null) return local;
    }
    Matcher callMatcher = CALL.matcher(upper);
    String call = callMatcher.find() ? callMatcher.group(1) : "";
    if (!call.isEmpty()) {
      String exact = aliases.get(key(call));
      if (exact != null) return exact;
    }
    // key keeps only A-Z and 0-9, so "ESPN 2 HD" becomes ESPN2HD.
    String wanted = key(name);
    String value = aliases.get(wanted);
    if (value != null) return value;
    // Removals apply anywhere in the key, in this order: FHD and UHD go before HD, and USA before
    // US, so ESPN2HD becomes ESPN2.
    value = aliases.get(wanted.replace("FHD", "")
        .replace("UHD", "")
        .replace("HD", "")
        .replace("4K", "")
        .replace("EAST", "")
        .replace("WEST", "")
        .replace("USA", "")
        .replace("US", ""));
    if (value != null) return value;
    // Fall back to the longest known alias contained in the name.
    String best = "";
    String bestUrl = "";
    // Keys shorter than three characters never match; on equal lengths the first key met in map
    // iteration order is kept.
    synchronized (ChannelLogoResolver.class) {
      for (Map.Entry<String, String> entry : aliases.entrySet()) {
        String candidate = entry.getKey();
        if (candidate.length() < 3 || !wanted.contains(candidate)) continue;
        if (candidate.length() > best.length()) {
        best = candidate;
        bestUrl = entry.getValue();
        }
      }
    }
    // A callsign with no index entry and no other match still gets a URL built from it, e.g.
    // "KXYZ HD" gives a path ending in kxyz.png.
    return bestUrl.isEmpty() && !call.isEmpty() ? HOST + "/iptv/logos/" + call.toLowerCase(Locale.US) + ".png" : bestUrl;
  }

  /**
   * Takes an uppercased label and returns the first callsign whose name or CHANNEL, CH or LOCAL
   * number appears, e.g. "CH 11" gives KHOU, else an empty string.
   */
  private static String houstonCallsign(String label) {
    if (label.contains("KPRC") || label.matches(".*\\b(?:CHANNEL|CH|LOCAL)\\s*2\\b.*")) return "KPRC";
    if (label.contains("KHOU") || label.matches(".*\\b(?:CHANNEL|CH|LOCAL)\\s*11\\b.*")) return "KHOU";
    if (label.contains("KTRK") || label.matches(".*\\b(?:CHANNEL|CH|LOCAL)\\s*13\\b.*")) return "KTRK";
    if (label.contains("KTXH") || label.matches(".*\\b(?:CHANNEL|CH|LOCAL)\\s*20\\b.*")) return "KTXH";
    if (label.contains("KRIV") || label.matches(".*\\b(?:CHANNEL|CH|LOCAL)\\s*26\\b.*")) return "KRIV";
    if (label.contains("KIAH") || label.matches(".*\\b(?:CHANNEL|CH|LOCAL)\\s*39\\b.*")) return "KIAH";
    return "";
  }

  private static synchronized void ensure(Context context) {
    if (ready) return;
    // If a load is marked in progress, waits in 250 ms steps for up to seven seconds and returns
    // without loading.
    if (loading) {
      long deadline = System.currentTimeMillis() + 7000L;
      while (loading && System.currentTimeMillis() < deadline) {
        try {
          ChannelLogoResolver.class.wait(250L);
        } catch (Exception ignored) {
        }
      }
      return;
    }
    loading = true;
    try {
      File dir = new File(context.getFilesDir(), "channel-logo-index");
      dir.mkdirs();
      File channels = new File(dir, "channels.json");
      File logos = new File(dir, "logos.json");
      // Each file is refreshed on its own; a failed download is logged and whatever copy is
      // already on disk is used.
      if (!fresh(channels)) {
        try {
          download(CHANNELS_URL, channels);
        } catch (Exception refresh) {
          Log.w("S20PLogos", "Channel index refresh failed; using cached copy", refresh);
        }
      }
      if (!fresh(logos)) {
        try {
          download(LOGOS_URL, logos);
        } catch (Exception refresh) {
          Log.w("S20PLogos", "Logo index refresh failed; using cached copy", refresh);
        }
      }
      // The map is rebuilt only when both files exist; otherwise it keeps its earlier contents.
      if (channels.isFile() && logos.isFile()) build(channels, logos);
      ready = !aliases.isEmpty();
    } catch (Exception providerFailure) {
      // ready reflects whatever the map holds, including entries added before a parse error.
      ready = !aliases.isEmpty();
    } finally {
      loading = false;
      // Always clears the flag and wakes any thread waiting in the loop above.
      ChannelLogoResolver.class.notifyAll();
    }
  }

  /**
   * Files of 1000 bytes or less, or modified more than MAX_AGE ago, are always downloaded again.
   */
  private static boolean fresh(File file) {
    return file.isFile()
        && file.length() > 1000L
        && System.currentTimeMillis() - file.lastModified() < MAX_AGE;
  }

  private static void download(String source, File destination) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(20000);
    connection.setInstanceFollowRedirects(true);
    connection.setRequestProperty("User-Agent", "S20P-TV/1.0");
    // The body is written to a .tmp sibling and renamed only after the stream completes, so a
    // failed transfer throws before the cached copy is touched.
    File temporary = new File(destination.getParentFile(), destination.getName() + ".tmp");
    try (InputStream input = connection.getInputStream();
         FileOutputStream output = new FileOutputStream(temporary)) {
      byte[] buffer = new byte[32768];
      int count;
      while ((count = input.read(buffer)) > 0) output.write(buffer, 0, count);
    } finally {
      connection.disconnect();
    }
    if (destination.exists()) destination.delete();
    if (!temporary.renameTo(destination)) throw new IOException("Could not cache logo index");
  }

  /**
   * Picks one logo per channel id by score, then maps the channel's id, name, network, alternate
   * names, id head and any callsign in that head to that URL.
   */
  private static void build(File channels, File logos) throws Exception {
    String channelText = read(channels);
    String logoText = read(logos);
    JSONArray logoArray = new JSONArray(logoText);
    Map<String, String> chosen = new HashMap<>();
    Map<String, Integer> score = new HashMap<>();
    for (int index = 0; index < logoArray.length(); index++) {
      JSONObject logo = logoArray.optJSONObject(index);
      if (logo == null) continue;
      String id = logo.optString("channel");
      String url = logo.optString("url");
      String format = logo.optString("format").toUpperCase(Locale.US);
      boolean display = format.equals("PNG")
          || format.equals("JPEG")
          || format.equals("JPG")
          || format.equals("WEBP")
          || format.equals("SVG")
          || url.matches("(?i).+\\.(png|jpe?g|webp|svg)(\\?.*)?$");
      if (id.isEmpty() || url.isEmpty() || !display) continue;
      // in_use adds 10, PNG 4 and having tags 1; an in-use PNG scores 14 and beats an unused
      // tagged PNG at 5, and ties keep the entry seen first.
      int value = (logo.optBoolean("in_use", false) ? 10 : 0)
          + (format.equals("PNG") ? 4 : 0)
          + (logo.optJSONArray("tags") != null ? 1 : 0);
      if (!score.containsKey(id) || value > score.get(id)) {
        score.put(id, value);
        chosen.put(id, url);
      }
    }
    JSONArray channelArray = new JSONArray(channelText);
    // Both arrays have already parsed by this point, so a malformed file throws before the
    // previous map is cleared.
    aliases.clear();
    for (int index = 0; index < channelArray.length(); index++) {
      JSONObject channel = channelArray.optJSONObject(index);
      if (channel == null) continue;
      String id = channel.optString("id");
      String url = chosen.get(id);
      if (url == null) continue;
      put(id, url);
      put(channel.optString("name"), url);
      put(channel.optString("network"), url);
      JSONArray names = channel.optJSONArray("alt_names");
      if (names != null) {
        for (int nameIndex = 0; nameIndex < names.length(); nameIndex++) put(names.optString(nameIndex), url);
      }
      // The part before the first dot is also stored, e.g. "KABC.us" gives KABC, which then
      // matches CALL as a callsign key.
      String headId = id.contains(".") ? id.substring(0, id.indexOf('.')) : id;
      put(headId, url);
      Matcher matcher = CALL.matcher(headId.toUpperCase(Locale.US));
      if (matcher.find()) put(matcher.group(1), url);
    }
  }

  private static void put(String value, String logo) {
    String normalized = key(value);
    // Blank keys are dropped, and a key already present keeps its URL, so channels earlier in the
    // index win shared names.
    if (!normalized.isEmpty() && !aliases.containsKey(normalized)) aliases.put(normalized, logo);
  }

  private static String key(String value) {
    return value == null ? "" : value.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
  }

  private static String read(File file) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = input.read(buffer)) != -1) out.write(buffer, 0, count);
    }
    // Reads the whole file into memory and decodes it as UTF-8.
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
