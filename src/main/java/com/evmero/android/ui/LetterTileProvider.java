/*
 * Builds a drawable per letter that fills with one of five colours and draws the letter,
 * upper-cased, in white and centred at half the bounds' height. The colour follows the text's
 * hash, so the same letter always gets the same colour. Callers share one instance through
 * getInstance.
 */
package com.evmero.android.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Badges for contacts without a photo: a solid tile showing the first letter of the name.
 */
public final class LetterTileProvider {

    private static final int[] COLORS = {0xFF1565C0, 0xFF2E7D32, 0xFF6A1B9A, 0xFFC62828, 0xFF00695C};
    private static LetterTileProvider instance;

    public static synchronized LetterTileProvider getInstance() {
        if (instance == null) {
            instance = new LetterTileProvider();
        }
        return instance;
    }

    public Drawable getLetterTile(String letter) {
        // Upper-casing first gives "a" and "A" the same glyph and the same colour.
        final String text = letter.toUpperCase();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The index is the hash's absolute value modulo five. For example, "A" hashes to 65, and
        // 65 % 5 = 0 picks the first colour.
        final int color = COLORS[Math.abs(text.hashCode()) % COLORS.length];
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                canvas.drawColor(color);
                paint.setColor(Color.WHITE);
                paint.setTextAlign(Paint.Align.CENTER);
                // The baseline is shifted from the centre by half of ascent plus descent, where
                // ascent is negative. This puts the middle of the glyph on the bounds' centre
                // line.
                paint.setTextSize(bounds.height() / 2f);
                float baseline = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2;
                canvas.drawText(text, bounds.exactCenterX(), baseline, paint);
            }

            @Override
            public void setAlpha(int alpha) {
                // Alpha and colour filter reach only the text paint; the background colour is
                // drawn by drawColor without them.
                paint.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
                paint.setColorFilter(colorFilter);
            }

            @Override
            public int getOpacity() {
                return PixelFormat.OPAQUE;
            }
        };
    }
}
