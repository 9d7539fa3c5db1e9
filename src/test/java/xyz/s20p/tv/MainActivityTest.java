/*
 * Before each test, Stubs.base() prepares the shared Stubs.server and its request log is cleared,
 * so requested sees only that test's calls. prefs is the "s20p_tv" preferences file the app reads
 * and writes, which the tests check after each flow. The tests cover refused activation codes,
 * signing in to a provider through the playlist dialog, going straight on for a device that is
 * already signed in, the FileProvider address for updates, and update and command polling before
 * and after a device token exists.
 */
package xyz.s20p.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Activation through MainActivity, and the device service's other clients, against its stand-in, which refuses every request. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("s20p_tv", 0);

    @Before public void stubs() throws Exception {
        Stubs.base();
        Stubs.server.requests.clear();
    }

    private boolean requested(String path) { return Stubs.server.requests.contains(path); }

    private static String screen(MainActivity activity) { return String.join(" | ", Screens.texts(activity.getWindow().getDecorView())); }

    @Test public void anEmptyCodeIsRefusedAndAnyCodeEndsInTheServicesRefusal() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the code field empty, the click must show a prompt and send nothing.
        activity.findViewById(R.id.activate).performClick();
        assertTrue(screen(activity).contains("Enter your management code."));
        ((EditText) activity.findViewById(R.id.management_code)).setText("  ABC-123 ");
        activity.findViewById(R.id.activate).performClick();
        Screens.waitFor(() -> screen(activity).contains("Activation failed: Reactivation HTTP 401"));
        assertTrue(requested("/v1/activate"));
        // The code is saved trimmed, and a device uuid is created even though activation fails;
        // device_activated stays false and no screen is started.
        assertEquals("ABC-123", prefs.getString("management_code", ""));
        assertFalse(prefs.getString("device_uuid", "").isEmpty());
        assertFalse(prefs.getBoolean("device_activated", false));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * The dialog's three EditTexts are, in order, the server address, the user and the password.
     */
    private void signIn(MainActivity activity, String password) {
        activity.findViewById(R.id.playlist).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = Screens.all(dialog.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(Stubs.server.base());
        fields.get(1).setText("viewer");
        fields.get(2).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test public void usingMyProviderOpensTheLiveScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(activity, "wrong");
        // A wrong password leaves the activity open with the refusal shown in the dialog and
        // direct_xc_activation unset.
        Screens.waitFor(() -> String.join(" ", Screens.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())).contains("Provider rejected login or account is inactive."));
        assertFalse(prefs.getBoolean("direct_xc_activation", false));
        assertFalse(activity.isFinishing());
        // Dismissed so the next sign-in reads the new dialog through getLatestAlertDialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        signIn(activity, "secret");
        Screens.waitFor(activity::isFinishing);
        assertTrue(prefs.getBoolean("direct_xc_activation", false));
        assertEquals(PlaylistTestActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void aDeviceSignedInToItsProviderGoesStraightOn() throws Exception {
        // Stubs.provider saves a provider sign-in before launch, so MainActivity passes control on
        // during setup with autoplay_after_activation set.
        Stubs.provider(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PlaylistTestActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("autoplay_after_activation", false));
        assertTrue(activity.isFinishing());
    }

    @Test public void downloadedUpdatesAreSharedThroughTheFileProvider() {
        File apk = new File(new File(app.getCacheDir(), "updates"), "s20p-tv-352.apk");
        // The expected content URI depends on FileProvider's path setup mapping the cache's
        // updates directory to "updates" under this authority.
        assertEquals("content://xyz.s20p.tv.updates/updates/s20p-tv-352.apk", FileProvider.getUriForFile(app, "xyz.s20p.tv.updates", apk).toString());
    }

    @Test public void updatesAndCommandsWaitForATokenAndStopAtTheRefusal() throws Exception {
        S20PApplication application = (S20PApplication) app;
        application.updates().start();
        // With no device token saved, 1.5 seconds pass with no request at all.
        Thread.sleep(1500);
        assertTrue(Stubs.server.requests.isEmpty());
        // apply() writes to disk in the background but updates the in-memory values at once, so
        // the next start sees the token.
        prefs.edit().putString("device_token", "token").putString("device_uuid", "uuid").apply();
        application.updates().start();
        Screens.waitFor(() -> requested("/v1/app/update") && requested("/v1/device/commands"));
        // Six more seconds must bring no second commands request after the refusal, no started
        // screen and no updates directory in the cache.
        Thread.sleep(6000);
        assertEquals(1, Stubs.server.requests.stream().filter("/v1/device/commands"::equals).count());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(new File(app.getCacheDir(), "updates").exists());
    }
}
