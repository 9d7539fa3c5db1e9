/*
 * Checks the static library rules, with Robolectric supplying the Context PreparedLibrary uses to
 * place its file. client() configures a PlaylistClient against the reserved .invalid domain, so
 * nothing is fetched; it only gives the client that the snapshot file is tied to. snapshot builds
 * two rows, groups that reuse those same row objects, and the label and category maps, and the
 * first test writes it, reads it back and then damages the file on disk.
 */
package xyz.s20p.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the library rests on: the prepared snapshot file, de-duplication, title identity, recency and category membership. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private PlaylistClient client() throws Exception {
        PlaylistClient client = new PlaylistClient(context);
        client.configure("http://provider.invalid", "viewer", "secret", "");
        return client;
    }

    private PreparedLibrary.Snapshot snapshot() throws Exception {
        List<JSONObject> rows = new ArrayList<>(List.of(
                new JSONObject().put("stream_id", "1").put("name", "Alpha").put("_s20p_release_year", 2020).put("category_ids", new JSONArray().put("4")).put("rating", JSONObject.NULL),
                new JSONObject().put("stream_id", "2").put("name", "Beta").put("plot", "Two").put("adult", false)));
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        groups.put("az", List.of(rows.get(0), rows.get(1)));
        groups.put("category:4", List.of(rows.get(0)));
        return new PreparedLibrary.Snapshot(rows, new LinkedHashMap<>(Map.of("az", "A-Z")), groups, new LinkedHashMap<>(Map.of("4", "Drama")));
    }

    @Test public void preparedSnapshotsRoundTripAndRejectForeignOrOldFiles() throws Exception {
        PlaylistClient client = client();
        PreparedLibrary.write(context, client, false, snapshot());
        PreparedLibrary.Snapshot read = PreparedLibrary.read(context, client, false);
        assertEquals("{\"stream_id\":\"1\",\"name\":\"Alpha\",\"_s20p_release_year\":2020,\"category_ids\":[\"4\"]}", read.rows.get(0).toString());
        assertEquals("{\"stream_id\":\"2\",\"name\":\"Beta\",\"plot\":\"Two\",\"adult\":false}", read.rows.get(1).toString());
        // Reading restores shared rows: the group entry is the same object as the row, not an
        // equal copy.
        assertSame(read.rows.get(0), read.groups.get("category:4").get(0));
        assertEquals("{az=A-Z}", read.labels.toString());
        assertEquals("{4=Drama}", read.categories.toString());
        // Nothing was written for the true flag, so reading it gives null.
        assertNull(PreparedLibrary.read(context, client, true));
        File file = PreparedLibrary.file(context, client, false);
        // The long at byte offset 8 is treated as the write time in milliseconds; setting it a
        // minute past MAX_AGE makes read return null.
        try (RandomAccessFile raw = new RandomAccessFile(file, "rw")) { raw.seek(8); raw.writeLong(System.currentTimeMillis() - PreparedLibrary.MAX_AGE - 60_000); }
        assertNull(PreparedLibrary.read(context, client, false));
        // Written again so the file is fresh before the next change.
        PreparedLibrary.write(context, client, false, snapshot());
        // The write starts at offset 0, and overwriting those first four bytes also makes read
        // return null.
        try (RandomAccessFile raw = new RandomAccessFile(file, "rw")) { raw.writeInt(0x12345678); }
        assertNull(PreparedLibrary.read(context, client, false));
    }

    private static List<JSONObject> films(String... names) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        // Row i gets id i+1 and category 10*(i+1); the third film, for example, gets id "3" and
        // category "30".
        for (int i = 0; i < names.length; i++) rows.add(new JSONObject().put("stream_id", String.valueOf(i + 1)).put("name", names[i]).put("category_id", String.valueOf(10 * (i + 1))));
        return rows;
    }

    @Test public void deduplicationKeepsTheEnglishTitleWithEveryAliasAndEnglishCategories() throws Exception {
        List<JSONObject> kept = PlaylistClient.deduplicateLibrary(films("FR| Film (2020)", "EN| Film (2020)", "Film"), false);
        assertEquals(1, kept.size());
        assertEquals("EN| Film (2020)", kept.get(0).optString("name"));
        // Aliases list the kept id first, then the others; categories come only from the English
        // and unprefixed rows, so the FR row's 10 is left out.
        assertEquals("[\"2\",\"3\",\"1\"]", kept.get(0).getJSONArray("_s20p_aliases").toString());
        assertEquals("[\"20\",\"30\"]", kept.get(0).getJSONArray("category_ids").toString());
        // Here nothing merges: the yearless "Film" stays apart from the 2020 title when a 1999
        // title is also present.
        assertEquals(3, PlaylistClient.deduplicateLibrary(films("EN| Film (2020)", "Film", "Film (1999)"), false).size());
    }

    @Test public void titleIdentityRecencyAndMembershipRules() {
        // The prefix, year and tag are removed and the rest lowercased, and "+" becomes " plus".
        assertEquals("movie", LibraryIdentity.title("EN| Movie (2020) [HD]"));
        assertEquals("disney plus", LibraryIdentity.title("Disney+"));
        // The year from the date string, 2021, wins over the 1999 in the title.
        assertEquals(2021, LibraryIdentity.year("Movie (1999)", "2021-03"));
        // Feb 29 in a year without one keeps only the year, as yyyy0000; a valid leap day gives
        // the full yyyymmdd.
        assertEquals(20230000, LibraryIdentity.releaseDay("x", "2023-02-29"));
        assertEquals(20240229, LibraryIdentity.releaseDay("x", "2024-02-29"));
        // English rank: 0 for a foreign prefix, 1 for a UK prefix, 2 for an EN|US| prefix.
        assertEquals(0, LibraryIdentity.english("FR| x"));
        assertEquals(1, LibraryIdentity.english("UK: x"));
        assertEquals(2, LibraryIdentity.english("EN|US| x"));
        // A title starting with a digit sorts after one starting with a letter.
        assertTrue(LibraryIdentity.compareAlphabetical("123", "zebra") > 0);
        // A day value with no month or day is never recent, even when its year falls inside the
        // window.
        assertFalse(LibraryIdentity.recentRelease(20240000, 20230101, 20241231));
        assertTrue(LibraryIdentity.recentRelease(20241201, 20241001, 20241231));
        assertFalse(LibraryIdentity.recentRelease(20250101, 20241001, 20241231));
        // A year after the current one, or a day after the end, gives order 0.
        assertEquals(0, LibraryIdentity.yearOrder(2030, 2026));
        assertEquals(0, LibraryIdentity.releaseOrder(20250101, 20241231));
        assertEquals(1_700_000_000_000L, ContentRecency.millis(1_700_000_000L));
        // With the flag false the second argument, 1 second, is used; with true the third,
        // 2_000_000_000 seconds; both are returned in milliseconds.
        assertEquals(1_000L, ContentRecency.time(false, 1, 2_000_000_000L, 0));
        assertEquals(2_000_000_000_000L, ContentRecency.time(true, 1, 2_000_000_000L, 0));
        // Numeric ids compare as numbers with the higher first (10 before 9), and other strings in
        // reverse order (b before a).
        assertTrue(ContentRecency.tie("9", "10") > 0);
        assertTrue(ContentRecency.tie("b", "a") < 0);
        // The values are merged from JSON array text and a comma list, nulls and the text "null"
        // are skipped, and the repeated 2 appears once.
        assertEquals("[1, 2, 3]", CatalogueMembership.ids("[\"1\", \"2\"]", "2,3", null, "null").toString());
    }
}
