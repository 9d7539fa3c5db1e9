package xyz.s20p.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): Robolectric is the app's host here. Starts StubServer, points the
 * app at it, signs in to the stub provider as "Use my provider" does (-Dprovider=none skips that),
 * launches -Dscreen (default MainActivity) with -Dextras=key=value,..., runs it a few seconds,
 * follows a screen it hands over to, then writes target/screens/<screen>.png and prints its texts.
 * Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class Launch {
    @Test public void run() throws Exception {
        Stubs.base();
        Application app = RuntimeEnvironment.getApplication();
        if (!"none".equals(System.getProperty("provider"))) Stubs.provider(app);
        String screen = System.getProperty("screen", "MainActivity");
        Intent intent = new Intent(app, Class.forName("xyz.s20p.tv." + screen));
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (!pair.contains("=")) continue;
            String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
            if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
            else if (value.matches("-?\\d+")) intent.putExtra(key, Long.parseLong(value));
            else intent.putExtra(key, value);
        }
        Activity activity = null;
        for (int hops = 0; intent != null && hops < 3; hops++) {
            activity = Robolectric.buildActivity(intent.getComponent() == null ? Activity.class
                    : Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            for (long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 4); System.currentTimeMillis() < end; Thread.sleep(50))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            intent = activity.isFinishing() ? shadowOf(app).getNextStartedActivity() : null;
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + screen + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screen " + activity.getClass().getSimpleName() + " -> " + file + "\n" + String.join("\n", Screens.texts(root)));
    }
}
