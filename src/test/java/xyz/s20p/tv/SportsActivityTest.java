/*
 * Runs SportsActivity against the stub provider, checking the league schedules, the feed dialogs
 * for a game, the intents its side rail starts, and that a schedule refresh keeps the focused
 * game. Games are found by their content description and texts are read from the window. The tests
 * wait on the schedule cache file and on dialogs because both change asynchronously.
 */
package xyz.s20p.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SportsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static View game(SportsActivity activity, String title) {
        // Scans every view in the window for a content description equal to the game title, and
        // returns null while that game is not shown.
        for (View view : Screens.all(activity.getWindow().getDecorView(), View.class)) if (view.getContentDescription() != null && title.contentEquals(view.getContentDescription())) return view;
        return null;
    }

    private static List<String> texts(SportsActivity activity) { return Screens.texts(activity.getWindow().getDecorView()); }

    /** Clicks a game row and waits for the dialog that the feed search ends in. */
    private static AlertDialog feeds(SportsActivity activity, String title) throws Exception {
        game(activity, title).performClick();
        // The newest dialog right after the click is the searching one; the wait ends when a newer
        // dialog replaces it or when it closes, so the returned dialog may be that same closed
        // one.
        AlertDialog searching = ShadowAlertDialog.getLatestAlertDialog();
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != searching || !searching.isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void aRefreshKeepsTheFocusedGame() throws Exception {
        Stubs.provider(app);
        SportsActivity activity = Robolectric.buildActivity(SportsActivity.class, new Intent().putExtra("league", "nfl")).setup().get();
        // The NFL schedule is cached in this file, so its appearance marks a finished load and a
        // later change in its contents marks a finished refresh.
        File cache = new File(app.getCacheDir(), "sports-schedule-v2-nfl.json");
        Screens.waitFor(() -> cache.isFile() && game(activity, "Chicago Bears vs Green Bay Packers") != null);
        // Sleeping 300 ms and then idling gives late background work time to post its results and
        // runs them before focus is set.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        game(activity, "Chicago Bears vs Green Bay Packers").requestFocus();
        assertTrue(texts(activity).contains("Lambeau Field"));
        String saved = Files.readString(cache.toPath());
        // Clicking the Sports rail entry loads the schedule again.
        Screens.find(activity.getWindow().getDecorView(), "♕   Sports").performClick();
        // A read error counts as unchanged, so the wait keeps polling.
        Screens.waitFor(() -> { try { return !Files.readString(cache.toPath()).equals(saved); } catch (Exception e) { return false; } });
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The Bears game's venue is still shown, so the refresh kept that game focused.
        assertTrue(texts(activity).contains("Lambeau Field"));
    }

    @Test public void scheduleLeaguesFeedsAndRail() throws Exception {
        Stubs.provider(app);
        SportsActivity activity = Robolectric.buildActivity(SportsActivity.class, new Intent().putExtra("league", "nfl")).setup().get();
        // These texts must be present straight after setup, before any wait.
        assertTrue(texts(activity).containsAll(List.of("LIVE TV", "NFL", "NBA", "NCAAF", "NCAAM", "MLB", "NHL", "Today", "7:00 PM")));
        Screens.waitFor(() -> texts(activity).containsAll(List.of("Cowboys / Giants", "Eagles / Commanders", "Bears / Packers", "MetLife Stadium")));
        assertTrue(texts(activity).contains("Dallas Cowboys vs New York Giants"));
        Screens.find(activity.getWindow().getDecorView(), "NBA").performClick();
        Screens.waitFor(() -> texts(activity).containsAll(List.of("Lakers / Celtics", "Bulls / Knicks")));

        // The Bulls game offers exactly one feed.
        assertEquals(List.of("NBA League Pass 1"), List.of(shadowOf(feeds(activity, "Chicago Bulls vs New York Knicks")).getItems()).stream().map(CharSequence::toString).toList());
        Screens.find(activity.getWindow().getDecorView(), "NHL").performClick();
        Screens.waitFor(() -> game(activity, "New York Rangers vs Boston Bruins") != null);
        // When no NHL feed exists, the dialog shows a message instead of a list.
        assertEquals("Your provider has not supplied a NHL feed for this game.", shadowOf(feeds(activity, "New York Rangers vs Boston Bruins")).getMessage().toString());
        Screens.find(activity.getWindow().getDecorView(), "NFL").performClick();
        Screens.waitFor(() -> game(activity, "Dallas Cowboys vs New York Giants") != null);
        // The Cowboys game starts PlaylistTestActivity on channel 401 with return_to_sports set,
        // rather than leaving a choice open.
        feeds(activity, "Dallas Cowboys vs New York Giants");
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(PlaylistTestActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("401", play.getStringExtra("play_channel_id"));
        assertTrue(play.getBooleanExtra("return_to_sports", false));

        // Rail entries start activities with extras: Favorites as the section, Movies as the kind,
        // and Settings with the settings flag.
        Screens.find(activity.getWindow().getDecorView(), "♡   Favorites").performClick();
        assertEquals("Favorites", shadowOf(app).getNextStartedActivity().getStringExtra("section"));
        Screens.find(activity.getWindow().getDecorView(), "▣   Movies").performClick();
        assertEquals("movies", shadowOf(app).getNextStartedActivity().getStringExtra("kind"));
        Screens.find(activity.getWindow().getDecorView(), "⚙   Settings").performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("settings", false));
    }
}
