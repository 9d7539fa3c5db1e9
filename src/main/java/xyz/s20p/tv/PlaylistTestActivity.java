/*
 * Runs the live guide: a rail of screens, a section list, a channel list with current programmes,
 * and a player in a top-right box or full screen. onCreate builds the views, starts the voice and
 * repair helpers and records intent extras through handle; start then shows the saved channel
 * preview and loads a fresh PlaylistClient on the single worker. loaded rebuilds the sections and
 * apply runs the requests queued by extras or voice. Playback goes play, prepare, then ready or
 * failed, where failed tries the other format once and then probes the stream. epoch guards
 * provider loads and playToken guards player callbacks, each bumped so results of older work are
 * ignored.
 */
package xyz.s20p.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's home: the live TV guide and player. Sections down the left, the chosen section's
 * channels with their current programmes, and the playing channel in a preview window or full
 * screen. Other screens come back here with CLEAR_TOP and SINGLE_TOP.
 */
public class PlaylistTestActivity extends Activity {
    /**
     * Section keys that are not provider category ids; "*" stands for all channels.
     */
    static final String FAVORITES = "@favorites", LOCAL = "@local";
    private static final int BG = 0xFF071A3D, PANEL = 0xFF0B2350, FOCUS = 0xFF527BB4;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /** One worker for provider loads, so a later load never races an earlier one. */
    private final ExecutorService jobs = Executors.newSingleThreadExecutor();
    private final ExecutorService art = Executors.newFixedThreadPool(2);
    /**
     * At most 64 logos keyed by channel id; sizeOf is not overridden, so the limit counts entries,
     * not bytes.
     */
    private final LruCache<String, Bitmap> logos = new LruCache<>(64);
    /**
     * full is the full-screen state; otherTried marks that the alternate format was tried;
     * returnToSports makes Back from full screen finish; autoplay allows one last-channel start;
     * stopped marks onStop so onStart can rebuild the player.
     */
    private boolean alive = true, full, otherTried, returnToSports, autoplay, stopped;
    /**
     * recoveries counts stall recoveries per play call and is capped at three in recover.
     */
    private int epoch, playToken, recoveries;
    private PlaylistClient client;
    private FrameLayout root;
    private LinearLayout guide;
    private SurfaceView video;
    private TextView clock, infoTitle, infoTime, status;
    private ListView sectionList, channelList;
    private final List<Map.Entry<String, String>> sections = new ArrayList<>();
    /**
     * Mixes PlaylistClient.Channel and LifetimeMovieIndex.Entry; code tests for Channel and casts
     * anything else to Entry.
     */
    private final List<Object> rows = new ArrayList<>();
    private final List<LifetimeMovieIndex.Entry> lifetimeMovies = new ArrayList<>();
    /**
     * Pending requests wait here until a client is loaded; apply consumes each one.
     */
    private String section = "*", pendingSection, pendingPlay, pendingVoice;
    private PlaylistClient.Channel playing;
    /**
     * The stream format of the playing channel; failed switches it between ts and m3u8.
     */
    private String format;
    /**
     * Pay-per-view channels get the larger buffer and their own startup timeout.
     */
    private boolean ppv;
    private ExoPlayer player;
    private PlaybackSupport.Monitor monitor;
    private SportsPreview preview;
    private HandsFreeVoice voice;
    private SmartRepairManager repair;
    /**
     * Posted by prepare and removed by ready, failed and releasePlayer, so it fires only when a
     * stream shows no picture in time.
     */
    private final Runnable startupTimeout = () -> failed("No picture within the startup time");
    /**
     * Reposts itself every 30 seconds; onDestroy's removeCallbacksAndMessages ends the loop.
     */
    private final Runnable tick = new Runnable() { public void run() { clock.setText(new SimpleDateFormat("h:mm a", Locale.US).format(new Date())); ui.postDelayed(this, 30_000); } };

    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private SharedPreferences prefs() { return getSharedPreferences("s20p_tv", MODE_PRIVATE); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root = new FrameLayout(this); root.setBackgroundColor(BG); setContentView(root);
        // The video and the sports preview share the same top-right box; the guide, added later,
        // draws above both.
        video = new SurfaceView(this); root.addView(video, playerBox());
        preview = new SportsPreview(this); root.addView(preview.view, playerBox());
        guide = new LinearLayout(this); root.addView(guide, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        buildRail();
        sectionList = list(); sectionList.setBackgroundColor(PANEL); guide.addView(sectionList, new LinearLayout.LayoutParams(dp(180), MATCH_PARENT));
        sectionList.setOnItemClickListener((parent, view, position, id) -> openSection(sections.get(position).getKey()));
        // Only the Local Channels row answers a long press, opening LocalArea.manage and relisting
        // that section afterwards.
        sectionList.setOnItemLongClickListener((parent, view, position, id) -> { if (!LOCAL.equals(sections.get(position).getKey())) return false; LocalArea.manage(this, () -> show(LOCAL)); return true; });
        LinearLayout column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL); guide.addView(column, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        // The 400dp right padding keeps the text clear of the 384dp player box and its 8dp margin.
        LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL); info.setPadding(dp(14), dp(10), dp(400), dp(6));
        infoTitle = label("", 20, Typeface.BOLD); infoTitle.setMaxLines(2); infoTime = label("", 13, Typeface.NORMAL); infoTime.setMaxLines(4);
        info.addView(infoTitle); info.addView(infoTime); column.addView(info, new LinearLayout.LayoutParams(MATCH_PARENT, dp(216)));
        channelList = list(); column.addView(channelList, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        channelList.setAdapter(new Rows());
        channelList.setOnItemClickListener((parent, view, position, id) -> choose(rows.get(position)));
        // Long-press toggles a channel's favorite; movie rows do nothing, and the event is
        // consumed either way.
        channelList.setOnItemLongClickListener((parent, view, position, id) -> { if (rows.get(position) instanceof PlaylistClient.Channel) favorite((PlaylistClient.Channel) rows.get(position)); return true; });
        channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Moving the selection updates the info panel and sports preview; losing selection or
            // focus cancels the preview.
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { focus(rows.get(position)); }
            @Override public void onNothingSelected(AdapterView<?> parent) { preview.cancel(); }
        });
        channelList.setOnFocusChangeListener((view, focused) -> { if (!focused) preview.cancel(); });
        clock = label("", 15, Typeface.BOLD); clock.setGravity(Gravity.RIGHT);
        FrameLayout.LayoutParams clockBox = new FrameLayout.LayoutParams(dp(150), WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT); clockBox.setMargins(0, dp(14), dp(22), 0); root.addView(clock, clockBox);
        // The preview shares the clock view, and the first tick is posted rather than run, so it
        // draws after onCreate.
        preview.clock(clock); ui.post(tick);
        status = label("", 14, Typeface.BOLD); status.setBackgroundColor(0xCC000000); status.setPadding(dp(14), dp(6), dp(14), dp(6)); status.setVisibility(View.GONE);
        root.addView(status, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        voice = new HandsFreeVoice(this, this::command);
        repair = new SmartRepairManager(this); repair.start();
        // Before a client exists handle only records requests, because apply runs only once client
        // is set.
        handle(getIntent());
        // read here only proves a provider is saved; this instance is dropped and start builds its
        // own. Without one, the provider form calls start after a successful sign-in.
        try { new PlaylistClient(this).read(); start(); }
        catch (Exception missing) { status("Add your IPTV provider to start watching."); provider(this, false, this::start); }
        channelList.requestFocus();
    }

    private FrameLayout.LayoutParams playerBox() {
        // 384 by 216 dp is a 16:9 box at the top right.
        FrameLayout.LayoutParams box = new FrameLayout.LayoutParams(dp(384), dp(216), Gravity.TOP | Gravity.RIGHT); box.setMargins(0, dp(8), dp(8), 0); return box;
    }

    private TextView label(String text, float size, int style) {
        TextView t = new TextView(this); t.setText(text); t.setTextColor(Color.WHITE); t.setTextSize(size); t.setTypeface(AppTypeface.arial(this, style)); return t;
    }

    private ListView list() {
        // Rows are not focusable children, so D-pad selection stays on the list items.
        ListView v = new ListView(this); v.setDivider(new ColorDrawable(Color.BLACK)); v.setDividerHeight(dp(1)); v.setItemsCanFocus(false);
        GradientDrawable border = new GradientDrawable(); border.setColor(Color.TRANSPARENT); border.setStroke(dp(2), FOCUS); border.setCornerRadius(dp(6));
        v.setSelector(border); v.setDrawSelectorOnTop(true); return v;
    }

    /** The rail: NavigationIcon kinds 0-6 with a word under each, then Sports and YouTube, which have no icon. */
    private void buildRail() {
        LinearLayout rail = new LinearLayout(this); rail.setOrientation(LinearLayout.VERTICAL); rail.setBackgroundColor(BG); rail.setPadding(0, dp(8), 0, 0);
        guide.addView(rail, new LinearLayout.LayoutParams(dp(76), MATCH_PARENT));
        // words and ids are parallel, and each index is the action number passed to rail; Home,
        // Sports and YouTube get no view id.
        String[] words = {"Home", "Live TV", "Movies", "TV Shows", "Catch Up", "Favorites", "Settings", "Sports", "YouTube"};
        int[] ids = {View.NO_ID, R.id.live_tv, R.id.movies, R.id.tv_shows, R.id.catch_up, R.id.favorites, R.id.settings, View.NO_ID, View.NO_ID};
        for (int kind = 0; kind < words.length; kind++) {
            LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL); item.setGravity(Gravity.CENTER); item.setId(ids[kind]);
            item.setFocusable(true); item.setClickable(true); item.setBackground(railBg(false)); item.setOnFocusChangeListener((v, f) -> v.setBackground(railBg(f)));
            // Kinds 0-6 draw a NavigationIcon, and those items are 52dp tall against 34dp for the
            // word-only items.
            if (kind < 7) { ImageView icon = new ImageView(this); icon.setImageDrawable(new NavigationIcon(kind)); item.addView(icon, new LinearLayout.LayoutParams(dp(36), dp(33))); }
            TextView word = label(words[kind], 10, Typeface.NORMAL); word.setGravity(Gravity.CENTER); item.addView(word);
            final int action = kind; item.setOnClickListener(v -> rail(action));
            rail.addView(item, new LinearLayout.LayoutParams(MATCH_PARENT, dp(kind < 7 ? 52 : 34)));
        }
    }

    private GradientDrawable railBg(boolean focused) {
        GradientDrawable d = new GradientDrawable(); d.setColor(focused ? PANEL : BG); d.setCornerRadius(dp(8)); d.setStroke(dp(focused ? 2 : 0), FOCUS); return d;
    }

    private void rail(int action) {
        // Numbers follow buildRail's order: 0 Home, 1 Live TV, 2 Movies, 3 TV Shows, 4 Catch Up, 5
        // Favorites, 6 Settings, 7 SportsActivity, and any higher number the last screen in the
        // final branch.
        if (action == 0) { fullScreen(false); openSection("*"); }
        else if (action == 1) { if (playing != null) fullScreen(true); else status("Choose a channel to watch."); }
        else if (action == 2 || action == 3) startActivity(new Intent(this, LibraryActivity.class).putExtra("kind", action == 2 ? "movies" : "series"));
        else if (action == 4) startActivity(new Intent(this, CatchUpActivity.class));
        else if (action == 5) { fullScreen(false); openSection(FAVORITES); }
        else if (action == 6) settings();
        else startActivity(new Intent(this, action == 7 ? SportsActivity.class : DonLemonActivity.class));
    }

    // ---- provider and guide ----

    /**
     * Shows the saved channel list at once, then loads the provider on the worker and shows the
     * fresh list, then its XMLTV guide. A later start drops the results of an earlier one.
     */
    private void start() {
        // Each start takes a new epoch; posts check it, and the guide post also checks that client
        // is still this fresh one.
        int token = ++epoch;
        PlaylistClient saved = new PlaylistClient(this);
        // The saved preview is shown before the worker starts, so channels appear without waiting
        // on the provider.
        if (saved.restoreChannelPreview()) loaded(saved);
        jobs.execute(() -> {
            PlaylistClient fresh = new PlaylistClient(this);
            // On failure the preview client stays on screen and the status bar shows the message;
            // no guide is loaded.
            try { fresh.load(); fresh.saveChannelPreview(); }
            catch (Exception e) { ui.post(() -> { if (alive && token == epoch) status(e.getMessage()); }); return; }
            // The fresh client replaces the shown one as soon as its channels load, before the
            // guide arrives.
            ui.post(() -> { if (alive && token == epoch) loaded(fresh); });
            // A guide failure is only logged; the channel list already shown stays.
            try { fresh.loadXmltv(); } catch (Exception e) { android.util.Log.w("S20PGuide", "EPG unavailable: " + e.getMessage()); }
            // Relisting after the XMLTV load fills in programme titles for the current section.
            ui.post(() -> { if (alive && token == epoch && client == fresh) show(section); });
        });
    }

    private void loaded(PlaylistClient value) {
        // Lifetime movies belong to the previous client, so they are cleared and rediscovered on
        // the next Lifetime visit.
        client = value; lifetimeMovies.clear();
        sections.clear();
        // Favorites and Local Channels are always the first two sections, ahead of the provider's
        // categories.
        sections.add(new AbstractMap.SimpleImmutableEntry<>(FAVORITES, "Favorites"));
        sections.add(new AbstractMap.SimpleImmutableEntry<>(LOCAL, "Local Channels"));
        sections.addAll(LiveCategoryRules.categories(client.categories, client.channels));
        List<String> labels = new ArrayList<>(); for (Map.Entry<String, String> entry : sections) labels.add(entry.getValue());
        sectionList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels) {
            @Override public View getView(int position, View recycled, ViewGroup parent) {
                TextView t = (TextView) super.getView(position, recycled, parent); t.setTextColor(Color.WHITE); t.setTextSize(13);
                // The current section is drawn bold; the adapter reads section at draw time, so
                // show's notifyDataSetChanged moves the bold row.
                t.setTypeface(AppTypeface.arial(PlaylistTestActivity.this, sections.get(position).getKey().equals(section) ? Typeface.BOLD : Typeface.NORMAL)); return t;
            }
        });
        // A section missing from the new client falls back to all channels.
        if (!hasSection(section)) section = "*";
        show(section);
        // apply runs after show, so queued requests see the new sections and channels.
        apply();
    }

    private boolean hasSection(String id) { for (Map.Entry<String, String> entry : sections) if (entry.getKey().equals(id)) return true; return false; }

    private void openSection(String id) {
        if (LOCAL.equals(id)) LocalArea.open(this, () -> show(LOCAL)); else show(id);
        channelList.requestFocus();
    }

    /** Lists a section's channels in the provider's order rules; the Lifetime section adds the aired movies it finds. */
    private void show(String id) {
        // rows is cleared even without a client, leaving an empty list.
        section = id; rows.clear();
        if (client == null) return;
        long now = System.currentTimeMillis();
        // role is the normalised name of this section's category, used for the entertainment and
        // NFL filters below.
        String role = ProviderKey.category(client.categories.get(id));
        Set<String> favorites = prefs().getStringSet("favorite_channels", new HashSet<>());
        Set<String> calls = LOCAL.equals(id) ? LocalArea.stationCalls(this) : null;
        LiveCategoryRules.Selection selection = LiveCategoryRules.selection(id, client.categories);
        List<PlaylistClient.Channel> channels = new ArrayList<>();
        for (PlaylistClient.Channel channel : client.channels) {
            // Favorites match saved ids, Local Channels match station calls, and any other section
            // goes through LiveCategoryRules' selection.
            boolean in = FAVORITES.equals(id) ? favorites.contains(channel.id) : LOCAL.equals(id) ? LocalArea.matches(channel, calls) : selection.includes(channel);
            // These filters run after membership, so they can only remove channels from the
            // entertainment and NFL sections.
            if ("entertainment".equals(role) && LiveCategoryRules.entertainmentRemoved(channel)) in = false;
            if ("nfl".equals(role) && !SportsGuideRules.nflAllowed(channel.name, title(client.currentProgramme(channel, now)))) in = false;
            if (in) channels.add(channel);
        }
        // Sorts in place by the provider's order rules for this section before the rows are
        // filled.
        client.sortGuideRows(id, channels);
        rows.addAll(channels);
        // Lifetime movies follow the channels; the first visit with none found starts discovery,
        // which relists the section when it finishes.
        if (LiveCategoryRules.LIFETIME_ID.equals(id)) {
            rows.addAll(lifetimeMovies);
            if (lifetimeMovies.isEmpty()) lifetime();
        }
        ((BaseAdapter) channelList.getAdapter()).notifyDataSetChanged();
        ((BaseAdapter) sectionList.getAdapter()).notifyDataSetChanged();
        infoTitle.setText(FAVORITES.equals(id) && rows.isEmpty() ? "Long-press a channel to add it to Favorites" : label(id));
        // The count includes Lifetime movie rows.
        infoTime.setText(rows.size() + " channels");
    }

    private String label(String id) { for (Map.Entry<String, String> entry : sections) if (entry.getKey().equals(id)) return entry.getValue(); return ""; }

    private static String title(PlaylistClient.Programme programme) { return programme == null ? null : programme.title; }

    private void lifetime() {
        // The client and epoch are captured so results are dropped after a new start or once the
        // activity is destroyed.
        PlaylistClient source = client; int token = epoch;
        jobs.execute(() -> {
            try {
                List<LifetimeMovieIndex.Entry> found = LifetimeMovieIndex.discover(source, 20);
                // An empty result is discarded, so the next visit to the section tries again; the
                // list is redrawn only if Lifetime is still showing.
                ui.post(() -> { if (alive && token == epoch && !found.isEmpty()) { lifetimeMovies.clear(); lifetimeMovies.addAll(found); if (LiveCategoryRules.LIFETIME_ID.equals(section)) show(section); } });
            } catch (Exception ignored) { }
        });
    }

    private void favorite(PlaylistClient.Channel channel) {
        // A copy is edited because Android says the set returned by getStringSet must not be
        // changed.
        Set<String> favorites = new HashSet<>(prefs().getStringSet("favorite_channels", new HashSet<>()));
        // Toggles: add returns false when the id is already present, and then it is removed.
        boolean added = favorites.add(channel.id); if (!added) favorites.remove(channel.id);
        prefs().edit().putStringSet("favorite_channels", favorites).apply();
        Toast.makeText(this, channel.name + (added ? " added to Favorites" : " removed from Favorites"), Toast.LENGTH_SHORT).show();
        // In Favorites the section is relisted so the row appears or goes; elsewhere only the
        // heart mark is redrawn.
        if (FAVORITES.equals(section)) show(section); else ((BaseAdapter) channelList.getAdapter()).notifyDataSetChanged();
    }

    /** A focused row shows its programme and asks the sports preview for a matchup; a channel without programmes fetches the provider's own guide. */
    private void focus(Object row) {
        // Non-channel rows are Lifetime movie entries, shown with the channel they aired on.
        if (!(row instanceof PlaylistClient.Channel)) { preview.cancel(); LifetimeMovieIndex.Entry movie = (LifetimeMovieIndex.Entry) row; infoTitle.setText(movie.title); infoTime.setText("Aired on " + movie.channel.name + " • Catch Up"); return; }
        PlaylistClient.Channel channel = (PlaylistClient.Channel) row;
        PlaylistClient.Programme now = client.currentProgramme(channel, System.currentTimeMillis());
        // Without a current programme the panel shows the channel name; only a channel with no
        // programmes at all fetches the provider's own guide.
        if (now == null) {
            preview.cancel(); infoTitle.setText(ProviderKey.display(channel.name)); infoTime.setText("No programme information");
            if (client.programmes(channel).isEmpty()) { PlaylistClient source = client; jobs.execute(() -> {
                // The refresh applies only if the same client is loaded and the guide brought
                // programmes; focus reruns only if this channel is still selected.
                try { source.loadProviderGuide(channel); ui.post(() -> { if (alive && source == client && !source.programmes(channel).isEmpty()) { ((BaseAdapter) channelList.getAdapter()).notifyDataSetChanged(); if (channelList.getSelectedItem() == channel) focus(channel); } }); }
                catch (Exception ignored) { } }); }
            return;
        }
        SimpleDateFormat time = new SimpleDateFormat("h:mm a", Locale.US);
        infoTitle.setText(now.title);
        infoTime.setText(time.format(new Date(now.start)) + " – " + time.format(new Date(now.end)) + "  •  " + ProviderKey.display(channel.name) + (now.description.isEmpty() ? "" : "\n" + now.description));
        // The preview gets the programme's title, times and category name to look for a matchup.
        preview.request(now.title, now.start, now.end, client.categories.get(channel.category));
    }

    private void choose(Object row) {
        // Channels play full screen; a movie row opens Catch Up at its channel and start time.
        if (row instanceof PlaylistClient.Channel) { play((PlaylistClient.Channel) row, true); return; }
        LifetimeMovieIndex.Entry movie = (LifetimeMovieIndex.Entry) row;
        startActivity(new Intent(this, CatchUpActivity.class).putExtra("lifetime_movies", true).putExtra("lifetime_channel_id", movie.channel.id).putExtra("lifetime_start", movie.start));
    }

    /** The channel rows: logo, name and current programme. */
    private final class Rows extends BaseAdapter {
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int position) { return rows.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View recycled, ViewGroup parent) {
            LinearLayout row = (LinearLayout) recycled;
            if (row == null) {
                // Row layout is built once per recycled view; children are logo 0, name 1,
                // programme 2.
                row = new LinearLayout(PlaylistTestActivity.this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(8), dp(3), dp(8), dp(3)); row.setMinimumHeight(dp(44));
                ImageView logo = new ImageView(PlaylistTestActivity.this); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); row.addView(logo, new LinearLayout.LayoutParams(dp(56), dp(36)));
                TextView name = label("", 13, Typeface.BOLD); name.setSingleLine(true); name.setPadding(dp(10), 0, dp(6), 0); row.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 2));
                TextView now = label("", 12, Typeface.NORMAL); now.setSingleLine(true); row.addView(now, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 3));
            }
            Object item = rows.get(position);
            // For a movie row, the logo and programme lookups use the channel it aired on.
            PlaylistClient.Channel channel = item instanceof PlaylistClient.Channel ? (PlaylistClient.Channel) item : ((LifetimeMovieIndex.Entry) item).channel;
            boolean favorite = prefs().getStringSet("favorite_channels", new HashSet<>()).contains(channel.id);
            PlaylistClient.Programme now = client.currentProgramme(channel, System.currentTimeMillis());
            ((TextView) row.getChildAt(1)).setText(item == channel ? ProviderKey.display(channel.name) + (favorite ? "  ♥" : "") : ((LifetimeMovieIndex.Entry) item).title);
            ((TextView) row.getChildAt(2)).setText(item == channel ? (now == null ? "" : now.title) : "Movie • " + new SimpleDateFormat("EEE h:mm a", Locale.US).format(new Date(((LifetimeMovieIndex.Entry) item).start * 1000L)));
            logo((ImageView) row.getChildAt(0), channel);
            return row;
        }
    }

    /** The stream icon, else a logo from ChannelLogoResolver; both load off the main thread, and a late image never lands on a reused row. */
    private void logo(ImageView view, PlaylistClient.Channel channel) {
        // The tag is the channel id; a reused row gets a new id, so an older load's post fails its
        // equals check.
        view.setImageResource(R.drawable.s20p_channel_fallback); view.setTag(channel.id);
        // A cached logo is shown at once and no fetch starts.
        Bitmap cached = logos.get(channel.id);
        if (cached != null) { view.setImageBitmap(cached); return; }
        PlaylistClient source = client;
        art.execute(() -> {
            try {
                // Without a stream icon the resolver looks one up by channel name; an empty answer
                // leaves the fallback.
                String address = channel.logo.isEmpty() ? ChannelLogoResolver.resolve(this, channel.name) : channel.logo;
                if (address.isEmpty()) return;
                Bitmap image = image(source, address, 160, 100);
                if (image == null) return;
                // The image is cached before the post, so a row reused for the same channel hits
                // the cache next time.
                logos.put(channel.id, image);
                ui.post(() -> { if (alive && channel.id.equals(view.getTag())) view.setImageBitmap(image); });
            } catch (Exception ignored) { }
        });
    }

    /** Fetches an image through the provider's connection, at most 3 MiB, sampled down to fit width by height. */
    static Bitmap image(PlaylistClient client, String address, int width, int height) throws Exception {
        // The connection and its stream come from the client, so images use the provider's
        // connection settings.
        HttpURLConnection connection = client.connect(address, 7000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = client.stream(connection)) {
            byte[] chunk = new byte[8192];
            // Reading stops with an IOException once more than 3 MiB has arrived.
            for (int n; (n = in.read(chunk)) > 0; ) { out.write(chunk, 0, n); if (out.size() > 3 * 1024 * 1024) throw new IOException("Image too large"); }
        } finally { connection.disconnect(); }
        byte[] data = out.toByteArray();
        // The first decode reads only the dimensions, to choose the sample size.
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // Doubles the sample while the image is over twice the box: 1600x1000 into 160x100 goes 1,
        // 2, 4, 8, since at 8 it is 200x125.
        options.inSampleSize = 1;
        while (options.outWidth / options.inSampleSize > width * 2 || options.outHeight / options.inSampleSize > height * 2) options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        // This decode can return null for data that is not an image; both callers check for null.
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * null or empty text hides the status bar.
     */
    private void status(String text) { status.setText(text); status.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE); }

    // ---- playback ----

    private void play(PlaylistClient.Channel chosen, boolean fullScreen) {
        stopPlayback();
        // preferred may pick a different channel than the one chosen; the format fallback and
        // recovery count start over for each play.
        playing = client.preferred(chosen); otherTried = false; recoveries = 0;
        ppv = "ppv".equals(ProviderKey.category(client.categories.get(playing.category)));
        // Starts with the format PlaybackSupport has for this channel, which ready records after a
        // stream works.
        format = PlaybackSupport.format(this, playing.category, playing.id, playing.format);
        status("Tuning " + ProviderKey.display(playing.name) + "…");
        if (fullScreen) fullScreen(true);
        prepare();
    }

    /** Builds the player for the playing channel in the current format; pay-per-view gets the large buffer. */
    private void prepare() {
        // Releasing first also removes any pending startup timeout from the previous attempt.
        releasePlayer();
        // Callbacks from an older player carry an old token and are ignored.
        int token = ++playToken;
        player = PlaybackSupport.buildLive(this, ppv);
        player.setVideoSurfaceView(video);
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) { if (token == playToken && state == Player.STATE_READY) ready(); }
            @Override public void onPlayerError(PlaybackException error) { if (token == playToken) failed(error.getMessage()); }
        });
        // The Monitor calls recover when the live stream stalls.
        monitor = new PlaybackSupport.Monitor(this, player, true, this::recover);
        // Without STATE_READY in time, startupTimeout calls failed, which counts as the format's
        // failure.
        ui.postDelayed(startupTimeout, PlaybackSupport.liveStartupTimeoutMs(this, ppv));
        try {
            // A URL or media item error goes straight to failed, like a player error.
            player.setMediaItem(new MediaItem.Builder().setUri(client.url(playing, format)).setMediaId(playing.id)
                    .setLiveConfiguration(new MediaItem.LiveConfiguration.Builder().setTargetOffsetMs(PlaybackSupport.liveOffset(this)).build()).build());
            player.prepare(); player.setPlayWhenReady(true);
        } catch (Exception e) { failed(e.getMessage()); }
    }

    private void ready() {
        // A working stream cancels the timeout, remembers its format and stable channel, and saves
        // it for autoplay.
        ui.removeCallbacks(startupTimeout);
        PlaybackSupport.rememberFormat(this, playing.category, playing.id, format);
        client.rememberStable(playing);
        prefs().edit().putString("last_channel", playing.id).apply();
        status("");
    }

    /** The other format is tried once; then the stream is probed and the provider's answer shown. */
    private void failed(String reason) {
        ui.removeCallbacks(startupTimeout);
        // Nothing to retry once playback has been stopped.
        if (playing == null) return;
        // First failure: note it and retry once in the other format; ts becomes m3u8, and any
        // other format becomes ts.
        if (!otherTried) { otherTried = true; PlaybackSupport.note(this, "Live " + playing.name + " " + format + " failed: " + reason); format = "ts".equals(format) ? "m3u8" : "ts"; prepare(); return; }
        releasePlayer();
        // Captured so the probe result is stored on this channel even if another starts playing
        // meanwhile.
        PlaylistClient.Channel channel = playing; PlaylistClient source = client;
        status("Checking " + ProviderKey.display(channel.name) + "…");
        jobs.execute(() -> {
            String health;
            // A probe that throws is recorded as "No stream response", and the result is saved
            // with the channel health.
            try { health = source.probe(channel); } catch (Exception e) { health = "No stream response"; }
            channel.health = health; source.saveHealth();
            PlaybackSupport.note(this, "Live " + channel.name + " unavailable: " + health);
            String detail = health;
            // The result is shown only if the same channel is still chosen.
            ui.post(() -> { if (alive && playing == channel) status(ProviderKey.display(channel.name) + ": " + detail); });
        });
    }

    /** The Monitor's stall recovery: the same stream prepared again, three times at most. */
    private void recover() {
        // The fourth and later calls do nothing; the count resets only in play, so a format retry
        // keeps it.
        if (player == null || ++recoveries > 3) return;
        // Restarts the same item at its live default position.
        player.seekToDefaultPosition(); player.prepare();
    }

    private void releasePlayer() {
        ui.removeCallbacks(startupTimeout);
        if (monitor != null) monitor.close();
        if (player != null) { player.release(); PlaybackSupport.forget(player); }
        player = null; monitor = null;
    }

    /**
     * Clearing playing also stops failed, apply's autoplay and onStart from acting on the old
     * channel.
     */
    private void stopPlayback() { releasePlayer(); playing = null; }

    private void fullScreen(boolean value) {
        full = value;
        guide.setVisibility(value ? View.GONE : View.VISIBLE);
        // -1 is MATCH_PARENT; leaving full screen restores the top-right box.
        video.setLayoutParams(value ? new FrameLayout.LayoutParams(-1, -1) : playerBox());
        if (value) preview.cancel();
        clock.setVisibility(value ? View.GONE : View.VISIBLE);
        // Focus goes back to the channel list so the remote keeps working on the guide.
        if (!value) channelList.requestFocus();
    }

    // ---- requests from other screens, voice and settings ----

    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handle(intent); }

    private void handle(Intent intent) {
        // A missing section becomes "", which apply turns into all channels.
        if (intent.getBooleanExtra("open_home_guide", false)) pendingSection = intent.getStringExtra("section") == null ? "" : intent.getStringExtra("section");
        if (intent.getStringExtra("play_channel_id") != null) pendingPlay = intent.getStringExtra("play_channel_id");
        // Reset on every intent, so only an intent that asks for it makes Back from full screen
        // finish.
        returnToSports = intent.getBooleanExtra("return_to_sports", false);
        // Absent, the extra counts as true, so any intent without it allows one last-channel
        // start.
        autoplay = intent.getBooleanExtra("autoplay_after_activation", true);
        if (intent.getStringExtra("voice_command") != null) pendingVoice = intent.getStringExtra("voice_command");
        if (intent.getBooleanExtra("settings", false)) settings();
        // With a client loaded the request runs now; otherwise loaded runs apply later.
        if (client != null) apply();
    }

    /** Runs what the extras asked for once channels are listed: a section, a channel, a spoken command, else the last channel. */
    private void apply() {
        if (pendingSection != null) {
            // Sections match on ProviderKey.category of their label; no match, or an empty
            // request, opens all channels.
            String wanted = ProviderKey.category(pendingSection); pendingSection = null; fullScreen(false);
            String id = "*"; for (Map.Entry<String, String> entry : sections) if (!wanted.isEmpty() && ProviderKey.category(entry.getValue()).equals(wanted)) { id = entry.getKey(); break; }
            openSection(id);
        }
        // A spoken command runs before a requested channel.
        if (pendingVoice != null) { String spoken = pendingVoice; pendingVoice = null; command(spoken); }
        if (pendingPlay != null) {
            // An id with no matching channel stays pending and blocks autoplay until a later apply
            // finds it.
            for (PlaylistClient.Channel channel : client.channels) if (channel.id.equals(pendingPlay)) { pendingPlay = null; autoplay = false; play(channel, true); return; }
        } else if (autoplay && playing == null) {
            // Autoplay happens once, into the preview box rather than full screen.
            autoplay = false;
            String last = prefs().getString("last_channel", "");
            for (PlaylistClient.Channel channel : client.channels) if (channel.id.equals(last)) { play(channel, false); return; }
        }
    }

    /** Hands-free and Siri commands: a section or screen name opens it; else "play", "watch" or "open" and a channel name plays it. */
    void command(String spoken) {
        // Before channels load, the command waits for apply.
        if (client == null) { pendingVoice = spoken; return; }
        // Drops one leading verb and the spaces after it: "Watch Sports" becomes "sports".
        String words = spoken.toLowerCase(Locale.US).trim().replaceFirst("^(?:play|watch|open)\\s+", "");
        String[] names = {"guide", "favorites", "local channels", "sports", "catch up", "movies", "tv shows", "youtube", "settings"};
        // Parallel to names: -1 is Local Channels, and every other value is a rail action number.
        int[] actions = {0, 5, -1, 7, 4, 2, 3, 8, 6};
        for (int i = 0; i < names.length; i++) if (words.equals(names[i])) { if (actions[i] < 0) { fullScreen(false); openSection(LOCAL); } else rail(actions[i]); return; }
        // An exact ProviderKey match wins; otherwise the first name starting with the key, skipped
        // for an empty key since every name would match.
        String key = ProviderKey.match(words);
        PlaylistClient.Channel found = null;
        for (PlaylistClient.Channel channel : client.channels) if (ProviderKey.match(channel.name).equals(key)) { found = channel; break; }
        if (found == null && !key.isEmpty()) for (PlaylistClient.Channel channel : client.channels) if (ProviderKey.match(channel.name).startsWith(key)) { found = channel; break; }
        if (found != null) play(found, true);
        else Toast.makeText(this, "No channel or section matches \"" + spoken + "\"", Toast.LENGTH_LONG).show();
    }

    private void settings() {
        new AlertDialog.Builder(this).setTitle("Settings")
                .setItems(new String[] {"Provider", "Additional provider", "Playback", "Local Channels", "Hands-Free Voice Access", "Smart Repair"}, (dialog, item) -> {
                    // Both provider entries reload the guide through start after a successful
                    // sign-in.
                    if (item == 0 || item == 1) provider(this, item == 1, this::start);
                    else if (item == 2) PlaybackSupport.settings(this);
                    else if (item == 3) LocalArea.settings(this);
                    else if (item == 4) voice.showSettings();
                    else new AlertDialog.Builder(this).setTitle("Smart Repair").setMessage(repair.statusText())
                            .setPositiveButton("Check now", (d, w) -> repair.runNow(true)).setNegativeButton("Close", null).show();
                })
                .setNegativeButton("Close", null).show();
    }

    /**
     * The provider form: server URL, username, password and an optional EPG URL. PlaylistClient
     * checks and saves them, then a load proves the sign-in; its message stays in the form until
     * one succeeds, and then loaded runs. MainActivity's direct sign-in uses it too.
     */
    static void provider(Activity activity, boolean additional, Runnable loaded) {
        PlaylistClient saved = new PlaylistClient(activity, additional);
        // Saved values fill the form; if none can be read the fields start empty.
        try { saved.read(); } catch (Exception ignored) { }
        // Padding is in raw pixels, since this static method has no dp.
        LinearLayout form = new LinearLayout(activity); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(40, 10, 40, 0);
        String[] hints = {"Server URL (http:// or https://)", "Username", "Password", "EPG URL (optional)"};
        String[] keys = {"base", "username", "password", "epg_url"};
        EditText[] fields = new EditText[hints.length];
        for (int i = 0; i < hints.length; i++) {
            fields[i] = new EditText(activity); fields[i].setSingleLine(true); fields[i].setHint(hints[i]);
            // Field 2 is the password; the others use URI input.
            fields[i].setInputType(i == 2 ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            if (saved.config != null) fields[i].setText(saved.config.optString(keys[i]));
            form.addView(fields[i]);
        }
        TextView message = new TextView(activity); message.setTextColor(0xFFE57373); form.addView(message);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(additional ? "Additional provider" : "Provider").setView(form)
                .setPositiveButton("Save", null).setNegativeButton("Cancel", null).create();
        // The Save click is replaced once the dialog shows, so it no longer dismisses the dialog
        // and the form stays open on an error.
        dialog.setOnShowListener(shown -> {
            Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            save.setOnClickListener(v -> {
                PlaylistClient client = new PlaylistClient(activity, additional);
                // configure rejects bad values before any network call; the password is the one
                // field left untrimmed.
                try { client.configure(fields[0].getText().toString().trim(), fields[1].getText().toString().trim(), fields[2].getText().toString(), fields[3].getText().toString().trim()); }
                catch (Exception e) { message.setText(e.getMessage()); return; }
                message.setText("Signing in…"); save.setEnabled(false);
                new Thread(() -> {
                    try {
                        client.load();
                        // Only the main provider saves the channel preview that start shows first.
                        if (!additional) client.saveChannelPreview();
                        activity.runOnUiThread(() -> { dialog.dismiss(); loaded.run(); });
                    } catch (Exception e) { activity.runOnUiThread(() -> { message.setText(e.getMessage()); save.setEnabled(true); }); }
                }, "s20p-provider-sign-in").start();
            });
        });
        dialog.show();
    }

    // ---- lifecycle ----

    /** Stops everything that runs for this screen once SmartRepairManager has revoked the device. */
    void stopForAuthorizationRevocation() { stopPlayback(); repair.stop(); voice.close(); preview.cancel(); }

    /**
     * Permission results are passed to the voice helper.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) { super.onRequestPermissionsResult(requestCode, permissions, grants); voice.permissionResult(requestCode, grants); }

    /**
     * Rebuilds the player only when onStop released it while a channel was still chosen.
     */
    @Override protected void onStart() { super.onStart(); if (stopped && playing != null && player == null) prepare(); stopped = false; }
    /**
     * The player is released in the background, but playing stays set so onStart can resume.
     */
    @Override protected void onStop() { super.onStop(); stopped = true; releasePlayer(); }

    @Override protected void onDestroy() {
        // epoch is bumped so pending provider results are dropped before the helpers close and the
        // executors stop.
        alive = false; epoch++; stopPlayback(); preview.close(); voice.close(); repair.stop();
        jobs.shutdownNow(); art.shutdownNow(); ui.removeCallbacksAndMessages(null); super.onDestroy();
    }

    @Override public void onBackPressed() {
        // In full screen Back either returns to the sports screen or leaves full screen; only in
        // the guide does it leave the activity.
        if (full && returnToSports) finish();
        else if (full) fullScreen(false);
        else super.onBackPressed();
    }

    /** MENU is consumed on down and up and acts on up: the guide at All channels, as from the other screens. */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        if (e.getKeyCode() != KeyEvent.KEYCODE_MENU) return super.dispatchKeyEvent(e);
        // Opens the guide at all channels, leaving full screen if needed.
        if (e.getAction() == KeyEvent.ACTION_UP) { fullScreen(false); openSection("*"); }
        return true;
    }
}
