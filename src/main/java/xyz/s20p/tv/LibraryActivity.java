/*
 * Browses the provider's on-demand catalogue as movies or as series, chosen by the intent's kind
 * extra, and plays a chosen title full screen. onCreate builds a groups list and a titles list,
 * shows any saved snapshot at once, then calls load. load fetches rows and category names on the
 * single worker, groups them in prepare, writes the snapshot and posts it to show. The mode string
 * decides what the lists hold and what Back does: library groups, a series' seasons, or playback,
 * which prefixes the mode it came from. A generation counter lets posted results of superseded
 * jobs be dropped, and posters load on a separate two-thread pool with optional contrast
 * enhancement.
 */
package xyz.s20p.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Movies (kind=movies) and TV shows (kind=series): the provider's catalogue in groups, with posters, seasons, episodes and playback. */
public class LibraryActivity extends Activity {
    /**
     * ARGB colours: BG fills the root layout and PANEL the background of both lists.
     */
    private static final int BG = 0xFF071A3D, PANEL = 0xFF0B2350;
    /**
     * Worker results are posted through this main-looper handler so views are only touched on the
     * UI thread; onDestroy empties its queue.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /** Catalogue and series loads run one at a time, in order; stale results are dropped by the generation check. */
    private final ExecutorService jobs = Executors.newSingleThreadExecutor();
    /**
     * Poster fetches run here, two at a time and apart from jobs, so a slow image does not hold up
     * a catalogue or series load.
     */
    private final ExecutorService art = Executors.newFixedThreadPool(2);
    /**
     * alive turns false in onDestroy so callbacks already posted stop touching views; shows is
     * true for the series kind and is set once in onCreate.
     */
    private boolean alive = true, shows;
    /**
     * Each job captures ++generation and its posted result applies only while that value still
     * equals generation; Back and onDestroy also bump it so in-flight results are ignored.
     */
    private int generation;
    private PlaylistClient client;
    /**
     * The last snapshot passed to show; load reuses its categories when the category request
     * fails, and Back from a series shows it again.
     */
    private PreparedLibrary.Snapshot snapshot;
    private LinearLayout page;
    private TextView heading;
    private ListView groups, titles;
    private SurfaceView video;
    /**
     * Parallel lists: position i in the groups list maps to key i, which is a snapshot group key
     * in library mode and a season key in episodes mode.
     */
    private final List<String> groupKeys = new ArrayList<>(), groupLabels = new ArrayList<>();
    /**
     * The rows the titles list shows; Titles reads it by position and group refills it.
     */
    private final List<JSONObject> items = new ArrayList<>();
    /** "library", "episodes" or "playback"; Back steps out of each in turn. */
    private String mode = "library";
    /**
     * seasons is the get_series_info "episodes" object keyed by season; series is the chosen
     * series row, whose artwork stands in for every episode poster.
     */
    private JSONObject seasons, series;
    /**
     * Set only while something plays; stopPlayback releases the player and closes the monitor,
     * then nulls both.
     */
    private ExoPlayer player;
    private PlaybackSupport.Monitor monitor;

    /**
     * Density-independent pixels to whole pixels, rounded: at density 2.0, dp(10) gives 20 and
     * dp(1.3f) gives 3.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // KEEP_SCREEN_ON stops the display sleeping while a title plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Any other kind, including a missing extra, gives the movies view.
        shows = "series".equals(getIntent().getStringExtra("kind"));
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(BG); setContentView(root);
        page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setPadding(dp(10), dp(8), dp(10), dp(8)); root.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // video is added after page, so it sits above it in the FrameLayout; play and stopPlayback
        // swap which of the two is visible.
        video = new SurfaceView(this); video.setVisibility(View.GONE); root.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.s20p_guide_logo); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        header.addView(logo, new LinearLayout.LayoutParams(dp(110), dp(50)));
        heading = text(shows ? "TV Shows • Loading your library…" : "Movies • Loading your library…", 20, Typeface.BOLD); heading.setPadding(dp(12), 0, 0, 0);
        header.addView(heading, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); page.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout body = new LinearLayout(this); page.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // Weights 1 and 2.6 give the groups list about 28% of the width and the titles list about
        // 72%.
        groups = list(); body.addView(groups, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        titles = list(); body.addView(titles, new LinearLayout.LayoutParams(0, MATCH_PARENT, 2.6f));
        // The titles adapter is set once; labels replaces the groups adapter whenever the group
        // names change.
        titles.setAdapter(new Titles());
        // Focus moves to the titles list after a group is picked, so the next remote press lands
        // on a title.
        groups.setOnItemClickListener((parent, view, position, id) -> { group(position); titles.requestFocus(); });
        titles.setOnItemClickListener((parent, view, position, id) -> choose(items.get(position)));
        client = new PlaylistClient(this);
        // read throws when no provider is saved; the early return skips both the saved snapshot
        // and the network load, leaving the lists empty.
        try { client.read(); }
        catch (Exception e) { heading.setText("Add your IPTV provider on the live TV screen first."); return; }
        // The saved snapshot is shown first so the lists appear before the provider answers; load
        // then replaces it with fresh results.
        PreparedLibrary.Snapshot saved = PreparedLibrary.read(this, client, shows);
        if (saved != null) show(saved);
        // false asks for the catalogue without forcing a refresh; MENU calls load(true).
        load(false);
        groups.requestFocus();
    }

    private TextView text(String value, float size, int style) {
        TextView t = new TextView(this); t.setText(value); t.setTextColor(Color.WHITE); t.setTextSize(size); t.setTypeface(AppTypeface.arial(this, style)); return t;
    }

    private ListView list() {
        ListView v = new ListView(this); v.setBackgroundColor(PANEL); v.setDivider(new ColorDrawable(Color.BLACK)); v.setDividerHeight(dp(1));
        GradientDrawable border = new GradientDrawable(); border.setColor(Color.TRANSPARENT); border.setStroke(dp(2), 0xFF527BB4); border.setCornerRadius(dp(6));
        v.setSelector(border); v.setDrawSelectorOnTop(true); return v;
    }

    /** Loads the catalogue and category names on the worker, prepares the groups, saves the snapshot and shows it, then readies the other kind. */
    private void load(boolean refresh) {
        // Taken before the job is queued, so a later load, series open or Back makes this job's
        // result stale by the time it is posted.
        int job = ++generation;
        jobs.execute(() -> {
            try {
                List<JSONObject> rows = client.catalogue(shows, refresh);
                // True only when the rows came from the cache because a refresh failed; it picks
                // the "Provider unreachable" heading after show.
                boolean saved = client.catalogueFromCache && client.catalogueRefreshFailed;
                Map<String, String> categories = new LinkedHashMap<>();
                try {
                    // A failing category request only drops into the inner catch; the catalogue
                    // rows already fetched still go on to prepare.
                    JSONArray names = new JSONArray(client.get(client.api(shows ? "get_series_categories" : "get_vod_categories")));
                    for (int i = 0; i < names.length(); i++) categories.put(names.getJSONObject(i).optString("category_id"), names.getJSONObject(i).optString("category_name"));
                } catch (Exception e) { if (snapshot != null) categories.putAll(snapshot.categories); }
                PreparedLibrary.Snapshot prepared = prepare(rows, categories);
                // The snapshot is written before the staleness check, which happens only in the UI
                // post, so even a superseded job saves its result.
                PreparedLibrary.write(this, client, shows, prepared);
                ui.post(() -> {
                    // Drops the result after onDestroy or once a newer job has taken the
                    // generation.
                    if (!alive || job != generation) return;
                    show(prepared);
                    if (saved) heading.setText((shows ? "TV Shows" : "Movies") + " • Provider unreachable, showing your saved library");
                });
                // Warming the other kind runs on this same worker after the post is queued, so the
                // shown library does not wait for it but any later job on jobs does.
                client.warmCatalogue(!shows);
            } catch (Exception e) {
                // An error heading is shown only while this job is still the current one.
                ui.post(() -> { if (alive && job == generation) heading.setText((shows ? "TV Shows" : "Movies") + " unavailable • " + e.getMessage()); });
            }
        });
    }

    /** Recently Added, New Releases (the last 90 days), A-Z, then one group per category, newest year first. */
    private PreparedLibrary.Snapshot prepare(List<JSONObject> rows, Map<String, String> categories) {
        // Insertion-ordered maps fix the group order on screen: Recently Added, New Releases, A-Z,
        // then categories in the order the category map holds them.
        Map<String, String> labels = new LinkedHashMap<>();
        Map<String, List<JSONObject>> grouped = new LinkedHashMap<>();
        List<JSONObject> recent = new ArrayList<>(rows);
        // Comparing b before a sorts newest first by ContentRecency.time; equal times fall back to
        // ContentRecency.tie on the library ids, so the order does not depend on input order.
        recent.sort((a, b) -> {
            int order = Long.compare(ContentRecency.time(shows, b.optLong("added"), b.optLong("last_modified"), 0), ContentRecency.time(shows, a.optLong("added"), a.optLong("last_modified"), 0));
            return order != 0 ? order : ContentRecency.tie(PlaylistClient.libraryId(a, shows), PlaylistClient.libraryId(b, shows));
        });
        put(labels, grouped, "recent", "Recently Added", recent);
        Calendar calendar = Calendar.getInstance();
        // today comes from PreparedLibrary.day and is the upper bound for New Releases; year is
        // the current calendar year that yearOrder ranks against.
        int today = PreparedLibrary.day(), year = calendar.get(Calendar.YEAR);
        // Moves the calendar back 90 days; year, month and day are read after this so the cutoff
        // is that earlier day.
        calendar.add(Calendar.DAY_OF_YEAR, -90);
        // Packs the cutoff day as a yyyymmdd integer; Calendar.MONTH counts from 0, hence the +1,
        // so day 5 of the third month of year Y gives Y*10000 + 305.
        int cutoff = calendar.get(Calendar.YEAR) * 10_000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
        List<JSONObject> released = new ArrayList<>();
        // Rows without _s20p_release_day read as 0 through optInt, and recentRelease decides
        // whether such a row is included.
        for (JSONObject row : rows) if (LibraryIdentity.recentRelease(row.optInt("_s20p_release_day"), cutoff, today)) released.add(row);
        // Highest releaseOrder first.
        released.sort((a, b) -> Integer.compare(LibraryIdentity.releaseOrder(b.optInt("_s20p_release_day"), today), LibraryIdentity.releaseOrder(a.optInt("_s20p_release_day"), today)));
        put(labels, grouped, "new", "New Releases", released);
        List<JSONObject> alphabetical = new ArrayList<>(rows);
        // Sorted on _s20p_dedupe_key rather than the display name.
        alphabetical.sort((a, b) -> LibraryIdentity.compareAlphabetical(a.optString("_s20p_dedupe_key"), b.optString("_s20p_dedupe_key")));
        put(labels, grouped, "az", "A-Z", alphabetical);
        for (Map.Entry<String, String> category : categories.entrySet()) {
            List<JSONObject> members = new ArrayList<>();
            // Walking the alphabetical list makes each category's members start in A-Z order;
            // CatalogueMembership.ids gathers a row's ids from all three category fields.
            for (JSONObject row : alphabetical) if (CatalogueMembership.ids(row.optString("category_id"), row.optString("category_ids"), row.optString("_s20p_categories")).contains(category.getKey())) members.add(row);
            // List.sort is stable, so titles with the same yearOrder keep their A-Z order under
            // the newest-year-first sort.
            members.sort((a, b) -> Integer.compare(LibraryIdentity.yearOrder(b.optInt("_s20p_release_year"), year), LibraryIdentity.yearOrder(a.optInt("_s20p_release_year"), year)));
            // The "category:" prefix keeps provider category ids from colliding with the recent,
            // new and az keys.
            put(labels, grouped, "category:" + category.getKey(), category.getValue(), members);
        }
        return new PreparedLibrary.Snapshot(rows, labels, grouped, categories);
    }

    private static void put(Map<String, String> labels, Map<String, List<JSONObject>> grouped, String key, String label, List<JSONObject> rows) {
        // Empty groups are left out, so list positions count only non-empty groups: with no new
        // releases, A-Z moves to position 1.
        if (rows.isEmpty()) return;
        labels.put(key, label); grouped.put(key, rows);
    }

    private void show(PreparedLibrary.Snapshot value) {
        // Showing a snapshot always returns the screen to library mode, which is how Back leaves a
        // series.
        snapshot = value; mode = "library";
        heading.setText((shows ? "TV Shows" : "Movies") + " • " + value.rows.size() + " titles");
        groupKeys.clear(); groupLabels.clear();
        for (Map.Entry<String, String> label : value.labels.entrySet()) { groupKeys.add(label.getKey()); groupLabels.add(label.getValue()); }
        labels(groupLabels);
        // With no groups at all, group(0) fails its bounds check and leaves the titles list empty.
        group(0);
    }

    private void labels(List<String> values) {
        // A new adapter on the platform's simple_list_item_1 row each time, restyled to white
        // Arial at 14sp.
        groups.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, values) {
            @Override public View getView(int position, View recycled, ViewGroup parent) {
                TextView t = (TextView) super.getView(position, recycled, parent); t.setTextColor(Color.WHITE); t.setTextSize(14); t.setTypeface(AppTypeface.arial(LibraryActivity.this, Typeface.NORMAL)); return t;
            }
        });
    }

    /** Shows a group of the library, or in a series a season's episodes. */
    private void group(int position) {
        items.clear();
        if ("episodes".equals(mode)) {
            // A season key whose value is not an array gives a null array and an empty titles
            // list.
            JSONArray episodes = seasons.optJSONArray(groupKeys.get(position));
            for (int i = 0; episodes != null && i < episodes.length(); i++) items.add(episodes.optJSONObject(i));
        } else if (position < groupKeys.size()) items.addAll(snapshot.groups.get(groupKeys.get(position)));
        ((BaseAdapter) titles.getAdapter()).notifyDataSetChanged();
    }

    private void choose(JSONObject row) {
        // Episodes play as kind "series" with their title and id fields, movies as "movie" with
        // name and stream_id; in the series view a library row opens its seasons instead of
        // playing.
        if ("episodes".equals(mode)) play(row.optString("title"), "series", row.optString("id"), row.optString("container_extension"));
        else if (!shows) play(row.optString("name"), "movie", row.optString("stream_id"), row.optString("container_extension"));
        else openSeries(row);
    }

    /** A series' seasons and episodes from get_series_info; PlaylistClient.get routes a second provider's id to it. */
    private void openSeries(JSONObject row) {
        // The heading shows progress while the request runs; the lists stay as they were until it
        // succeeds.
        heading.setText(row.optString("name") + " • Loading episodes…");
        // Opening a series supersedes any pending catalogue load, whose result will then be
        // dropped.
        int job = ++generation;
        jobs.execute(() -> {
            try {
                // series_id is appended to the get_series_info request; the response must parse as
                // a JSON object or the catch reports the failure.
                JSONObject info = new JSONObject(client.get(client.api("get_series_info") + "&series_id=" + row.optString("series_id")));
                JSONObject episodes = info.optJSONObject("episodes");
                ui.post(() -> {
                    if (!alive || job != generation) return;
                    // With no episodes the mode and lists are left unchanged and only the heading
                    // reports it.
                    if (episodes == null || episodes.length() == 0) { heading.setText(row.optString("name") + " • No episodes supplied"); return; }
                    // State switches only after episodes arrive, so a failed or empty open leaves
                    // the library as it was.
                    mode = "episodes"; series = row; seasons = episodes;
                    heading.setText(row.optString("name"));
                    groupKeys.clear(); groupLabels.clear();
                    // Seasons are listed in the order the episodes object's keys iterate, each
                    // labelled "Season " plus its key.
                    for (Iterator<String> keys = episodes.keys(); keys.hasNext(); ) { String season = keys.next(); groupKeys.add(season); groupLabels.add("Season " + season); }
                    labels(groupLabels); group(0); titles.requestFocus();
                });
            } catch (Exception e) { ui.post(() -> { if (alive && job == generation) heading.setText(row.optString("name") + " • Episodes unavailable: " + e.getMessage()); }); }
        });
    }

    /** The title rows: poster, name and year. */
    private final class Titles extends BaseAdapter {
        /**
         * Count, item and id all come straight from items, so notifyDataSetChanged after group
         * reflects the new rows.
         */
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int position) { return items.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View recycled, ViewGroup parent) {
            // Recycled views are rows built below, so the cast holds; getChildAt relies on their
            // order: poster 0, name 1, year 2.
            LinearLayout row = (LinearLayout) recycled;
            if (row == null) {
                row = new LinearLayout(LibraryActivity.this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(8), dp(4), dp(8), dp(4));
                ImageView poster = new ImageView(LibraryActivity.this); poster.setScaleType(ImageView.ScaleType.FIT_CENTER); row.addView(poster, new LinearLayout.LayoutParams(dp(48), dp(72)));
                TextView name = text("", 14, Typeface.BOLD); name.setPadding(dp(12), 0, dp(8), 0); row.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                row.addView(text("", 13, Typeface.NORMAL), new LinearLayout.LayoutParams(dp(60), WRAP_CONTENT));
            }
            JSONObject item = items.get(position);
            boolean episode = "episodes".equals(mode);
            // Missing years read as 0 and show nothing; episodes never show a year.
            int year = item.optInt("_s20p_release_year");
            ((TextView) row.getChildAt(1)).setText(item.optString(episode ? "title" : "name"));
            ((TextView) row.getChildAt(2)).setText(year > 0 && !episode ? String.valueOf(year) : "");
            // Episodes use the series row's artwork; optString with a fallback returns stream_icon
            // only when the cover key is absent, not when it is empty.
            JSONObject art = episode ? series : item;
            poster((ImageView) row.getChildAt(0), art.optString("cover", art.optString("stream_icon")));
            return row;
        }
    }

    /** Loads a poster off the main thread; the pending URL in the view's tag keeps a late image off a reused row. */
    private void poster(ImageView view, String address) {
        // The fallback is set first so a recycled row does not keep the previous title's poster
        // while the new one loads.
        view.setImageResource(R.drawable.s20p_channel_fallback);
        // The tag is cleared after a successful load; an empty address still sets it, so a slower
        // earlier load for this view will not land.
        view.setTag(R.id.poster_load_pending, address);
        if (address.isEmpty()) return;
        // Pixel sizes are worked out on the UI thread before the task and passed to both the fetch
        // and the enhancement.
        int width = dp(48), height = dp(72);
        art.execute(() -> {
            try {
                Bitmap image = enhance(PlaylistTestActivity.image(client, address, width, height), width, height);
                // A null image or any failure leaves the fallback in place; exceptions are dropped
                // silently.
                ui.post(() -> { if (alive && image != null && address.equals(view.getTag(R.id.poster_load_pending))) { view.setImageBitmap(image); view.setTag(R.id.poster_load_pending, null); } });
            } catch (Exception ignored) { }
        });
    }

    /** Automatic Artwork Enhancement: a poster smaller than its box is scaled up to it with filtering, and each strength step raises contrast. */
    private Bitmap enhance(Bitmap image, int width, int height) {
        // Enhancement is on unless the preference turns it off; a null image is returned as it
        // came.
        SharedPreferences settings = getSharedPreferences("s20p_artwork_enhancement", MODE_PRIVATE);
        if (image == null || !settings.getBoolean("enabled", true)) return image;
        // Scale never drops below 1, so posters are only enlarged, and the smaller ratio keeps the
        // aspect: a 24x30 image in a 48x72 box gets min(2, 2.4) = 2 and becomes 48x60.
        float scale = Math.max(1f, Math.min(width / (float) image.getWidth(), height / (float) image.getHeight()));
        // Strength is clamped to 0..2, giving contrast 1.1, 1.2 or 1.3; the offset keeps mid-grey
        // fixed, as 128 * 1.2 - 25.6 = 128.
        float contrast = 1f + 0.1f * (1 + Math.max(0, Math.min(2, settings.getInt("strength", 0)))), offset = 128f * (1f - contrast);
        Bitmap out = Bitmap.createBitmap(Math.round(image.getWidth() * scale), Math.round(image.getHeight() * scale), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // A 4x5 colour matrix: each of red, green and blue is multiplied by contrast plus offset,
        // and alpha passes through unchanged.
        paint.setColorFilter(new ColorMatrixColorFilter(new float[] {contrast, 0, 0, 0, offset, 0, contrast, 0, 0, offset, 0, 0, contrast, 0, offset, 0, 0, 0, 1, 0}));
        // Scaling the canvas then drawing at the origin fills the enlarged bitmap;
        // FILTER_BITMAP_FLAG smooths the upscale.
        Canvas canvas = new Canvas(out); canvas.scale(scale, scale); canvas.drawBitmap(image, 0, 0, paint);
        return out;
    }

    private void play(String name, String kind, String id, String extension) {
        // Any earlier player is released first, and mode is restored before a new prefix is added.
        stopPlayback();
        String url;
        // If no URL can be built, only the heading changes; mode and visibility stay as they were.
        try { url = client.mediaUrl(kind, id, extension); } catch (Exception e) { heading.setText(name + " • " + e.getMessage()); return; }
        // The mode playback started from is kept after the prefix, e.g. "episodes" becomes
        // "playback:episodes", for stopPlayback to restore.
        mode = "playback:" + mode;
        page.setVisibility(View.GONE); video.setVisibility(View.VISIBLE);
        player = PlaybackSupport.build(this, true);
        player.setVideoSurfaceView(video);
        // Captured so the error listener and the recovery lambda act on this player and not on one
        // created later.
        ExoPlayer current = player;
        player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException error) {
                PlaybackSupport.note(LibraryActivity.this, "On-demand " + name + " failed: " + error.getMessage());
                // The failure is always noted, but the screen is reset only if this player is
                // still the current one.
                if (current == player) { stopPlayback(); heading.setText(name + " • Playback failed: " + error.getMessage()); }
            }
        });
        player.setMediaItem(new MediaItem.Builder().setUri(url).setMediaId(id).build());
        player.prepare(); player.setPlayWhenReady(true);
        // The Monitor's recovery prepares the same item again and seeks back to where it was.
        monitor = new PlaybackSupport.Monitor(this, player, false, () -> { long at = current.getCurrentPosition(); current.prepare(); current.seekTo(at); });
    }

    /** Stops and releases the player and returns to the list it was started from. */
    private void stopPlayback() {
        // Safe to call when nothing plays: both nulls are checked, and the page is shown again
        // either way.
        if (monitor != null) monitor.close();
        if (player != null) { player.release(); PlaybackSupport.forget(player); }
        player = null; monitor = null;
        // Removes the nine-character "playback:" prefix, returning to "library" or "episodes".
        if (mode.startsWith("playback:")) mode = mode.substring(9);
        page.setVisibility(View.VISIBLE); video.setVisibility(View.GONE);
    }

    @Override public void onBackPressed() {
        // Back always bumps the generation, so a series or catalogue result still in flight is
        // dropped.
        generation++;
        if (mode.startsWith("playback:")) { stopPlayback(); titles.requestFocus(); }
        else if ("episodes".equals(mode) && snapshot != null) show(snapshot);
        else super.onBackPressed();
    }

    /**
     * Leaving the screen ends playback, so returning shows the list the title was chosen from.
     */
    @Override protected void onStop() { super.onStop(); if (mode.startsWith("playback:")) stopPlayback(); }

    /**
     * alive is cleared and the generation bumped before the executors stop, so nothing already
     * posted touches views during teardown.
     */
    @Override protected void onDestroy() { alive = false; generation++; stopPlayback(); jobs.shutdownNow(); art.shutdownNow(); ui.removeCallbacksAndMessages(null); super.onDestroy(); }

    /** MENU is consumed on down and up and refreshes the catalogue from the provider on up. */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // Every other key is handled normally; MENU is consumed here.
        if (e.getKeyCode() != KeyEvent.KEYCODE_MENU) return super.dispatchKeyEvent(e);
        // Refreshing needs a saved provider configuration.
        if (e.getAction() == KeyEvent.ACTION_UP && client.config != null) { heading.setText((shows ? "TV Shows" : "Movies") + " • Refreshing…"); load(true); }
        return true;
    }
}
