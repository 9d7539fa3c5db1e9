package xyz.s20p.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the Sports guide and Catch Up rest on: schedules, guide rules, the schedule cache, day bounds and Lifetime movies. */
@RunWith(RobolectricTestRunner.class)
public class SportsRulesTest {
    private static final long NOW = 1_699_999_980_000L, HOUR = 3_600_000L;

    private static JSONObject event(String id, long start, String state, String away, String home) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray sides = new JSONArray();
        if (away != null) sides.put(new JSONObject().put("homeAway", "away").put("team", new JSONObject().put("id", away).put("displayName", away + " Hawks").put("abbreviation", away)));
        if (home != null) sides.put(new JSONObject().put("homeAway", "home").put("team", new JSONObject().put("id", home).put("displayName", home + " Bears").put("abbreviation", home)));
        return new JSONObject().put("id", id).put("competitions", new JSONArray().put(new JSONObject().put("date", start < 0 ? "soon" : format.format(start))
                .put("competitors", sides).put("status", new JSONObject().put("type", new JSONObject().put("state", state).put("name", state.equals("cancel") ? "STATUS_CANCELED" : "")))));
    }

    private static List<String> ids(List<SportsSchedule.Game> games) {
        List<String> out = new ArrayList<>();
        for (SportsSchedule.Game game : games) out.add(game.id);
        return out;
    }

    @Test public void parseKeepsTheWindowLiveGamesFirstAndDropsUnusableEvents() throws Exception {
        JSONArray events = new JSONArray()
                .put(event("later", NOW + 2 * HOUR, "pre", "AA", "BB"))
                .put(event("live", NOW - 20 * HOUR, "in", "CC", "DD"))
                .put(event("old", NOW - 13 * HOUR, "pre", "AA", "BB"))
                .put(event("far", NOW + 16 * 24 * HOUR, "pre", "AA", "BB"))
                .put(event("done", NOW, "post", "AA", "BB"))
                .put(event("off", NOW, "cancel", "AA", "BB"))
                .put(event("soon", NOW + HOUR, "pre", "AA", "BB"))
                .put(event("same", NOW, "pre", "AA", "AA"))
                .put(event("alone", NOW, "pre", "AA", null))
                .put(event("nodate", -1, "pre", "AA", "BB"))
                .put(event("later", NOW + 3 * HOUR, "pre", "EE", "FF"));
        List<SportsSchedule.Game> games = SportsSchedule.parse("nfl", events, new JSONObject(), NOW);
        assertEquals(List.of("live", "soon", "later"), ids(games));
        assertEquals("EE Hawks vs FF Bears", games.get(2).title());
        assertEquals(2, SportsSchedule.selection(games, "later"));
        assertEquals(0, SportsSchedule.selection(games, "missing"));
    }

    @Test public void matchupsNeedBothTeamsNamedAroundTheProgramme() throws Exception {
        SportsSchedule.Game game = new SportsSchedule.Game("nfl", event("g", NOW, "pre", "DAL", "NYG"), new JSONObject());
        assertTrue(SportsSchedule.mentions("DAL Hawks at NYG Bears", game.away));
        assertTrue(SportsSchedule.mentions("Hawks at the Bears", game.home));
        assertFalse(SportsSchedule.mentions("DALLAS", game.away));
        List<SportsSchedule.Game> games = List.of(game);
        assertEquals(game, SportsSchedule.matchProgramme(games, "Hawks at Bears", NOW + 2 * HOUR, NOW + 5 * HOUR));
        assertNull(SportsSchedule.matchProgramme(games, "Hawks at Bears", NOW + 4 * HOUR, NOW + 6 * HOUR));
        assertNull(SportsSchedule.matchProgramme(games, "Hawks at Bears", NOW - 2 * HOUR, NOW));
        assertNull(SportsSchedule.matchProgramme(games, "Hawks Tonight", NOW, NOW + HOUR));
    }

    @Test public void guideRulesRankFilterAndMatchEvents() {
        assertEquals(0, SportsGuideRules.rank(NOW, NOW - HOUR, NOW + HOUR, "NFL 3 Preview"));
        assertEquals(1, SportsGuideRules.rank(NOW, NOW + HOUR, NOW + 2 * HOUR, "Kickoff"));
        assertEquals(2, SportsGuideRules.rank(NOW, NOW - HOUR, NOW + HOUR, "NFL 3"));
        assertEquals(2, SportsGuideRules.rank(NOW, NOW - 2 * HOUR, NOW - HOUR, "Kickoff"));
        assertEquals(2, SportsGuideRules.rank(NOW, NOW - HOUR, NOW + HOUR, "To Be Announced"));
        assertTrue(SportsGuideRules.nflAllowed("NFL 01", "Cowboys at Giants"));
        assertFalse(SportsGuideRules.nflAllowed("ESPN HD", "SportsCenter"));
        assertTrue(SportsGuideRules.nflAllowed("ESPN HD", "Monday Night Football"));
        assertFalse(SportsGuideRules.nflAllowed("NFL 02", "College Football: Texas at Oklahoma"));
        assertTrue(SportsGuideRules.eventSlot("US: NFL 3"));
        assertFalse(SportsGuideRules.eventSlot("NFL Network"));
        assertTrue(SportsGuideRules.sameEvent("Dallas Cowboys at New York Giants", "DALLAS COWBOYS AT NEW YORK GIANTS!"));
        assertFalse(SportsGuideRules.matchup("Bears at Lions"));
        assertTrue(SportsGuideRules.college("NCAAF: Texas vs Oklahoma"));
    }

    @Test public void loadMergesTodayOverTheSavedWindowAndFallsBackToTheCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Stubs.base();
        SportsRepository repository = new SportsRepository(context);
        assertEquals(List.of("4017001", "4017002", "4017003"), ids(repository.load("nfl").games));
        File cache = new File(context.getCacheDir(), "sports-schedule-v2-nfl.json");
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
        JSONArray events = saved.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) events.getJSONObject(i).getJSONArray("competitions").getJSONObject(0).getJSONObject("status").getJSONObject("type").put("shortDetail", "Saved");
        events.put(event("kept", System.currentTimeMillis() + 48 * HOUR, "pre", "AA", "BB"));
        Files.write(cache.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        List<SportsSchedule.Game> merged = repository.load("nfl").games;
        assertEquals(List.of("4017001", "4017002", "kept", "4017003"), ids(merged));
        assertEquals("2nd Quarter", merged.get(0).status);
        assertEquals("Saved", merged.get(1).status);
        System.setProperty("s20p.sports_api", "http://127.0.0.1:9");
        try {
            SportsRepository.Snapshot offline = repository.load("nfl");
            assertTrue(offline.stale);
            assertEquals(4, offline.games.size());
        } finally {
            System.setProperty("s20p.sports_api", Stubs.base());
        }
    }

    @Test public void dayBoundsFollowTheCalendarAcrossDaylightSaving() {
        TimeZone york = TimeZone.getTimeZone("America/New_York");
        long noon = 1_710_086_400_000L; // 2024-03-10 12:00 EDT, the day clocks went forward
        long[] today = CatchupDates.bounds(noon, 0, york), yesterday = CatchupDates.bounds(noon, 1, york);
        assertEquals(1_710_046_800_000L, today[0]);
        assertEquals(23 * HOUR, today[1] - today[0]);
        assertEquals(today[0], yesterday[1]);
        assertEquals(24 * HOUR, yesterday[1] - yesterday[0]);
        assertEquals(today[0], CatchupDates.bounds(noon, -3, york)[0]);
    }

    @Test public void lifetimeMoviesAreLongAiredFilmsOnLifetimeChannels() throws Exception {
        assertTrue(LifetimeMovieIndex.lifetimeChannel("Lifetime HD"));
        assertTrue(LifetimeMovieIndex.lifetimeChannel("US: LMN"));
        assertTrue(LifetimeMovieIndex.lifetimeChannel("Real Women of Lifetime"));
        assertTrue(LifetimeMovieIndex.lifetimeChannel("The Lifetime Movie Network"));
        assertFalse(LifetimeMovieIndex.lifetimeChannel("Lifetimes"));
        JSONObject film = new JSONObject().put("description", Base64.encodeToString("A thriller.".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        assertTrue(LifetimeMovieIndex.movieCandidate(film, 0, 7_200));
        assertFalse(LifetimeMovieIndex.movieCandidate(film, 0, 3_899));
        assertFalse(LifetimeMovieIndex.movieCandidate(new JSONObject().put("category", Base64.encodeToString("Reality series".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)), 0, 7_200));
        assertEquals("A thriller.", LifetimeMovieIndex.text(film, "description"));
        assertEquals("Tonight!", LifetimeMovieIndex.text(new JSONObject().put("title", "Tonight!"), "title"));
    }
}
