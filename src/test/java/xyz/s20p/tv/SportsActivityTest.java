package xyz.s20p.tv;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SportsActivityTest {
    @Test public void opensWithRailAndGuide() {
        SportsActivity activity = Robolectric.buildActivity(SportsActivity.class,
                new Intent().putExtra("league", "nba")).setup().get();
        List<String> texts = Screens.texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("LIVE TV", "NFL", "NBA", "NCAAF", "NCAAM", "MLB", "NHL", "Today", "7:00 PM")));
    }
}
