/*
 * Decides at launch whether the device may go straight to the live screen and, if not, shows an
 * activation form. Two flags in the "s20p_tv" preferences skip the form: device_activated, set
 * after SmartRepairManager returns a token, and direct_xc_activation, set after a provider sign-in
 * succeeds. Activation runs its request on a separate thread and posts the outcome back. open
 * starts the live screen and finishes this one, so Back does not return to the form.
 */
package xyz.s20p.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

/**
 * The launcher and activation gate. An activated device, or one signed in directly to its own
 * provider, goes straight to the live screen; otherwise the device service must issue a token for
 * the management code, or the user signs in to a provider.
 */
public class MainActivity extends Activity {
    /**
     * The same "s20p_tv" file PlaylistTestActivity reads through prefs().
     */
    private SharedPreferences prefs;
    private TextView message;
    private EditText code;
    private Button activate;

    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("s20p_tv", MODE_PRIVATE);
        // Returns before setContentView, so an activated device never builds the form.
        if (prefs.getBoolean("device_activated", false) || prefs.getBoolean("direct_xc_activation", false)) { open(); return; }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        FrameLayout root = new FrameLayout(this); root.setBackgroundResource(R.drawable.s20p_activation_clean); setContentView(root);
        LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(form, new FrameLayout.LayoutParams(dp(460), WRAP_CONTENT, Gravity.CENTER));
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.s20p_guide_logo); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        form.addView(logo, new LinearLayout.LayoutParams(dp(130), dp(66)));
        message = new TextView(this); message.setTextColor(Color.WHITE); message.setTextSize(16); message.setGravity(Gravity.CENTER);
        message.setTypeface(AppTypeface.arial(this, Typeface.NORMAL)); message.setPadding(0, dp(12), 0, dp(12));
        // authorization_revoked only changes the prompt; successful activation clears it.
        message.setText(prefs.getBoolean("authorization_revoked", false)
                ? "This device's authorization was removed. Enter your management code to activate it again."
                : "Enter your management code to activate S20P TV, or sign in with your own provider.");
        form.addView(message, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        code = new EditText(this); code.setId(R.id.management_code); code.setSingleLine(true); code.setHint("Management code");
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); code.setTextColor(Color.WHITE); code.setHintTextColor(0xFF9FB3D1);
        form.addView(code, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Kept so activate can disable the button during a request and enable it again on failure.
        activate = button(form, R.id.activate, "Activate", v -> activate());
        // The callback runs only after the provider form's sign-in load succeeds; it records the
        // direct sign-in so later launches skip this screen.
        button(form, R.id.playlist, "Use my provider", v -> PlaylistTestActivity.provider(this, false, () -> { prefs.edit().putBoolean("direct_xc_activation", true).apply(); open(); }));
        code.requestFocus();
    }

    private Button button(LinearLayout parent, int id, String text, View.OnClickListener action) {
        Button b = new Button(this); b.setId(id); b.setText(text); b.setAllCaps(false); b.setTypeface(AppTypeface.arial(this, Typeface.BOLD)); b.setOnClickListener(action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)); params.topMargin = dp(10); parent.addView(b, params);
        return b;
    }

    /** Stores the code and a device uuid made once, then asks the device service for a token with SmartRepairManager's own request. */
    private void activate() {
        // Surrounding spaces are trimmed; an empty code stops here without saving or requesting
        // anything.
        String value = code.getText().toString().trim();
        if (value.isEmpty()) { message.setText("Enter your management code."); return; }
        String uuid = prefs.getString("device_uuid", "");
        // The uuid is made once and reused after it is saved, so repeated attempts present the
        // same device id.
        if (uuid.isEmpty()) uuid = UUID.randomUUID().toString();
        // The code and uuid are saved before the request, so they persist even when activation
        // fails.
        prefs.edit().putString("management_code", value).putString("device_uuid", uuid).apply();
        // The button stays disabled until the thread reports back, blocking repeated requests.
        message.setText("Activating…"); activate.setEnabled(false);
        SmartRepairManager service = new SmartRepairManager(this);
        String device = uuid;
        new Thread(() -> {
            try {
                // repairToken throws on failure, and its message is shown in the form.
                service.repairToken(device);
                // Success marks the device activated and clears any earlier revocation before
                // opening the live screen.
                runOnUiThread(() -> { prefs.edit().putBoolean("device_activated", true).putBoolean("authorization_revoked", false).apply(); open(); });
            } catch (Exception e) {
                runOnUiThread(() -> { message.setText("Activation failed: " + e.getMessage()); activate.setEnabled(true); });
            }
        }, "s20p-activation").start();
    }

    private void open() {
        // The extra asks the live screen to play the last channel once it has loaded.
        startActivity(new Intent(this, PlaylistTestActivity.class).putExtra("autoplay_after_activation", true));
        finish();
    }
}
