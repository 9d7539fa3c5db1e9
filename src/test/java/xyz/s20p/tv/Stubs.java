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

    /**
     * Saves the stub's provider account as a user signing in directly would, with the flag that
     * MainActivity's "Use my provider" sets after that sign-in; device activation is never faked.
     */
    static PlaylistClient provider(Context context) throws Exception {
        PlaylistClient client = new PlaylistClient(context);
        client.configure(base(), "viewer", "secret", "");
        context.getSharedPreferences("s20p_tv", 0).edit().putBoolean("direct_xc_activation", true).apply();
        return client;
    }
}
