/*
 * Keeps an activated device's server authorization healthy and records each outcome in the
 * "s20p_tv" preferences that statusText reads. start schedules a first check after 2.5 seconds and
 * then one every five minutes, all on a main-thread handler; stop cancels whatever is queued
 * there. Each check runs on its own thread: a heartbeat, then a config fetch with the same token.
 * A 401 from either call wipes the local activation and sends the user to MainActivity, while
 * other failures raise a failure count and may queue short retries.
 */
package xyz.s20p.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class SmartRepairManager {
    /**
     * 5 × 60 × 1000 = 300000 ms between periodic checks.
     */
    private static final long INTERVAL_MS = 5L * 60L * 1000L;
    private final Activity activity;
    private final SharedPreferences prefs;
    /**
     * Bound to the main looper, so every scheduled runNow executes on the UI thread, including
     * retries posted from the worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * running gates both new checks and retry scheduling. checking stops a second check from
     * starting while a worker is still busy. Both are volatile because the worker thread touches
     * them.
     */
    private volatile boolean running;
    private volatile boolean checking;

    /**
     * A system property named "s20p.device_service" overrides this default, and request paths are
     * appended directly to it.
     */
    static final String API = System.getProperty("s20p.device_service", "https://api.device-service.example");

    SmartRepairManager(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences("s20p_tv", Activity.MODE_PRIVATE);
    }

    void start() {
        running = true;
        handler.postDelayed(() -> runNow(false), 2500);
        handler.postDelayed(periodic, INTERVAL_MS);
    }

    void stop() {
        running = false;
        // Passing null drops every pending callback, including the periodic runnable and any
        // queued retry. A worker already running still finishes, but it cannot schedule a retry
        // once running is false.
        handler.removeCallbacksAndMessages(null);
    }

    void runNow(boolean userInitiated) {
        // Returns silently while a check is in flight or the manager is stopped, even for a
        // user-started request.
        if (checking || !running) {
            return;
        }
        String initialToken = prefs.getString("device_token", "");
        String uuid = prefs.getString("device_uuid", "");
        if (initialToken.isEmpty() || uuid.isEmpty()) {
            if (userInitiated) {
                Toast.makeText(activity, "Activate this device first.", Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Cleared in finally, so every exit path releases it, including the 401 returns.
        checking = true;
        new Thread(() -> {
            try {
                String token = initialToken;
                HttpResult heart = postAuth("/v1/device/heartbeat", uuid, token);
                // A 401 counts as revocation, not failure: health_failures is not raised and no
                // retry is queued.
                if (heart.status == 401) {
                    revokeLocalActivation("Device authorization was removed.");
                    return;
                }
                if (heart.status < 200 || heart.status >= 300) {
                    throw new Exception("Heartbeat HTTP " + heart.status);
                }

                HttpResult cfg = postAuth("/v1/device/config", uuid, token);
                if (cfg.status == 401) {
                    revokeLocalActivation("Device authorization was removed.");
                    return;
                }
                if (cfg.status < 200 || cfg.status >= 300) {
                    throw new Exception("Config HTTP " + cfg.status);
                }
                JSONObject config = new JSONObject(cfg.body);
                String returnedZip = config.optString("zip_code", "");
                // The pending flag is cleared only when the server echoes the same non-empty zip
                // code that is stored locally. Otherwise the flag stays set and keeps being sent
                // with each request.
                if (returnedZip.equals(prefs.getString("zip_code", "")) && !returnedZip.isEmpty()) {
                    prefs.edit().putBoolean("zip_sync_pending", false).apply();
                }

                // Only a full success stores the raw config body and resets the failure count.
                prefs.edit()
                        .putString("last_good_config", cfg.body)
                        .putLong("last_health_ok", System.currentTimeMillis())
                        .putInt("health_failures", 0)
                        .putString("health_status", "Healthy")
                        .apply();
                if (userInitiated) {
                    activity.runOnUiThread(() -> Toast.makeText(activity, "Smart Repair check passed.", Toast.LENGTH_LONG).show());
                }
            } catch (Exception e) {
                // Failures accumulate until a success resets them, and network errors thrown by
                // post land here too. Example: the 1st and 2nd consecutive failures each queue a
                // retry 15 seconds later, while from the 3rd on only the five-minute check tries
                // again.
                int failures = prefs.getInt("health_failures", 0) + 1;
                prefs.edit().putInt("health_failures", failures).putString("health_status", "Needs attention: " + e.getMessage()).apply();
                if (failures <= 2 && running) {
                    handler.postDelayed(() -> runNow(false), 15_000);
                }
                if (userInitiated) {
                    activity.runOnUiThread(() -> Toast.makeText(activity, "Smart Repair: " + e.getMessage(), Toast.LENGTH_LONG).show());
                }
            } finally {
                checking = false;
            }
        }).start();
    }

    /**
     * Elapsed minutes are rounded down, and the max guards against a clock set back. Example:
     * 150000 ms since the last success gives "2m ago". Before any success, only the status is
     * returned.
     */
    String statusText() {
        String status = prefs.getString("health_status", "Waiting for first check");
        long last = prefs.getLong("last_health_ok", 0);
        if (last <= 0) return status;
        long minutes = Math.max(0, (System.currentTimeMillis() - last) / 60000L);
        return status + " • checked " + minutes + "m ago";
    }


    /**
     * The runnable re-posts itself only while running, so stop ends the chain. If a check is still
     * busy, that tick is skipped, not queued.
     */
    private final Runnable periodic = new Runnable() {
        @Override public void run() {
            runNow(false);
            if (running) handler.postDelayed(this, INTERVAL_MS);
        }
    };

    /**
     * Gets a new token by re-running activation with the stored management code. No Authorization
     * header is sent because the token passed to post is null. It throws when the code is absent,
     * the status is outside 2xx or the reply has no device_token, and only a non-empty token is
     * saved. It blocks on network I/O.
     */
    String repairToken(String uuid) throws Exception {
        String code = prefs.getString("management_code", "");
        if (code.isEmpty()) throw new Exception("Reactivation code unavailable");
        JSONObject payload = new JSONObject();
        payload.put("management_code", code);
        payload.put("device_uuid", uuid);
        payload.put("device_name", Build.MANUFACTURER + " " + Build.MODEL);
        payload.put("platform", "firetv");
        payload.put("device_model", Build.MODEL);
        payload.put("app_version", "0.1.351");
        payload.put("zip_code", prefs.getString("zip_code", ""));
        HttpResult r = post("/v1/activate", payload.toString(), null);
        if (r.status < 200 || r.status >= 300) throw new Exception("Reactivation HTTP " + r.status);
        String token = new JSONObject(r.body).optString("device_token", "");
        if (token.isEmpty()) throw new Exception("Reactivation token missing");
        prefs.edit().putString("device_token", token).apply();
        return token;
    }

    /**
     * Each authenticated call sends the UUID, the app version, the stored zip code and the
     * zip_sync_pending flag, all read fresh from preferences.
     */
    private HttpResult postAuth(String path, String uuid, String token) throws Exception {
        JSONObject body = new JSONObject();
        body.put("device_uuid", uuid);
        body.put("app_version", "0.1.351");
        body.put("zip_code", prefs.getString("zip_code", ""));
        body.put("zip_sync_pending", prefs.getBoolean("zip_sync_pending", false));
        return post(path, body.toString(), token);
    }

    /**
     * Returns non-2xx statuses as results instead of throwing. Their body comes from the error
     * stream, which may be null and then yields "". Connect (10 s) or read (15 s) timeouts and
     * connection errors still throw.
     */
    static HttpResult post(String path, String json, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
        c.setRequestMethod("POST");
        c.setConnectTimeout(10_000);
        c.setReadTimeout(15_000);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Accept", "application/json");
        if (token != null && !token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = c.getOutputStream()) { out.write(json.getBytes(StandardCharsets.UTF_8)); }
        int status = c.getResponseCode();
        InputStream in = status >= 200 && status < 300 ? c.getInputStream() : c.getErrorStream();
        StringBuilder text = new StringBuilder();
        if (in != null) {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                // readLine drops line breaks, so a multi-line body is joined with no separators.
                String line; while ((line = r.readLine()) != null) text.append(line);
            }
        }
        c.disconnect();
        return new HttpResult(status, text.toString());
    }

    /**
     * Clears the token and activation flags and sets authorization_revoked. On the UI thread it
     * then stops playback if the host is PlaylistTestActivity, shows the reason, opens
     * MainActivity over a cleared stack and finishes the current activity.
     */
    private void revokeLocalActivation(String reason) {
        prefs.edit()
                .remove("device_token")
                .putBoolean("device_activated", false)
                .putBoolean("direct_xc_activation", false)
.putBoolean("direct_test_activation", false)
                .putBoolean("authorization_revoked", true)
                .putString("health_status", "Revoked")
                .apply();
        activity.runOnUiThread(() -> {
            if (activity instanceof PlaylistTestActivity) ((PlaylistTestActivity) activity).stopForAuthorizationRevocation();
            Toast.makeText(activity, reason + " Activate this device again.", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(activity, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            activity.finish();
        });
    }

    /**
     * body is never null, since post always builds it from a StringBuilder.
     */
    static final class HttpResult {
        final int status; final String body;
        HttpResult(int status, String body) { this.status = status; this.body = body; }
    }
}
