/*
 * Builds and configures the app's ExoPlayer instances, reading buffering, quality and recovery
 * choices from one private preference file that the settings dialogs also write. Each build
 * releases the player made by the previous build, if it is still tracked, before making a new one.
 * A chosen preset or quality therefore affects only players built afterwards, or a player passed
 * to applyQuality again. Monitor attaches to a player and polls it every five seconds on the main
 * looper. Each poll watches for stalls, calls a supplied recovery action and stores a diagnostics
 * report; close must be called to stop polling and lower the busy count.
 */
package xyz.s20p.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.security.MessageDigest;
import java.util.Locale;

final class PlaybackSupport {
    /**
     * The last player returned by build, kept so that the next build can release it; build and
     * forget are synchronized on the class, so they see the same value.
     */
    private static ExoPlayer activePlayer;
    /**
     * Count of open Monitors: the constructor raises it and close lowers it.
     */
    private static volatile int activePlayers;

    /**
     * True while at least one Monitor has been created and not yet closed.
     */
    static boolean busy() { return activePlayers > 0; }

    /**
     * Every playback setting shares this private file, so dialogs, builders and Monitor ticks all
     * read the same values.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("s20p_playback", Context.MODE_PRIVATE);
    }

    /**
     * Hex-encodes the SHA-256 digest of the value, so any category and id, whatever their length
     * or characters, become a fixed 64-character lowercase preference key. Checked digest or
     * encoding exceptions are rethrown as IllegalStateException.
     */
    static String key(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes("UTF-8"));
            StringBuilder out = new StringBuilder();
            // Masking with 0xff turns a signed byte into 0 to 255, so a byte of -1 prints as "ff".
            for (byte b : bytes) out.append(String.format(Locale.US, "%02x", b & 0xff));
            return out.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Returns the stored preset unclamped, defaulting to 0; build clamps it before use.
     */
    static int profile(Context c) {
        return prefs(c).getInt("buffer_profile", 0);
    }

    /**
     * Picks a live startup timeout by preset: 5, 6 or 8 seconds. Pay-per-view always gets 15
     * seconds, and with no stored preset the default of 1 gives 6000 ms.
     */
    static int liveStartupTimeoutMs(Context context, boolean ppv) {
        // Clamping to 0..2 keeps a bad stored value, such as 7, from indexing outside the arrays;
        // 7 becomes 2.
        int profile = Math.max(0, Math.min(2, prefs(context).getInt("buffer_profile", 1)));
        if (ppv) return 15_000;
        return new int[]{5_000, 6_000, 8_000}[profile];
    }

    static int liveCacheMs(Context context, boolean ppv) {
        int profile = Math.max(0, Math.min(2, prefs(context).getInt("buffer_profile", 1)));
        int cache = new int[]{600, 1_500, 3_000}[profile];
        // Pay-per-view raises the cache to at least 3000 ms: preset 0 gives 3000 instead of 600,
        // and preset 2 stays at 3000.
        return ppv ? Math.max(3_000, cache) : cache;
    }

    static long liveOffset(Context context) {
        int profile = Math.max(0, Math.min(2, prefs(context).getInt("buffer_profile", 1)));
        // Higher presets hold playback further behind the live edge: 8, 20 or 30 seconds.
        return new long[]{8_000, 20_000, 30_000}[profile];
    }

    static synchronized ExoPlayer build(Context context) {
        // The non-live builds read the preset through profile, so with nothing stored they use
        // preset 0, not 1.
        return build(context, false);
    }

    static synchronized ExoPlayer build(Context context, boolean largeBuffer) {
        return build(context, largeBuffer, false);
    }

    /** Uses the user's buffering preset, defaulting to "Balanced". */
    static synchronized ExoPlayer buildLive(Context context, boolean largeBuffer) {
        return build(context, largeBuffer, true);
    }

    /**
     * Shared by all three public builders; userLive only changes the default preset used when none
     * is stored.
     */
    private static synchronized ExoPlayer build(
            Context context, boolean largeBuffer, boolean userLive) {
        // The old player is muted and stopped before release so that its audio ends at once.
        // Exceptions from a player that is already released are swallowed, so a new player is
        // still built.
        if (activePlayer != null) {
            try {
                activePlayer.setVolume(0f);
                activePlayer.setPlayWhenReady(false);
                activePlayer.pause();
                activePlayer.stop();
                activePlayer.clearMediaItems();
                activePlayer.release();
            } catch (Exception ignored) {}
            activePlayer = null;
        }
        int profile = Math.max(0, Math.min(2,
                userLive ? prefs(context).getInt("buffer_profile", 1) : profile(context)));
        // Indexed by preset: minimum buffer, maximum buffer, buffer needed to start, and buffer
        // needed to resume after a rebuffer, all in milliseconds.
        int[] minBuffer = {4_000, 18_000, 45_000};
        int[] maxBuffer = {12_000, 45_000, 90_000};
        int[] startBuffer = {600, 1_800, 4_000};
        int[] rebuffer = {1_200, 5_000, 12_000};
        // Uses the app's user agent and lets redirects switch between http and https; connects
        // time out after 8 seconds and reads after 12.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(PlaylistClient.AGENT)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(8_000)
                .setReadTimeoutMs(12_000);
        // largeBuffer only sets floors. Preset 0 becomes 15000/45000/2500/5500 ms, while preset 2
        // is unchanged because every one of its values is already above the floors.
        DefaultLoadControl control = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        largeBuffer ? Math.max(minBuffer[profile], 15_000) : minBuffer[profile],
                        largeBuffer ? Math.max(maxBuffer[profile], 45_000) : maxBuffer[profile],
                        largeBuffer ? Math.max(startBuffer[profile], 2_500) : startBuffer[profile],
                        largeBuffer ? Math.max(rebuffer[profile], 5_500) : rebuffer[profile])
                .build();
        // Decoder fallback lets the player try another decoder when the preferred one fails to
        // initialise.
        ExoPlayer player = new ExoPlayer.Builder(context,
                new DefaultRenderersFactory(context).setEnableDecoderFallback(true))
                .setMediaSourceFactory(new DefaultMediaSourceFactory(context)
                        .setDataSourceFactory(http))
                .setLoadControl(control)
                .build();
        // Passing true makes the player handle audio focus itself.
        player.setAudioAttributes(AudioAttributes.DEFAULT, true);
        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        // Applies the stored quality cap before any media is loaded, so the first track selection
        // already respects it.
        applyQuality(context, player);
        // Recorded so that the next build releases this player.
        activePlayer = player;
        return player;
    }

    /**
     * Clears the record only when it still points at this player, so a caller holding an older
     * player cannot unset a newer one. The player is not released here.
     */
    static synchronized void forget(ExoPlayer player) {
        if (activePlayer == player) activePlayer = null;
    }

    /**
     * Mode 1 caps video at 1080p and 8 Mbps, and mode 2 at 720p and 4.5 Mbps. Mode 0, or any other
     * stored value, leaves the cleared, unrestricted limits.
     */
    static void applyQuality(Context c, ExoPlayer player) {
        int mode = prefs(c).getInt("quality", 0);
        /* Clear any earlier limits first so that "Auto" is unrestricted. */
        TrackSelectionParameters.Builder limits = player.getTrackSelectionParameters()
                .buildUpon()
                .clearVideoSizeConstraints()
                .setMaxVideoBitrate(Integer.MAX_VALUE);
        if (mode == 1) limits.setMaxVideoSize(1920, 1080).setMaxVideoBitrate(8_000_000);
        if (mode == 2) limits.setMaxVideoSize(1280, 720).setMaxVideoBitrate(4_500_000);
        player.setTrackSelectionParameters(limits.build());
    }

    /**
     * Returns the format remembered for this category and id. Only "ts" or "m3u8" is accepted; a
     * missing or other stored value yields the fallback.
     */
    static String format(Context c, String category, String id, String fallback) {
        String value = prefs(c).getString("format-" + key(category + ":" + id), fallback);
        return "ts".equals(value) || "m3u8".equals(value) ? value : fallback;
    }

    static void rememberFormat(Context c, String category, String id, String format) {
        // Stores any string it is given; format filters the value when it is read back.
        prefs(c).edit().putString("format-" + key(category + ":" + id), format).apply();
    }

    /** Stores one human-readable recovery event without credential query values. */
    static void note(Context context, String event) {
        // Replaces every http or https token up to the next whitespace with [URL]. Any password,
        // token or authorization name followed by = or : keeps its name, in its original case, and
        // has its value hidden: "Token:abc x" becomes "Token=[hidden] x".
        String safe = event
                .replaceAll("https?://\\S+", "[URL]")
                .replaceAll("(?i)(password|token|authorization)[=:]\\S+",
                        "$1=[hidden]");
        // Only the latest event is kept, with a wall-clock timestamp in milliseconds.
        prefs(context).edit()
                .putString("last_recovery", safe)
                .putLong("last_recovery_at", System.currentTimeMillis())
                .apply();
        android.util.Log.i("S20PRecovery", safe);
    }

    static void settings(Activity activity) {
        // The chosen item's index picks the sub-dialog. Every choice is saved at once with apply
        // but is read only by later builds, applyQuality calls or Monitor ticks.
        new AlertDialog.Builder(activity)
                .setTitle("Playback settings")
                .setItems(new String[]{
                        "Buffering preset", "Video quality", "Playback diagnostics",
                        "Automatic recovery", "Automatic Artwork Enhancement"}, (dialog, item) -> {
                    if (item == 0) {
                        // The checked entry defaults to 1, matching the default that the live
                        // timing methods use.
                        new AlertDialog.Builder(activity)
                                .setTitle("Buffering preset")
                                .setSingleChoiceItems(new String[]{
                                        "Fast channel changes", "Balanced", "Maximum stability"},
                                        prefs(activity).getInt("buffer_profile", 1), (chooser, which) -> {
                                    prefs(activity).edit().putInt("buffer_profile", which).apply();
                                    chooser.dismiss();
                                    Toast.makeText(activity,
                                                    "Applies when playback is reopened. More stability adds live delay.",
                                                    Toast.LENGTH_LONG).show();
                                })
                                .setNegativeButton("Close", null)
                                .show();
                    } else if (item == 1) {
                        // Only stores the choice; a running player keeps its limits until it is
                        // rebuilt or applyQuality is called again.
                        new AlertDialog.Builder(activity)
                                .setTitle("Video quality — available provider tracks")
                                .setSingleChoiceItems(new String[]{"Auto", "Up to 1080p", "Up to 720p"},
                                        prefs(activity).getInt("quality", 0),
                                        (chooser, which) -> {
                                            prefs(activity).edit().putInt("quality", which).apply();
                                            chooser.dismiss();
                                        })
                                .setNegativeButton("Close", null)
                                .show();
                    } else if (item == 2) {
                        // Shows the last report written by a Monitor tick and the last note.
                        new AlertDialog.Builder(activity)
                                .setTitle("Playback diagnostics")
                                .setMessage(prefs(activity).getString("diagnostics",
                                        "Play a channel, movie or episode to collect diagnostics.")
                                        + "\n\nLast recovery: "
                                        + prefs(activity).getString("last_recovery", "None")
                                        + "\n\nQuality limits only apply where your provider supplies alternatives.")
                                .setPositiveButton("Close", null)
                                .show();
                    } else if (item == 3) {
                        // Each Monitor tick reads this flag, so toggling it affects monitors that
                        // are already running.
                        new AlertDialog.Builder(activity)
                                .setTitle("Automatic recovery")
                                .setMultiChoiceItems(new String[]{"Recover stalled playback"},
                                        new boolean[]{prefs(activity).getBoolean("recovery", true)},
                                        (chooser, which, checked) ->
                                                prefs(activity).edit().putBoolean("recovery", checked).apply())
                                .setPositiveButton("Close", null)
                                .show();
                    } else {
                        // Reached for index 4, the artwork entry.
                        artworkSettings(activity);
                    }
                })
                .setNegativeButton("Close", null)
                .show();
    }

    static void artworkSettings(Activity activity) {
        // Artwork choices live in a separate preference file: enabled defaults to true and
        // strength to 0, the "Standard" entry.
        SharedPreferences prefs = activity.getSharedPreferences(
                "s20p_artwork_enhancement", Context.MODE_PRIVATE);
        new AlertDialog.Builder(activity)
                .setTitle("Automatic Artwork Enhancement")
                .setMultiChoiceItems(new String[]{"Enabled"},
                        new boolean[]{prefs.getBoolean("enabled", true)},
                        (chooser, which, checked) ->
                                prefs.edit().putBoolean("enabled", checked).apply())
                .setNeutralButton("Strength", (chooser, which) ->
                        new AlertDialog.Builder(activity)
                                .setTitle("Enhancement strength")
                                .setSingleChoiceItems(new String[]{
                                                "Standard", "High", "Maximum"},
                                        prefs.getInt("strength", 0),
                                        (strengthDialog, selected) -> {
                                            prefs.edit().putInt("strength", selected).apply();
                                            strengthDialog.dismiss();
                                        })
                                .setNegativeButton("Close", null)
                                .show())
                .setPositiveButton("Close", null)
                .show();
    }

    /**
     * Receives both player state and analytics callbacks: drop, bandwidth and state counters feed
     * the report that tick writes.
     */
    static final class Monitor implements Player.Listener, AnalyticsListener {
        final Context context; final ExoPlayer player; final boolean live;
        final Runnable recover; final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Starting lastPosition at Long.MIN_VALUE makes the first tick count as progress.
         */
        long lastPosition = Long.MIN_VALUE, lastProgress = SystemClock.elapsedRealtime();
        long startedAt = SystemClock.elapsedRealtime();
        /**
         * Time at which the player last became READY, and 0 while it is in any other state.
         */
        long stableSince;
        String media = "";
        /**
         * stalls counts every entry into BUFFERING, including the first load.
         */
        int dropped, stalls;
        long bandwidth;
        long lastBuffer;
        boolean closed;
        final Runnable tick = new Runnable() { @Override public void run() {
            if (closed) return;
            long now = SystemClock.elapsedRealtime();
            MediaItem current = player.getCurrentMediaItem();
            String currentMedia = current == null ? "" : current.mediaId;
            long position = player.getCurrentPosition();
            // For live streams, adds the window's start time, so position tracks the stream's
            // absolute time rather than an offset inside a moving window.
            if (live && !player.getCurrentTimeline().isEmpty()) {
                Timeline.Window window = new Timeline.Window();
                player.getCurrentTimeline().getWindow(
                        player.getCurrentMediaItemIndex(), window);
                if (window.windowStartTimeMs != C.TIME_UNSET) {
                    position += window.windowStartTimeMs;
                }
            }
            long buffered = player.getTotalBufferedDuration();
            // Counts as progress when the media item changes, the position moves, or the buffer
            // grew more than 500 ms since the last tick; 3000 then 3400 ms does not count, but
            // 3600 does.
            if (!media.equals(currentMedia) || position != lastPosition
                    || buffered > lastBuffer + 500) {
                lastProgress = now;
                media = currentMedia;
            }
            // Paused, ended or idle players keep resetting the timer, so they never trigger
            // recovery.
            if (!player.getPlayWhenReady() || player.getPlaybackState() == Player.STATE_ENDED
                    || player.getPlaybackState() == Player.STATE_IDLE) lastProgress = now;
            int state = player.getPlaybackState();
            /* Buffering without progress for 45 seconds counts as a stall. */
            if (prefs(context).getBoolean("recovery", true) && player.getPlayWhenReady()
                    && player.getPlayerError() == null
                    && state == Player.STATE_BUFFERING && now - lastProgress > 45_000) {
                // Resetting the timer means recover runs at most once per 45 seconds while the
                // stall lasts.
                lastProgress = now;
                note(context, "Stalled " + (live ? "live" : "on-demand")
                        + " playback; requesting bounded recovery");
                recover.run();
            }
            // Saved for the next tick's comparison.
            lastPosition = position; lastBuffer = buffered;
            Format format = player.getVideoFormat();
            String video = format == null ? "waiting"
                    : format.width + "×" + format.height
                    + " @ " + format.frameRate + " fps";
            String report = "Player: " + BuildConfig.VERSION_NAME
                    + "\nVideo: " + video
                    + "\nPlaying: " + player.isPlaying()
                    + "\nBuffered: " + buffered / 1000L + " seconds"
                    + "\nDropped video frames: " + dropped
                    + "\nBuffering events: " + stalls
                    + "\nEstimated bandwidth: " + String.format(Locale.US, "%.1f", bandwidth / 1_000_000d)
                    + " Mbps\nObserved: " + ((now - startedAt) / 1000L) + " seconds";
            // Overwrites the previous report, so the diagnostics dialog shows the latest one.
            prefs(context).edit().putString("diagnostics", report).apply();
            // Reschedules itself; the chain ends when close removes pending callbacks or when
            // closed is set.
            handler.postDelayed(this, 5_000); } };

        /**
         * Ticks run on the main looper and query the player there, so the player must be usable
         * from the main thread.
         */
        Monitor(Context context, ExoPlayer player, boolean live, Runnable recover) {
            this.context = context; this.player = player; this.live = live; this.recover = recover;
            activePlayers++;
            player.addListener(this); player.addAnalyticsListener(this);
            handler.postDelayed(tick, 5_000);
        }
        @Override public void onDroppedVideoFrames(EventTime e, int count, long ms) { dropped += count; }
        /**
         * The estimate is in bits per second; the report divides it by one million to show Mbps.
         */
        @Override public void onBandwidthEstimate(EventTime e, int loadTimeMs, long bytesLoaded, long estimate) { bandwidth = estimate; }
        @Override public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_BUFFERING) stalls++;
            if (state == Player.STATE_READY && stableSince == 0L) {
                stableSince = SystemClock.elapsedRealtime();
            }
            if (state != Player.STATE_READY) stableSince = 0L;
        }
        /**
         * close can be called more than once safely because of the closed flag, and the count
         * never drops below zero. Removing all callbacks cancels the pending tick. The player
         * itself is left running and is not released.
         */
        void close() {
            if (closed) return;
            closed = true; activePlayers = Math.max(0, activePlayers - 1);
            handler.removeCallbacksAndMessages(null);
            player.removeListener(this); player.removeAnalyticsListener(this);
        }
    }
}
