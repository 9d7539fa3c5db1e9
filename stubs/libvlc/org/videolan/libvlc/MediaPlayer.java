/*
 * Stand-in for LibVLC's MediaPlayer. play() opens the media's URL over HTTP on a background thread
 * and reports Event.Vout once the stream answers with data, Event.EncounteredError otherwise; no
 * video is decoded or drawn.
 */
package org.videolan.libvlc;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    public static class Event {
        public static final int Vout = 1;
        public static final int EncounteredError = 2;
        public final int type;

        Event(int type) { this.type = type; }
    }

    public interface EventListener { void onEvent(Event event); }

    private Media media;
    private EventListener listener;
    private Thread worker;
    private volatile boolean stopped;

    public MediaPlayer(LibVLC vlc) { }

    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) { }

    public void detachViews() { }

    public void setMedia(Media media) { this.media = media; }

    public void setEventListener(EventListener listener) { this.listener = listener; }

    public void play() {
        stop();
        stopped = false;
        Media target = media;
        worker = new Thread(() -> {
            int type = Event.EncounteredError;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(target.uri.toString()).openConnection();
                connection.setConnectTimeout(8_000);
                connection.setReadTimeout(8_000);
                try (InputStream in = connection.getInputStream()) {
                    if (in.read() >= 0) type = Event.Vout;
                } finally {
                    connection.disconnect();
                }
            } catch (Exception ignored) { }
            EventListener current = listener;
            if (!stopped && current != null) current.onEvent(new Event(type));
        }, "libvlc-stand-in");
        worker.setDaemon(true);
        worker.start();
    }

    public void stop() {
        stopped = true;
        if (worker != null) worker.interrupt();
        worker = null;
    }

    public void release() { stop(); listener = null; }
}
