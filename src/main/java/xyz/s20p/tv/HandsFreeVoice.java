/*
 * Runs a speech-recognition loop that hands phrases beginning with the wake word S20P to a Command
 * supplied by the caller. enable checks the microphone permission and whether recognition is
 * available, then listen starts a session. Each result or non-fatal error calls queue, which
 * starts the next session 850 ms later. The on state is saved in the host activity's preferences,
 * and the host must pass its permission results to permissionResult so a granted request calls
 * enable again. disable stops everything and saves off; close stops everything but leaves the
 * saved value.
 */
package xyz.s20p.tv;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

final class HandsFreeVoice {
    /**
     * Request code given to requestPermissions; permissionResult ignores every other code.
     */
    static final int REQUEST_MIC = 607;

    /**
     * Receives the normalized text that followed the wake word, never an empty string.
     */
    interface Command { void accept(String value); }

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Command command;
    private SpeechRecognizer recognizer;
    /**
     * starting covers the gap between startListening and onReadyForSpeech. listening lasts until
     * end of speech, a result or an error. listen skips starting while either flag is set.
     */
    private boolean enabled, listening, starting;
    /**
     * Held as one instance so removeCallbacks can cancel the pending restart.
     */
    private final Runnable restart = this::listen;

    HandsFreeVoice(Activity activity, Command command) {
        this.activity = activity;
        this.command = command;
    }

    void showSettings() {
        // The saved flag is used only for the status label: saved on while this instance is off
        // shows as needing resume.
        boolean saved = activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("hands_free_enabled", false);
        String status = enabled ? "On" : (saved ? "Off (resume needed)" : "Off");
        new AlertDialog.Builder(activity)
                .setTitle("Hands-Free Voice Access")
                .setMessage("Status: " + status + "\n\nAllow S20P hands-free access to the microphone? If supported, say S20P followed by a command. Say 'S20P, turn off hands-free' to stop listening.\n\nMicrophone permission is required. Listening works only while S20P is open and a speech recognition service is available.")
                .setPositiveButton("Enable hands-free", (dialog, which) -> enable())
                .setNegativeButton("Turn off hands-free", (dialog, which) -> disable(true))
                .setNeutralButton("Cancel", null)
                .show();
    }

    void enable() {
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Returns without enabling; permissionResult calls enable again once the user grants.
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MIC);
            return;
        }
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            Toast.makeText(activity, "Hands-free unavailable on this device. Use the microphone button.", Toast.LENGTH_LONG).show();
            // Also clears any saved on flag, so the status no longer reports it.
            disable(false);
            return;
        }
        enabled = true;
        activity.getPreferences(Activity.MODE_PRIVATE).edit().putBoolean("hands_free_enabled", true).apply();
        Toast.makeText(activity, "Hands-Free Voice Access: On", Toast.LENGTH_SHORT).show();
        listen();
    }

    void permissionResult(int requestCode, int[] grants) {
        if (requestCode != REQUEST_MIC) return;
        // An empty grants array, as when the request is interrupted, counts as denied.
        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) enable();
        else {
            disable(false);
            Toast.makeText(activity, "Hands-free microphone permission denied", Toast.LENGTH_LONG).show();
        }
    }

    void disable(boolean announce) {
        enabled = false;
        starting = false;
        listening = false;
        activity.getPreferences(Activity.MODE_PRIVATE).edit().putBoolean("hands_free_enabled", false).apply();
        // Cancels any queued restart so the loop cannot start again after being turned off.
        handler.removeCallbacks(restart);
        if (recognizer != null) {
            recognizer.cancel();
            recognizer.destroy();
            recognizer = null;
        }
        if (announce) Toast.makeText(activity, "Hands-Free Voice Access: Off", Toast.LENGTH_SHORT).show();
    }

    /**
     * Same teardown as disable, but the saved preference is left as it is.
     */
    void close() {
        enabled = false;
        starting = false;
        listening = false;
        handler.removeCallbacks(restart);
        if (recognizer != null) {
            recognizer.cancel();
            recognizer.destroy();
            recognizer = null;
        }
    }

    private void queue() {
        // Re-arms only while enabled, so a disable inside a callback ends the loop. Removing first
        // keeps just one pending restart.
        if (enabled) {
            handler.removeCallbacks(restart);
            handler.postDelayed(restart, 850);
        }
    }

    private void listen() {
        if (!enabled || listening || starting) return;
        try {
            starting = true;
            if (recognizer == null) {
                // Created once and reused across sessions until disable or close destroys it.
                recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
                recognizer.setRecognitionListener(new RecognitionListener() {
                    public void onReadyForSpeech(Bundle params) { starting = false; listening = true; }
                    public void onBeginningOfSpeech() { }
                    public void onRmsChanged(float rms) { }
                    public void onBufferReceived(byte[] buffer) { }
                    public void onEndOfSpeech() { listening = false; }
                    public void onError(int error) {
                        listening = false;
                        starting = false;
                        // Permission and client errors turn hands-free off; other errors, such as
                        // timeouts or no match, retry through queue.
                        if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
                                || error == SpeechRecognizer.ERROR_CLIENT) disable(false);
                        else queue();
                    }
                    public void onResults(Bundle results) {
                        listening = false;
                        starting = false;
                        ArrayList<String> values = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        // Only phrases starting with the wake word "S20P" are treated as commands
                        if (values != null) for (String value : values) {
                            // Example: "S20P, Play News!" becomes "s20p play news", and removing
                            // the wake word leaves "play news". The spaced form "S 20 P" is also
                            // accepted.
                            String spoken = value.toLowerCase(Locale.US).replaceAll("[^a-z0-9 ]", " ").replaceAll(" +", " ").trim();
                            if (spoken.startsWith("s20p") || spoken.startsWith("s 20 p")) {
                                spoken = spoken.replaceFirst("^s ?20 ?p *", "").trim();
                                // Hyphens became spaces above, so "hands-free" matches "hands
                                // free". Returning here skips queue, which ends the loop.
                                if (spoken.contains("turn off hands free")
                                        || spoken.contains("disable hands free")
                                        || spoken.contains("stop hands free")) {
                                    disable(true);
                                    return;
                                }
                                // Only the first alternative that starts with the wake word is
                                // used, and a bare wake word runs nothing. Results with no match
                                // still requeue below.
                                if (!spoken.isEmpty()) command.accept(spoken);
                                break;
                            }
                        }
                        queue();
                    }
                    public void onPartialResults(Bundle partialResults) { }
                    public void onEvent(int eventType, Bundle params) { }
                });
            }
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
            // Up to three alternatives are checked, so the wake word can still be found when the
            // top result is misheard.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
            recognizer.startListening(intent);
        } catch (Exception error) {
            // Any failure while creating or starting the recognizer turns hands-free off instead
            // of retrying.
            starting = false;
            listening = false;
            disable(false);
            Toast.makeText(activity, "Hands-free speech service unavailable", Toast.LENGTH_LONG).show();
        }
    }
}
