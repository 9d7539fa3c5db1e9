/*
 * Draws one of several outline icons, chosen by kind, as thin strokes on a 48 by 44 design grid
 * scaled to the drawable's bounds. draw builds every shape with pen, which takes its alpha from
 * setAlpha and its color filter from setColorFilter. Any kind outside 0 to 5 gets the last shape,
 * two rings with spokes.
 */
package xyz.s20p.tv;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class NavigationIcon extends Drawable {
    final int kind;
    final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);

    NavigationIcon(int kind) {
        this.kind = kind;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Shapes use grid coordinates, so bounds of 96 by 88 give a scale of 2 and the 1.7 stroke
        // becomes 3.4 pixels.
        canvas.scale(getBounds().width() / 48f, getBounds().height() / 44f);
        pen.setStyle(Style.STROKE);
        pen.setStrokeWidth(1.7f);
        // setColor also replaces alpha, so the alpha last set is shifted back into the top byte;
        // for example, alpha 128 yields 0x80bfccdc.
        pen.setColor(pen.getAlpha() << 24 | 0xbfccdc);
        if (kind == 0) {
            Path path = new Path();
            path.moveTo(13f, 21f);
            path.lineTo(24f, 12f);
            path.lineTo(35f, 21f);
            path.moveTo(16f, 19f);
            path.lineTo(16f, 32f);
            path.lineTo(32f, 32f);
            path.lineTo(32f, 19f);
            path.moveTo(21f, 32f);
            path.lineTo(21f, 24f);
            path.lineTo(27f, 24f);
            path.lineTo(27f, 32f);
            canvas.drawPath(path, pen);
        } else if (kind == 1 || kind == 3) {
            // Kinds 1 and 3 share a rounded rectangle on a short stand; kind 1 adds two lines
            // meeting at its top edge, and kind 3 adds a closed triangle inside.
            canvas.drawRoundRect(13f, 13f, 35f, 29f, 2f, 2f, pen);
            canvas.drawLine(20f, 33f, 28f, 33f, pen);
            canvas.drawLine(24f, 29f, 24f, 33f, pen);
            if (kind == 1) {
                canvas.drawLine(20f, 9f, 24f, 13f, pen);
                canvas.drawLine(28f, 9f, 24f, 13f, pen);
            } else {
                Path path = new Path();
                path.moveTo(22f, 17f);
                path.lineTo(28f, 21f);
                path.lineTo(22f, 25f);
                path.close();
                canvas.drawPath(path, pen);
            }
        } else if (kind == 2) {
            canvas.drawCircle(24f, 22f, 10f, pen);
            for (int i = 0; i < 4; i++) {
                // Quarter turns place four small circles 5 units right of, below, left of and
                // above the center.
                double angle = Math.PI * i / 2.0;
                canvas.drawCircle(24f + (float) Math.cos(angle) * 5f, 22f + (float) Math.sin(angle) * 5f, 2f, pen);
            }
            canvas.drawCircle(24f, 22f, 1f, pen);
        } else if (kind == 4) {
            // The arc starts at 40 degrees and sweeps 280, leaving an 80-degree gap on the right
            // side.
            canvas.drawArc(13f, 12f, 35f, 33f, 40f, 280f, false, pen);
            canvas.drawLine(13f, 12f, 13f, 20f, pen);
            canvas.drawLine(13f, 20f, 20f, 20f, pen);
            canvas.drawLine(24f, 16f, 24f, 23f, pen);
            canvas.drawLine(24f, 23f, 29f, 25f, pen);
        } else if (kind == 5) {
            Path path = new Path();
            path.moveTo(24f, 32f);
            path.cubicTo(9f, 22f, 10f, 13f, 18f, 13f);
            path.cubicTo(22f, 13f, 24f, 17f, 24f, 17f);
            path.cubicTo(24f, 17f, 27f, 13f, 31f, 13f);
            path.cubicTo(39f, 13f, 39f, 22f, 24f, 32f);
            canvas.drawPath(path, pen);
        } else {
            canvas.drawCircle(24f, 22f, 6f, pen);
            canvas.drawCircle(24f, 22f, 3f, pen);
            for (int i = 0; i < 8; i++) {
                // Eight spokes at 45-degree steps run from radius 8 to radius 12 around the two
                // rings.
                double angle = Math.PI * i / 4.0;
                canvas.drawLine(24f + (float) Math.cos(angle) * 8f, 22f + (float) Math.sin(angle) * 8f, 24f + (float) Math.cos(angle) * 12f, 22f + (float) Math.sin(angle) * 12f, pen);
            }
        }
        pen.setStyle(Style.FILL);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        pen.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        pen.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        // Strokes leave the rest of the bounds transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
