/*
 * Drives the catch-up screen under Robolectric against a StubServer serving files from stubs/data,
 * checking what the screen lists and which timeshift paths it asks the server for. Each test calls
 * open, which saves credentials through PlaylistClient before building the activity, so configure
 * has to run before setup. The controller field then backs lists and heading, and timeshift reads
 * the request log the stub server keeps. close destroys the activity and stops the server after
 * every test.
 */
package xyz.s20p.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CatchUpActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built in the constructor, so each test method gets its own server and its own request log.
     */
    private final StubServer provider;
    /**
     * Set by open; close calls destroy on it, so each test must call open at least once.
     */
    private ActivityController<CatchUpActivity> controller;

    public CatchUpActivityTest() throws Exception { provider = new StubServer(0, Paths.get("stubs/data")); }

    @After public void close() { controller.destroy(); provider.stop(); }

    private CatchUpActivity open(Intent intent) throws Exception {
        // The user "viewer" and password "secret" saved here are the segments timeshift expects
        // right after /timeshift/ in a request path.
        new PlaylistClient(app).configure(provider.base(), "viewer", "secret", "");
        controller = Robolectric.buildActivity(CatchUpActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Returns every ListView under the decor view; the tests wait until there are three of them,
     * used here as channels or categories (0), dates (1) and programmes (2).
     */
    private List<ListView> lists() { return Screens.all(controller.get().getWindow().getDecorView(), ListView.class); }

    private static List<String> items(ListView list) {
        List<String> out = new ArrayList<>();
        // Items are turned into text with String.valueOf, so whatever type the adapter returns,
        // the tests compare its toString.
        for (int i = 0; i < list.getCount(); i++) out.add(String.valueOf(list.getItemAtPosition(i)));
        return out;
    }

    private View heading() { return Screens.find(controller.get().getWindow().getDecorView(), "Catch-Up"); }

    /**
     * Only the credentials prefix and the final /<channel>.ts are matched; whatever sits between
     * them is not checked.
     */
    private boolean timeshift(String channel) { return provider.requests.stream().anyMatch(r -> r.startsWith("/timeshift/viewer/secret/") && r.endsWith("/" + channel + ".ts")); }

    @Test public void replayChannelsDatesProgrammesAndPlayback() throws Exception {
        open(new Intent());
        Screens.waitFor(() -> lists().size() == 3 && items(lists().get(0)).contains("CBS East"));
        assertEquals(List.of("CBS East", "Lifetime HD"), items(lists().get(0)));
        // A DPAD_LEFT press on the channel list makes the same ListView show categories instead of
        // channels, which the next assertion checks.
        lists().get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(List.of("All Channels", "Entertainment"), items(lists().get(0)));
        lists().get(0).performItemClick(null, 1, 0);
        Screens.waitFor(() -> lists().size() == 3 && lists().get(0).getVisibility() == View.VISIBLE);
        lists().get(0).performItemClick(null, 1, 0);
        // Picking the second channel opens the dates list, which must show three entries.
        Screens.waitFor(() -> lists().get(1).getVisibility() == View.VISIBLE && lists().get(1).getCount() == 3);
        lists().get(1).performItemClick(null, 1, 0);
        // The programme list is read right after the date click without waiting, so it has to be
        // filled at once.
        ListView shows = lists().get(2);
        assertEquals(View.VISIBLE, shows.getVisibility());
        assertTrue(items(shows).size() >= 20);
        // Found by its text before playback starts, because it is hidden once playback begins.
        View heading = heading();
        shows.performItemClick(null, 0, 0);
        Screens.waitFor(() -> timeshift("106") && heading.getVisibility() == View.GONE);
        // Advances the main looper by one second so delayed work from playback runs before Back is
        // pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.get().onBackPressed();
        Screens.waitFor(() -> lists().size() == 3);
        // With the server stopped, the next replay request cannot reach it, so the screen must
        // show its unavailable notice.
        provider.stop();
        lists().get(2).performItemClick(null, 0, 0);
        Screens.waitFor(() -> Screens.texts(controller.get().getWindow().getDecorView()).contains("Provider replay unavailable • Press Back to return"));
    }

    @Test public void lifetimeMoviesListAndPlayDirectly() throws Exception {
        // Current time cut down to the whole hour in seconds, minus 300 minutes; for example
        // 7_200_000_123 ms gives 2000 hours, then 7_200_000 s, then 7_182_000 s.
        long start = System.currentTimeMillis() / 3_600_000L * 3_600L - 300 * 60;
        open(new Intent().putExtra("lifetime_movies", true));
        Screens.waitFor(() -> !lists().isEmpty() && items(lists().get(0)).contains("A Mother's Secret  •  Lifetime HD"));
        // Destroyed by hand because the next open replaces controller, and close would only
        // destroy the second activity.
        controller.destroy();
        open(new Intent().putExtra("lifetime_movies", true).putExtra("lifetime_channel_id", "106").putExtra("lifetime_start", start));
        Screens.waitFor(() -> timeshift("106"));
        // A request path with a segment of either 120 or 125 passes.
        assertTrue(provider.requests.stream().anyMatch(r -> r.contains("/120/") || r.contains("/125/")));
    }
}
