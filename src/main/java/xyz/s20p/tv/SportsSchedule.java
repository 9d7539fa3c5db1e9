/*
 * Turns compact scoreboard events into Game objects, filling gaps in the live team data from a
 * bundled team table, and offers helpers for finding games. parse() builds a Game per event, drops
 * any that throw or fall outside the time window, de-duplicates by id and sorts live games first.
 * matchProgramme() links a listed programme to a game by its time and by both team names appearing
 * in its title.
 */
package xyz.s20p.tv;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SportsSchedule {
    /**
     * Each field takes the live value when that key is present, then the stored entry, then a
     * fixed default.
     */
    static final class Team {
        final String id, name, nickname, abbreviation, color, logo;
        Team(JSONObject live, JSONObject stored) {
            id = live.optString("id");
            name = live.optString("displayName", stored.optString("displayName", "Team unavailable"));
            // The fallback nickname is the name's last word, so "Alpha Beta Gammas" gives
            // "Gammas"; a name without spaces gives lastIndexOf of -1, plus one, and keeps the
            // whole name.
            nickname = live.optString("name", stored.optString("name", name.substring(name.lastIndexOf(' ') + 1)));
            abbreviation = live.optString("abbreviation", stored.optString("abbreviation"));
            color = live.optString("color", stored.optString("color", "425579"));
            logo = live.optString("logo", stored.optString("logo"));
        }
    }
    static final class Game {
        final String id, league, status, venue, state;
        final Team away, home;
        final String awayScore, homeScore;
        final boolean completed, cancelled;
        final long start;
        /**
         * Any missing piece of structure throws here, and parse() drops that event.
         */
        Game(String league, JSONObject event, JSONObject teams) throws Exception {
            this.league = league; id = event.getString("id");
            JSONArray competitions = event.getJSONArray("competitions"); JSONObject match = competitions.getJSONObject(0); JSONArray sides = match.getJSONArray("competitors");
            JSONObject awayJson = null, homeJson = null;
            // When two sides claim the same role, the later one wins.
            for (int i = 0; i < sides.length(); i++) { JSONObject side = sides.getJSONObject(i); if ("away".equals(side.optString("homeAway"))) awayJson = side; if ("home".equals(side.optString("homeAway"))) homeJson = side; }
            if (awayJson == null || homeJson == null) throw new JSONException("Unconfirmed opponents");
            JSONObject awayOfficial = awayJson.getJSONObject("team"), homeOfficial = homeJson.getJSONObject("team");
            // Rejects games whose team ids are empty or identical.
            if (awayOfficial.optString("id").isEmpty() || homeOfficial.optString("id").isEmpty() || awayOfficial.optString("id").equals(homeOfficial.optString("id"))) throw new JSONException("Invalid opponents");
            away = new Team(awayOfficial, entry(teams, awayOfficial.optString("id"))); home = new Team(homeOfficial, entry(teams, homeOfficial.optString("id")));
            // Status comes from the competition, then the event, then an empty object, which
            // yields state "pre" and status "Scheduled".
            JSONObject statusJson = match.optJSONObject("status"); if (statusJson == null) statusJson = event.optJSONObject("status"); JSONObject type = statusJson == null ? null : statusJson.optJSONObject("type"); if (type == null) type = new JSONObject();
            state = type.optString("state", "pre"); status = type.optString("shortDetail", type.optString("description", "Scheduled"));
            // Cancellation is read from the status name containing "CANCEL" in any letter case.
            completed = type.optBoolean("completed", false) || "post".equals(state); cancelled = type.optString("name").toUpperCase(Locale.US).contains("CANCEL");
            awayScore = awayJson.optString("score"); homeScore = homeJson.optString("score");
            JSONObject place = match.optJSONObject("venue"); venue = place == null ? "" : place.optString("fullName");
            // An unparseable start time throws and removes the game.
            start = parseDate(match.optString("date", event.optString("date")));
        }
        String title() { return away.name + " vs " + home.name; }
        /**
         * Counts as live only while in progress and neither finished nor cancelled.
         */
        boolean live() { return "in".equals(state) && !completed && !cancelled; }
    }
    /**
     * Never returns null, so callers can chain optString on the result.
     */
    static JSONObject entry(JSONObject container, String id) { JSONObject value = container.optJSONObject(id); return value == null ? new JSONObject() : value; }
    static long parseDate(String value) throws ParseException {
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm'Z'"};
        // Strict UTC parsing with or without seconds; out-of-range fields are rejected rather than
        // rolled over.
        for (String pattern : patterns) { SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US); format.setTimeZone(TimeZone.getTimeZone("UTC")); format.setLenient(false); try { return format.parse(value).getTime(); } catch (ParseException ignored) {} }
        throw new ParseException("Missing valid game time", 0);
    }
    // Keeps live games and those from 12 hours ago up to 15 days ahead; live games sort first.
    static List<Game> parse(String league, JSONArray events, JSONObject teams, long now) {
        // A repeated id replaces the earlier game but keeps its first position.
        Map<String, Game> unique = new LinkedHashMap<>();
        // The lower bound is 43,200,000 ms (12 hours) and the upper bound 1,296,000,000 ms (15
        // days); a live game skips the lower bound but not the upper one.
        for (int i = 0; i < events.length(); i++) { try { Game game = new Game(league, events.getJSONObject(i), teams); if (!game.completed && !game.cancelled && (game.live() || game.start >= now - 43_200_000L) && game.start <= now + 1_296_000_000L) unique.put(game.id, game); } catch (Exception ignored) {} }
        // Live games come first, then everything in ascending start time.
        List<Game> games = new ArrayList<>(unique.values()); Collections.sort(games, (left, right) -> { int live = Boolean.compare(right.live(), left.live()); return live != 0 ? live : Long.compare(left.start, right.start); }); return games;
    }
    /**
     * Returns 0 when the id is absent, including for an empty list.
     */
    static int selection(List<Game> games, String id) { for (int i = 0; i < games.size(); i++) if (games.get(i).id.equals(id)) return i; return 0; }
    /**
     * Lower-cases and keeps only letters and digits, so "St. Louis" becomes "stlouis".
     */
    static String key(String value) { return value.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", ""); }
    /**
     * Padding with spaces forces whole-word matches: a title normalised to " ALPHA GAMMAS AT BETA
     * DELTAS " mentions the nickname "Gammas". Single-letter abbreviations are ignored.
     */
    static boolean mentions(String title, Team team) { String normal = " " + title.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]+", " ") + " "; return normal.contains(" " + team.name.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]+", " ") + " ") || (!team.nickname.isEmpty() && normal.contains(" " + team.nickname.toUpperCase(Locale.US) + " ")) || (team.abbreviation.length() >= 2 && normal.contains(" " + team.abbreviation.toUpperCase(Locale.US) + " ")); }
    /**
     * Returns the first game in list order that starts no more than three hours before the
     * programme and before it ends, with both teams in the title: for a 19:00 to 22:00 slot, a
     * 16:30 start qualifies.
     */
    static Game matchProgramme(List<Game> games, String title, long from, long until) { for (Game game : games) if (game.start >= from - 3 * 60 * 60 * 1000L && game.start < until && mentions(title, game.away) && mentions(title, game.home)) return game; return null; }
}
