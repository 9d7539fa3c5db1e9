/*
 * Keeps a list of YouTube links in a spinner and loads the chosen one into the WebView through
 * loadUrl, which turns single-video links into embed URLs first. The links are saved as a string
 * set in private SharedPreferences; loadLinks rebuilds the spinner from them and always puts the
 * initial channel page first. D-pad presses, focus on a toolbar button, page loads and back
 * navigation all call revealControls, which restarts one pending hide on the main-thread handler.
 * The hide takes effect only while the WebView holds focus.
 */
package xyz.s20p.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Plays YouTube pages in a full-screen WebView under a toolbar of D-pad-focusable controls. The
 * toolbar is shown again on input and, while the player has focus, hidden 5000 ms after the last
 * interaction.
 */
public class DonLemonActivity extends Activity {
    /**
     * Always entry 0 of the spinner. loadLinks adds it first and skips it when it also appears in
     * the saved set, which happens after any save because saveUrl stores the whole list.
     */
    private static final String INITIAL = "https://www.youtube.com/@TheDonLemonShow";
    private static final String PREFS = "s20p_youtube";
    private static final String SAVED = "saved_urls";

    /**
     * Main-looper handler, so the hide runnable changes views on the UI thread; onDestroy clears
     * all of its pending posts.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView web;
    private LinearLayout toolbar;
    private Spinner dropdown;
    /**
     * Backs the spinner adapter directly, so spinner position i is links.get(i); loadLinks clears
     * and refills this same list.
     */
    private ArrayList<String> links = new ArrayList<>();

    /**
     * Does nothing while focus is on a toolbar control, so the toolbar only hides during playback.
     * The null checks matter because web is set to null in onDestroy.
     */
    private final Runnable hideControls = () -> {
        if (toolbar != null && web != null && web.hasFocus()) toolbar.setVisibility(View.GONE);
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Immersive-sticky hides the status and navigation bars; a swipe shows them only for a
        // moment.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        web = new WebView(this);
        web.setBackgroundColor(Color.BLACK);
        web.setFocusable(true);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets embed URLs carrying autoplay=1 start playing without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Drop the WebView marker so the page is served as to a regular browser
        settings.setUserAgentString(settings.getUserAgentString().replace("; wv", ""));
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels the navigation, so links to hosts outside the allowed set
                // do nothing, while YouTube links load in this WebView.
                return !isYouTubeUrl(url);
            }
        });
        root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        toolbar = new LinearLayout(this);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dp(16), dp(9), dp(16), dp(9));
        toolbar.setBackgroundColor(Color.BLACK);
        FrameLayout.LayoutParams toolbarParams =
            new FrameLayout.LayoutParams(MATCH_PARENT, dp(76), Gravity.TOP);
        // Added after the WebView, so the FrameLayout draws it over the top 76 dp of the page.
        root.addView(toolbar, toolbarParams);

        TextView live = button("LIVE TV");
        toolbar.addView(live, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(54)));
        live.setOnClickListener(v -> goLive());
        TextView add = button("Add YouTube URL");
        LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(54));
        addParams.leftMargin = dp(12);
        toolbar.addView(add, addParams);
        add.setOnClickListener(v -> addUrl());
        dropdown = new Spinner(this);
        dropdown.setFocusable(true);
        dropdown.setBackgroundColor(Color.rgb(25, 47, 80));
        // Zero width with weight 1 makes the spinner fill the width left after the two buttons.
        LinearLayout.LayoutParams dropdownParams = new LinearLayout.LayoutParams(0, dp(54), 1);
        dropdownParams.leftMargin = dp(12);
        toolbar.addView(dropdown, dropdownParams);
        setContentView(root);

        // Fills the adapter before the listener is attached. The first page is loaded when the
        // spinner reports its selection of entry 0.
        loadLinks();
        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < links.size()) loadUrl(links.get(position));
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Gaining focus starts the hide countdown; losing it shows the controls again.
        web.setOnFocusChangeListener((v, f) -> {
            if (f) scheduleHide();
            else revealControls();
        });
        // Starts D-pad focus on LIVE TV; that button's focus listener also shows the controls.
        live.requestFocus();
        revealControls();
    }

    private boolean isYouTubeUrl(String raw) {
        try {
            Uri uri = Uri.parse(raw);
            String host = uri.getHost();
            if (host == null || !"https".equalsIgnoreCase(uri.getScheme())) return false;
            host = host.toLowerCase(Locale.US);
            return host.equals("youtube.com") || host.endsWith(".youtube.com")
                    || host.equals("youtu.be") || host.equals("www.youtube-nocookie.com");
        } catch (Exception ignored) { return false; }
    }

    private void loadLinks() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        Set<String> saved = prefs.getStringSet(SAVED, null);
        links.clear();
        links.add(INITIAL);
        // Saved entries that fail isYouTubeUrl are dropped without notice.
        if (saved != null) for (String v : saved) if (isYouTubeUrl(v) && !links.contains(v)) links.add(v);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, links);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdown.setAdapter(adapter);
    }

    /** Turns video links (youtu.be, /watch, /shorts/, /live/) into an autoplaying embed URL. */
    private String embedUrl(String raw) {
        Uri uri = Uri.parse(raw);
        String host = uri.getHost();
        String path = uri.getPath() == null ? "" : uri.getPath();
        String id = null;
        if (host != null && host.equalsIgnoreCase("youtu.be") && path.length() > 1) id = path.substring(1);
        else if (path.equals("/watch")) id = uri.getQueryParameter("v");
        else if (path.startsWith("/shorts/")) id = path.substring(8).split("/")[0];
        else if (path.startsWith("/live/")) id = path.substring(6).split("/")[0];
        // An id that is not exactly 11 letters, digits, underscores or hyphens leaves the URL
        // unchanged. This covers a missing v parameter and channel paths.
        if (id != null && id.matches("[A-Za-z0-9_-]{11}")) {
            return "https://www.youtube.com/embed/" + id + "?autoplay=1&rel=0";
        }
        return raw;
    }

    private void loadUrl(String url) {
        // Covers calls made after onDestroy has released the WebView.
        if (web == null) return;
        web.loadUrl(embedUrl(url));
        revealControls();
    }

    private void addUrl() {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setText("https://www.youtube.com/");
        // Selecting the prefilled prefix means typing replaces it.
        input.selectAll();
        new AlertDialog.Builder(this).setTitle("Add YouTube URL").setView(input)
            .setPositiveButton("Save", (d, w) -> saveUrl(input.getText().toString().trim()))
            .setNegativeButton("Cancel", (d, w) -> revealControls()).show();
    }

    private void saveUrl(String url) {
        if (!isYouTubeUrl(url)) { Toast.makeText(this, "Enter a valid HTTPS YouTube URL", Toast.LENGTH_LONG).show(); return; }
        if (!links.contains(url)) links.add(url);
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putStringSet(SAVED, new LinkedHashSet<>(links)).apply();
        loadLinks();
        // The URL passed isYouTubeUrl, and SharedPreferences apply updates memory at once, so
        // loadLinks keeps it and indexOf finds it.
        dropdown.setSelection(links.indexOf(url));
        loadUrl(url);
    }

    /**
     * Builds a focusable text button that turns black-on-white while focused, giving D-pad users a
     * visible cursor.
     */
    private TextView button(String title) {
        TextView t = new TextView(this);
        t.setText(title);
        t.setTextColor(Color.WHITE);
        t.setTextSize(16);
        t.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(18), dp(9), dp(18), dp(9));
        t.setBackgroundColor(Color.rgb(25, 47, 80));
        t.setFocusable(true);
        t.setOnFocusChangeListener((v, f) -> {
            t.setBackgroundColor(f ? Color.WHITE : Color.rgb(25, 47, 80));
            t.setTextColor(f ? Color.BLACK : Color.WHITE);
            if (f) revealControls();
        });
        return t;
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down presses of the four arrows are examined; every other key passes through
        // unchanged.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int k = event.getKeyCode();
            if (k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN
                    || k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // The first D-pad press while the toolbar is hidden only brings it back
                if (toolbar != null && toolbar.getVisibility() != View.VISIBLE) {
                    revealControls();
                    // Up also moves focus to the spinner. Returning true keeps the press from
                    // moving focus or reaching the page.
                    if (k == KeyEvent.KEYCODE_DPAD_UP) dropdown.requestFocus();
                    return true;
                }
                // With the toolbar already visible, the press restarts the hide timer and is then
                // handled normally.
                revealControls();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void revealControls() {
        if (toolbar != null) toolbar.setVisibility(View.VISIBLE);
        scheduleHide();
    }

    private void scheduleHide() {
        // Removing first leaves a single pending hide, so the toolbar disappears 5000 ms after the
        // latest call.
        handler.removeCallbacks(hideControls);
        handler.postDelayed(hideControls, 5000);
    }

    private void goLive() {
        Intent intent = new Intent(this, PlaylistTestActivity.class);
        // These flags reuse an existing instance of that activity in the task and clear the
        // activities above it; finish then closes this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel. At density 1.5, dp(9) = 13.5 + 0.5,
     * which gives 14.
     */
    private int dp(float value) { return (int)(value * getResources().getDisplayMetrics().density + .5f); }
    /**
     * Back steps through WebView history first and exits only when there is no history left.
     */
    @Override public void onBackPressed() { if (web != null && web.canGoBack()) { web.goBack(); revealControls(); } else finish(); }

    @Override protected void onDestroy() {
        // Pending hides are cleared before the views are released. The WebView is stopped,
        // destroyed and set to null so later calls see null.
        handler.removeCallbacksAndMessages(null);
        if (web != null) { web.stopLoading(); web.destroy(); web = null; }
        super.onDestroy();
    }
}
