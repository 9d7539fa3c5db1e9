/*
 * Checks PlaylistClient against the stub provider: loading channels and categories over the API,
 * falling back to a get.php playlist, reading a plain M3U URL, resolving logos, matching XMLTV
 * guide data and reporting a rejected login. Several tests call configure on one instance and then
 * load with a fresh one, so they rely on the settings being kept outside the client object. The
 * expected count of 17 channels and the channel names come from the stub server's data.
 */
package xyz.s20p.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistClientTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the first loaded channel whose name matches exactly, and fails the test with an
     * AssertionError when none does; call it only after load.
     */
    private static PlaylistClient.Channel channel(PlaylistClient client, String name) {
        for (PlaylistClient.Channel channel : client.channels) if (channel.name.equals(name)) return channel;
        throw new AssertionError("No channel " + name);
    }

    @Test public void loadsChannelsCategoriesAndArchiveOverTheApi() throws Exception {
        PlaylistClient client = Stubs.provider(context);
        client.load();
        assertEquals(17, client.channels.size());
        assertEquals("All channels", client.categories.get("*"));
        assertEquals("Entertainment", client.categories.get("1"));
        PlaylistClient.Channel cbs = channel(client, "CBS East");
        assertTrue(cbs.archive);
        assertEquals(2, cbs.archiveDays);
        assertEquals("cbs.us", cbs.epgId);
        assertFalse(channel(client, "AMC").archive);
        // The stream URL joins the base, the username viewer, the password secret, the stream id
        // 105 and the requested extension.
        assertEquals(Stubs.base() + "/live/viewer/secret/105.ts", client.url(cbs, "ts"));
    }

    @Test public void fallsBackToTheGetPhpPlaylistWhenTheApiFails() throws Exception {
        // These credentials are expected to make the API fail, so the client has to turn to the
        // playlist instead.
        new PlaylistClient(context).configure(Stubs.base(), "listener", "m3u-only", "");
        PlaylistClient client = new PlaylistClient(context);
        client.load();
        assertEquals(17, client.channels.size());
        PlaylistClient.Channel kprc = channel(client, "KPRC 2 Houston (NBC)");
        // Channels read from the playlist get ids that start with m3u- instead of the provider's
        // stream ids.
        assertTrue(kprc.id.startsWith("m3u-"));
        assertEquals("US Locals", client.categories.get(kprc.category));
        // Even though m3u8 is asked for, the expected URL for this playlist-sourced channel ends
        // in .ts.
        assertEquals(Stubs.base() + "/live/listener/m3u-only/301.ts", client.url(kprc, "m3u8"));
        assertTrue(client.epgUrl.startsWith(Stubs.base() + "/xmltv.php?"));
    }

    @Test public void readsAPlainM3uUrl() throws Exception {
        // Only a URL is given, with no username or password, so the client has to read the address
        // as an M3U file.
        new PlaylistClient(context).configure(Stubs.base() + "/playlist/viewer/secret.m3u", "", "", "");
        PlaylistClient client = new PlaylistClient(context);
        client.load();
        assertEquals(17, client.channels.size());
        assertEquals(Stubs.base() + "/images/amc.png", channel(client, "US: AMC HD").logo);
    }

    @Test public void aChannelWithoutAStreamIconTakesItsLogoFromTheIndex() throws Exception {
        String base = Stubs.base();
        // The resolver is static and takes only a context and a channel name, and answers with an
        // image URL under the stub base.
        assertEquals(base + "/images/kprc.png", ChannelLogoResolver.resolve(context, "KPRC 2 Houston (NBC)"));
        assertEquals(base + "/images/cartoon-network.png", ChannelLogoResolver.resolve(context, "Cartoon Network West"));
    }

    @Test public void loadXmltvMatchesProgrammesByIdAndByName() throws Exception {
        PlaylistClient client = Stubs.provider(context);
        client.load();
        client.loadXmltv();
        long now = System.currentTimeMillis();
        // US: AMC HD and AMC must both resolve to a current programme with the same title, one
        // matched by guide id and the other by name.
        PlaylistClient.Programme byId = client.currentProgramme(channel(client, "US: AMC HD"), now);
        PlaylistClient.Programme byName = client.currentProgramme(channel(client, "AMC"), now);
        assertNotNull(byId);
        assertNotNull(byName);
        assertEquals(byId.title, byName.title);
        assertEquals("Dallas Cowboys at New York Giants", client.currentProgramme(channel(client, "NFL 01: Cowboys at Giants"), now).title);
    }

    @Test public void aChannelWithoutXmltvGetsTheProvidersShortGuide() throws Exception {
        PlaylistClient client = Stubs.provider(context);
        client.load();
        PlaylistClient.Channel promo = channel(client, "Promo Loop");
        // The channel has no guide entries until loadProviderGuide runs, so the short guide is
        // fetched only on request.
        assertTrue(client.programmes(promo).isEmpty());
        client.loadProviderGuide(promo);
        assertEquals("Promotions", client.currentProgramme(promo, System.currentTimeMillis()).title);
    }

    @Test public void wrongPasswordEndsInTheProvidersOwnError() throws Exception {
        new PlaylistClient(context).configure(Stubs.base(), "viewer", "wrong", "");
        try {
            new PlaylistClient(context).load();
            fail();
        } catch (java.io.IOException expected) {
            assertEquals("Provider rejected login or account is inactive.", expected.getMessage());
        }
    }
}
