/*
 * Drives the live TV guide screen under Robolectric against the stub provider server. It checks
 * categories, channel order, playback requests, the side rail, favorites, local channels, Lifetime
 * movies, sports previews, intent extras, settings dialogs, an additional provider, voice commands
 * and device revocation. Most tests start through open, which sets up the stub provider, clears
 * its request log and waits until the channel list is filled. Assertions then read the two list
 * views held in sections and channels, look for request paths the stub server logged, and check
 * SharedPreferences in the s20p_tv file.
 */
package xyz.s20p.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTestActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the same preferences the app reads; tests seed last_channel, device_token and
     * other keys here before opening the screen.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("s20p_tv", 0);
    private ActivityController<PlaylistTestActivity> controller;
    /**
     * Set by open: sections is the first ListView found in the window in depth-first order and
     * channels is the second, so every test depends on that view order.
     */
    private ListView sections, channels;

    /** Saves the stub provider and opens the screen as the app does, waiting for the provider's channel list. */
    private PlaylistTestActivity open(Intent intent) throws Exception {
        Stubs.provider(app);
        // Clearing the log here means that requested and the get_live_streams wait see only what
        // this screen asks for, not set-up calls.
        Stubs.server.requests.clear();
        controller = Robolectric.buildActivity(PlaylistTestActivity.class, intent).setup();
        List<ListView> lists = Screens.all(controller.get().getWindow().getDecorView(), ListView.class);
        sections = lists.get(0);
        channels = lists.get(1);
        // The lists fill asynchronously, so the wait needs three things: the live streams request,
        // a sections adapter and at least one channel row.
        Screens.waitFor(() -> Stubs.server.requests.stream().anyMatch(r -> r.contains("get_live_streams")) && sections.getAdapter() != null && channels.getCount() > 0);
        return controller.get();
    }

    /**
     * Takes the activity through pause, stop and destroy so that it does not outlive its test.
     */
    @After public void close() { if (controller != null) controller.pause().stop().destroy(); }

    private List<String> sectionLabels() {
        List<String> out = new ArrayList<>();
        // Section rows are plain strings read through getItemAtPosition.
        for (int i = 0; i < sections.getCount(); i++) out.add((String) sections.getItemAtPosition(i));
        return out;
    }

    /**
     * The position is the label's index in the current section list, so a label that is missing
     * gives -1.
     */
    private void section(String label) { sections.performItemClick(null, sectionLabels().indexOf(label), 0); }

    private List<String> names() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < channels.getCount(); i++) {
            Object row = channels.getItemAtPosition(i);
            // Rows are either channels or Lifetime movie entries; a row of any other type would
            // throw a ClassCastException.
            out.add(row instanceof PlaylistClient.Channel ? ((PlaylistClient.Channel) row).name : ((LifetimeMovieIndex.Entry) row).title);
        }
        return out;
    }

    /**
     * Builds the row's view fresh with a null convertView and joins its visible texts with " | ",
     * for example the channel name and then the current programme title.
     */
    private String rowText(String name) { return String.join(" | ", Screens.texts(channels.getAdapter().getView(names().indexOf(name), null, channels))); }

    private void click(String name) { channels.performItemClick(null, names().indexOf(name), 0); }

    /**
     * Logged requests are paths, so a prefix such as /live/viewer/secret/105. matches any
     * extension.
     */
    private boolean requested(String prefix) { return Stubs.server.requests.stream().anyMatch(r -> r.startsWith(prefix)); }

    /**
     * Joins every visible text in the activity window into one string for contains checks.
     */
    private String screen() { return String.join(" | ", Screens.texts(controller.get().getWindow().getDecorView())); }

    @Test public void guideListsCategoriesAndOrderedChannelsWithCurrentProgrammes() throws Exception {
        open(new Intent());
        // Favorites and Local Channels come first, then All channels and the provider's
        // categories, and Lifetime comes last.
        assertEquals(List.of("Favorites", "Local Channels", "All channels", "Entertainment", "Kids", "US Locals", "NFL", "NBA", "MLB", "PPV Live Events", "Lifetime"), sectionLabels());
        section("Entertainment");
        assertEquals(List.of("AMC", "US: AMC HD", "CBS East", "Lifetime HD", "USA Network East", "USA Network West"), names());
        section("NFL");
        // The NFL rows settle later than the other sections, so the test waits here instead of
        // asserting at once.
        Screens.waitFor(() -> names().equals(List.of("NFL 01: Cowboys at Giants")));
        assertEquals("NFL 01: Cowboys at Giants | Dallas Cowboys at New York Giants", rowText("NFL 01: Cowboys at Giants"));
    }

    @Test public void theSavedChannelListShowsAtOnceWhenTheProviderFails() throws Exception {
        // A separate server is used, so stopping it leaves Stubs.server running.
        StubServer provider = new StubServer(0, Paths.get("stubs/data"));
        new PlaylistClient(app).configure(provider.base(), "viewer", "secret", "");
        controller = Robolectric.buildActivity(PlaylistTestActivity.class, new Intent()).setup();
        // The first screen stays open until the guide request arrives, and by then its channel
        // list has been loaded.
        Screens.waitFor(() -> provider.requests.stream().anyMatch(r -> r.contains("xmltv.php")));
        controller.pause().stop().destroy();
        provider.stop();
        controller = Robolectric.buildActivity(PlaylistTestActivity.class, new Intent()).setup();
        // The rows are counted straight after setup, with no wait, so all 17 must come from the
        // saved list and not from the stopped server.
        channels = Screens.all(controller.get().getWindow().getDecorView(), ListView.class).get(1);
        assertEquals(17, channels.getCount());
        // The failed refresh must still show its connection error on the screen.
        Screens.waitFor(() -> screen().contains("Connection refused"));
    }

    @Test public void aChannelPlaysAndAFailingOneShowsTheProbesDetail() throws Exception {
        open(new Intent());
        section("Entertainment");
        click("CBS East");
        // Choosing CBS East must request its m3u8 stream and mark playback as busy.
        Screens.waitFor(() -> requested("/live/viewer/secret/105.m3u8") && PlaybackSupport.busy());
        Screens.waitFor(() -> "105".equals(prefs.getString("last_channel", "")));
        // Called with ts as the third argument, format must answer m3u8 for provider 1 and channel
        // 105 once that stream has played.
        assertEquals("m3u8", PlaybackSupport.format(app, "1", "105", "ts"));
        section("Kids");
        click("Disney Channel");
        // The .ts stream for Disney Channel answers 404, and the error detail is shown together
        // with the channel name.
        Screens.waitFor(() -> screen().contains("Disney Channel: Provider HTTP 404"));
        assertTrue(requested("/live/viewer/secret/202.ts"));
        // A failed play must leave playback not busy.
        assertFalse(PlaybackSupport.busy());
    }

    /**
     * Describes the next started activity as its short class name plus the kind extra, which
     * prints as null when the extra is absent; for example ".LibraryActivity movies".
     */
    private String started() { Intent intent = shadowOf(app).getNextStartedActivity(); return intent.getComponent().getShortClassName() + " " + intent.getStringExtra("kind"); }

    @Test public void theRailReachesEveryScreenAndMenuAndBackReturnToTheGuide() throws Exception {
        // Autoplay is switched off so that no channel starts before the rail clicks.
        PlaylistTestActivity activity = open(new Intent().putExtra("autoplay_after_activation", false));
        activity.findViewById(R.id.movies).performClick();
        assertEquals(".LibraryActivity movies", started());
        activity.findViewById(R.id.tv_shows).performClick();
        assertEquals(".LibraryActivity series", started());
        activity.findViewById(R.id.catch_up).performClick();
        assertEquals(".CatchUpActivity null", started());
        ((View) Screens.find(activity.getWindow().getDecorView(), "Sports").getParent()).performClick();
        assertEquals(".SportsActivity null", started());
        ((View) Screens.find(activity.getWindow().getDecorView(), "YouTube").getParent()).performClick();
        assertEquals(".DonLemonActivity null", started());
        activity.findViewById(R.id.favorites).performClick();
        assertTrue(screen().contains("Long-press a channel to add it to Favorites"));
        // The guide panel is the parent of the section list; choosing a channel hides it.
        View guide = (View) sections.getParent();
        section("All channels");
        click("CBS East");
        assertEquals(View.GONE, guide.getVisibility());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, guide.getVisibility());
        activity.findViewById(R.id.live_tv).performClick();
        assertEquals(View.GONE, guide.getVisibility());
        // Releasing the Menu key brings the guide back, just as Back did.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertTrue(screen().contains("17 channels"));
    }

    @Test public void aLongPressAddsAFavorite() throws Exception {
        open(new Intent());
        // The long-click listener is called directly with a null view, so it has to work from the
        // position alone.
        channels.getOnItemLongClickListener().onItemLongClick(channels, null, names().indexOf("US: AMC HD"), 0);
        section("Favorites");
        assertEquals(List.of("US: AMC HD"), names());
    }

    @Test public void localChannelsFollowTheZipCode() throws Exception {
        open(new Intent());
        section("Local Channels");
        // Idling the looper lets the zip code dialog, opened by the section click, appear.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Screens.all(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("77002");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With zip 77002, only the Houston station remains in Local Channels.
        assertEquals(List.of("KPRC 2 Houston (NBC)"), names());
    }

    @Test public void aLifetimeMovieOpensCatchUp() throws Exception {
        open(new Intent());
        section("Lifetime");
        Screens.waitFor(() -> names().contains("A Mother's Secret"));
        // The Lifetime section lists the Lifetime HD channel first, followed by movie entries.
        assertEquals(List.of("Lifetime HD", "A Mother's Secret"), names());
        click("A Mother's Secret");
        Intent started = shadowOf(app).getNextStartedActivity();
        // This is the start of the current hour in seconds: for example, 7,250,000 ms holds 2
        // whole hours, and 2 times 3,600 gives 7,200.
        long hour = System.currentTimeMillis() / 3_600_000L * 3_600L;
        assertEquals(CatchUpActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("lifetime_movies", false));
        assertEquals("106", started.getStringExtra("lifetime_channel_id"));
        // The catch-up start is 300 minutes of 60 seconds before that hour, which is 18,000
        // seconds or five hours earlier.
        assertEquals(hour - 300 * 60, started.getLongExtra("lifetime_start", 0));
    }

    @Test public void theSportsPreviewShowsTheNflMatchup() throws Exception {
        File folder = new File(app.getFilesDir(), "sports-logos");
        folder.mkdirs();
        // Logo files for the two teams are placed under sports-logos before the screen opens,
        // named sports-logo-nfl-<team>.png.
        for (String team : new String[] {"6-dal", "19-nyg"}) Files.copy(Paths.get("stubs/data/placeholder.png"), new File(folder, "sports-logo-nfl-" + team + ".png").toPath());
        open(new Intent());
        section("NFL");
        Screens.waitFor(() -> names().size() == 1);
        // Calling the selection listener directly for the only row brings up the sports preview.
        channels.getOnItemSelectedListener().onItemSelected(channels, null, 0, 0);
        View matchup = Screens.all(controller.get().getWindow().getDecorView(), SportsMatchupView.class).get(0);
        Screens.waitFor(() -> matchup.getVisibility() == View.VISIBLE);
        // The matchup view describes itself with the league, both teams and the game state.
        assertEquals("NFL: Dallas Cowboys vs New York Giants. 2nd Quarter", matchup.getContentDescription().toString());
    }

    @Test public void extrasOpenASectionAndPlayAChannelForSports() throws Exception {
        // With play_channel_id 401 and return_to_sports, the screen plays that channel as soon as
        // it opens.
        PlaylistTestActivity activity = open(new Intent().putExtra("autoplay_after_activation", false).putExtra("play_channel_id", "401").putExtra("return_to_sports", true));
        Screens.waitFor(() -> requested("/live/viewer/secret/401."));
        activity.onBackPressed();
        // Because return_to_sports is set, Back finishes the activity instead of showing the
        // guide.
        assertTrue(activity.isFinishing());
        // A new intent with open_home_guide and section Kids reopens the guide on that section.
        controller.newIntent(new Intent().putExtra("open_home_guide", true).putExtra("section", "Kids"));
        assertEquals(List.of("Cartoon Network", "Disney Channel"), names());
    }

    @Test public void theLastChannelPlaysAfterActivation() throws Exception {
        // The saved last channel plays once the screen opens, since autoplay is left on.
        prefs.edit().putString("last_channel", "301").apply();
        open(new Intent());
        Screens.waitFor(() -> requested("/live/viewer/secret/301."));
        assertTrue(screen().contains("All channels"));
    }

    /**
     * Opens Settings from the rail, picks the item at this index, lets the looper run, and returns
     * the title of the dialog that item opened.
     */
    private String settingsItem(int item) {
        controller.get().findViewById(R.id.settings).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test public void eachSettingsItemOpensWhatItNames() throws Exception {
        // The settings extra opens the Settings dialog on start.
        open(new Intent().putExtra("settings", true));
        assertEquals("Settings", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        List<String> titles = new ArrayList<>();
        // Indexes 0 to 5 walk through the six items in order.
        for (int item = 0; item < 6; item++) titles.add(settingsItem(item));
        assertEquals(List.of("Provider", "Additional provider", "Playback settings", "Local Channels", "Hands-Free Voice Access", "Smart Repair"), titles);
        // The positive button of the last dialog, Smart Repair, ends in a toast asking for the
        // device to be activated.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> "Activate this device first.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void anAdditionalProviderIsSavedApartAndItsChannelsPlayFromItsServer() throws Exception {
        // A second stub server stands in for the additional provider; it is stopped in finally
        // even when an assertion fails.
        StubServer second = new StubServer(0, Paths.get("stubs/data"));
        try {
            open(new Intent().putExtra("autoplay_after_activation", false));
            settingsItem(1);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            List<EditText> fields = Screens.all(dialog.getWindow().getDecorView(), EditText.class);
            fields.get(0).setText("ftp://" + second.base().substring(7));
            fields.get(1).setText("viewer");
            fields.get(2).setText("secret");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(String.join(" ", Screens.texts(dialog.getWindow().getDecorView())).contains("Enter a full HTTP or HTTPS URL."));
            fields.get(0).setText(second.base());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Once accepted, the dialog closes and the second provider's channel appears with the
            // id p2~105.
            Screens.waitFor(() -> !dialog.isShowing() && idIndex("p2~105") >= 0);
            // Each provider is saved in its own file, and the base URLs are searched for with
            // slashes written as \/ because that is how the files hold them.
            assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "playlist-additional.json").toPath())).contains(second.base().replace("/", "\\/")));
            assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "playlist-test.json").toPath())).contains(Stubs.base().replace("/", "\\/")));
            channels.performItemClick(null, idIndex("p2~105"), 0);
            // Playing p2~105 must reach the second server and not Stubs.server.
            Screens.waitFor(() -> second.requests.stream().anyMatch(r -> r.startsWith("/live/viewer/secret/105.")));
        } finally {
            second.stop();
        }
    }

    private int idIndex(String id) {
        // Casts every row to a channel, so use it only where the list holds no Lifetime movie
        // entries; it returns -1 when no id matches.
        for (int i = 0; i < channels.getCount(); i++) if (((PlaylistClient.Channel) channels.getItemAtPosition(i)).id.equals(id)) return i;
        return -1;
    }

    /** Opens the screen on a device with a speech recognition service. */
    private PlaylistTestActivity openWithSpeech() throws Exception {
        // Registering a service for RecognitionService.SERVICE_INTERFACE makes the package manager
        // report that a speech recognizer exists.
        ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        return open(new Intent().putExtra("autoplay_after_activation", false));
    }

    private void enableHandsFree() {
        // Item 4 is Hands-Free Voice Access; its positive button turns the feature on, and idling
        // runs the work that follows.
        settingsItem(4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void spokenCommandsOpenSectionsAndPlayChannels() throws Exception {
        PlaylistTestActivity activity = openWithSpeech();
        enableHandsFree();
        // Turning hands-free on must first ask for the microphone permission.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED, and the request code must be
        // HandsFreeVoice.REQUEST_MIC.
        activity.onRequestPermissionsResult(HandsFreeVoice.REQUEST_MIC, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {0});
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("S20P, open favorites")));
        // The results are given to the latest recognizer as if the user had spoken them.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        assertTrue(screen().contains("Long-press a channel to add it to Favorites"));
        // A voice_command extra on a new intent is matched against channels, so "play cbs east"
        // requests stream 105.
        controller.newIntent(new Intent().putExtra("voice_command", "play cbs east"));
        Screens.waitFor(() -> requested("/live/viewer/secret/105."));
        controller.newIntent(new Intent().putExtra("voice_command", "watch the moon"));
        // A phrase that matches nothing produces a toast quoting that phrase.
        assertEquals("No channel or section matches \"watch the moon\"", ShadowToast.getTextOfLatestToast());
    }

    @Test public void handsFreeListensAgainWhenEnabledAfterTheScreenStoppedIt() throws Exception {
        PlaylistTestActivity activity = openWithSpeech();
        // The permission is granted before enabling, so hands-free can start listening straight
        // away.
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        enableHandsFree();
        // Stopping for revocation must destroy the recognizer.
        activity.stopForAuthorizationRevocation();
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
        // Enabling again must create a fresh recognizer that is not destroyed and listens with
        // ACTION_RECOGNIZE_SPEECH.
        enableHandsFree();
        assertFalse(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent().getAction());
    }

    @Test public void aRevokedDeviceStopsEverythingAndReturnsToActivation() throws Exception {
        // The seeded token, uuid and last channel 105 lead to playback and a /v1/device/heartbeat
        // request, and the test expects that to end in revocation.
        prefs.edit().putString("device_token", "token").putString("device_uuid", "uuid").putString("last_channel", "105").apply();
        PlaylistTestActivity activity = open(new Intent());
        Screens.waitFor(() -> requested("/live/viewer/secret/105."));
        Screens.waitFor(activity::isFinishing);
        // Revocation removes the token, sets direct_xc_activation to false and sets
        // authorization_revoked to true.
        assertFalse(prefs.contains("device_token"));
        assertFalse(prefs.getBoolean("direct_xc_activation", true));
        assertTrue(prefs.getBoolean("authorization_revoked", false));
        assertFalse(PlaybackSupport.busy());
        // After revocation the app goes back to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Stubs.server.requests.contains("/v1/device/heartbeat"));
    }
}
