/*
 * Builds a fixed 900 by 510 dp sports guide, scaled to fit the screen, with a navigation and
 * league rail, a hero area for the selected matchup and up to eight schedule rows. Choosing a
 * league first shows the repository's cached games and then calls refresh, whose background job
 * posts a quick today snapshot and then a full load. Each result is applied on the main thread
 * only if the epoch and alive values captured at submit time still hold. Team logos load on a
 * separate pool and are dropped when their token counter has moved on. Clicking a game row, or the
 * browse button, loads the provider channel list once, keeps channels whose category matches the
 * league, and then plays a channel naming both teams or offers a picker.
 */
package xyz.s20p.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Sports guide screen: league rail, matchup hero and schedule rows. */
public class SportsActivity extends Activity {
    /**
     * BG and PANEL hold the same value and fill the screens, rails and cells; BORDER is the stroke
     * of unfocused cells.
     */
    private final int BG=0xFF071A3D,PANEL=0xFF071A3D,BORDER=0xFF555555;
    private final int FOREGROUND=Color.WHITE;

    /**
     * Converts dp to pixels with rounding; at density 2.0, dp(900) gives 1800.
     */
    private int dp(float value){ return Math.round(value*getResources().getDisplayMetrics().density); }
    private FrameLayout root, grid;
    private LinearLayout guideRows;
    private TextView clock,date,infoTitle,infoStatus,infoTime,infoVenue;
    private ImageView infoAwayLogo, infoHomeLogo;
    /**
     * Bumped by every info update or clear; a background logo fetch writes to the info panel only
     * if its captured token still equals this value.
     */
    private int infoLogoEpoch;
    private SportsMatchupView scene;
    private Button nfl,nba,ncaaf,ncaam,mlb,nhl;
    private SportsRepository repository;
    private String league="nfl";
    /**
     * Replaced wholesale from repository snapshots and changed only on the main thread, inside
     * choose or posted runnables.
     */
    private List<SportsSchedule.Game> games=new ArrayList<>();
    /**
     * Position of the selected game in games; render clamps it into range before use.
     */
    private int index;
    /**
     * loading blocks a second refresh while one job is in flight; started follows onStart and
     * onStop; stale marks games that come from the cache or from a failed load.
     */
    private boolean loading,started,stale;
    private final Handler ui=new Handler(Looper.getMainLooper());
    /**
     * jobs runs schedule loads and art runs logo fetches; feeds has one thread, so feedSource is
     * only ever set up by that thread.
     */
    private final ExecutorService jobs=Executors.newFixedThreadPool(2);
    private final ExecutorService art=Executors.newFixedThreadPool(2);
    private final ExecutorService feeds=Executors.newSingleThreadExecutor();
    /**
     * epoch invalidates schedule results and artEpoch invalidates hero scene logos; both are
     * compared against tokens captured when the work started.
     */
    private int epoch,artEpoch;
    private Future<?> scheduleJob;
    /**
     * alive turns false in onDestroy and gates every posted UI update; choosingFeed stops a second
     * feed search from starting while one runs.
     */
    private boolean alive=true, choosingFeed;
    /**
     * Provider playlist kept after its first successful load and reused by later feed searches.
     */
    private PlaylistClient feedSource;
    /**
     * Re-posts itself every 60 seconds while started is true; onStop removes it, which ends the
     * chain.
     */
    private final Runnable update=new Runnable(){public void run(){ if(started){ refresh(); updateClock(); ui.postDelayed(this,60_000);}}};

    @Override public void onCreate(Bundle state){
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // A missing or unknown league extra falls back to nfl, so league always holds one of the
        // six rail keys.
        String requestedLeague=getIntent().getStringExtra("league");
        league=Arrays.asList("nfl","nba","ncaaf","ncaam","mlb","nhl").contains(requestedLeague)?requestedLeague:"nfl";
        FrameLayout screen=new FrameLayout(this); screen.setBackgroundColor(BG); setContentView(screen);
        root=new FrameLayout(this); root.setBackgroundColor(BG);
        // Takes the smaller of the width and height ratios so the whole layout fits; 1920x1080 px
        // at density 2 gives min(1920/1800, 1080/1020) ≈ 1.059.
        float scale=Math.min(getResources().getDisplayMetrics().widthPixels/(float)dp(900),getResources().getDisplayMetrics().heightPixels/(float)dp(510));
        screen.addView(root,new FrameLayout.LayoutParams(dp(900),dp(510),Gravity.CENTER));
        // Scaling around the centre keeps the root centred, matching its CENTER gravity in the
        // screen frame.
        root.setPivotX(dp(450)); root.setPivotY(dp(255)); root.setScaleX(scale); root.setScaleY(scale);
        // The views must exist before choose runs, since choose uses scene, the league buttons and
        // guideRows.
        buildRail(); buildHero(); buildGuide(); updateClock();
        // If the repository constructor throws, repository stays null, so refresh returns early
        // and choose only resets state without loading anything.
        try{ repository=new SportsRepository(this); choose(league);}catch(Exception e){ scene.clear("Sports assets unavailable");}
        // Puts focus on the rail button of the starting league.
        leagueButton(league).requestFocus();
    }

    private void buildRail(){
        LinearLayout rail=new LinearLayout(this); rail.setOrientation(LinearLayout.VERTICAL); rail.setPadding(dp(6),dp(6),dp(6),dp(6)); rail.setBackgroundColor(BG); place(root,rail,0,0,160,510);
        LinearLayout brand=new LinearLayout(this); brand.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.s20p_guide_logo); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setBackgroundColor(Color.TRANSPARENT); brand.addView(logo,new LinearLayout.LayoutParams(dp(98),dp(50)));
        TextView liveTvLabel=label("LIVE TV",11); liveTvLabel.setGravity(Gravity.BOTTOM|Gravity.LEFT);
        brand.addView(liveTvLabel,new LinearLayout.LayoutParams(0,dp(50),1));
        rail.addView(brand,new LinearLayout.LayoutParams(MATCH_PARENT,dp(56)));
        // Sports reloads the current league instead of switching to another one.
        addRail(rail,"▣   All Channels",() -> openLive());
        addRail(rail,"♡   Favorites",() -> openHome("Favorites"));
        addRail(rail,"♕   Sports",() -> refresh());
        nfl=addRail(rail,"NFL",() -> choose("nfl"));
        nba=addRail(rail,"NBA",() -> choose("nba"));
        ncaaf=addRail(rail,"NCAAF",() -> choose("ncaaf"));
        ncaam=addRail(rail,"NCAAM",() -> choose("ncaam"));
        mlb=addRail(rail,"MLB",() -> choose("mlb"));
        nhl=addRail(rail,"NHL",() -> choose("nhl"));
        addRail(rail,"●   Local",() -> openHome("Local Channels"));
        addRail(rail,"▶   Entertainment",() -> openHome("Entertainment"));
        addRail(rail,"●   Kids",() -> openHome("Kids"));
        addRail(rail,"▣   Movies",() -> startActivity(new Intent(this,LibraryActivity.class).putExtra("kind","movies")));
        addRail(rail,"⚙   Settings",() -> startActivity(new Intent(this,PlaylistTestActivity.class).putExtra("settings",true)));
    }
    /**
     * Any value without its own button, including null, maps to the NFL button.
     */
    private Button leagueButton(String value){
        if("nba".equals(value)) return nba; if("ncaaf".equals(value)) return ncaaf; if("ncaam".equals(value)) return ncaam;
        if("mlb".equals(value)) return mlb; if("nhl".equals(value)) return nhl; return nfl;
    }
    /**
     * Returns the button so the league entries can be kept in fields; every focus change installs
     * a fresh drawable with a thicker white stroke when focused.
     */
    private Button addRail(LinearLayout parent,String text,Runnable action){
        Button b=new Button(this); b.setText(text); b.setAllCaps(false); b.setTypeface(AppTypeface.arial(this,Typeface.NORMAL)); b.setTextColor(FOREGROUND); b.setTextSize(11.5f); b.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT); b.setPadding(dp(12),0,dp(5),0); b.setMinWidth(0); b.setMinimumWidth(0); b.setSingleLine(true); b.setBackground(railBg(false));
        b.setOnFocusChangeListener((v,f) -> v.setBackground(railBg(f)));
        b.setOnClickListener(v -> action.run());
        parent.addView(b,new LinearLayout.LayoutParams(MATCH_PARENT,dp(31)));
        return b;
    }
    private GradientDrawable railBg(boolean focused){
        GradientDrawable d=new GradientDrawable(); d.setColor(BG); d.setCornerRadius(dp(8)); d.setStroke(dp(focused?2:1),focused?FOREGROUND:0xFF222222); return d;
    }

    private void buildHero(){
        FrameLayout hero=new FrameLayout(this); hero.setBackgroundColor(BG); place(root,hero,154,0,746,175);
        scene=new SportsMatchupView(this); scene.compact(true);
        FrameLayout.LayoutParams sceneParams=new FrameLayout.LayoutParams(dp(390),MATCH_PARENT); sceneParams.leftMargin=0; hero.addView(scene,sceneParams);
        LinearLayout info=new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL); info.setPadding(dp(8),dp(10),dp(10),dp(8)); info.setBackgroundColor(BG);
        infoTitle=label("Select a channel",18); infoTitle.setTypeface(AppTypeface.arial(this,Typeface.BOLD)); infoTitle.setMaxLines(2); infoTitle.setEllipsize(TextUtils.TruncateAt.END);
        infoTime=label("",13); infoTime.setTypeface(AppTypeface.arial(this,Typeface.BOLD)); infoStatus=label("",12); infoVenue=label("",11); infoVenue.setTextColor(0xFFCCCCCC);
        infoTime.setSingleLine(true); infoStatus.setSingleLine(true); infoVenue.setSingleLine(true);
        infoTime.setEllipsize(TextUtils.TruncateAt.END); infoStatus.setEllipsize(TextUtils.TruncateAt.END); infoVenue.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout logos=new LinearLayout(this); logos.setGravity(Gravity.CENTER_VERTICAL);
        infoAwayLogo=new ImageView(this); infoAwayLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        infoHomeLogo=new ImageView(this); infoHomeLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        infoAwayLogo.setBackgroundColor(Color.TRANSPARENT); infoHomeLogo.setBackgroundColor(Color.TRANSPARENT);
        logos.addView(infoAwayLogo,new LinearLayout.LayoutParams(dp(52),dp(40))); logos.addView(infoHomeLogo,new LinearLayout.LayoutParams(dp(52),dp(40)));
        info.addView(logos,new LinearLayout.LayoutParams(MATCH_PARENT,dp(44)));
        info.addView(infoTitle,new LinearLayout.LayoutParams(MATCH_PARENT,dp(46))); info.addView(infoTime,new LinearLayout.LayoutParams(MATCH_PARENT,dp(22))); info.addView(infoStatus,new LinearLayout.LayoutParams(MATCH_PARENT,dp(20))); info.addView(infoVenue,new LinearLayout.LayoutParams(MATCH_PARENT,dp(20)));
        place(hero,info,382,0,364,175);
        clock=label("",15); clock.setGravity(Gravity.RIGHT); clock.setTypeface(AppTypeface.arial(this,Typeface.BOLD)); date=label("",10); date.setGravity(Gravity.RIGHT);
        place(hero,clock,576,8,156,24); place(hero,date,576,33,156,20);
    }

    private void buildGuide(){
        // The guide sits below the hero and to the right of the rail, in root dp coordinates.
        grid=new FrameLayout(this); grid.setBackgroundColor(BG); place(root,grid,164,194,736,316);
        LinearLayout times=new LinearLayout(this); times.setOrientation(LinearLayout.HORIZONTAL);
        // The header labels are fixed text and are not derived from the game start times.
        times.addView(timeCell("Today",165),new LinearLayout.LayoutParams(dp(165),dp(30)));
        for(String t:new String[]{"7:00 PM","7:30 PM","8:00 PM","8:30 PM","9:00 PM"})
            times.addView(timeCell(t,120),new LinearLayout.LayoutParams(0,dp(30),1));
        grid.addView(times,new FrameLayout.LayoutParams(MATCH_PARENT,dp(30)));
        guideRows=new LinearLayout(this); guideRows.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams rp=new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT); rp.topMargin=dp(32); grid.addView(guideRows,rp);
        renderGuideRows();
    }
    private TextView timeCell(String text,int width){
        TextView t=label(text,11.5f); t.setGravity(Gravity.CENTER_VERTICAL); t.setTypeface(AppTypeface.arial(this,Typeface.BOLD)); t.setPadding(dp(9),0,dp(4),0);
        t.setBackground(cellBg(BG,false)); return t;
    }
    /**
     * Rebuilds every row from scratch on each call; it returns early when the guide container has
     * not been built yet.
     */
    private void renderGuideRows(){
        if(guideRows==null) return; guideRows.removeAllViews();
        if(games.isEmpty()){
            // The message prefers loading, then stale, then the plain empty case.
            TextView empty=label(loading?"Loading "+league.toUpperCase(Locale.US)+" games...":stale?"Schedule unavailable - select league to retry":"No scheduled games for this league",13); empty.setGravity(Gravity.CENTER);
            guideRows.addView(empty,new LinearLayout.LayoutParams(MATCH_PARENT,dp(72)));
            // A null game makes openGameFeeds list every channel in the current league.
            addRail(guideRows,"Browse "+league.toUpperCase(Locale.US)+" channels",() -> openGameFeeds(null));
            return;
        }
        // Shows at most eight games, and the row whose position equals index is drawn as selected;
        // e.g. with twelve games, rows 0 to 7 appear.
        int max=Math.min(8,games.size());
        for(int i=0;i<max;i++) guideRows.addView(guideRow(games.get(i),i==index),new LinearLayout.LayoutParams(MATCH_PARENT,dp(36)));
    }
    private View guideRow(SportsSchedule.Game game,boolean selected){
        LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout channel=new LinearLayout(this); channel.setOrientation(LinearLayout.HORIZONTAL); channel.setGravity(Gravity.CENTER_VERTICAL); channel.setPadding(dp(5),0,dp(6),0);
        channel.setFocusable(true); channel.setFocusableInTouchMode(true); channel.setClickable(true); channel.setBackground(cellBg(PANEL,selected));
        ImageView away=new ImageView(this); away.setScaleType(ImageView.ScaleType.FIT_CENTER); away.setBackgroundColor(Color.TRANSPARENT);
        ImageView home=new ImageView(this); home.setScaleType(ImageView.ScaleType.FIT_CENTER); home.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout logos=new LinearLayout(this); logos.setGravity(Gravity.CENTER_VERTICAL); logos.addView(away,new LinearLayout.LayoutParams(dp(26),dp(32))); logos.addView(home,new LinearLayout.LayoutParams(dp(26),dp(32)));
        TextView meta=label(game.away.nickname+" / "+game.home.nickname,10.5f); meta.setTypeface(AppTypeface.arial(this,Typeface.BOLD)); meta.setGravity(Gravity.CENTER_VERTICAL); meta.setSingleLine(true); meta.setEllipsize(TextUtils.TruncateAt.END);
        channel.addView(logos,new LinearLayout.LayoutParams(dp(54),MATCH_PARENT)); channel.addView(meta,new LinearLayout.LayoutParams(0,MATCH_PARENT,1));
        channel.setContentDescription(game.title());
        // Focus moves the selection to this game, found with indexOf, and updates the hero and
        // info panel; index is left alone if the game is no longer in the list.
        channel.setOnFocusChangeListener((v,f) -> { v.setBackground(cellBg(PANEL,f)); if(f){ int found=games.indexOf(game); if(found>=0) index=found; previewGame(game); updateInfo(game); }});
        // A click does the same as focus and then starts the feed search for this game.
        channel.setOnClickListener(v -> { index=games.indexOf(game); previewGame(game); updateInfo(game); openGameFeeds(game); });
        row.addView(channel,new LinearLayout.LayoutParams(dp(165),MATCH_PARENT));
        // Live games show LIVE; others format the start value, taken as epoch milliseconds, as a
        // weekday and time such as "Sat 7:30 PM".
        String when=game.live()?"LIVE":new SimpleDateFormat("EEE h:mm a",Locale.US).format(new Date(game.start));
        row.addView(programCell(game.title()),new LinearLayout.LayoutParams(0,MATCH_PARENT,2));
        row.addView(programCell(when),new LinearLayout.LayoutParams(0,MATCH_PARENT,1));
        row.addView(programCell(game.status),new LinearLayout.LayoutParams(0,MATCH_PARENT,1));
        // Row logos carry no token; they are applied whenever alive is true, even to a row that a
        // later rebuild has removed.
        art.execute(() -> {
            Bitmap awayLogo=repository.logo(game.league,game.away), homeLogo=repository.logo(game.league,game.home);
            ui.post(() -> { if(alive){ away.setImageBitmap(awayLogo); home.setImageBitmap(homeLogo); }});
        });
        // The delay lets the freshly built row attach before it takes focus.
        if(selected) ui.postDelayed(channel::requestFocus,350);
        return row;
    }

    private void previewGame(SportsSchedule.Game game){
        // The scene shows the game at once without logos, and the pre-increment token makes any
        // earlier pending logo post for the scene lose.
        scene.show(game,null,null); final int token=++artEpoch;
        art.execute(() -> {
            Bitmap away=repository.logo(game.league,game.away), home=repository.logo(game.league,game.home);
            ui.post(() -> { if(alive && token==artEpoch) scene.show(game,away,home); });
        });
    }
    private void updateInfo(SportsSchedule.Game game){
        // Guards calls made before the hero panel exists.
        if(infoTitle==null) return;
        infoTitle.setText(game.title());
        infoTime.setText(new SimpleDateFormat("EEE, MMM d • h:mm a",Locale.US).format(new Date(game.start)));
        infoStatus.setText(game.status);
        // An empty or null venue is replaced by a league label, e.g. "NBA guide".
        infoVenue.setText(game.venue==null||game.venue.isEmpty()?league.toUpperCase(Locale.US)+" guide":game.venue);
        final int token=++infoLogoEpoch;
        infoAwayLogo.setContentDescription(game.away.name+" team artwork");
        infoHomeLogo.setContentDescription(game.home.name+" team artwork");
        // Clearing the images first keeps the previous game's logos from showing while the new
        // ones load.
        infoAwayLogo.setImageDrawable(null); infoHomeLogo.setImageDrawable(null);
        art.execute(() -> {
            Bitmap away=repository.logo(game.league,game.away), home=repository.logo(game.league,game.home);
            ui.post(() -> { if(alive&&token==infoLogoEpoch){ infoAwayLogo.setImageBitmap(away); infoHomeLogo.setImageBitmap(home); }});
        });
    }
    private TextView programCell(String text){
        TextView cell=label(text,11.2f); cell.setGravity(Gravity.CENTER_VERTICAL); cell.setPadding(dp(10),0,dp(6),0);
        cell.setSingleLine(true); cell.setEllipsize(TextUtils.TruncateAt.END); cell.setFocusable(false); cell.setClickable(false); cell.setBackground(cellBg(PANEL,false));
        return cell;
    }
    private GradientDrawable cellBg(int fill,boolean focused){
        GradientDrawable d=new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(5)); d.setStroke(dp(focused?2:1),focused?FOREGROUND:BORDER); return d;
    }
    private TextView label(String text,float size){
        TextView t=new TextView(this); t.setText(text); t.setTextColor(Color.WHITE); t.setTextSize(size); t.setTypeface(AppTypeface.arial(this,Typeface.NORMAL)); return t;
    }
    private void place(FrameLayout parent,View child,int x,int y,int w,int h){
        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(dp(w),dp(h)); params.leftMargin=dp(x); params.topMargin=dp(y); parent.addView(child,params);
    }
    private void updateClock(){
        Date value=new Date();
        if(clock!=null) clock.setText(new SimpleDateFormat("h:mm a",Locale.US).format(value));
        if(date!=null) date.setText(new SimpleDateFormat("EEE, MMM d, yyyy",Locale.US).format(value));
    }

    private void clearInfoArtwork(){
        // Incrementing the token makes every pending info-logo post skip its write.
        infoLogoEpoch++;
        if(infoAwayLogo!=null) infoAwayLogo.setImageDrawable(null);
        if(infoHomeLogo!=null) infoHomeLogo.setImageDrawable(null);
    }

    private void choose(String value){
        clearInfoArtwork();
        // Cancels the running schedule job with an interrupt and bumps both epochs so its posts
        // are ignored; resetting loading lets the refresh below start a new job.
        if(scheduleJob!=null) scheduleJob.cancel(true); epoch++; artEpoch++; league=value; index=0; games.clear(); loading=false;
        scene.league(value); if(nfl!=null) nfl.setTextColor("nfl".equals(value)?Color.WHITE:FOREGROUND); if(nba!=null) nba.setTextColor("nba".equals(value)?Color.WHITE:FOREGROUND); if(ncaaf!=null) ncaaf.setTextColor("ncaaf".equals(value)?Color.WHITE:FOREGROUND); if(ncaam!=null) ncaam.setTextColor("ncaam".equals(value)?Color.WHITE:FOREGROUND); if(mlb!=null) mlb.setTextColor("mlb".equals(value)?Color.WHITE:FOREGROUND); if(nhl!=null) nhl.setTextColor("nhl".equals(value)?Color.WHITE:FOREGROUND);
        // Cached games appear at once and are marked stale until a fresh result arrives; an empty
        // cache shows a checking message while refresh runs.
        if(repository!=null){ SportsRepository.Snapshot cached=repository.cached(league); games=cached.games; stale=true; if(!games.isEmpty()) render(); else scene.clear("Checking "+league.toUpperCase(Locale.US)+" schedule…"); refresh(); }
        renderGuideRows();
    }
    private void refresh(){
        // Returns while a job is running; the captured epoch and league tie results to this
        // request, so a league switch in between discards them.
        if(repository==null||loading) return; loading=true; final int token=epoch; final String requested=league;
        scheduleJob=jobs.submit(() -> {
            try{
                // The quick snapshot is posted only if the activity is alive, the epoch has not
                // changed and the thread was not interrupted.
                SportsRepository.Snapshot fast=repository.today(requested); if(!alive || token!=epoch || Thread.currentThread().isInterrupted()) return;
                // Keeps the same game selected across reloads by its id; SportsSchedule.selection
                // maps that id to an index in the new list, with an empty id when nothing was
                // loaded.
                ui.post(() -> { if(alive&&token==epoch){ String selected=games.isEmpty()?"":games.get(index).id; games=fast.games; index=SportsSchedule.selection(games,selected); stale=fast.stale; render(); }});
                // loading stays true between the quick post and this full load, so refresh calls
                // in between are ignored.
                SportsRepository.Snapshot full=repository.load(requested);
                ui.post(() -> {
                    // Only the full result clears loading, so the next refresh can start.
                    if(!alive||token!=epoch) return; loading=false; String selected=games.isEmpty()?"":games.get(index).id;
                    games=full.games; index=SportsSchedule.selection(games,selected); stale=full.stale; render();
                });
            }catch(Exception e){ ui.post(() -> { if(alive&&token==epoch){ loading=false; stale=true; if(games.isEmpty()) scene.clear("Schedule unavailable"); else render(); }}); }
        });
    }
    private void render(){
        if(games.isEmpty()){
            // With no games the info panel is reset, and artEpoch is bumped so a pending scene
            // logo cannot redraw the old matchup.
            clearInfoArtwork(); infoTitle.setText("Select a channel"); infoTime.setText(""); infoStatus.setText(""); infoVenue.setText(""); artEpoch++; scene.clear(stale?"Schedule unavailable":"No scheduled games"); renderGuideRows(); return;
        }
        // Clamps index into range; index 5 with three games becomes 2 and a negative index becomes
        // 0.
        index=Math.max(0,Math.min(index,games.size()-1)); SportsSchedule.Game game=games.get(index); scene.show(game,null,null); updateInfo(game); renderGuideRows(); final int token=++artEpoch;
        art.execute(() -> {
            Bitmap away=repository.logo(game.league,game.away), home=repository.logo(game.league,game.home);
            ui.post(() -> { if(alive&&token==artEpoch) scene.show(game,away,home); });
        });
    }

    private void openGameFeeds(SportsSchedule.Game selected) {
        // Ignores requests while a search is running; choosingFeed is cleared in both result
        // handlers.
        if(choosingFeed) return;
        choosingFeed=true;
        String targetLeague=selected==null?league:selected.league;
        String title=selected==null?targetLeague.toUpperCase(Locale.US)+" channels":selected.title();
        // The dialog's Cancel only dismisses it; the result handlers check isShowing to drop
        // results the user cancelled.
        AlertDialog loading=new AlertDialog.Builder(this)
            .setTitle(title).setMessage("Finding your provider game feeds...")
            .setNegativeButton("Cancel",null).create();
        loading.show();
        feeds.execute(() -> {
            try {
                // The playlist loads once on the feeds thread; if load throws, feedSource stays
                // null and the next search tries again.
                if(feedSource==null) {
                    PlaylistClient loaded=new PlaylistClient(this);
                    loaded.load();
                    feedSource=loaded;
                }
                ArrayList<PlaylistClient.Channel> matches=new ArrayList<PlaylistClient.Channel>();
                ArrayList<PlaylistClient.Channel> exact=new ArrayList<PlaylistClient.Channel>();
                for(PlaylistClient.Channel channel:feedSource.channels) {
                    String normalizedName=channel.name.toLowerCase(Locale.US);
                    String category=feedSource.categories.get(channel.category);
                    // Lowercases the category and strips everything but letters and digits, so
                    // "NCAA - Basketball" becomes "ncaabasketball".
                    String normalizedCategory=(category==null?"":category.toLowerCase(Locale.US)).replaceAll("[^a-z0-9]","");
                    // A channel matches when its category contains the league key, or for ncaam a
                    // college basketball form, or for ncaaf "collegefootball"; for nba, a category
                    // such as "wnbagames" is rejected even though it contains "nba".
                    boolean leagueFeed=(
                        (!"nba".equals(targetLeague) || !normalizedCategory.contains("wnba")) && (normalizedCategory.contains(targetLeague))
                            || ("ncaam".equals(targetLeague) && (normalizedCategory.contains("ncaabasketball")||normalizedCategory.contains("collegebasketball")))
                            || ("ncaaf".equals(targetLeague) && normalizedCategory.contains("collegefootball")));
                    if(!leagueFeed) continue;
                    matches.add(channel);
                    // An exact match needs the channel name to mention both the away and the home
                    // team.
                    if(selected!=null && SportsSchedule.mentions(channel.name,selected.away) && SportsSchedule.mentions(channel.name,selected.home))
                        exact.add(channel);
                }
                // Falls back to every league channel when no channel names both teams.
                ArrayList<PlaylistClient.Channel> choices=exact.isEmpty()?matches:exact;
                ui.post(() -> {
                    choosingFeed=false;
                    if(!alive) return;
                    // If the user cancelled the dialog or the activity has stopped, the result is
                    // dropped without any further dialog.
                    boolean showing=loading.isShowing(); loading.dismiss();
                    if(!showing||!started) return;
                    if(choices.isEmpty()) {
                        new AlertDialog.Builder(this).setTitle(title)
                            .setMessage("Your provider has not supplied a "+league.toUpperCase(Locale.US)+" feed for this game.")
                            .setPositiveButton("OK",null).show();
                    } else if(!exact.isEmpty()) {
                        // With exact matches, choices is the exact list and the first one plays at
                        // once.
                        playFeed(choices.get(0));
                    } else {
                        // Otherwise the user picks from every league channel by name.
                        String[] names=new String[choices.size()];
                        for(int i=0;i<names.length;i++) names[i]=choices.get(i).name;
                        new AlertDialog.Builder(this).setTitle(exact.isEmpty() ? "Select your "+targetLeague.toUpperCase(Locale.US)+" feed" : title)
                            .setItems(names,(dialog,which) -> playFeed(choices.get(which)))
                            .setNegativeButton("Back",null).show();
                    }
                });
            } catch(Exception e) {
                ui.post(() -> {
                    choosingFeed=false;
                    if(!alive) return;
                    boolean showing=loading.isShowing(); loading.dismiss();
                    if(!showing||!started) return;
                    new AlertDialog.Builder(this).setTitle("Game feeds unavailable")
                        .setMessage("Your provider did not return its channel list. Please retry.")
                        .setPositiveButton("OK",null).show();
                });
            }
        });
    }

    private void playFeed(PlaylistClient.Channel channel) {
        // Logs the stream id under the S20PNavigation tag before launching playback.
        Log.i("S20PNavigation","SPORTS_FEED stream_id="+channel.id);
        // Opens the player for the chosen channel id, with autoplay after activation off and a
        // flag to return to sports.
        startActivity(new Intent(this,PlaylistTestActivity.class)
            .putExtra("autoplay_after_activation",false)
            .putExtra("play_channel_id",channel.id)
            .putExtra("return_to_sports",true));
    }

    private void openLive(){ startActivity(new Intent(this,PlaylistTestActivity.class).putExtra("autoplay_after_activation",false)); }
    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing player activity in the task forward instead of
     * stacking a new one.
     */
    private void openHome(String section){ Intent i=new Intent(this,PlaylistTestActivity.class); i.putExtra("open_home_guide",true); i.putExtra("section",section); i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP); startActivity(i); }
    /**
     * Removing before posting keeps a single timer chain; the refresh is skipped while a job is
     * already loading.
     */
    @Override protected void onStart(){ super.onStart(); started=true; ui.removeCallbacks(update); ui.postDelayed(update,60_000); if(repository!=null&&!loading) refresh(); }
    @Override protected void onStop(){ super.onStop(); started=false; ui.removeCallbacks(update); }
    /**
     * Setting alive to false and bumping every counter makes any queued posts do nothing;
     * shutdownNow interrupts running jobs, logo fetches and feed searches.
     */
    @Override protected void onDestroy(){ alive=false; infoLogoEpoch++; feeds.shutdownNow(); epoch++; artEpoch++; ui.removeCallbacksAndMessages(null); jobs.shutdownNow(); art.shutdownNow(); super.onDestroy(); }
    /**
     * The menu key is consumed on both down and up but acts only on up, opening the home guide
     * with an empty section.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e){ if(e.getKeyCode()==KeyEvent.KEYCODE_MENU){ if(e.getAction()==KeyEvent.ACTION_UP) openHome(""); return true; } return super.dispatchKeyEvent(e); }
}
