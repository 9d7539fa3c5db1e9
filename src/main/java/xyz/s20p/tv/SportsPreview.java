/*
 * Shows a matchup card for a guide programme when a cached league schedule holds a matching game.
 * request guesses leagues from the title and hint, then works on one background thread. There it
 * refreshes schedules older than a minute, looks for a match, loads both logos and posts the card
 * to the UI thread. A generation counter lets any newer request, cancel or close abandon earlier
 * work at each step. While the card shows, the clock view is hidden.
 */
package xyz.s20p.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class SportsPreview {
    final SportsMatchupView view;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService jobs = Executors.newSingleThreadExecutor();
    private volatile boolean alive = true;
    private volatile int generation;
    private View clock;
    private SportsRepository repository;

    void clock(View value) { clock = value; }

    SportsPreview(Context context) {
        view = new SportsMatchupView(context);
        view.compact(true); view.setVisibility(View.GONE);
        view.setFocusable(false); view.setClickable(false);
        // If the repository cannot be built, request only cancels and returns.
        try { repository = new SportsRepository(context); } catch (Exception ignored) {}
    }

    void request(String title, long start, long end, String hint) {
        cancel();
        if (repository == null) return;
        String upper = (title + " " + hint).toUpperCase(Locale.US);
        // The first keyword found wins, in this order: "NCAA Basketball" maps to ncaam and
        // "College Football" to ncaaf. With no keyword, all six leagues are tried in turn.
        final String[] leagues = upper.contains("MLB") ? new String[]{"mlb"}
                : upper.contains("NHL") ? new String[]{"nhl"}
                : upper.contains("NCAA") && upper.contains("BASKET") ? new String[]{"ncaam"}
                : (upper.contains("NCAA") || upper.contains("COLLEGE FOOTBALL")) ? new String[]{"ncaaf"}
                : upper.contains("NBA") ? new String[]{"nba"}
                : upper.contains("NFL")
                ? new String[]{"nfl"} : new String[]{"nfl", "nba", "mlb", "nhl", "ncaaf", "ncaam"};
        int token = generation;
        jobs.execute(() -> {
            for (String league : leagues) {
                if (!alive || token != generation) return;
                SportsRepository.Snapshot snapshot = repository.cached(league);
                // A failed reload keeps the cached snapshot, which the stale check then judges.
                if (System.currentTimeMillis() - snapshot.fetched > 60_000L)
                    try { snapshot = repository.load(league); } catch (Exception ignored) {}
                if (snapshot.stale) continue;
                SportsSchedule.Game match = SportsSchedule.matchProgramme(snapshot.games, title, start, end);
                if (match == null) continue;
                Bitmap away = repository.logo(league, match.away), home = repository.logo(league, match.home);
                // A missing logo ends the whole search rather than trying the next league.
                if (away == null || home == null) return;
                ui.post(() -> {
                    if (!alive || token != generation) return;
                    view.league(league); view.show(match, away, home); view.setVisibility(View.VISIBLE);
                    if (clock != null) clock.setAlpha(0f);
                    Log.i("S20PSports", "PREVIEW event=" + match.id + " away=" + match.away.id + " home=" + match.home.id);
                });
                return;
            }
        });
    }

    void cancel() {
        // Raising generation voids every earlier queued or running job and any pending UI post.
        generation++; view.setVisibility(View.GONE); if (clock != null) clock.setAlpha(1f);
    }

    /**
     * The executor rejects new tasks after shutdownNow, so request must not be called once closed.
     */
    void close() { alive = false; cancel(); jobs.shutdownNow(); ui.removeCallbacksAndMessages(null); }
}
