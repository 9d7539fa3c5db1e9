/*
 * Sends one update request carrying the running version name and code, and compares the reply's
 * version_code with the build's own. Only a newer code with an https URL leads to a download.
 * After the download the thread waits, checking PlaybackSupport.busy every 30 seconds, then hands
 * the file to the installer through a FileProvider content URI. Every exception, including an
 * interrupt during that wait, lands in the single catch at the end.
 */
package xyz.s20p.tv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Asks the device service for a newer build on a background thread, downloads it into the folder
 * that res/xml/update_paths.xml shares, and opens the package installer on it once nothing plays.
 * S20PApplication starts it once per process; any failure, 401 included, is logged and ends it.
 */
final class UpdateManager {
    private final Context context;

    UpdateManager(Context context) { this.context = context.getApplicationContext(); }

    /**
     * Each call makes one check on a new thread. Nothing here prevents overlapping calls.
     */
    void start() { new Thread(this::check, "s20p-update-check").start(); }

    private void check() {
        SharedPreferences prefs = context.getSharedPreferences("s20p_tv", Context.MODE_PRIVATE);
        String token = prefs.getString("device_token", ""), uuid = prefs.getString("device_uuid", "");
        // Without both credentials nothing is sent and nothing is logged.
        if (token.isEmpty() || uuid.isEmpty()) return;
        try {
            JSONObject body = new JSONObject().put("device_uuid", uuid).put("app_version", BuildConfig.VERSION_NAME).put("version_code", BuildConfig.VERSION_CODE);
            SmartRepairManager.HttpResult result = SmartRepairManager.post("/v1/app/update", body.toString(), token);
            if (result.status < 200 || result.status >= 300) throw new IOException("Update check HTTP " + result.status);
            JSONObject answer = new JSONObject(result.body);
            int version = answer.optInt("version_code");
            String url = answer.optString("url");
            // If the build is code 12, a reply of 12 returns here, and so does 13 with an http
            // URL. A reply lacking version_code reads as 0, which also returns.
            if (version <= BuildConfig.VERSION_CODE || !url.startsWith("https://")) return;
            File folder = new File(context.getCacheDir(), "updates");
            folder.mkdirs();
            // The version code in the name means a repeat download of the same version overwrites
            // the earlier file.
            File apk = new File(folder, "s20p-tv-" + version + ".apk");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // The read timeout limits each individual read, not the whole download.
            connection.setConnectTimeout(10_000); connection.setReadTimeout(30_000);
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[65_536];
                // getInputStream throws for HTTP error statuses, so those end in the catch instead
                // of being copied. The loop writes only the n bytes each read returned.
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            } finally { connection.disconnect(); }
            while (PlaybackSupport.busy()) Thread.sleep(30_000);
            // The authority must match the provider declared for this app. A file outside its
            // configured paths throws, and that error is logged below.
            Uri content = FileProvider.getUriForFile(context, "xyz.s20p.tv.updates", apk);
            // The read grant lets the installer open the content URI. NEW_TASK is required when
            // starting from the application context.
            context.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(content, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception e) {
            Log.w("S20PUpdate", "Update check ended: " + e.getMessage());
        }
    }
}
