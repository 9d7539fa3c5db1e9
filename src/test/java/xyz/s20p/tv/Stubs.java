package xyz.s20p.tv;

import android.content.Context;

import java.nio.file.Paths;

import stubs.StubServer;

/** Starts StubServer once and points the app's outside hosts at it, as the start command does. */
final class Stubs {
    static StubServer server;

    static synchronized String base() throws Exception {
        if (server == null) {
            server = new StubServer(0, Paths.get("stubs/data"));
            for (String host : new String[] {"s20p.device_service", "s20p.sports_api", "s20p.logo_index"}) System.setProperty(host, server.base());
        }
        return server.base();
    }

    /** Saves the stub's provider account as a user signing in would. */
    static PlaylistClient provider(Context context) throws Exception {
        PlaylistClient client = new PlaylistClient(context);
        client.configure(base(), "viewer", "secret", "");
        return client;
    }
}
