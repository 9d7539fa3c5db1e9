/*
 * Runs the library screen for movies and for series against a StubServer. open builds the activity
 * with a "kind" extra and stores the first two ListViews as groups and titles, which the helpers
 * then use. groupLabels reads the group labels, titles(group) clicks a group and reads each row's
 * name, and requested checks the server's request log for an exact path. The movie test also stops
 * the server and reopens the screen to check that the saved library is shown when the provider
 * cannot be reached.
 */
package xyz.s20p.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final StubServer provider;
    private ActivityController<LibraryActivity> controller;
    /**
     * Assigned by open from the screen's first and second ListView, so open must run before any
     * helper that uses them.
     */
    private ListView groups, titles;

    public LibraryActivityTest() throws Exception { provider = new StubServer(0, Paths.get("stubs/data")); }

    @After public void close() { controller.destroy(); provider.stop(); }

    /**
     * Does not save credentials; each test calls configure before it.
     */
    private LibraryActivity open(String kind) {
        controller = Robolectric.buildActivity(LibraryActivity.class, new Intent().putExtra("kind", kind)).setup();
        List<ListView> lists = Screens.all(controller.get().getWindow().getDecorView(), ListView.class);
        groups = lists.get(0);
        titles = lists.get(1);
        return controller.get();
    }

    private List<String> groupLabels() {
        List<String> out = new ArrayList<>();
        // The adapter check covers the time before groups load, when the list may have no adapter
        // yet.
        for (int i = 0; groups.getAdapter() != null && i < groups.getCount(); i++) out.add((String) groups.getItemAtPosition(i));
        return out;
    }

    private List<String> titles(int group) {
        // The click swaps the titles list to that group's rows at once, since the rows are read
        // straight after.
        groups.performItemClick(null, group, 0);
        List<String> out = new ArrayList<>();
        // Rows are JSONObjects; a row without a name falls back to its title.
        for (int i = 0; i < titles.getCount(); i++) { JSONObject row = (JSONObject) titles.getItemAtPosition(i); out.add(row.optString("name", row.optString("title"))); }
        return out;
    }

    private boolean requested(String path) { return provider.requests.contains(path); }

    @Test public void moviesAreDeduplicatedGroupedSavedAndPlayed() throws Exception {
        new PlaylistClient(app).configure(provider.base(), "viewer", "secret", "");
        open("movies");
        // Waits until all five groups are loaded before checking their labels and order.
        Screens.waitFor(() -> groupLabels().size() == 5);
        assertEquals(List.of("Recently Added", "New Releases", "A-Z", "Action", "Drama"), groupLabels());
        assertEquals(List.of("Midnight Train", "EN| The Long Road", "Zero Hour", "Harbor Lights (2019)"), titles(0));
        assertEquals(List.of("EN| The Long Road", "Zero Hour"), titles(1));
        // In A-Z, "EN| The Long Road" sorts between the M and Z titles, so the "EN| " prefix does
        // not decide its place.
        assertEquals(List.of("Harbor Lights (2019)", "Midnight Train", "EN| The Long Road", "Zero Hour"), titles(2));
        assertEquals(List.of("EN| The Long Road", "Zero Hour", "Midnight Train"), titles(3));
        assertEquals(List.of("Harbor Lights (2019)"), titles(4));
        // titles(2) clicks the A-Z group again so the titles list shows it; position 3 is the
        // title clicked next.
        assertEquals("Zero Hour", titles(2).get(3));
        titles.performItemClick(null, 3, 0);
        Screens.waitFor(() -> requested("/movie/viewer/secret/9004.mp4"));
        // PlaybackSupport.busy is true while playback runs and must be false once Back is pressed.
        assertTrue(PlaybackSupport.busy());
        controller.get().onBackPressed();
        assertFalse(PlaybackSupport.busy());
        // Destroyed before the server stops, so the reopened screen has no server to reach.
        controller.destroy();
        provider.stop();
        LibraryActivity again = open("movies");
        // Checked without waiting, so the saved groups must be on screen as soon as setup returns.
        assertEquals(List.of("Recently Added", "New Releases", "A-Z", "Action", "Drama"), groupLabels());
        // After a MENU key release, with the server down, the status text must say the saved
        // library is shown.
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        Screens.waitFor(() -> Screens.texts(again.getWindow().getDecorView()).contains("Movies • Provider unreachable, showing your saved library"));
    }

    @Test public void aSeriesListsItsSeasonsAndPlaysAnEpisode() throws Exception {
        new PlaylistClient(app).configure(provider.base(), "viewer", "secret", "");
        open("series");
        Screens.waitFor(() -> groupLabels().size() > 0);
        // For series, group 0 lists series names; clicking one swaps the groups for its seasons.
        assertEquals(List.of("Northern Station", "Kitchen Rules"), titles(0));
        titles.performItemClick(null, 0, 0);
        Screens.waitFor(() -> groupLabels().equals(List.of("Season 1", "Season 2")));
        // Episode rows are named "<series> - SxxEyy - <title>"; the second one plays as stream
        // 95012.
        assertEquals(List.of("Northern Station - S01E01 - Arrival", "Northern Station - S01E02 - Whiteout"), titles(0));
        titles.performItemClick(null, 1, 0);
        Screens.waitFor(() -> requested("/series/viewer/secret/95012.mp4"));
    }
}
