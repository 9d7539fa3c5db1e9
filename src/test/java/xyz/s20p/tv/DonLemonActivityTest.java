/*
 * Checks the embedded video screen: the first page its WebView loads, how the add-URL dialog turns
 * accepted links into embed URLs and refuses others with a toast, that accepted links are saved
 * for a new instance, and that the LIVE TV button passes control to the playlist screen. loaded
 * reads the last URL Robolectric's WebView shadow saw, and add fills the dialog, confirms it and
 * idles the main looper so the result can be checked straight away.
 */
package xyz.s20p.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DonLemonActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String loaded(DonLemonActivity activity) {
        return shadowOf(Screens.all(activity.getWindow().getDecorView(), WebView.class).get(0)).getLastLoadedUrl();
    }

    private static void add(DonLemonActivity activity, String url) {
        Screens.find(activity.getWindow().getDecorView(), "Add YouTube URL").performClick();
        // Robolectric keeps the latest shown AlertDialog, so this is the dialog the button just
        // opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Screens.all(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the dialog's button before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void linksAreCheckedSavedEmbeddedAndLiveTvReturns() {
        DonLemonActivity activity = Robolectric.buildActivity(DonLemonActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.youtube.com/@TheDonLemonShow", loaded(activity));
        // One link uses plain http and the other a different host; both must give the same refusal
        // toast.
        for (String refused : new String[] {"http://www.youtube.com/watch?v=dQw4w9WgXcQ", "https://vimeo.com/12345"}) {
            add(activity, refused);
            assertEquals("Enter a valid HTTPS YouTube URL", ShadowToast.getTextOfLatestToast());
        }
        // Pairs of an accepted link and the video id its embed URL must carry: a short-host link,
        // a watch query, a shorts path with a trailing slash and a live path on the mobile host.
        String[][] embeds = {
                {"https://youtu.be/dQw4w9WgXcQ", "dQw4w9WgXcQ"}, {"https://www.youtube.com/watch?v=9bZkp7q19f0", "9bZkp7q19f0"},
                {"https://youtube.com/shorts/abcdefghijk/", "abcdefghijk"}, {"https://m.youtube.com/live/ABCDEFGHIJK", "ABCDEFGHIJK"}};
        for (String[] link : embeds) {
            add(activity, link[0]);
            assertEquals("https://www.youtube.com/embed/" + link[1] + "?autoplay=1&rel=0", loaded(activity));
        }
        // A second activity reads the saved links from storage, since the first one's spinner is
        // not used.
        Spinner saved = Screens.all(Robolectric.buildActivity(DonLemonActivity.class).setup().get().getWindow().getDecorView(), Spinner.class).get(0);
        List<String> links = new ArrayList<>();
        for (int i = 0; i < saved.getCount(); i++) links.add((String) saved.getItemAtPosition(i));
        // Four links were accepted above, yet five entries are expected, so the spinner holds one
        // entry besides them.
        assertEquals(5, links.size());
        assertTrue(links.contains("https://youtu.be/dQw4w9WgXcQ"));
        Screens.find(activity.getWindow().getDecorView(), "LIVE TV").performClick();
        Intent live = shadowOf(app).getNextStartedActivity();
        assertEquals(PlaylistTestActivity.class.getName(), live.getComponent().getClassName());
        // Compared with equals, so the intent must carry exactly these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, live.getFlags());
        assertTrue(activity.isFinishing());
    }
}
