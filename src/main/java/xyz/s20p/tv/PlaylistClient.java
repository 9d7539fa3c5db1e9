/*
 * Loads a provider's live channels, XMLTV guide and on-demand catalogue, either through a
 * player_api.php account or from a plain M3U playlist URL, and caches each in app-private files
 * keyed by identity(). read() turns the saved JSON configuration into base, user, password and
 * playlistUrl, and may attach a second client, additional, whose channels, categories, catalogue
 * rows and guide are merged in under prefixed IDs and routed back to it through owner(). Requests
 * go through connect(), which follows and validates redirects itself, then stream(), which unwraps
 * gzip. read(), or a method that calls it, must run before anything that uses base, the
 * credentials or identity().
 */
package xyz.s20p.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

final class PlaylistClient {
    /**
     * One live channel, filled in from the API, the M3U file or a saved preview. Fields stay
     * mutable because probing, guide loading and category consolidation update them in place.
     */
    static class Channel {
        String id;
        String name;
        String category;
        String epgId;
        String direct;
        String logo = "";
        /**
         * Holds a status text from probe() or the health file. "Unchecked" means there is no
         * result yet; saveHealth() skips such channels and sortGuideRows() treats the value as
         * neutral.
         */
        String health = "Unchecked";
        /**
         * The extension that url() appends when direct is empty. probe() overwrites it with the
         * format that actually answered, and the health file stores it.
         */
        String format = "m3u8";
        /**
         * Stays null until consolidateLiveCategories() moves the channel into a canonical
         * category; from then on it keeps the category id the channel originally had.
         */
        String providerCategory = null;
        String rankName = null;
        /**
         * -1 means no cached rank. houstonRank() reuses cachedHoustonRank only while the channel's
         * name still equals rankName, so a renamed channel gets ranked again.
         */
        int cachedHoustonRank = -1;
        int archiveDays = 0;
        boolean archive = false;
    }

    /**
     * A guide entry. start and end are epoch milliseconds, and title must be set before the XMLTV
     * loader keeps the entry.
     */
    static class Programme {
        String title;
        String description = "";
        String episode = "";
        boolean isNew;
        long start;
        long end;
    }

    /**
     * Array order is the ranking: houstonRank() returns the index of the first entry found in a
     * name, and a result equal to the length means no match.
     */
    static final String[] HOUSTON_CALLS = {"KPRC","KUHT","KHOU","KTRK","KTXH","KRIV","KIAH","KPXB","KYAZ"};
    static final String AGENT = "VLC/3.0.21 LibVLC/3.0.21";
    static final String EXTRA_PREFIX = ProviderKey.PREFIX;
    /**
     * Applied only to upper-cased names, so the pattern needs no case flag. The whitespace between
     * the parts is optional, and the trailing word is optional too.
     */
    private static final Pattern MY20 = Pattern.compile("\\bMY\\s*20(?:\\s+HOUSTON)?\\b");
    final Context context;
    JSONObject config;
    final List<Channel> channels = new ArrayList<>();
    final LinkedHashMap<String, String> categories = new LinkedHashMap<>();
    /**
     * Keys are either lower-cased XMLTV channel ids or "provider-" plus a channel id for short-EPG
     * results. Code here locks this map while replacing it or looking entries up, and epgNames is
     * swapped under the same lock.
     */
    final Map<String, List<Programme>> guide = new HashMap<>();
    /**
     * Maps a normalized XMLTV display name to its channel id. programmes() falls back to it for
     * channels that have no epgId.
     */
    final Map<String, String> epgNames = new HashMap<>();
    String epgUrl;
    String base;
    String user;
    String password;
    /**
     * A non-empty value puts the client in playlist mode: load() parses M3U, loadProviderGuide()
     * does nothing, and loadSingleXmltv() will not derive an xmltv.php URL.
     */
    String playlistUrl;
    /**
     * Both flags describe only the most recent singleCatalogue() call and are reset when it
     * starts.
     */
    boolean catalogueFromCache;
    boolean catalogueRefreshFailed;
    /**
     * Chooses the second configuration file and keeps read() from attaching a further additional
     * client, which prevents nesting.
     */
    final boolean additionalOnly;
    PlaylistClient additional;

    PlaylistClient(Context context) {
        this(context, false);
    }

    PlaylistClient(Context context, boolean additionalOnly) {
        this.context = context;
        this.additionalOnly = additionalOnly;
    }

    /**
     * Rejects anything that is not absolute http or https with a host, and also rejects URLs that
     * carry embedded user info. Malformed text makes the URI constructor throw, so an ftp URL, a
     * bare path and a URL with user:pass@ all fail.
     */
    static void validateUrl(String value) throws Exception {
        URI uri = new URI(value);
        if (!("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) || uri.getHost() == null || uri.getUserInfo() != null)
            throw new IOException("Enter a full HTTP or HTTPS URL.");
    }

    /**
     * Validates before it writes anything, so a bad URL leaves the stored file untouched. An empty
     * epgUrl is allowed. The fields base, user and so on are not changed here; the next read()
     * picks the new values up.
     */
    void configure(String base, String user, String password, String epgUrl) throws Exception {
        validateUrl(base);
        if (!epgUrl.isEmpty()) validateUrl(epgUrl);
        config = new JSONObject();
        config.put("base", base);
        config.put("username", user);
        config.put("password", password);
        config.put("epg_url", epgUrl);
        save();
    }

    /**
     * The file name depends on additionalOnly, so the primary and additional configurations are
     * stored separately. MODE_PRIVATE replaces any earlier contents.
     */
    void save() throws Exception {
        try (FileOutputStream out = context.openFileOutput(additionalOnly
                ? "playlist-additional.json" : "playlist-test.json", Context.MODE_PRIVATE)) {
            out.write(config.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Parses the saved configuration and derives connection settings from it. A missing file, bad
     * JSON, a missing "base" or an invalid URL throws, leaving the earlier fields as they were.
     */
    void read() throws Exception {
        try (InputStream input = context.openFileInput(additionalOnly
                ? "playlist-additional.json" : "playlist-test.json")) {
            config = new JSONObject(text(input));
        }
        String value = config.getString("base").trim();
        validateUrl(value);
        epgUrl = config.optString("epg_url", "");
        user = config.optString("username", "");
        password = config.optString("password", "");
        Uri uri = Uri.parse(value);
        if (uri.getQueryParameter("username") != null) {
            user = uri.getQueryParameter("username");
            password = uri.getQueryParameter("password");
        }
        base = value;
        playlistUrl = "";
        if (uri.getPath() != null && (uri.getPath().endsWith("get.php") || uri.getPath().endsWith("player_api.php")))
            base = uri.getScheme() + "://" + uri.getEncodedAuthority();
        else if (user.isEmpty() || password.isEmpty()) playlistUrl = value;
        else if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        // The additional client is read only once per client and only from the primary one. If it
        // fails, a log line is written and the primary configuration stays usable with additional
        // left null.
        if (!additionalOnly && additional == null && new java.io.File(
                context.getFilesDir(), "playlist-additional.json").isFile()) {
            try {
                PlaylistClient extra = new PlaylistClient(context, true);
                extra.read();
                additional = extra;
            } catch (Exception ignored) {
                android.util.Log.w("S20PProvider", "Additional configuration unavailable");
            }
        }
    }

    String api(String action) throws Exception {
        return base + "/player_api.php?username=" + URLEncoder.encode(user, "UTF-8") +
                "&password=" + URLEncoder.encode(password, "UTF-8") + (action.isEmpty() ? "" : "&action=" + action);
    }

    /**
     * Redirects are followed by hand so that every Location is validated before it is requested.
     * Only a 200 response is returned, with the connection still open, and the caller must
     * disconnect it. Any other status throws "Provider HTTP n", and a ninth redirect throws.
     */
    HttpURLConnection connect(String target, int timeout) throws Exception {
        validateUrl(target);
        String url = target;
        for (int redirects = 0; redirects < 8; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestProperty("User-Agent", AGENT);
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setInstanceFollowRedirects(false);
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400) {
                String next = connection.getHeaderField("Location");
                connection.disconnect();
                if (next == null) throw new IOException("Provider redirect has no destination.");
                url = new URL(new URL(url), next).toString();
                validateUrl(url);
            } else if (code != 200) {
                connection.disconnect();
                throw new IOException("Provider HTTP " + code);
            } else {
                return connection;
            }
        }
        throw new IOException("Too many provider redirects.");
    }

    // Peek at the first two bytes to detect a gzip body.
    InputStream stream(HttpURLConnection connection) throws Exception {
        // A pushback buffer of two bytes lets both peeked bytes be returned, so the caller or
        // GZIPInputStream still reads the body from its first byte.
        PushbackInputStream pushback = new PushbackInputStream(
                new java.io.BufferedInputStream(connection.getInputStream(), 65536), 2);
        int first = pushback.read();
        int second = pushback.read();
        // Bytes are unread in reverse order, second before first, so they come back out in their
        // original order. A body shorter than two bytes unreads only what was read.
        if (second >= 0) pushback.unread(second);
        if (first >= 0) pushback.unread(first);
        return first == 0x1f && second == 0x8b
                ? new GZIPInputStream(pushback, 65536) : pushback;
    }

    /**
     * Refreshes the catalogue cache only when it is missing, at least seven days old, or dated in
     * the future (negative age). A missing file reports lastModified 0, so its age is huge. The
     * returned rows are discarded; the call exists to fill the cache files.
     */
    void warmCatalogue(boolean shows) throws Exception {
        java.io.File file = LibraryStorage.file(context, "catalogue-v3-" +
                PlaybackSupport.key(identity() + ":" + shows) + ".json");
        long age = System.currentTimeMillis() - file.lastModified();
        if (!file.isFile() || age < 0 || age >= 7L * 86_400_000L)
            catalogue(shows, false);
    }

    List<JSONObject> catalogue(boolean shows) throws Exception {
        return catalogue(shows, false);
    }

    /**
     * Primary rows come first, then additional rows with their IDs prefixed by namespace(). A
     * failure of the additional provider is only logged, while a failure of the primary provider
     * propagates. Both sets then pass through deduplicateLibrary().
     */
    List<JSONObject> catalogue(boolean shows, boolean userInitiatedRefresh) throws Exception {
        List<JSONObject> rows = singleCatalogue(shows, userInitiatedRefresh);
        if (additional != null) {
            try {
                for (JSONObject row : additional.singleCatalogue(shows,
                        userInitiatedRefresh)) {
                    PlaylistClient.namespace(row);
                    rows.add(row);
                }
            } catch (Exception ignored) {
                android.util.Log.w("S20PProvider", "Additional catalogue unavailable");
            }
        }
        return deduplicateLibrary(rows, shows);
    }

    /**
     * Each client caches its own catalogue under a file name derived from identity() and the shows
     * flag, so movies and series of different accounts never share a file.
     */
    List<JSONObject> singleCatalogue(boolean shows, boolean userInitiatedRefresh) throws Exception {
        catalogueFromCache = false;
        catalogueRefreshFailed = false;
        java.io.File cache = LibraryStorage.file(context, "catalogue-v3-" +
                PlaybackSupport.key(identity() + ":" + shows) + ".json");
        // A cache younger than seven days is returned without any network call unless the user
        // asked for a refresh.
        if (!userInitiatedRefresh && cache.isFile() &&
                System.currentTimeMillis() - cache.lastModified() < 7L * 86_400_000L) {
            catalogueFromCache = true;
            return readCatalogue(cache);
        }
        final HttpURLConnection connection;
        try {
            connection = connect(api(shows ? "get_series" : "get_vod_streams"), 30_000);
        } catch (Exception refreshFailure) {
            // This applies the same freshness test again. An unforced call with a fresh cache has
            // already returned above, so in practice this path serves a forced refresh that could
            // not connect, and it sets catalogueRefreshFailed.
            if (cache.isFile() && System.currentTimeMillis() - cache.lastModified() < 7L * 86_400_000L) {
                catalogueFromCache = true;
                catalogueRefreshFailed = true;
                return readCatalogue(cache);
            }
            throw refreshFailure;
        }
        List<JSONObject> rows = new ArrayList<>();
        // Only these fields are kept, so each row and the cache file stay small. All other fields
        // are skipped while streaming.
        java.util.Set<String> keep = new java.util.HashSet<>(java.util.Arrays.asList("series_id",
                "stream_id", "name", "cover", "stream_icon", "added", "last_modified",
                "releasedate", "release_date", "releaseDate", "rating", "plot",
                "container_extension", "category_id", "category_ids", "category_name"));
        try (android.util.JsonReader reader = new android.util.JsonReader(
                new java.io.InputStreamReader(stream(connection), "UTF-8"))) {
            reader.beginArray();
            while (reader.hasNext()) {
                JSONObject row = new JSONObject();
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    android.util.JsonToken token = reader.peek();
                    // Category lists may come as arrays. Each string or number item is kept as
                    // text, and other items such as null are skipped.
                    if (("category_ids".equals(key) || "category_id".equals(key)) &&
                            token == android.util.JsonToken.BEGIN_ARRAY) {
                        JSONArray values = new JSONArray();
                        reader.beginArray();
                        while (reader.hasNext()) {
                            android.util.JsonToken itemToken = reader.peek();
                            if (itemToken == android.util.JsonToken.STRING ||
                                    itemToken == android.util.JsonToken.NUMBER)
                                values.put(reader.nextString());
                            else reader.skipValue();
                        }
                        reader.endArray();
                        row.put(key, values);
                    } else if (keep.contains(key) && (token == android.util.JsonToken.STRING ||
                            token == android.util.JsonToken.NUMBER)) {
                        String value = reader.nextString();
                        // A plot is cut to 1,500 characters, which caps how much each row adds to
                        // the cache file.
                        if ("plot".equals(key) && value.length() > 1500) value = value.substring(0, 1500);
                        row.put(key, value);
                    } else reader.skipValue();
                }
                reader.endObject();
                rows.add(row);
            }
            reader.endArray();
        } finally {
            connection.disconnect();
        }
        // The cache is written to a sibling .tmp file and then renamed over the old one. Any write
        // failure is ignored, and the freshly fetched rows are still returned.
        try {
            java.io.File output = new java.io.File(cache.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(output)) {
                out.write(new JSONArray(rows).toString().getBytes("UTF-8"));
            }
            output.renameTo(cache);
        } catch (Exception ignored) {
        }
        return rows;
    }

    /**
     * The whole file is read into memory. An element that is not an object throws, and the caller
     * passes that on.
     */
    private List<JSONObject> readCatalogue(java.io.File cache) throws Exception {
        try (InputStream input = new java.io.FileInputStream(cache)) {
            JSONArray rows = new JSONArray(text(input));
            List<JSONObject> values = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++) values.add(rows.getJSONObject(i));
            return values;
        }
    }

    /**
     * Uses a 20-second connect and read timeout and goes through the additional-provider routing
     * in get(url, timeout).
     */
    String get(String url) throws Exception {
        return get(url, 20_000);
    }

    /**
     * Fetches exactly the given URL with no additional-provider routing, so get() uses it to talk
     * to either client directly.
     */
    String rawGet(String url, int timeout) throws Exception {
        HttpURLConnection connection = connect(url, timeout);
        try (InputStream input = stream(connection)) {
            return text(input);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the stream line by line, so every line ending becomes '\n' and a final newline is
     * added. The stream is not closed here; callers close it with try-with-resources.
     */
    static String text(InputStream stream) throws Exception {
        StringBuilder value = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) value.append(line).append('\n');
        return value.toString();
    }

    /**
     * Restores a channel list saved by saveChannelPreview(). read() runs first so identity() names
     * the current account's file. Any failure clears channels and categories and returns false, so
     * the caller never sees a partial list.
     */
    boolean restoreChannelPreview() {
        try {
            read();
            java.io.File file = new java.io.File(context.getFilesDir(),
                    "channel-preview-" + PlaybackSupport.key(identity()) + ".json");
            if (!file.isFile()) return false;
            JSONObject body;
            try (InputStream input = new java.io.FileInputStream(file)) {
                body = new JSONObject(text(input));
            }
            // A missing "time" reads as 0 and counts as expired. A file saved eight days ago is
            // also rejected.
            if (System.currentTimeMillis() - body.optLong("time", 0) > 7L * 86_400_000L) return false;
            JSONArray rows = body.getJSONArray("channels");
            JSONObject cached = body.getJSONObject("categories");
            channels.clear();
            categories.clear();
            categories.put("*", "All channels");
            java.util.Iterator<String> names = cached.keys();
            while (names.hasNext()) {
                String id = names.next();
                categories.put(id, cached.optString(id));
            }
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                Channel channel = new Channel();
                channel.id = row.optString("id");
                channel.name = row.optString("name");
                channel.category = row.optString("category");
                channel.logo = row.optString("logo");
                channel.epgId = row.optString("epgId");
                // A row without providerCategory falls back to its category.
                channel.providerCategory = row.optString("providerCategory",
                        channel.category);
                // Previews store no direct URL, so url() builds the stream address from base and
                // the credentials.
                channel.direct = "";
                // Rows with an empty id are dropped, and an empty result makes the method return
                // false.
                if (!channel.id.isEmpty()) channels.add(channel);
            }
            consolidateLiveCategories();
            return !channels.isEmpty();
        } catch (Exception ignored) {
            channels.clear();
            categories.clear();
            return false;
        }
    }

    /**
     * Stores the current channels and the already consolidated categories with a timestamp.
     * AtomicFile either replaces the old file completely or, through failWrite, leaves it as it
     * was; all errors are swallowed.
     */
    void saveChannelPreview() {
        try {
            JSONArray rows = new JSONArray();
            for (Channel channel : channels) rows.put(new JSONObject()
                    .put("id", channel.id).put("name", channel.name)
                    .put("category", channel.category).put("logo", channel.logo)
                    .put("epgId", channel.epgId)
                    .put("providerCategory", channel.providerCategory == null
                            ? channel.category : channel.providerCategory));
            JSONObject cached = new JSONObject();
            for (Map.Entry<String, String> category : categories.entrySet())
                cached.put(category.getKey(), category.getValue());
            JSONObject body = new JSONObject()
                    .put("time", System.currentTimeMillis())
                    .put("channels", rows).put("categories", cached);
            android.util.AtomicFile file = new android.util.AtomicFile(new java.io.File(context.getFilesDir(),
                    "channel-preview-" + PlaybackSupport.key(identity()) + ".json"));
            FileOutputStream out = null;
            try {
                out = file.startWrite();
                out.write(body.toString().getBytes("UTF-8"));
                file.finishWrite(out);
            } catch (Exception ignored) {
                if (out != null) file.failWrite(out);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds channels and categories from scratch. "*" is always the first category. Playlist
     * mode, or API mode whose account request fails, parses M3U instead; both paths end in
     * mergeAdditional(), which also consolidates categories.
     */
    void load() throws Exception {
        read();
        channels.clear();
        categories.clear();
        categories.put("*", "All channels");
        // An M3U URL from the configuration skips the player_api.php requests entirely.
        if (!playlistUrl.isEmpty()) {
            loadM3u();
            mergeAdditional();
            return;
        }
        JSONObject account;
        try {
            // Any failure here, whether network, non-JSON or a missing user_info, switches to the
            // get.php playlist built from the same credentials.
            account = new JSONObject(get(api(""))).getJSONObject("user_info");
        } catch (Exception providerRejected) {
            // Fall back to the provider's get.php playlist when the API call fails.
            playlistUrl = base + "/get.php?username=" + URLEncoder.encode(user, "UTF-8") +
                    "&password=" + URLEncoder.encode(password, "UTF-8") +
                    "&type=m3u_plus&output=ts";
            loadM3u();
            mergeAdditional();
            return;
        }
        // auth must equal 1 and status must be "Active" in any case. Anything else throws instead
        // of loading channels.
        if (account.optInt("auth") != 1 || !"Active".equalsIgnoreCase(account.optString("status")))
            throw new IOException("Provider rejected login or account is inactive.");
        // Fetch live categories on a separate thread while the streams load.
        FutureTask<LinkedHashMap<String, String>> categoriesTask = new FutureTask<>(() -> {
            LinkedHashMap<String, String> fetched = new LinkedHashMap<>();
            // Errors are swallowed, so the task returns an empty or partial map and channels keep
            // their placeholder category names.
            try {
                JSONArray rows = new JSONArray(get(api("get_live_categories")));
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject category = rows.getJSONObject(i);
                    fetched.put(category.optString("category_id"),
                            category.optString("category_name"));
                }
            } catch (Exception ignored) {
            }
            return fetched;
        });
        Thread categoriesThread = new Thread(categoriesTask, "s20p-category-fetch");
        // The thread is a daemon. If it outlives the five-second wait below, its result is simply
        // never used.
        categoriesThread.setDaemon(true);
        categoriesThread.start();
        HttpURLConnection liveConnection = connect(api("get_live_streams"), 30_000);
        try (android.util.JsonReader reader = new android.util.JsonReader(
                new java.io.InputStreamReader(stream(liveConnection), "UTF-8"))) {
            reader.beginArray();
            while (reader.hasNext()) {
                Channel channel = new Channel();
                channel.category = "";
                channel.epgId = "";
                channel.direct = "";
                reader.beginObject();
                while (reader.hasNext()) {
                    String field = reader.nextName();
                    android.util.JsonToken token = reader.peek();
                    // Only these fields are read, and only when their value is a string or number.
                    // Other fields, and null or array values, are skipped.
                    if ((token != android.util.JsonToken.STRING &&
                            token != android.util.JsonToken.NUMBER) ||
                            !(field.equals("stream_id") || field.equals("name") ||
                            field.equals("category_id") || field.equals("epg_channel_id") ||
                            field.equals("direct_source") || field.equals("stream_icon") ||
                            field.equals("tv_archive") || field.equals("tv_archive_duration"))) {
                        reader.skipValue();
                        continue;
                    }
                    // Numbers arrive in their text form. The last branch below receives only
                    // direct_source, since every other field was filtered out above.
                    String value = reader.nextString();
                    if (field.equals("stream_id")) channel.id = value;
                    else if (field.equals("name")) channel.name = value;
                    else if (field.equals("category_id")) channel.category = value;
                    else if (field.equals("epg_channel_id")) channel.epgId = "null".equals(value)
                            ? "" : value;
                    else if (field.equals("stream_icon")) channel.logo = "null".equals(value)
                            ? "" : value;
                    else if (field.equals("tv_archive")) channel.archive = "1".equals(value);
                    else if (field.equals("tv_archive_duration")) {
                        // A duration that is not a number leaves archiveDays at 0.
                        try { channel.archiveDays = Integer.parseInt(value); } catch (Exception ignored) {}
                    }
                    else channel.direct = value;
                }
                reader.endObject();
                // Rows without a stream_id are dropped. Missing names become "Channel <id>" and
                // missing categories become "uncategorized".
                if (channel.id == null || channel.id.isEmpty()) continue;
                if (channel.name == null || channel.name.trim().isEmpty())
                    channel.name = "Channel " + channel.id;
                if (channel.category == null || channel.category.trim().isEmpty())
                    channel.category = "uncategorized";
                channels.add(channel);
                // Each category first gets a placeholder name such as "Category 12". putAll below
                // replaces it with the fetched name because it uses the same key.
                if (!categories.containsKey(channel.category))
                    categories.put(channel.category, "uncategorized".equals(channel.category)
                            ? "Uncategorized" : "Category " + channel.category);
            }
            reader.endArray();
        } finally {
            liveConnection.disconnect();
        }
        try {
            // A timeout or failure keeps the placeholders. Fetched categories that no channel uses
            // are removed later by consolidateLiveCategories().
            categories.putAll(categoriesTask.get(5, java.util.concurrent.TimeUnit.SECONDS));
        } catch (Exception ignored) {
        }
        // An empty list throws before health and the additional provider are merged.
        if (channels.isEmpty()) throw new IOException("Provider returned no live channels.");
        readHealth();
        mergeAdditional();
    }

    /**
     * Returns the quoted value of the first name="..." in the line, or "" if there is none. The
     * name is quoted so that characters such as '-' are matched literally.
     */
    private static String attribute(String line, String name) {
        Matcher matcher = Pattern.compile(Pattern.quote(name) + "=\"([^\"]*)\"").matcher(line);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Reads the playlist as a small state machine: an #EXTINF line creates a pending channel, the
     * next http or https line completes it, and every other line is ignored. Channels are appended
     * to whatever load() has already prepared.
     */
    void loadM3u() throws Exception {
        HttpURLConnection connection = connect(playlistUrl, 30_000);
        Channel pending = null;
        int sequence = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream(connection), "UTF-8"), 65_536)) {
            for (String rawLine; (rawLine = reader.readLine()) != null; ) {
                String line = rawLine.trim();
                // trim() does not remove a byte-order mark, so it is stripped after trimming.
                if (line.startsWith("\ufeff")) line = line.substring(1);
                // A guide URL in the header is used only when none was configured. Of a list such
                // as "a.xml,b.xml", only "a.xml" is kept.
                if (line.startsWith("#EXTM3U") && epgUrl.isEmpty()) {
                    String value = attribute(line, "x-tvg-url");
                    if (value.isEmpty()) value = attribute(line, "url-tvg");
                    if (!value.isEmpty()) epgUrl = value.split(",")[0];
                } else if (line.startsWith("#EXTINF")) {
                    pending = new Channel();
                    // The sequence advances for every #EXTINF line, including ones never followed
                    // by a URL, so ids such as m3u-0 and m3u-2 can have gaps.
                    pending.id = "m3u-" + sequence++;
                    // The name is the text after the last comma, so '#EXTINF:-1
                    // group-title="News",News One' gives "News One".
                    pending.name = line.substring(line.lastIndexOf(',') + 1).trim();
                    pending.epgId = attribute(line, "tvg-id");
                    pending.logo = attribute(line, "tvg-logo");
                    pending.category = attribute(line, "group-title");
                    if (pending.category.isEmpty()) pending.category = "Other channels";
                    // The group is registered at once, even if no URL follows.
                    // consolidateLiveCategories() later drops groups that have no channels.
                    categories.put(pending.category, pending.category);
                } else if ((line.startsWith("http://") || line.startsWith("https://")) && pending != null) {
                    pending.direct = line;
                    channels.add(pending);
                    pending = null;
                }
            }
        } finally {
            connection.disconnect();
        }
        // No usable entries means the response was not a playlist, or held only unmatched lines.
        // The message points users to the account fields instead.
        if (channels.isEmpty()) throw new IOException("URL did not return an M3U playlist. For an Xtream provider, enter its username and password.");
        readHealth();
    }

    String url(Channel channel, String format) throws Exception {
        if (extraId(channel.id) && additional != null)
            return additional.url(rawChannel(channel), format);
        return channel.direct.isEmpty() ? base + "/live/" + URLEncoder.encode(user, "UTF-8") +
                "/" + URLEncoder.encode(password, "UTF-8") + "/" + channel.id + "." + format : channel.direct;
    }

    /**
     * For a channel of the additional provider, the account is checked first. If no connection
     * slot is free, or the check fails, "Unchecked" is returned without opening a stream.
     */
    String probe(Channel channel) throws Exception {
        PlaylistClient provider = owner(channel.id);
        if (provider.additionalOnly) {
            try {
                JSONObject info = new JSONObject(provider.get(provider.api("")))
                        .getJSONObject("user_info");
                int active = info.optInt("active_cons", 0);
                // The limit is at least 1. With active_cons 1 and max_connections 1 the probe is
                // skipped.
                int allowed = Math.max(1, info.optInt("max_connections", 1));
                if (active >= allowed) return "Unchecked";
            } catch (Exception ignored) {
                return "Unchecked";
            }
        }
        String detail = "No stream response";
        // Tries the channel's current format and then "ts". Direct URLs are tried once, because
        // the format does not change their address.
        for (String format : new String[] {channel.format, "ts"}) {
            if (!channel.direct.isEmpty() && "ts".equals(format)) continue;
            HttpURLConnection connection = null;
            try {
                // A short 3.5-second timeout keeps a batch of probes from stalling on dead
                // streams.
                connection = connect(url(channel, format), 3_500);
                byte[] data = new byte[4096];
                int count;
                // Only the first read is inspected, which may return fewer than 4,096 bytes.
                try (InputStream input = stream(connection)) { count = input.read(data); }
                if (count <= 0) {
                    detail = "Empty stream";
                    continue;
                }
                // At most the first 64 bytes are decoded, enough for the markers checked below.
                String head = new String(data, 0, Math.min(count, 64), "UTF-8");
                // HTML or a JSON object in place of media counts as an error page, and the next
                // format is tried.
                if (head.contains("<html") || head.contains("<!DOCTYPE") || head.startsWith("{")) {
                    detail = "Provider returned an error page";
                    continue;
                }
                // A built m3u8 URL must return a playlist header. Direct sources are exempt, since
                // their format is unknown.
                if ("m3u8".equals(format) && channel.direct.isEmpty() && !head.contains("#EXTM3U")) {
                    detail = "Invalid HLS response";
                    continue;
                }
                // A playlist header, a first byte of 0x47, or "ftyp" in the head is accepted. The
                // working format is then stored on the channel, so url() uses it next time.
                if (head.contains("#EXTM3U") || (data[0] & 0xff) == 0x47 || head.contains("ftyp")) {
                    channel.format = format;
                    return "Stream reachable";
                }
                detail = "Unrecognized stream data";
            } catch (Exception exception) {
                // Status messages from connect(), such as "Provider HTTP 404", are kept as the
                // detail, and other failures become generic. The result of the last attempt is
                // what gets returned.
                detail = exception.getMessage() != null && exception.getMessage().contains("HTTP")
                        ? exception.getMessage() : "No stream response";
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        return detail;
    }

    /**
     * Uses the stored base string, not the derived base, plus the effective credentials. Changing
     * any of them yields a new key, so another account's cache files are not reused. config must
     * already be loaded.
     */
    String identity() {
        return Integer.toHexString((config.optString("base") + "|" + user + "|" + password).hashCode());
    }

    /**
     * Results older than six hours are ignored as a whole. A missing or unreadable file is
     * silently skipped. Channels absent from the file keep their current values.
     */
    void readHealth() {
        try (InputStream input = context.openFileInput("playlist-health-" + identity() + ".json")) {
            JSONObject body = new JSONObject(text(input));
            if (System.currentTimeMillis() - body.optLong("time") > 6 * 3_600_000L) return;
            JSONObject values = body.getJSONObject("channels");
            for (Channel channel : channels) {
                JSONObject value = values.optJSONObject(channel.id);
                if (value == null) continue;
                channel.health = value.optString("status", "Unchecked");
                channel.format = value.optString("format", "m3u8");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The whole file is rewritten, so it holds only channels currently loaded whose health is not
     * "Unchecked".
     */
    void saveHealth() {
        try {
            JSONObject values = new JSONObject();
            for (Channel channel : channels) {
                if ("Unchecked".equals(channel.health)) continue;
                values.put(channel.id, new JSONObject()
                        .put("status", channel.health).put("format", channel.format));
            }
            JSONObject body = new JSONObject().put("time", System.currentTimeMillis())
                    .put("channels", values);
            try (OutputStream output = context.openFileOutput("playlist-health-" + identity() + ".json",
                    Context.MODE_PRIVATE)) {
                output.write(body.toString().getBytes("UTF-8"));
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Name matching is by plain substring on the upper-cased name, and entries earlier in
     * HOUSTON_CALLS win. For example, "KHOU 11 HD" gets 2, and a null or unmatched name gets
     * HOUSTON_CALLS.length, which is 9.
     */
    static int houstonRank(Channel channel) {
        String name = channel.name == null ? "" : channel.name;
        if (name.equals(channel.rankName) && channel.cachedHoustonRank >= 0)
            return channel.cachedHoustonRank;
        String normalized = name.toUpperCase(java.util.Locale.US);
        int rank = HOUSTON_CALLS.length;
        for (int i = 0; i < HOUSTON_CALLS.length; i++) if (normalized.contains(HOUSTON_CALLS[i])) { rank = i; break; }
        if (rank == HOUSTON_CALLS.length && MY20.matcher(normalized).find())
            rank = 4; // MY20 takes the KTXH position.
        channel.rankName = name;
        channel.cachedHoustonRank = rank;
        return rank;
    }

    /**
     * When an XMLTV channel's id or display name contains one of the HOUSTON_CALLS entries, that
     * id is assigned to every channel without an epgId whose own rank entry appears in the same
     * text. The lower-cased id is then marked wanted so its programmes are kept. The first
     * matching XMLTV channel wins, because an epgId, once set, blocks later ones.
     */
    private void matchLocalEpg(String xmlId, String xmlName, java.util.Set<String> epgIds) {
        if (xmlId == null) return;
        String text = (xmlId + " " + xmlName).toUpperCase(java.util.Locale.US);
        boolean local = false;
        for (String call : HOUSTON_CALLS) if (text.contains(call)) { local = true; break; }
        if (!local) return;
        for (Channel channel : channels) {
            int priority = houstonRank(channel);
            if (priority < HOUSTON_CALLS.length && channel.epgId.isEmpty() &&
                    text.contains(HOUSTON_CALLS[priority])) {
                channel.epgId = xmlId;
                epgIds.add(xmlId.toLowerCase(java.util.Locale.US));
            }
        }
    }

    /**
     * Streams the cache written by cacheGuide() and installs it only if it is under two hours old,
     * not dated in the future, built from the same feed URL and non-empty. Any parse error returns
     * false and leaves the current guide untouched.
     */
    boolean restoreGuide(String url) {
        long now = System.currentTimeMillis();
        long savedAt = 0;
        String savedUrl = "";
        Map<String, List<Programme>> cached = new HashMap<>();
        Map<String, String> savedNames = new HashMap<>();
        try (android.util.JsonReader reader = new android.util.JsonReader(new java.io.InputStreamReader(
                context.openFileInput("epg-cache-v2-" + identity() + ".json"), "UTF-8"))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("time")) savedAt = reader.nextLong();
                else if (name.equals("feed")) savedUrl = reader.nextString();
                else if (name.equals("guide")) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String id = reader.nextName();
                        List<Programme> rows = new ArrayList<>();
                        reader.beginArray();
                        while (reader.hasNext()) {
                            Programme program = new Programme();
                            reader.beginArray();
                            // Entries are positional arrays: start, end and title are required,
                            // and description, episode and the new flag are optional. Any trailing
                            // values are skipped.
                            program.start = reader.nextLong();
                            program.end = reader.nextLong();
                            program.title = reader.nextString();
                            if (reader.hasNext()) program.description = reader.nextString();
                            if (reader.hasNext()) program.episode = reader.nextString();
                            if (reader.hasNext()) program.isNew = reader.nextBoolean();
                            while (reader.hasNext()) reader.skipValue();
                            reader.endArray();
                            // Keeps the same window the XMLTV loader uses: items ending within the
                            // last hour or starting within the next 24 hours.
                            if (program.end > now - 3_600_000L && program.start < now + 86_400_000L)
                                rows.add(program);
                        }
                        reader.endArray();
                        if (!rows.isEmpty()) cached.put(id, rows);
                    }
                    reader.endObject();
                } else if (name.equals("names")) {
                    reader.beginObject();
                    while (reader.hasNext()) savedNames.put(reader.nextName(), reader.nextString());
                    reader.endObject();
                } else reader.skipValue();
            }
            reader.endObject();
            if (now - savedAt < 0 || now - savedAt > 2 * 3_600_000L || !url.equals(savedUrl) || cached.isEmpty())
                return false;
            // Both maps are replaced together under the lock, so programmes() never sees the ids
            // of one feed mixed with the names of another.
            synchronized (guide) {
                guide.clear();
                guide.putAll(cached);
                epgNames.clear();
                epgNames.putAll(savedNames);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Copies both maps under the lock and writes the file outside it, so guide readers are not
     * blocked during disk I/O.
     */
    void cacheGuide(String url) {
        Map<String, List<Programme>> snapshot;
        Map<String, String> names;
        synchronized (guide) {
            snapshot = new HashMap<>(guide);
            names = new HashMap<>(epgNames);
        }
        android.util.AtomicFile output = new android.util.AtomicFile(new java.io.File(context.getFilesDir(),
                "epg-cache-v2-" + identity() + ".json"));
        FileOutputStream raw = null;
        try {
            raw = output.startWrite();
            android.util.JsonWriter writer = new android.util.JsonWriter(
                    new java.io.OutputStreamWriter(new java.io.BufferedOutputStream(raw, 65536), "UTF-8"));
            writer.beginObject().name("time").value(System.currentTimeMillis())
                    .name("feed").value(url).name("guide").beginObject();
            for (Map.Entry<String, List<Programme>> entry : snapshot.entrySet()) {
                writer.name(entry.getKey()).beginArray();
                // The value order must match what restoreGuide() reads back by position.
                for (Programme item : entry.getValue()) writer.beginArray()
                        .value(item.start).value(item.end).value(item.title)
                        .value(item.description).value(item.episode).value(item.isNew)
                        .endArray();
                writer.endArray();
            }
            writer.endObject().name("names").beginObject();
            for (Map.Entry<String, String> entry : names.entrySet()) writer.name(entry.getKey()).value(entry.getValue());
            writer.endObject().endObject();
            writer.flush();
            // finishWrite commits the new file. On any error failWrite discards it, so the
            // previous cache stays intact.
            output.finishWrite(raw);
        } catch (Exception ignored) {
            if (raw != null) output.failWrite(raw);
        }
    }

    void loadXmltv() throws Exception { loadXmltv(false); }

    /**
     * Loads the primary guide and then the additional provider's own guide, which programmes()
     * reaches by delegation. Only when the primary load fails and no additional guide loaded does
     * the primary failure propagate.
     */
    void loadXmltv(boolean userInitiatedRefresh) throws Exception {
        Exception primaryFailure = null;
        try { loadSingleXmltv(userInitiatedRefresh); }
        catch (Exception exception) { primaryFailure = exception; }
        boolean additionalLoaded = false;
        if (additional != null) {
            try {
                additional.loadSingleXmltv(userInitiatedRefresh);
                additionalLoaded = true;
                android.util.Log.i("S20PProvider", "ADDITIONAL_EPG channels=" +
                        additional.guide.size());
            } catch (Exception exception) {
                android.util.Log.w("S20PProvider", "Additional EPG unavailable");
            }
        }
        if (primaryFailure != null && !additionalLoaded) throw primaryFailure;
    }

    void loadSingleXmltv(boolean userInitiatedRefresh) throws Exception {
        String url = epgUrl;
        if (url.isEmpty() && playlistUrl.isEmpty()) url = api("").replace("/player_api.php?", "/xmltv.php?");
        // Playlist mode with neither a configured URL nor one from the playlist header has no
        // guide source, so it throws.
        if (url.isEmpty()) throw new IOException("No EPG URL supplied for this M3U playlist.");
        validateUrl(url);
        // Use the cached guide unless a refresh is forced.
        if (!userInitiatedRefresh && restoreGuide(url)) return;
        HttpURLConnection connection = connect(url, 30_000);
        Map<String, List<Programme>> loaded = new HashMap<>();
        Map<String, String> xmlNames = new HashMap<>();
        Map<String, List<Channel>> byXmlId = new HashMap<>();
        Map<String, List<Channel>> byName = new HashMap<>();
        java.util.Set<String> wantedIds = new java.util.HashSet<>();
        java.util.Set<String> wantedNames = new java.util.HashSet<>();
        // Builds lookup tables before parsing: wanted ids come from the channels' epgIds, and
        // wanted names from their normalized names. Both feed the matching and logo steps below.
        for (Channel channel : channels) {
            String id = channel.epgId.toLowerCase(java.util.Locale.US);
            String name = normalize(channel.name);
            if (!id.isEmpty()) {
                wantedIds.add(id);
                byXmlId.computeIfAbsent(id, ignored -> new ArrayList<>()).add(channel);
            }
            wantedNames.add(name);
            if (!name.isEmpty()) byName.computeIfAbsent(name, ignored -> new ArrayList<>()).add(channel);
        }
        long now = System.currentTimeMillis();
        try (InputStream input = stream(connection)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(input, null);
            Programme current = null;
            String currentChannel = "";
            String pendingXmlId = "";
            String pendingXmlName = "";
            String pendingLogo = "";
            // Tags are handled by name wherever they occur. Programme elements are expected after
            // the channel elements, because name-based matches mark an id as wanted only while its
            // channel element is being read.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("channel".equals(tag)) {
                        // A new channel element resets the pending name and logo. The id may be
                        // null, which the later branches check before use.
                        pendingXmlId = parser.getAttributeValue(null, "id");
                        pendingXmlName = "";
                        pendingLogo = "";
                        matchLocalEpg(pendingXmlId, pendingXmlName, wantedIds);
                    } else if ("display-name".equals(tag) && pendingXmlId != null && !pendingXmlId.isEmpty()) {
                        // nextText() consumes the element's text. Every display-name is recorded
                        // for programmes(), and a name equal to a channel's normalized name makes
                        // this id wanted.
                        pendingXmlName = parser.nextText();
                        matchLocalEpg(pendingXmlId, pendingXmlName, wantedIds);
                        String xmlName = normalize(pendingXmlName);
                        EpgName.remember(xmlNames, xmlName, pendingXmlId);
                        if (wantedNames.contains(xmlName))
                            wantedIds.add(pendingXmlId.toLowerCase(java.util.Locale.US));
                    } else if ("icon".equals(tag) && pendingXmlId != null && !pendingXmlId.isEmpty()) {
                        String logo = parser.getAttributeValue(null, "src");
                        // The last non-blank icon of the channel element is the one kept.
                        if (logo != null && !logo.trim().isEmpty()) pendingLogo = logo.trim();
                    } else if ("programme".equals(tag)) {
                        // Programmes of unwanted channels, or outside the time window, leave
                        // current null, so their title and description elements are ignored.
                        currentChannel = parser.getAttributeValue(null, "channel");
                        current = null;
                        if (currentChannel != null && wantedIds.contains(currentChannel.toLowerCase(java.util.Locale.US))) {
                            long start = parseTime(parser.getAttributeValue(null, "start"));
                            long end = parseTime(parser.getAttributeValue(null, "stop"));
                            if (end > now - 3_600_000L && start < now + 86_400_000L && end > start) {
                                current = new Programme();
                                current.start = start;
                                current.end = end;
                            }
                        }
                    } else if ("title".equals(tag) && current != null) current.title = parser.nextText();
                    else if ("desc".equals(tag) && current != null) current.description = parser.nextText();
                    else if ("sub-title".equals(tag) && current != null) current.episode = parser.nextText();
                    else if ("new".equals(tag) && current != null) current.isNew = true;
                } else if (event == XmlPullParser.END_TAG) {
                    // On closing a channel element, its logo goes to every channel matched by id
                    // or by normalized name that has no logo yet. The set keeps a channel matched
                    // both ways from being handled twice.
                    if ("channel".equals(parser.getName())) {
                        if (pendingXmlId != null && !pendingXmlId.isEmpty() && !pendingLogo.isEmpty()) {
                            String normalizedName = normalize(pendingXmlName);
                            java.util.Set<Channel> matches = new java.util.HashSet<>();
                            List<Channel> exactId = byXmlId.get(pendingXmlId.toLowerCase(java.util.Locale.US));
                            List<Channel> exactName = byName.get(normalizedName);
                            if (exactId != null) matches.addAll(exactId);
                            if (exactName != null) matches.addAll(exactName);
                            for (Channel match : matches) if (match.logo.isEmpty()) match.logo = pendingLogo;
                        }
                        pendingXmlId = "";
                        pendingXmlName = "";
                        pendingLogo = "";
                    } else if ("programme".equals(parser.getName())) {
                        // The same checks run again at the close, and a programme without a title
                        // is dropped.
                        if (current != null && currentChannel != null && wantedIds.contains(currentChannel.toLowerCase(java.util.Locale.US)) &&
                                current.end > now - 3_600_000L && current.start < now + 86_400_000L &&
                                current.end > current.start && current.title != null) {
                            String key = currentChannel.toLowerCase(java.util.Locale.US);
                            loaded.computeIfAbsent(key, ignored -> new ArrayList<>()).add(current);
                        }
                        current = null;
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
        // Programmes are sorted by start time, so programmes() callers can scan them in order.
        for (List<Programme> values : loaded.values()) Collections.sort(values, (a, b) -> Long.compare(a.start, b.start));
        // An empty result throws before the swap, so the previous guide stays in place.
        if (loaded.isEmpty()) throw new IOException("EPG loaded but has no programmes for the current dates.");
        synchronized (guide) {
            // Short-EPG entries from loadProviderGuide() survive a full reload, reduced to items
            // that have not yet ended.
            for (Map.Entry<String, List<Programme>> entry : guide.entrySet()) {
                if (!entry.getKey().startsWith("provider-")) continue;
                List<Programme> valid = new ArrayList<>();
                for (Programme item : entry.getValue()) if (item.end > now) valid.add(item);
                if (!valid.isEmpty()) loaded.put(entry.getKey(), valid);
            }
            guide.clear();
            guide.putAll(loaded);
            epgNames.clear();
            epgNames.putAll(xmlNames);
        }
        // The cache is written after the swap, so it also holds the kept short-EPG entries.
        cacheGuide(url);
    }

    /**
     * Exactly 14 characters are read as UTC. Longer values need a space and a numeric offset after
     * the digits. Anything the strict pattern rejects returns 0, and such a programme then fails
     * the time-window test.
     */
    static long parseTime(String value) {
        if (value == null) return 0;
        value = value.trim();
        SimpleDateFormat format = new SimpleDateFormat(value.length() > 14 ?
                "yyyyMMddHHmmss Z" : "yyyyMMddHHmmss", Locale.US);
        format.setLenient(false);
        try {
            if (value.length() == 14) format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(value).getTime();
        } catch (Exception ignored) {
            return 0;
        }
    }

    static String normalize(String value) {
        return EpgName.normalize(value);
    }

    /**
     * Looks up short-EPG results first, then the channel's lower-cased epgId, and, for channels
     * without one, the id mapped from its normalized name. A copy is returned, so callers iterate
     * it without holding the lock.
     */
    List<Programme> programmes(Channel channel) {
        if (extraId(channel.id) && additional != null) return additional.programmes(rawChannel(channel));
        synchronized (guide) {
            List<Programme> value = guide.get("provider-" + channel.id);
            if (value == null) value = guide.get(channel.epgId.toLowerCase(Locale.US));
            if (value == null && channel.epgId.isEmpty()) {
                String mappedId = epgNames.get(normalize(channel.name));
                if (mappedId != null && !mappedId.isEmpty()) value = guide.get(mappedId.toLowerCase(Locale.US));
            }
            return value == null ? Collections.emptyList() : new ArrayList<>(value);
        }
    }

    /**
     * Fetches up to 12 short-EPG items for one channel and stores them under "provider-" plus its
     * id. Playlist mode has no such endpoint and returns early.
     */
    void loadProviderGuide(Channel channel) throws Exception {
        if (extraId(channel.id) && additional != null) {
            additional.loadProviderGuide(rawChannel(channel));
            return;
        }
        if (!playlistUrl.isEmpty()) return;
        JSONObject response = new JSONObject(get(api("get_short_epg") +
                "&stream_id=" + Uri.encode(channel.id) + "&limit=12"));
        JSONArray rows = response.optJSONArray("epg_listings");
        if (rows == null) return;
        List<Programme> values = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            Programme item = new Programme();
            // Provider timestamps are seconds and are converted to milliseconds to match XMLTV
            // programmes.
            item.start = row.optLong("start_timestamp") * 1_000L;
            item.end = row.optLong("stop_timestamp") * 1_000L;
            // Titles and descriptions are decoded as Base64, falling back to the raw text.
            try { item.title = new String(Base64.decode(row.optString("title"), Base64.DEFAULT), "UTF-8"); }
            catch (Exception ignored) { item.title = row.optString("title"); }
            try {
                item.description = new String(Base64.decode(row.optString("description"), Base64.DEFAULT), "UTF-8");
            } catch (Exception ignored) { item.description = row.optString("description"); }
            item.episode = row.optString("episode_title", "");
            item.isNew = row.optBoolean("is_new", false);
            // Items whose end is not after their start are dropped. An empty result leaves any
            // earlier entry for the channel in place.
            if (item.end > item.start) values.add(item);
        }
        if (!values.isEmpty()) synchronized (guide) {
            guide.put("provider-" + channel.id, values);
        }
    }
    static boolean extraId(String value) {
        return ProviderKey.additional(value);
    }
    static String rawId(String value) {
        return ProviderKey.raw(value);
    }
    /**
     * Copies a prefixed channel under its raw id for calls into the additional client. health,
     * providerCategory and the rank cache are not copied and keep their defaults.
     */
    static Channel rawChannel(Channel source) {
        Channel channel = new Channel();
        channel.id = rawId(source.id);
        channel.name = source.name;
        channel.category = source.category;
        channel.epgId = source.epgId;
        channel.direct = source.direct;
        channel.logo = source.logo;
        channel.format = source.format;
        channel.archive = source.archive;
        channel.archiveDays = source.archiveDays;
        return channel;
    }
    /**
     * A prefixed id falls back to this client when no additional client is attached.
     */
    PlaylistClient owner(String id) {
        return extraId(id) && additional != null ? additional : this;
    }
    String channelApi(Channel channel, String action) throws Exception {
        return owner(channel.id).api(action);
    }
    /**
     * Builds a media path on the owning provider: kind "x", id "5" and extension "mp4" give
     * base/x/user/password/5.mp4 with encoded credentials.
     */
    String mediaUrl(String kind, String id, String extension) throws Exception {
        PlaylistClient provider = owner(id);
        return provider.base + "/" + kind + "/" + URLEncoder.encode(provider.user, "UTF-8") +
                "/" + URLEncoder.encode(provider.password, "UTF-8") + "/" + rawId(id) +
                "." + extension;
    }
    /**
     * Prefixes each present, non-empty id field and every entry of category_ids. It is not
     * idempotent, so each row must pass through it only once.
     */
    static void namespace(JSONObject row) throws Exception {
        for (String key : new String[] {"series_id", "stream_id", "category_id"})
            if (row.has(key) && !row.isNull(key) && !row.optString(key).isEmpty())
                row.put(key, EXTRA_PREFIX + row.optString(key));
        JSONArray categories = row.optJSONArray("category_ids");
        if (categories != null)
            for (int i = 0; i < categories.length(); i++)
                categories.put(i, EXTRA_PREFIX + categories.optString(i));
    }
    /**
     * Requests to this client's player_api.php that carry an action are routed when an additional
     * client exists. Any other URL is fetched as given.
     */
    String get(String url, int timeout) throws Exception {
        Uri parsed = Uri.parse(url);
        String action = parsed.getQueryParameter("action");
        if (additional != null && action != null && url.startsWith(base + "/player_api.php?")) {
            // The first of these parameters that carries the prefix sends the request to the
            // additional API. Other parameters are copied, and the prefixed one is replaced by its
            // raw id.
            for (String key : new String[] {"series_id", "vod_id", "stream_id"}) {
                String id = parsed.getQueryParameter(key);
                if (!extraId(id)) continue;
                Uri.Builder builder = Uri.parse(additional.api(action)).buildUpon();
                for (String name : parsed.getQueryParameterNames()) {
                    // Credentials and action come from additional.api(action), so the primary
                    // values are not copied across.
                    if (name.equals("username") || name.equals("password") || name.equals("action")) continue;
                    builder.appendQueryParameter(name, name.equals(key)
                            ? rawId(id) : parsed.getQueryParameter(name));
                }
                String response = additional.rawGet(builder.build().toString(), timeout);
                // Series info is namespaced, so ids inside it point back to the additional
                // provider when used later.
                if (action.equals("get_series_info")) {
                    JSONObject body = new JSONObject(response);
                    JSONObject info = body.optJSONObject("info");
                    if (info != null) namespace(info);
                    JSONObject episodes = body.optJSONObject("episodes");
                    if (episodes != null) {
                        java.util.Iterator<String> seasons = episodes.keys();
                        while (seasons.hasNext()) {
                            JSONArray values = episodes.optJSONArray(seasons.next());
                            if (values == null) continue;
                            for (int i = 0; i < values.length(); i++) {
                                JSONObject episode = values.optJSONObject(i);
                                if (episode == null) continue;
                                namespace(episode);
                                // namespace() does not touch "id", so an episode's own id is
                                // prefixed separately.
                                if (episode.has("id")) episode.put("id", EXTRA_PREFIX + episode.optString("id"));
                            }
                        }
                    }
                    return body.toString();
                }
                return response;
            }
            // Category lists combine both providers: primary rows first, then namespaced
            // additional rows. If the additional provider fails, the primary list is returned
            // alone.
            if (action.equals("get_vod_categories") || action.equals("get_series_categories")) {
                JSONArray primary = new JSONArray(rawGet(url, timeout));
                try {
                    JSONArray extra = new JSONArray(additional.rawGet(additional.api(action), timeout));
                    for (int i = 0; i < extra.length(); i++) {
                        JSONObject row = extra.getJSONObject(i);
                        namespace(row);
                        primary.put(row);
                    }
                } catch (Exception ignored) {
                    android.util.Log.w("S20PProvider", "Additional categories unavailable");
                }
                return primary.toString();
            }
        }
        return rawGet(url, timeout);
    }

    /**
     * Merges categories whose names map to the same ProviderKey role and moves channels into the
     * surviving id. The first pass picks a canonical id per role, the second rebuilds the map in
     * its original order, and the last drops categories no channel uses. "*" is always kept first.
     */
    void consolidateLiveCategories() {
        java.util.Map<String, String> canonicalIds = new java.util.LinkedHashMap<>();
        java.util.Map<String, String> rawToCanonical = new java.util.HashMap<>();
        java.util.LinkedHashMap<String, String> normalized = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, String> entry : categories.entrySet()) {
            String id = entry.getKey();
            if ("*".equals(id)) continue;
            String key = ProviderKey.category(entry.getValue());
            // A name that yields an empty role key falls back to the id itself, so such categories
            // merge with nothing.
            if (key.isEmpty()) key = id;
            // A primary service category wins over an additional category with
            // the same normalized role.
            String existing = canonicalIds.get(key);
            if (existing == null || (ProviderKey.additional(existing) && !ProviderKey.additional(id)))
                canonicalIds.put(key, id);
        }
        for (Map.Entry<String, String> entry : categories.entrySet()) {
            String rawId = entry.getKey();
            if ("*".equals(rawId)) {
                normalized.put(rawId, entry.getValue());
                continue;
            }
            String key = ProviderKey.category(entry.getValue());
            if (key.isEmpty()) key = rawId;
            // With ids "3" and a prefixed "9" whose names give the same role, both map to "3", and
            // the label of "3" is used.
            String canonical = canonicalIds.get(key);
            rawToCanonical.put(rawId, canonical);
            if (!normalized.containsKey(canonical)) {
                String label = categories.get(canonical);
                normalized.put(canonical, ProviderKey.additional(canonical)
                        ? ProviderKey.categoryDisplay(label) : label);
            }
        }
        java.util.Set<String> usedCategories = new java.util.HashSet<>();
        for (Channel channel : channels) {
            String canonical = rawToCanonical.get(channel.category);
            if (canonical != null) {
                // The original category is recorded only once, so later consolidations keep the
                // provider's first value.
                if (channel.providerCategory == null)
                    channel.providerCategory = channel.category;
                channel.category = canonical;
            }
            usedCategories.add(channel.category);
        }
        java.util.Iterator<Map.Entry<String, String>> iterator = normalized.entrySet().iterator();
        while (iterator.hasNext()) {
            String id = iterator.next().getKey();
            if (!"*".equals(id) && !usedCategories.contains(id)) iterator.remove();
        }
        categories.clear();
        categories.putAll(normalized);
    }

    /**
     * Ranks each row before LiveChannelOrder sorts it: 3 for a failed probe (any status other than
     * "Unchecked" or "Stream reachable"), 0 for the user's remembered link, 1 for reachable and 2
     * otherwise. A failure outranks the preference because it is tested first.
     */
    void sortGuideRows(String category, List<Channel> rows) {
        SharedPreferences preferences = context.getSharedPreferences(
                "s20p_preferred_links", Context.MODE_PRIVATE);
        String scope = identity() + ":";
        java.util.Map<String, Integer> ranks = new java.util.HashMap<>();
        for (Channel channel : rows) {
            String preferredId = preferences.getString(scope + matchKey(channel), "");
            int rank = channel.health != null && !channel.health.isEmpty() &&
                    !"Unchecked".equals(channel.health) &&
                    !"Stream reachable".equals(channel.health) ? 3
                    : channel.id.equals(preferredId) ? 0
                    : "Stream reachable".equals(channel.health) ? 1 : 2;
            ranks.put(channel.id, rank);
        }
        // Only the "entertainment" role passes the area's station calls; every other role passes
        // an empty set.
        String role = ProviderKey.category(categories.get(category));
        LiveChannelOrder.sort(rows, role, ranks,
                "entertainment".equals(role) ? LocalArea.stationCalls(context)
                        : java.util.Collections.emptySet());
    }

    /**
     * Loads the additional client completely and then appends its channels with prefixed ids. Each
     * category joins a primary category with the same role when there is one, and otherwise is
     * added under a prefixed id. Consolidation runs in every case, through finally.
     */
    void mergeAdditional() {
        if (additional == null) {
            consolidateLiveCategories();
            return;
        }
        try {
            // additional has no additional client of its own, so its load() only consolidates its
            // own categories.
            additional.load();
            Map<String, String> categoryMap = new HashMap<>();
            for (Map.Entry<String, String> category : additional.categories.entrySet()) {
                if (category.getKey().equals("*")) continue;
                String existingCategory = null;
                // This is a linear scan per category, and the first primary whose role matches is
                // used.
                for (Map.Entry<String, String> primary : categories.entrySet()) {
                    if (ProviderKey.category(primary.getValue()).equals(
                            ProviderKey.category(category.getValue()))) {
                        existingCategory = primary.getKey(); break;
                    }
                }
                if (existingCategory == null) {
                    existingCategory = EXTRA_PREFIX + category.getKey();
                    categories.put(existingCategory, category.getValue());
                }
                categoryMap.put(category.getKey(), existingCategory);
            }
            for (Channel source : additional.channels) {
                Channel channel = rawChannel(source);
                channel.id = EXTRA_PREFIX + source.id;
                String mappedCategory = categoryMap.get(source.category);
                // A channel whose category is not in categoryMap still gets a prefixed category.
                channel.category = mappedCategory != null
                        ? mappedCategory : EXTRA_PREFIX + source.category;
                channels.add(channel);
            }
            // Runs again so that the newly added prefixed channels pick up saved health results.
            readHealth();
            android.util.Log.i("S20PProvider", "ADDITIONAL_LOADED channels=" +
                    additional.channels.size() + " total=" + channels.size());
        } catch (Exception ignored) {
            android.util.Log.w("S20PProvider", "Additional live catalogue unavailable");
        } finally {
            consolidateLiveCategories();
        }
    }
    /**
     * Returns the key that links equivalent channels across providers. A local-station match,
     * prefixed "local-", is tried first, and an empty result means the channel has no preference
     * key.
     */
    static String matchKey(Channel channel) {
        if (channel == null || channel.name == null) return "";
        String local = LocalStation.match(channel.name);
        if (!local.isEmpty()) return "local-" + local;
        return ProviderKey.match(channel.name);
    }
    /**
     * Returns the first programme for which SportsGuideRules.rank gives 0 at the given time, or
     * null.
     */
    Programme currentProgramme(Channel channel, long time) {
        for (Programme item : programmes(channel)) {
            if (SportsGuideRules.rank(time, item.start, item.end, item.title) == 0)
                return item;
        }
        return null;
    }
    /**
     * Two channels count as one feed only when their match keys agree. Local keys need nothing
     * more. Across providers, event-slot channels must also show the same current event, and both
     * categories must map to the same role.
     */
    boolean sameFeed(Channel left, Channel right) {
        String key = matchKey(left);
        if (key.isEmpty() || !key.equals(matchKey(right))) return false;
        if (key.startsWith("local-")) return true;
        if (extraId(left.id) != extraId(right.id) &&
                (SportsGuideRules.eventSlot(left.name) ||
                 SportsGuideRules.eventSlot(right.name))) {
            long now = System.currentTimeMillis();
            Programme lEvent = currentProgramme(left, now);
            Programme rEvent = currentProgramme(right, now);
            if (lEvent == null || rEvent == null ||
                    !SportsGuideRules.sameEvent(lEvent.title, rEvent.title))
                return false;
        }
        String lc = categories.get(left.category), rc = categories.get(right.category);
        return lc != null && rc != null &&
                ProviderKey.category(lc).equals(ProviderKey.category(rc));
    }
    /**
     * Returns the remembered channel for this account and match key, but only when it is still
     * loaded and sameFeed() agrees with the request. Otherwise the requested channel is returned
     * unchanged.
     */
    Channel preferred(Channel requested) {
        String key = matchKey(requested);
        if (key.isEmpty()) return requested;
        SharedPreferences preferences = context.getSharedPreferences(
                "s20p_preferred_links", Context.MODE_PRIVATE);
        String preferredId = preferences.getString(identity() + ":" + key, "");
        if (preferredId.isEmpty() || preferredId.equals(requested.id)) return requested;
        for (Channel channel : channels)
            if (channel.id.equals(preferredId) && sameFeed(requested, channel))
                return channel;
        return requested;
    }
    /**
     * Stores the channel id under the account and match key that preferred() and sortGuideRows()
     * read back. apply() writes in the background.
     */
    void rememberStable(Channel channel) {
        if (channel == null || matchKey(channel).isEmpty()) return;
        context.getSharedPreferences("s20p_preferred_links", Context.MODE_PRIVATE)
                .edit().putString(identity() + ":" + matchKey(channel), channel.id).apply();
    }
    /**
     * Returns the first value among these keys that is non-empty and not the literal "null", or ""
     * if there is none.
     */
    static String releaseDate(JSONObject item) {
        for (String key : new String[] {"releasedate", "release_date", "releaseDate", "year"}) {
            String value = item.optString(key, "");
            if (!value.isEmpty() && !value.equals("null")) return value;
        }
        return "";
    }

    static String libraryId(JSONObject item, boolean series) {
        return item.optString(series ? "series_id" : "stream_id");
    }

    /**
     * Gathers in insertion order the canonical id, the duplicate id and both rows' earlier
     * aliases, dropping repeats. Ids 1 and 2 merged with a row aliasing 2 and 3 give [1, 2, 3].
     */
    static void addAliases(JSONObject canonical, JSONObject duplicate,
                           boolean series) throws Exception {
        java.util.LinkedHashSet<String> ids = new java.util.LinkedHashSet<>();
        ids.add(libraryId(canonical, series));
        ids.add(libraryId(duplicate, series));
        for (JSONObject row : new JSONObject[] {canonical, duplicate}) {
            JSONArray old = row.optJSONArray("_s20p_aliases");
            if (old != null) for (int i = 0; i < old.length(); i++)
                ids.add(old.optString(i));
        }
        canonical.put("_s20p_aliases", new JSONArray(ids));
    }

    /**
     * The union comes from CatalogueMembership.ids and is stored both as an array and as a
     * comma-joined string.
     */
    static void mergeMemberships(JSONObject canonical, JSONObject duplicate) throws Exception {
        java.util.Set<String> categories = CatalogueMembership.ids(
                canonical.optString("category_id"), canonical.optString("category_ids"),
                canonical.optString("_s20p_categories"),
                duplicate.optString("category_id"), duplicate.optString("category_ids"),
                duplicate.optString("_s20p_categories"));
        canonical.put("category_ids", new JSONArray(categories));
        canonical.put("_s20p_categories", android.text.TextUtils.join(",", categories));
    }

    /** Collapses rows with the same normalized title and release year into one entry. */
    static List<JSONObject> deduplicateLibrary(List<JSONObject> rows, boolean series) throws Exception {
        // The first pass writes the dedupe key, year and day into each row, so the input rows are
        // changed, and it also collects the years known for each title.
        Map<String, java.util.Set<Integer>> knownYears = new HashMap<>();
        for (JSONObject row : rows) {
            String title = LibraryIdentity.title(row.optString("name"));
            int year = LibraryIdentity.year(row.optString("name"), releaseDate(row));
            row.put("_s20p_dedupe_key", title);
            row.put("_s20p_release_year", year);
            row.put("_s20p_release_day", LibraryIdentity.releaseDay(row.optString("name"), releaseDate(row)));
            if (year > 0) knownYears.computeIfAbsent(title, ignored ->
                    new java.util.HashSet<>()).add(year);
        }
        LinkedHashMap<String, JSONObject> unique = new LinkedHashMap<>();
        for (JSONObject row : rows) {
            String title = row.optString("_s20p_dedupe_key");
            int year = row.optInt("_s20p_release_year");
            java.util.Set<Integer> candidates = knownYears.get(title);
            // A row without a year adopts the only year known for its title. A yearless row titled
            // T joins the row "T|2019" when 2019 is T's only known year; if two years are known,
            // it stays under "T|0".
            if (year == 0 && candidates != null && candidates.size() == 1)
                year = candidates.iterator().next();
            // Rows with an empty title are keyed by their id, so they never merge.
            String key = title.isEmpty() ? "id:" + libraryId(row, series) : title + "|" + year;
            JSONObject previous = unique.get(key);
            if (previous == null) unique.put(key, row);
            else {
                int previousEnglish = LibraryIdentity.english(previous.optString("name"));
                int candidateEnglish = LibraryIdentity.english(row.optString("name"));
                // The row with the higher English score becomes canonical. Ties keep the earlier
                // row, and the kept key keeps its first position.
                JSONObject canonical = candidateEnglish > previousEnglish ? row : previous;
                JSONObject alternate = canonical == row ? previous : row;
                addAliases(canonical, alternate, series);
                // Category memberships are merged only when the alternate row's own English score
                // is above 0.
                if (LibraryIdentity.english(alternate.optString("name")) > 0)
                    mergeMemberships(canonical, alternate);
                unique.put(key, canonical);
            }
        }
        android.util.Log.i("S20PProvider", "LIBRARY_DEDUP kind=" +
                (series ? "series" : "movies") + " supplied=" + rows.size() +
                " retained=" + unique.size() + " removed=" +
                (rows.size() - unique.size()));
        return new ArrayList<>(unique.values());
    }
}
