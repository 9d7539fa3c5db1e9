/*
 * Runs a daemon thread that re-reads the stored token and device id on every pass, so a token
 * saved after start is used on the next cycle without restarting. Each command string becomes its
 * own activity launch, in array order. A missing credential skips the request but still waits the
 * full interval.
 */
package xyz.s20p.tv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Polls the device service for remote (Siri) commands every few seconds while the device has a
 * token, and hands each one to the live screen's command handler through the voice_command extra.
 * A 401 ends the loop; other failures wait and retry.
 */
final class SiriControlClient {
    /**
     * Wait between passes, applied after a success, a logged failure or a skipped pass alike.
     */
    private static final long INTERVAL_MS = 5_000L;
    private final Context context;

    SiriControlClient(Context context) { this.context = context.getApplicationContext(); }

    void start() {
        Thread thread = new Thread(this::poll, "s20p-siri-commands");
        thread.setDaemon(true);
        thread.start();
    }

    private void poll() {
        SharedPreferences prefs = context.getSharedPreferences("s20p_tv", Context.MODE_PRIVATE);
        while (true) {
            String token = prefs.getString("device_token", ""), uuid = prefs.getString("device_uuid", "");
            if (!token.isEmpty() && !uuid.isEmpty()) try {
                SmartRepairManager.HttpResult result = SmartRepairManager.post("/v1/device/commands", new JSONObject().put("device_uuid", uuid).toString(), token);
                // Returning ends the thread for good, so commands resume only if start is called
                // again.
                if (result.status == 401) { Log.w("S20PSiri", "Device not authorized; commands stopped"); return; }
                if (result.status < 200 || result.status >= 300) throw new IOException("Commands HTTP " + result.status);
                JSONArray commands = new JSONObject(result.body).optJSONArray("commands");
                // A missing or non-array commands key gives null, which ends the loop at once.
                // Entries that are blank after trimming are skipped.
                for (int i = 0; commands != null && i < commands.length(); i++) {
                    String text = commands.optString(i).trim();
                    // NEW_TASK is needed because the context is the application, not an activity.
                    // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the screen rather
                    // than stacking a new one for each command.
                    if (!text.isEmpty()) context.startActivity(new Intent(context, PlaylistTestActivity.class).putExtra("voice_command", text)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                }
            } catch (Exception e) {
                Log.w("S20PSiri", "Commands unavailable: " + e.getMessage());
            }
            // An interrupt during the wait is the only other way the loop stops.
            try { Thread.sleep(INTERVAL_MS); } catch (InterruptedException stopped) { return; }
        }
    }
}
