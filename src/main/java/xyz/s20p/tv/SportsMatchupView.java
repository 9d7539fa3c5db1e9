/*
 * Draws a two-team matchup card on a fixed 1536×1024 design canvas, which onDraw scales uniformly
 * and centers in the view. league decodes a background image from assets and resets the card; show
 * supplies a game with both logos, and clear replaces them with a message. Each frame paints the
 * background, or a drawn rink for NHL when no image loaded. It then adds either a dimmed message
 * or team-colored glows, logos, names and a VS label, with NFL using its own layout. One Paint is
 * shared by every helper, so each resets shader, color and alpha first.
 */
package xyz.s20p.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import java.io.InputStream;
import java.util.Locale;

final class SportsMatchupView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap background, left, right;
    private SportsSchedule.Game game;
    /**
     * When set, team names and the non-NFL VS label use the larger sizes: 43 and 58 instead of 38
     * and 52.
     */
    private boolean compact;
    private String empty = "Loading schedule…";
    private String league = "";

    SportsMatchupView(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    void compact(boolean value) { compact = value; }

    /**
     * value must be non-null because equals is called on it. Repeating the current league does
     * nothing. A missing or undecodable asset leaves background null, and the card always returns
     * to the loading message.
     */
    void league(String value) {
        if (value.equals(league)) return;
        league = value;
        String asset = "nfl".equals(value) ? "nfl_stadium_reference_left" : value + "_background";
        try (InputStream in = getContext().getAssets().open("sports/" + asset + ".png")) {
            background = BitmapFactory.decodeStream(in);
        } catch (Exception e) { background = null; }
        clear("Loading schedule…");
    }

    void clear(String message) {
        game = null; left = null; right = null; empty = message;
        setContentDescription(message); invalidate();
    }

    /**
     * value must be non-null because its league builds the accessibility text. Null bitmaps are
     * allowed and draw a "Logo unavailable" caption.
     */
    void show(SportsSchedule.Game value, Bitmap away, Bitmap home) {
        game = value; left = away; right = home; empty = "";
        setContentDescription(value.league.toUpperCase(Locale.US) + ": " + value.title() + ". " + value.status);
        invalidate();
    }

    /**
     * Expects hex digits without a leading '#'. Anything Color.parseColor rejects falls back to a
     * fixed blue.
     */
    private int color(String hex) {
        try { return Color.parseColor("#" + hex); } catch (Exception e) { return 0xff4488bb; }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a 1920×1080 view gives min(1.25, 1.055) ≈ 1.055, so the card is about 1620 px
        // wide and shifted 150 px right.
        float scale = Math.min(getWidth() / 1536f, getHeight() / 1024f);
        canvas.save(); canvas.translate((getWidth() - scale * 1536f) / 2f, (getHeight() - scale * 1024f) / 2f);
        canvas.scale(scale, scale);
        if (background != null) {
            paint.setAlpha(255); paint.setShader(null);
            canvas.drawBitmap(background, null, new RectF(0, 0, 1536, 1024), paint);
        } else if ("nhl".equals(league)) drawHockeyRink(canvas);

        if (game == null) {
            paint.setColor(0xb9000813); canvas.drawRect(0, 0, 1536, 1024, paint);
            // The restore must come before this early return to balance the save above.
            text(canvas, empty, 768, 535, 44, 1350); canvas.restore(); return;
        }

        glow(canvas, 320, color(game.away.color)); glow(canvas, 1210, color(game.home.color));
        if ("nfl".equals(league)) {
            artwork(canvas, left, new RectF(65, 390, 675, 840));
            artwork(canvas, right, new RectF(861, 390, 1471, 840));
        } else {
            artwork(canvas, left, new RectF(100, 250, 640, 690));
            artwork(canvas, right, new RectF(920, 250, 1460, 690));
        }

        text(canvas, game.away.name.toUpperCase(Locale.US), 338, "nfl".equals(league) ? 915 : 195, compact ? 43 : 38, 630);
        if ("nfl".equals(league)) {
            paint.setColor(0xff43cfff); paint.setShadowLayer(34, 0, 0, 0xff00aaff);
            paint.setTypeface(AppTypeface.arial(getContext(), Typeface.BOLD));
            paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(112);
            canvas.drawText("VS", 768, 645, paint); paint.clearShadowLayer();
        } else text(canvas, "VS", 768, 555, compact ? 58 : 52, 180);
        text(canvas, game.home.name.toUpperCase(Locale.US), 1210, "nfl".equals(league) ? 915 : 195, compact ? 43 : 38, 610);
        if (left == null) text(canvas, "Logo unavailable", 340, 570, 32, 610);
        if (right == null) text(canvas, "Logo unavailable", 1190, 570, 32, 610);
        canvas.restore();
    }


    private void drawHockeyRink(Canvas c) {
        paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(0xff102332); c.drawColor(0xff102332);
        paint.setColor(0xffc4e4ee); c.drawRoundRect(new RectF(75, 120, 1461, 940), 175, 175, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(15); paint.setColor(0xffd53545);
        c.drawRoundRect(new RectF(75, 120, 1461, 940), 175, 175, paint);
        c.drawLine(768, 135, 768, 925, paint); paint.setColor(0xff2474f6); paint.setStrokeWidth(23);
        c.drawLine(520, 135, 520, 925, paint); c.drawLine(1016, 135, 1016, 925, paint);
        paint.setColor(0xffd53545); paint.setStrokeWidth(9); c.drawCircle(768, 530, 140, paint);
        c.drawCircle(315, 360, 65, paint); c.drawCircle(1221, 360, 65, paint);
        c.drawCircle(315, 700, 65, paint); c.drawCircle(1221, 700, 65, paint);
        // A translucent dark layer over the finished rink keeps text and logos readable.
        paint.setStyle(Paint.Style.FILL); paint.setColor(0x9c07121e); c.drawRect(0, 0, 1536, 1024, paint);
    }
    /**
     * Fits the image in the box without distortion and centers it. Example: a 1000×500 image in a
     * 610×450 box gives ratio min(0.61, 0.9) = 0.61, which draws it at 610×305.
     */
    private void artwork(Canvas c, Bitmap image, RectF box) {
        if (image == null) return;
        float ratio = Math.min(box.width() / image.getWidth(), box.height() / image.getHeight());
        float w = image.getWidth() * ratio, h = image.getHeight() * ratio;
        RectF dest = new RectF(box.centerX() - w / 2, box.centerY() - h / 2,
                box.centerX() + w / 2, box.centerY() + h / 2);
        paint.setShader(null); paint.setColor(Color.WHITE); paint.setAlpha(255);
        c.drawBitmap(image, null, dest, paint);
    }

    private void glow(Canvas c, float x, int color) {
        // Keeps the team color's RGB and replaces its alpha. The glow fades from 0x70 at the
        // center through 0x30 halfway to transparent at radius 410, and CLAMP keeps the
        // rectangle's corners past that transparent.
        paint.setShader(new RadialGradient(x, 725, 410,
                new int[]{0x70000000 | (color & 0xffffff), 0x30000000 | (color & 0xffffff), Color.TRANSPARENT},
                new float[]{0, .5f, 1}, Shader.TileMode.CLAMP));
        paint.setAlpha(255); c.drawRect(x - 430, 310, x + 430, 1024, paint); paint.setShader(null);
    }

    private void text(Canvas c, String value, float x, float y, float size, float max) {
        paint.setShader(null); paint.setAlpha(255); paint.setColor(Color.WHITE);
        paint.setTypeface(AppTypeface.arial(getContext(), Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(size);
        // Width grows linearly with text size, so scaling by max over the measured width makes the
        // text fit exactly. Example: size 38 measuring 760 with max 630 becomes 31.5.
        if (paint.measureText(value) > max) paint.setTextSize(size * max / paint.measureText(value));
        paint.setShadowLayer(5, 0, 2, 0xff0863cc); c.drawText(value, x, y, paint); paint.clearShadowLayer();
    }
}
