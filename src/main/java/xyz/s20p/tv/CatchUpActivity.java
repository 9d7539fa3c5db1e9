/*
 * Runs a full-screen TV catch-up screen. It loads the provider's channel list in the background,
 * keeps the channels that offer archives, and shows a guide of categories, channels, past dates
 * and finished programmes that the D-pad drives. Choosing a programme builds a timeshift stream
 * address from the channel owner's credentials and plays it with LibVLC inside the same body area.
 * Background loads run on one worker and post their results to the main thread, where a shared
 * generation counter and the alive flag throw away stale results. The page field records what the
 * body shows and steers Back handling, and with the lifetime_movies extra the screen lists
 * Lifetime replays instead.
 */
package xyz.s20p.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Builds its whole view tree in code. Lists, page state and views change only in main-thread code
 * or ui.post callbacks, while executor jobs touch only source, the channel passed to them and the
 * artwork cache.
 */
public class CatchUpActivity extends Activity {

    /**
     * Opaque black, shared by lists, cells and unfocused boxes.
     */
    private static final int PROGRAM_BG = 0xff000000;
    /**
     * Main-thread handler that delivers background results and schedules the clock tick, the
     * header hide and the delayed single-Back action.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single worker, so provider loads run one at a time in the order they were submitted; a
     * newer load does not cancel an older one, which is why each result is checked against
     * generation.
     */
    private final ExecutorService jobs = Executors.newSingleThreadExecutor();
    /**
     * Runs 20 seconds after the first video frame and removes the header bar and the root padding
     * so the video fills the screen; stopVideo cancels it and shows the header again.
     */
    private final Runnable hidePlaybackLogo = () -> {
        if (this.header != null) {
            this.header.setVisibility(View.GONE);
            this.root.setPadding(0, 0, 0, 0);
        }
    };

    /**
     * Cleared in onDestroy; posted callbacks check it so they do not touch views after the screen
     * is gone.
     */
    private boolean alive = true;
    /**
     * Bumped by each load and by Back and destroy. A job keeps the value it received, and its UI
     * callback returns early if the number has moved: a channel load started as 4 is dropped once
     * another load has made it 5.
     */
    private int generation = 0;

    private LinearLayout root;
    private LinearLayout header;
    private LinearLayout body;
    private TextView heading;
    private TextView heroTitle;
    private TextView heroMeta;
    private TextView heroDescription;
    private ImageView heroImage;
    private VLCVideoLayout video;
    private LibVLC vlc;
    private MediaPlayer player;

    private PlaylistClient source;
    private PlaylistClient.Channel selected;
    private JSONObject focusedProgramme;

    /**
     * Archive-capable channels from the last successful sync, in provider order.
     */
    private final List<PlaylistClient.Channel> channels = new ArrayList<>();
    /**
     * Finished, archive-flagged listings for the selected channel, newest first; the guide filters
     * them by day.
     */
    private final List<JSONObject> programmes = new ArrayList<>();
    private final List<LifetimeMovieIndex.Entry> lifetimeMovies = new ArrayList<>();
    /**
     * Category key used by filteredChannels; "*" matches every channel.
     */
    private String category = "*";
    /**
     * One of channels, programmes, lifetime or playback; onBackPressed branches on it.
     */
    private String page = "channels";
    /**
     * Days back from today for the date column: 0 is today. It is clamped to the archive length
     * whenever the guide is built.
     */
    private int replayDayOffset = 0;

    /**
     * Two threads, so two artwork downloads can overlap without waiting behind provider loads.
     */
    private final ExecutorService artworkJobs = Executors.newFixedThreadPool(2);
    /**
     * Capacity is counted in entries, not bytes, because sizeOf returns 1: at most 12 decoded
     * images are kept, and the least recently used is evicted first.
     */
    private final LruCache<String, Bitmap> artworkCache =
            new LruCache<String, Bitmap>(12) {
                @Override
                protected int sizeOf(String address, Bitmap image) {
                    return 1;
                }
            };

    /**
     * Converts density-independent units to pixels and rounds to the nearest pixel: at density
     * 2.0, dp(10) is 20; at 1.5, dp(7) is 10.5, which rounds to 11.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Keeps the screen on and hides the status and navigation bars; sticky immersive mode lets
        // a swipe show them briefly without leaving fullscreen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
        source = new PlaylistClient(this);

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Default guide padding; playback sets it to zero and stopVideo restores these same
        // values.
        root.setPadding(dp(10), dp(8), dp(10), dp(8));
        GradientDrawable frame =
            new GradientDrawable(
                GradientDrawable.Orientation.BL_TR,
                new int[] {Color.BLACK, Color.BLACK, Color.BLACK}
            );
        root.setBackground(frame);
        setContentView(root);

        heading = new TextView(this);
        heading.setTextSize(22);
        heading.setTextColor(Color.WHITE);
        heading.setTypeface(AppTypeface.arial(this, Typeface.BOLD));
        heading.setText("Catch Up • Syncing your provider…");

        header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);

        ImageView app = new ImageView(this);
        app.setImageResource(R.drawable.s20p_guide_logo);
        app.setScaleType(ImageView.ScaleType.FIT_CENTER);
        app.setBackgroundColor(Color.TRANSPARENT);
        app.setContentDescription("S20P logo");
        header.addView(app, new LinearLayout.LayoutParams(dp(130), dp(60)));

        LinearLayout headerTexts = new LinearLayout(this);
        headerTexts.setOrientation(LinearLayout.VERTICAL);
        heading.setText("Catch-Up Mode");
        heading.setTextSize(23);
        headerTexts.addView(heading);
        TextView sub = text("Replay past shows from your favorite networks", 12);
        headerTexts.addView(sub);
        // Zero width with weight 1 lets the title block take whatever width the logo and clock
        // leave.
        header.addView(headerTexts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        TextView clock = text("", 14);
        clock.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        header.addView(clock, new LinearLayout.LayoutParams(dp(255), dp(54)));
        // Reposts itself every 30 seconds and stops once alive is false, so the clock needs no
        // separate cancel.
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (!alive) return;
                clock.setText(new SimpleDateFormat(
                    "EEE, MMM d, yyyy   |   h:mm a",
                    Locale.US
                ).format(new Date()));
                ui.postDelayed(this, 30_000);
            }
        };
        ui.post(tick);
        root.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        // Zero height with weight 1 makes the body fill everything below the header.
        root.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        sync();
    }

    /**
     * Loads the provider on the worker and keeps the channels whose archive flag is set or whose
     * archiveDays is positive. On the main thread it picks the first page: the Lifetime list if
     * the intent asks for it, otherwise the guide for a preferred channel, or the category panel
     * when no channel has replays.
     */
    private void sync() {
        // Taking the number before submitting the job means any later load or Back press makes
        // this result stale.
        int job = ++generation;
        jobs.execute(() -> {
            try {
                source.load();
                List<PlaylistClient.Channel> replays = new ArrayList<>();
                for (PlaylistClient.Channel c : source.channels) if (c.archive || c.archiveDays > 0) replays.add(c);
                ui.post(() -> {
                    if (!alive || job != generation) return;
                    channels.clear();
                    channels.addAll(replays);
                    if (getIntent().getBooleanExtra("lifetime_movies", false)) {
                        loadLifetimeMovies();
                    } else if (!channels.isEmpty()) { category = "*";
                        PlaylistClient.Channel start = channels.get(0);
                        for (PlaylistClient.Channel c : channels) {
                            String upper = c.name.toUpperCase(Locale.US);
                            if (upper.contains("ABC") || upper.contains("CBS") || upper.contains("NBC")) { start = c; break; }
                        }
                        replayDayOffset = 0;
                        loadProgrammes(start);
                    } else {
                        showCategories();
                    }
                });
            } catch (Exception e) {
                ui.post(() -> {
                    if (alive) heading.setText("Catch Up unavailable • Press Back to return");
                });
            }
        });
    }

    /**
     * Builds the styled list that every column uses: white 11sp rows at least 28dp tall in
     * black-stroked cells, with a transparent, blue-outlined selector over the focused row.
     */
    private ListView list(String[] values) {
        ListView v = new ListView(this);
        v.setBackgroundColor(PROGRAM_BG);
        v.setDivider(new android.graphics.drawable.ColorDrawable(Color.BLACK));
        v.setDividerHeight(dp(1));
        // getView restyles every row it returns, so recycled views never keep old styling.
        v.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, values) {
            @Override
            public View getView(int position, View recycled, ViewGroup parent) {
                TextView t = (TextView) super.getView(position, recycled, parent);
                t.setTextColor(Color.WHITE);
                t.setTextSize(11);
                t.setTypeface(AppTypeface.arial(CatchUpActivity.this, Typeface.NORMAL));
                t.setMinHeight(dp(28));
                t.setPadding(dp(5), dp(1), dp(5), dp(1));
                t.setGravity(Gravity.CENTER_VERTICAL);
                android.graphics.drawable.GradientDrawable cell = new android.graphics.drawable.GradientDrawable();
                cell.setColor(PROGRAM_BG);
                cell.setCornerRadius(dp(2));
                cell.setStroke(dp(1), Color.BLACK);
                t.setBackground(cell);
                return t;
            }
        });
        android.graphics.drawable.GradientDrawable border = new android.graphics.drawable.GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        border.setStroke(dp(2), 0xff527bb4);
        border.setCornerRadius(dp(7));
        v.setSelector(border);
        // Drawing the selector on top keeps its outline visible over the opaque cell backgrounds.
        v.setDrawSelectorOnTop(true); return v;
    }

    /**
     * Returns a new list, so callers can sort it without reordering channels; an unknown category
     * key gives an empty list.
     */
    private List<PlaylistClient.Channel> filteredChannels() {
        List<PlaylistClient.Channel> result = new ArrayList<>();
        for (PlaylistClient.Channel c : channels) {
            if ("*".equals(category) || category.equals(c.category)) result.add(c);
        }
        return result;
    }

    private void linkHorizontal(ListView left, View right) {
        left.setOnKeyListener((view, key, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                right.requestFocus();
                return true;
            }
            return false;
        });
        right.setOnKeyListener((view, key, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                left.requestFocus();
                return true;
            }
            return false;
        });
    }

    private TextView text(String value, int sizeSp) {
        TextView t = new TextView(this);
        t.setText(value);
        t.setTextColor(Color.WHITE);
        t.setTextSize(sizeSp);
        t.setTypeface(AppTypeface.arial(this, Typeface.NORMAL));
        return t;
    }

    private GradientDrawable box(boolean focus) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(focus ? 0xff172b49 : PROGRAM_BG);
        d.setCornerRadius(dp(12));
        d.setStroke(dp(focus ? 3 : 1), focus ? 0xff527bb4 : 0xff233a5b);
        return d;
    }

    private Button action(String label, Runnable run) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextColor(Color.WHITE);
        b.setTextSize(13);
        b.setAllCaps(false);
        b.setTypeface(AppTypeface.arial(this, Typeface.BOLD));
        b.setFocusable(true);
        b.setBackground(box(false));
        b.setOnFocusChangeListener((v, f) -> v.setBackground(box(f)));
        b.setOnClickListener(v -> run.run()); return b;
    }

    /**
     * Case-insensitive by name. Station indexes and visibleChannels in the guide refer to this
     * order.
     */
    private List<PlaylistClient.Channel> sortedChannels() {
        List<PlaylistClient.Channel> result = filteredChannels();
        Collections.sort(result, (a, b) -> a.name.compareToIgnoreCase(b.name));
        return result;
    }

    /**
     * Guide state: the column ListViews, which are rebuilt by every showProgrammes call;
     * guideColumn 0 to 3 for the column that holds focus (categories, stations, dates,
     * programmes); the highlighted programme row; and a one-shot flag that makes the next rebuild
     * select the last, oldest row.
     */
    private ListView guideCategories; private ListView guideStations; private ListView guideDates; private ListView guideShows; private int guideColumn = 1; private int guideProgrammeIndex = 0; private boolean selectOldestOnDayChange = false; private int guideStationIndex=0;
    private void showChannels(){categoryPanelOpen=false;showProgrammes();}
    /**
     * Both methods enter the guide; this one also opens the category panel and gives it focus.
     */
    private void showCategories(){categoryPanelOpen=true;guideColumn=0;showProgrammes();}
    /**
     * Records the column and rebuilds the whole guide so visibility and focus follow guideColumn.
     * If the target view is null, as column 0 is while the panel is closed, nothing is rebuilt.
     */
    private void focusGuideColumn(int column){guideColumn=column;View target=column==0?guideCategories:column==1?guideStations:column==2?guideDates:guideShows;if(target!=null){showProgrammes();}}
    /**
     * Applies a category chosen in the panel. It ignores bad indexes and categories without
     * channels; otherwise it closes the panel and loads the alphabetically first channel of that
     * category, starting on today.
     */
    private void switchGuideCategory(int categoryIndex){
        if(categoryIndex < 0 || categoryIndex >= guideCategoryKeys.size()) return;
        category=guideCategoryKeys.get(categoryIndex);
        List<PlaylistClient.Channel> visibleChannels=sortedChannels();
        if(visibleChannels.isEmpty()) return;
        guideStationIndex=0;replayDayOffset=0;categoryPanelOpen=false;guideColumn=1;loadProgrammes(visibleChannels.get(0));
    }
    private TextView guideLabel(String value,int size){TextView t=text(value,size);t.setPadding(dp(4),dp(2),dp(4),dp(2));t.setGravity(Gravity.CENTER_VERTICAL);return t;}
    /**
     * Rebuilds the guide from scratch each time. It stops video, clears the body and lays out up
     * to four weighted columns in one row; only the category panel (while open) and the column
     * that guideColumn names are visible. Column state lives in fields, so key and click handlers
     * change those fields and call back here.
     */
    private void showProgrammes() {
        stopVideo();
        page = "programmes";
        body.removeAllViews();
        root.setBackgroundColor(Color.BLACK);
        heading.setText("Catch-Up");
        LinearLayout monitor = new LinearLayout(this); monitor.setOrientation(LinearLayout.HORIZONTAL); body.addView(monitor, new LinearLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        // Keys and labels are parallel lists. Index 0 is always All Channels, followed by each
        // provider category that has at least one replay channel, in the iteration order of
        // source.categories.
        guideCategoryKeys.clear(); guideCategoryLabels.clear(); guideCategoryKeys.add("*"); guideCategoryLabels.add("All Channels");
        // Only the presence of a key is used below; the counts are not read.
        Map<String,Integer> categorySizes=new HashMap<>(); for(PlaylistClient.Channel channel:channels) categorySizes.put(channel.category,(categorySizes.containsKey(channel.category)?categorySizes.get(channel.category):0)+1);
        for(Map.Entry<String,String> entry:source.categories.entrySet()) if(!"*".equals(entry.getKey())&&categorySizes.containsKey(entry.getKey())){guideCategoryKeys.add(entry.getKey()); guideCategoryLabels.add(networkLabel(entry.getValue()));}

        // The panel exists only while categoryPanelOpen is true; otherwise guideCategories is null
        // and later code skips it.
        if(categoryPanelOpen){LinearLayout c=new LinearLayout(this);c.setOrientation(LinearLayout.VERTICAL);c.setBackgroundColor(PROGRAM_BG);monitor.addView(c,new LinearLayout.LayoutParams(0,MATCH_PARENT,1.05f));c.addView(guideLabel("CHANNEL CATEGORIES",12),new LinearLayout.LayoutParams(MATCH_PARENT,dp(27)));guideCategories=list(guideCategoryLabels.toArray(new String[0]));c.addView(guideCategories,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));guideCategories.setOnItemClickListener((p,v,i,id)->switchGuideCategory(i));}else guideCategories=null;
        // GONE rather than INVISIBLE, so the visible column takes the freed width.
        LinearLayout leftColumn=new LinearLayout(this);leftColumn.setOrientation(LinearLayout.VERTICAL);monitor.addView(leftColumn,new LinearLayout.LayoutParams(0,MATCH_PARENT,1.40f));leftColumn.setVisibility(guideColumn==1?View.VISIBLE:View.GONE);leftColumn.addView(guideLabel("GROUPS  •  CHANNELS",12),new LinearLayout.LayoutParams(MATCH_PARENT,dp(27)));
        List<PlaylistClient.Channel> visibleChannels=sortedChannels();String[] names=new String[visibleChannels.size()];int restored=0;
        // Restores the highlight to the selected channel by id; if that channel is not in the
        // current category, the first row is used.
        for(int i=0;i<visibleChannels.size();i++){names[i]=visibleChannels.get(i).name;if(selected!=null&&selected.id.equals(visibleChannels.get(i).id))restored=i;}
        // Clicking a station resets to today and loads its listings; guideColumn 2 makes the
        // rebuild after the load open the date column.
        guideStationIndex=restored;guideStations=list(names);guideStations.setSelection(restored);leftColumn.addView(guideStations,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));guideStations.setOnItemClickListener((p,v,i,id)->{if(i>=0&&i<visibleChannels.size()){guideStationIndex=i;guideColumn=2;replayDayOffset=0;loadProgrammes(visibleChannels.get(i));}});
        LinearLayout dates=new LinearLayout(this);dates.setOrientation(LinearLayout.VERTICAL);monitor.addView(dates,new LinearLayout.LayoutParams(0,MATCH_PARENT,0.82f));dates.setVisibility(guideColumn==2?View.VISIBLE:View.GONE);dates.addView(guideLabel("DATE",12),new LinearLayout.LayoutParams(MATCH_PARENT,dp(27)));
        // Date rows are limited to 1 to 7: archiveDays 3 gives 3 rows, 0 or no selected channel
        // gives 7, and 14 is cut to 7.
        int archiveDays = Math.min(7, Math.max(1, selected == null || selected.archiveDays <= 0 ? 7 : selected.archiveDays));
        // Row i is today minus i days in local time, so row 0 is today. The offset is clamped
        // first: offset 5 with 3 rows becomes 2. Clicking a date opens the programme column at its
        // first row.
        replayDayOffset = Math.max(0, Math.min(replayDayOffset, archiveDays - 1)); String[] days=new String[archiveDays];SimpleDateFormat shortDay=new SimpleDateFormat("EEE  MM/dd",Locale.US);for(int i=0;i<days.length;i++){Calendar d=Calendar.getInstance();d.add(Calendar.DAY_OF_YEAR,-i);days[i]=shortDay.format(d.getTime());}guideDates=list(days);guideDates.setSelection(replayDayOffset);dates.addView(guideDates,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));guideDates.setOnItemClickListener((p,v,i,id)->{replayDayOffset=i;guideColumn=3;guideProgrammeIndex=0;showProgrammes();});
        // Keeps the programmes whose start, converted from seconds to milliseconds, lies in the
        // range CatchupDates.bounds gives for the chosen day, lower bound inclusive and upper
        // bound exclusive.
        LinearLayout programmeColumn=new LinearLayout(this);programmeColumn.setOrientation(LinearLayout.VERTICAL);monitor.addView(programmeColumn,new LinearLayout.LayoutParams(0,MATCH_PARENT,2.65f));programmeColumn.setVisibility(guideColumn==3?View.VISIBLE:View.GONE);programmeColumn.addView(guideLabel("TIME                   PROGRAMME",12),new LinearLayout.LayoutParams(MATCH_PARENT,dp(27)));long[] selectedDate=CatchupDates.bounds(System.currentTimeMillis(),replayDayOffset,TimeZone.getDefault());List<JSONObject> replayRows=new ArrayList<>();for(JSONObject program:programmes){long sourceTime=program.optLong("start_timestamp")*1000L;if(sourceTime>=selectedDate[0]&&sourceTime<selectedDate[1])replayRows.add(program);}
        // Rows are newest first, each prefixed with its local start time; an empty day gets one
        // placeholder row that clicks ignore. list supplies the styling, but its adapter is
        // replaced with one that expands only the highlighted row to five lines with its decoded
        // synopsis. The selection listener moves that highlight and refreshes the adapter. When
        // the one-shot flag is set, the index becomes rows.length-1, the oldest show.
        Collections.sort(replayRows,(a,b)->Long.compare(b.optLong("start_timestamp"),a.optLong("start_timestamp"))); String[] showTitles=new String[replayRows.size()];SimpleDateFormat hour=new SimpleDateFormat("h:mm a",Locale.US);for(int i=0;i<replayRows.size();i++)showTitles[i]=hour.format(new Date(replayRows.get(i).optLong("start_timestamp")*1000L))+"    "+title(replayRows.get(i));if(showTitles.length==0)showTitles=new String[]{"No completed replays for this date"};final String[] rows=showTitles; if(selectOldestOnDayChange){guideProgrammeIndex=rows.length-1;selectOldestOnDayChange=false;}guideProgrammeIndex=Math.max(0,Math.min(guideProgrammeIndex,rows.length-1));guideShows=list(rows); ArrayAdapter<String> guideProgrammeAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,rows){@Override public View getView(int index,View recycled,ViewGroup parent){TextView row=(TextView)super.getView(index,recycled,parent);boolean focusedShow=guideColumn==3&&index==guideProgrammeIndex;String selectedTitle=rows[index];if(focusedShow&&index<replayRows.size()){String synopsis=decoded(replayRows.get(index).optString("description",replayRows.get(index).optString("desc","")));if(synopsis==null||synopsis.trim().isEmpty())synopsis="No description available";row.setText(selectedTitle+"\n"+synopsis);} else {row.setText(selectedTitle);}row.setTextColor(Color.WHITE);row.setTextSize(11);row.setTypeface(AppTypeface.arial(CatchUpActivity.this,Typeface.NORMAL));row.setMinHeight(dp(focusedShow?64:28));row.setPadding(dp(6),dp(3),dp(6),dp(3));row.setGravity(Gravity.CENTER_VERTICAL);row.setMaxLines(focusedShow?5:1);android.graphics.drawable.GradientDrawable cell=new android.graphics.drawable.GradientDrawable();cell.setColor(focusedShow?0xff172d57:PROGRAM_BG);cell.setCornerRadius(dp(6));cell.setStroke(dp(focusedShow?2:1),focusedShow?0xff527bb4:0xff101010);row.setBackground(cell);return row;}};guideShows.setAdapter(guideProgrammeAdapter);guideShows.setSelection(guideProgrammeIndex);programmeColumn.addView(guideShows,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));guideShows.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){@Override public void onItemSelected(android.widget.AdapterView<?> parent,View view,int position,long id){if(position!=guideProgrammeIndex){guideProgrammeIndex=position;guideProgrammeAdapter.notifyDataSetChanged();}}@Override public void onNothingSelected(android.widget.AdapterView<?> parent){}});guideShows.setOnItemClickListener((p,v,i,id)->{if(i<replayRows.size())play(replayRows.get(i));});
        // Right from the panel closes it and opens the station column. The key is consumed on
        // every event, but only the first down press acts, so a held key does not rebuild over and
        // over.
        if(guideCategories!=null)
            guideCategories.setOnKeyListener((v,key,e)->{if(key==KeyEvent.KEYCODE_DPAD_RIGHT){if(e.getAction()==KeyEvent.ACTION_DOWN&&e.getRepeatCount()==0){categoryPanelOpen=false;guideColumn=1;showProgrammes();}return true;}return false;});
        // Left opens the category panel, or focuses it if it is already open; Right moves to the
        // date column. In the programme list below, Up and Down act only on the first down press,
        // and the day wrap adds archiveDays-1 instead of subtracting 1 so the modulo stays
        // non-negative: with 3 days, Up from day 0 gives (0+2)%3 = 2 and Down from day 2 gives 3%3
        // = 0.
        guideStations.setOnKeyListener((v,key,e)->{if(key==KeyEvent.KEYCODE_DPAD_LEFT){if(e.getAction()==KeyEvent.ACTION_DOWN){if(!categoryPanelOpen){categoryPanelOpen=true;guideColumn=0;showProgrammes();}else focusGuideColumn(0);}return true;}if(key==KeyEvent.KEYCODE_DPAD_RIGHT){if(e.getAction()==KeyEvent.ACTION_DOWN)focusGuideColumn(2);return true;}return false;});
        // Moving past the first or last date wraps around the date list
        guideDates.setOnKeyListener((v,key,e)->{if(key==KeyEvent.KEYCODE_DPAD_LEFT){if(e.getAction()==KeyEvent.ACTION_DOWN)focusGuideColumn(1);return true;}if(key==KeyEvent.KEYCODE_DPAD_RIGHT){if(e.getAction()==KeyEvent.ACTION_DOWN)focusGuideColumn(3);return true;}if((key==KeyEvent.KEYCODE_DPAD_DOWN||key==KeyEvent.KEYCODE_DPAD_UP)&&e.getAction()==KeyEvent.ACTION_DOWN&&e.getRepeatCount()==0){int current=guideDates.getSelectedItemPosition();if(current<0)current=replayDayOffset;if((key==KeyEvent.KEYCODE_DPAD_DOWN&&current==archiveDays-1)||(key==KeyEvent.KEYCODE_DPAD_UP&&current==0)){replayDayOffset=key==KeyEvent.KEYCODE_DPAD_DOWN?0:archiveDays-1;guideColumn=2;guideProgrammeIndex=0;showProgrammes();return true;}}return false;});
        // Moving past the first or last programme switches to the neighbouring day
        guideShows.setOnKeyListener((v,key,e)->{if(key==KeyEvent.KEYCODE_DPAD_LEFT){if(e.getAction()==KeyEvent.ACTION_DOWN)focusGuideColumn(2);return true;}if((key==KeyEvent.KEYCODE_DPAD_DOWN||key==KeyEvent.KEYCODE_DPAD_UP)&&e.getAction()==KeyEvent.ACTION_DOWN&&e.getRepeatCount()==0){int current=guideShows.getSelectedItemPosition();if(current<0)current=guideProgrammeIndex;if((key==KeyEvent.KEYCODE_DPAD_DOWN&&current>=rows.length-1)||(key==KeyEvent.KEYCODE_DPAD_UP&&current<=0)){int day=key==KeyEvent.KEYCODE_DPAD_DOWN?replayDayOffset+1:replayDayOffset+archiveDays-1;replayDayOffset=day%archiveDays;guideProgrammeIndex=0;guideColumn=3;selectOldestOnDayChange=key==KeyEvent.KEYCODE_DPAD_UP;showProgrammes();return true;}}return false;});
        // A request for column 0 while the panel is closed falls back to stations; focus then goes
        // to the column guideColumn names, with stations as the default.
        if(guideColumn==0&&!categoryPanelOpen)guideColumn=1;if(guideColumn==0&&guideCategories!=null)guideCategories.requestFocus();else if(guideColumn==2)guideDates.requestFocus();else if(guideColumn==3)guideShows.requestFocus();else guideStations.requestFocus();
    }

    /**
     * Returns the first listed network whose name appears as a whole word in the upper-cased
     * label, plus " Network"; a longer word that merely contains the name does not match, any
     * other label is returned unchanged, and null becomes "Network".
     */
    private String networkLabel(String raw){if(raw==null)return"Network";String upper=raw.toUpperCase(Locale.US);for(String network:new String[]{"ABC","CBS","NBC","FOX","CW","PBS"})if(upper.matches(".*\\b"+network+"\\b.*"))return network+" Network";return raw;}
    private void categoryArt(ImageView target,String name){String lower=name.toLowerCase(Locale.US),asset=lower.contains("movie")?"movies":lower.contains("kid")?"tv_shows":(lower.contains("news")||lower.contains("local"))?"local_channels":lower.contains("entertain")?"tv_shows":"live_tv";try(InputStream in=getAssets().open("menu_buttons/"+asset+".png")){BitmapFactory.Options options=new BitmapFactory.Options();options.inSampleSize=2;target.setImageBitmap(BitmapFactory.decodeStream(in,null,options));}catch(Exception ignored){target.setImageResource(R.drawable.s20p_channel_fallback);}}

    /**
     * Shows the fallback image at once, tags the view with the address, then fills it from the
     * cache or from a background download. Every set first checks the tag, so a view reused for
     * another address never receives an older image.
     */
    private void artwork(ImageView view, String address) {
        view.setImageResource(R.drawable.s20p_channel_fallback);
        view.setTag(address);
        if (address == null || address.isEmpty()) return;
        Bitmap cached = artworkCache.get(address);
        // A cache hit on the main thread needs no job at all.
        if (cached != null) { view.setImageBitmap(cached); return; }
        artworkJobs.execute(() -> {
            try {
                // Checked again on the worker, because another job may have finished the same
                // address in the meantime.
                Bitmap hit = artworkCache.get(address);
                if (hit != null) {
                    ui.post(() -> { if (alive && address.equals(view.getTag())) view.setImageBitmap(hit); });
                    return;
                }
                // Seven-second limit for the connection; the finally below disconnects on every
                // exit path.
                HttpURLConnection c = source.connect(address, 7000);
                byte[] data;
                try (InputStream raw = source.stream(c);
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[8192];
                    int total = 0, n;
                    while ((n = raw.read(chunk)) > 0) {
                        // Downloads over 3 MiB (3,145,728 bytes) are abandoned: the return leaves
                        // before decoding, and the view keeps its fallback.
                        total += n; if (total > 3 * 1024 * 1024) return;
                        out.write(chunk, 0, n);
                    }
                    data = out.toByteArray();
                } finally {
                    c.disconnect();
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // Reads only the width and height, so the full-size image is never allocated.
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                BitmapFactory.Options decode = new BitmapFactory.Options();
                // Starts at full size. For 1920x1080, a factor of 2 still gives 960 wide, while 4
                // gives 480x270, which fits.
                decode.inSampleSize = 1;
                // Downsample until the image fits 480x300
                while (bounds.outWidth / decode.inSampleSize > 480
                        || bounds.outHeight / decode.inSampleSize > 300) decode.inSampleSize *= 2;
                decode.inJustDecodeBounds = false;
                Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length, decode);
                // A null result from undecodable data is dropped silently, as is any exception in
                // this job.
                if (image != null) {
                    artworkCache.put(address, image);
                    ui.post(() -> {
                        if (alive && address.equals(view.getTag())) view.setImageBitmap(image);
                    });
                }
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Sets selected at once, then fetches the channel's listing table on the worker. It keeps
     * entries with a positive start before their end that have already ended and are not flagged
     * has_archive 0 (absent counts as available). For a channel with archiveDays > 0 the start
     * must also be recent: archiveDays 3 keeps starts no older than now minus 259,200 seconds.
     */
    private void loadProgrammes(PlaylistClient.Channel channel) {
        selected=channel; heading.setText("Catch Up • Loading replay guide…");
        int job = ++generation;
        jobs.execute(() -> {
            try {
                // The stream id is the channel's raw id, URI-encoded and appended to the provider
                // action URL.
                JSONObject response = new JSONObject(source.get(source.channelApi(channel,"get_simple_data_table")+"&stream_id="+Uri.encode(PlaylistClient.rawId(channel.id))));
                JSONArray items = response.optJSONArray("epg_listings");
                List<JSONObject> options = new ArrayList<>();
                long now = System.currentTimeMillis()/1000;
                for (int i=0; items != null && i<items.length(); i++) {
                    JSONObject p = items.getJSONObject(i);
                    // The end falls back from stop_timestamp to end_timestamp; with neither, end
                    // is 0 and end>start rejects the entry.
                    long start=p.optLong("start_timestamp"), end=p.optLong("stop_timestamp", p.optLong("end_timestamp"));
                    if (start>0 && end>start && end<=now && p.optInt("has_archive",1)!=0 && (channel.archiveDays<=0||start>=now-channel.archiveDays*86400L)) options.add(p);
                }
                // Newest first, so index 0 is the latest replay.
                Collections.sort(options,(a,b)->Long.compare(b.optLong("start_timestamp"),a.optLong("start_timestamp")));
                ui.post(() -> {
                    if (!alive || job!=generation) return;
                    programmes.clear(); programmes.addAll(options);
                    // Only while the guide is on today, jumps to the day of the newest replay by
                    // comparing today minus i with that start's calendar day, for max(1,
                    // archiveDays) days and at most 31. A newest replay from yesterday sets the
                    // offset to 1; with no match the offset stays 0.
                    if (replayDayOffset==0&&!options.isEmpty()){Calendar latest=Calendar.getInstance();latest.setTimeInMillis(options.get(0).optLong("start_timestamp")*1000L);Calendar today=Calendar.getInstance();for(int i=0;i<Math.min(31,Math.max(1,channel.archiveDays));i++){Calendar candidate=(Calendar)today.clone();candidate.add(Calendar.DAY_OF_YEAR,-i);if(candidate.get(Calendar.YEAR)==latest.get(Calendar.YEAR)&&candidate.get(Calendar.DAY_OF_YEAR)==latest.get(Calendar.DAY_OF_YEAR)){replayDayOffset=i;break;}}}
                    showProgrammes();
                });
            } catch(Exception e) { ui.post(()->{ if(alive) heading.setText("Replay guide unavailable • Press Back to return"); }); }
        });
    }


    /**
     * Discovers Lifetime replay entries on the worker, passing 20. If the intent names a channel
     * id and a positive start that match an entry, that entry plays directly with only its own
     * listing in programmes; otherwise the list is shown.
     */
    private void loadLifetimeMovies(){
        heading.setText("Lifetime Movies • Checking provider replays…");
        int job=++generation;
        jobs.execute(()->{
            try{
                List<LifetimeMovieIndex.Entry> entries=LifetimeMovieIndex.discover(source,20);
                ui.post(()->{
                    if(!alive||job!=generation)return;
                    lifetimeMovies.clear(); lifetimeMovies.addAll(entries);
                    String directChannel=getIntent().getStringExtra("lifetime_channel_id");
                    long directStart=getIntent().getLongExtra("lifetime_start",0L);
                    if(directChannel!=null&&directStart>0){
                        for(LifetimeMovieIndex.Entry entry:entries){
                            // Both the channel id and the exact start must match.
                            if(entry.channel.id.equals(directChannel)&&entry.start==directStart){
                                selected=entry.channel;
                                programmes.clear(); programmes.add(entry.listing);
                                play(entry.listing); return;
                            }
                        }
                    }
                    showLifetimeMovies();
                });
            }catch(Exception e){ui.post(()->{if(alive&&job==generation)heading.setText("Lifetime replay listings unavailable");});}
        });
    }

    /**
     * Lists entries as title and channel name; with none, a single message row is shown and no
     * click listener is attached. A click selects the entry's channel, fills programmes with every
     * listed entry on that channel, then plays the chosen one.
     */
    private void showLifetimeMovies(){
        stopVideo(); page="lifetime";
        body.removeAllViews(); heading.setText("Lifetime Movies • Provider Catch-Up (not saved recordings)");
        String[] labels=new String[lifetimeMovies.size()]; for(int i=0;i<labels.length;i++){LifetimeMovieIndex.Entry entry=lifetimeMovies.get(i);labels[i]=entry.title+"  •  "+entry.channel.name;}
        if(labels.length==0)labels=new String[]{"No eligible Lifetime Catch-Up movies supplied by this provider"};
        ListView v=list(labels);body.addView(v,new LinearLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        if(!lifetimeMovies.isEmpty()) v.setOnItemClickListener((p,view,i,id)->{LifetimeMovieIndex.Entry entry=lifetimeMovies.get(i);selected=entry.channel;programmes.clear();for(LifetimeMovieIndex.Entry candidate:lifetimeMovies){if(candidate.channel.id.equals(entry.channel.id))programmes.add(candidate.listing);}play(entry.listing);});
        v.requestFocus();
    }

    /**
     * Titles are decoded from Base64 as UTF-8; if decoding throws, the raw field value is
     * returned.
     */
    private String title(JSONObject p) {
        try { return new String(Base64.decode(p.optString("title"),Base64.DEFAULT),"UTF-8"); }
        catch(Exception e) { return p.optString("title","Programme"); }
    }

    /**
     * Formats start and end in local time plus the length in whole minutes, at least 1: 1800
     * seconds shows 30 min and 30 seconds shows 1 min.
     */
    private String programmeTime(JSONObject p) {
        long start=p.optLong("start_timestamp"), end=p.optLong("stop_timestamp", p.optLong("end_timestamp"));
        SimpleDateFormat f=new SimpleDateFormat("h:mm a", Locale.US);
        return f.format(new Date(start*1000))+" – "+f.format(new Date(end*1000))+"  ·  "+Math.max(1,(end-start)/60)+" min";
    }

    /**
     * Returns the raw text when decoding throws, produces a replacement character or yields blank
     * text, so text that does not decode cleanly is shown as received.
     */
    private String decoded(String raw){try{String decodedText=new String(Base64.decode(raw,Base64.DEFAULT),"UTF-8");return decodedText.contains("\uFFFD")||decodedText.trim().isEmpty()?raw:decodedText;}catch(Exception ignored){return raw;}}
    private void details(JSONObject program){focusedProgramme=program;heroTitle.setText(title(program));heroMeta.setText(programmeTime(program));String synopsis=program.optString("description", program.optString("desc",""));heroDescription.setText(decoded(synopsis));String logo=program.optString("cover", program.optString("icon", selected!=null?selected.logo:""));artwork(heroImage,logo);}

    /**
     * Replaces the body with a VLC video layout, creates a fresh LibVLC and player after stopVideo
     * has released any earlier ones, builds the provider's timeshift URL for selected and starts
     * playback. Any exception leaves a message in the heading.
     */
    private void play(JSONObject p) {
        try {
            stopVideo(); page="playback"; body.removeAllViews();
            heading.setText("Connecting to your provider replay…");
            heading.setVisibility(View.VISIBLE);
            video=new VLCVideoLayout(this); body.addView(video,new LinearLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
            vlc=new LibVLC(this); player=new MediaPlayer(vlc); player.attachViews(video,null,false,false);
            // The URL length pads the end by 300 seconds, caps it at now and rounds up to minutes:
            // start 1000 and end 4600 with now later gives (4900-1000+59)/60 = 65.
            long start=p.optLong("start_timestamp"), end=p.optLong("stop_timestamp", p.optLong("end_timestamp"));
            String local=p.optString("start");
            // Prefers the listing's local start text: its first 16 characters with the space
            // turned into T. Shorter or missing text falls back to formatting start_timestamp in
            // the device time zone. The next line turns T into a colon, then the last colon,
            // between hour and minute, into a dash.
            String safeTime=local.length()>=16?local.substring(0,16).replace(' ','T'):new SimpleDateFormat("yyyy-MM-dd'T'HH:mm",Locale.US).format(new Date(start*1000));
            // Timeshift start is written as yyyy-MM-dd:HH-mm
            String archiveTime=safeTime.replace('T',':');int separator=archiveTime.lastIndexOf(':');archiveTime=archiveTime.substring(0,separator)+"-"+archiveTime.substring(separator+1);
            // Duration in minutes, rounded up and capped at the current time
            String url=source.owner(selected.id).base+"/timeshift/"+URLEncoder.encode(source.owner(selected.id).user,"UTF-8")+"/"+URLEncoder.encode(source.owner(selected.id).password,"UTF-8")+"/"+Math.max(1,(Math.min(300L+end,System.currentTimeMillis()/1000)-start+59)/60)+"/"+archiveTime+"/"+PlaylistClient.rawId(selected.id)+".ts";
            // The player keeps its own reference to the media, so the local one is released right
            // after setMedia.
            Media m=new Media(vlc, Uri.parse(url)); player.setMedia(m); m.release();
            // Events may arrive off the main thread, so view changes are posted to ui. The first
            // video output hides the heading and padding and schedules the header hide 20 seconds
            // later; an error brings the heading back with a message.
            player.setEventListener(e->{
                if(e.type==MediaPlayer.Event.Vout) ui.post(() -> { heading.setVisibility(View.GONE); root.setPadding(0,0,0,0); ui.removeCallbacks(hidePlaybackLogo);
            ui.postDelayed(hidePlaybackLogo,20000); });
                else if(e.type==MediaPlayer.Event.EncounteredError) ui.post(() -> { heading.setVisibility(View.VISIBLE); heading.setText("Provider replay unavailable • Press Back to return"); });
            });
            player.play(); video.requestFocus();
        } catch(Exception e) { heading.setVisibility(View.VISIBLE); heading.setText("Replay unavailable • Press Back to return"); }
    }

    /**
     * Each step checks for null, so with nothing playing this only restores the chrome: header and
     * heading visible, default padding, header-hide timer cancelled. The player is stopped,
     * detached and released before the LibVLC instance it was created from.
     */
    private void stopVideo() {
        ui.removeCallbacks(hidePlaybackLogo); if(header!=null) header.setVisibility(View.VISIBLE);
        if(player!=null){player.stop();player.detachViews();player.release();player=null;}
        if(vlc!=null){vlc.release();vlc=null;} video=null;
        if(heading!=null) heading.setVisibility(View.VISIBLE); if(root!=null) root.setPadding(dp(10),dp(8),dp(10),dp(8));
    }

    /**
     * True while the guide shows the category column; Back closes it before leaving the screen.
     */
    private boolean categoryPanelOpen=false;
    /**
     * Uptime of the last fullscreen Back in milliseconds, 0 when no press is pending. The delayed
     * action acts only if the page is still playback: it bumps generation and returns to the
     * Lifetime list if that list has entries, else to the guide.
     */
    private final List<String> guideCategoryKeys=new ArrayList<>(); private final List<String> guideCategoryLabels=new ArrayList<>(); private long lastFullscreenBackAt=0; private final Runnable singlePlaybackBack=()->{if("playback".equals(page)){generation++;if(!lifetimeMovies.isEmpty())showLifetimeMovies();else showProgrammes();}};
    /**
     * YES finishes every activity in this task; CANCEL clears the press time, so the next Back
     * starts a new pair.
     */
    private void confirmCloseFromFullscreen(){
        new android.app.AlertDialog.Builder(this)
                .setMessage("Would you like to close the app?")
                .setPositiveButton("YES",(dialog,which)->finishAffinity())
                .setNegativeButton("CANCEL",(dialog,which)->{lastFullscreenBackAt=0;dialog.dismiss();})
                .show();
    }

    @Override
    public void onBackPressed() {
        // In fullscreen playback a double press asks to close the app, a single press returns to the list
        if ("playback".equals(page) && player!=null && heading.getVisibility()==View.GONE) {
            long now=android.os.SystemClock.uptimeMillis();
            if(now-lastFullscreenBackAt<=650){
                ui.removeCallbacks(singlePlaybackBack);
                lastFullscreenBackAt=0;
                confirmCloseFromFullscreen();
            }else{
                lastFullscreenBackAt=now;
                ui.removeCallbacks(singlePlaybackBack);
                ui.postDelayed(singlePlaybackBack,650);
            }
            return;
        }
        // Outside fullscreen playback, any pending load result is made stale before the page
        // changes.
        generation++;
        // The guide with its panel open closes the panel; the Lifetime list goes to the guide with
        // the panel open; every other case stops video and leaves the activity.
        if("programmes".equals(page)){if(categoryPanelOpen){categoryPanelOpen=false;guideColumn=1;showProgrammes();}else{stopVideo();super.onBackPressed();}}else if("lifetime".equals(page))showCategories();else {stopVideo();super.onBackPressed();}
    }

    /**
     * Leaving the foreground releases the player and restores the guide chrome.
     */
    @Override protected void onStop(){super.onStop();stopVideo();}
    /**
     * Marks the screen dead and its results stale before releasing video and interrupting both
     * executors, so results still in flight fail their checks.
     */
    @Override protected void onDestroy(){alive=false;generation++;ui.removeCallbacks(singlePlaybackBack);stopVideo();jobs.shutdownNow();artworkJobs.shutdownNow();super.onDestroy();}
    /**
     * Menu is consumed on both down and up, and only the release opens PlaylistTestActivity with
     * open_home_guide; CLEAR_TOP with SINGLE_TOP reuses an instance already in the back stack.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e){if(e.getKeyCode()==KeyEvent.KEYCODE_MENU){if(e.getAction()==KeyEvent.ACTION_UP){Intent menu=new Intent(this,PlaylistTestActivity.class);menu.putExtra("open_home_guide",true);menu.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);startActivity(menu);}return true;}return super.dispatchKeyEvent(e);}
}
