// Local stand-in for the chip text field library (com.hootsuite.nachos), which no
// package registry serves here; written from the app's calls only.
package com.hootsuite.nachos.chip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

/** Draws its text as a rounded chip, with an optional icon at the left. */
public class ChipSpan extends ReplacementSpan implements Chip {

    private final CharSequence text;
    private final Drawable icon;
    private final Object data;
    private final float pad;
    /**
     * The colours are fixed, since this stub has no setters for them, unlike Nachos, whose
     * ChipSpan lets the background and text colours be changed.
     */
    private final int backgroundColor = 0xFFE0E0E0;
    private final int textColor = 0xDE000000;

    public ChipSpan(Context context, CharSequence text, Drawable icon, Object data) {
        this.text = text == null ? "" : text;
        this.icon = icon;
        this.data = data;
        float density = context == null ? 1f : context.getResources().getDisplayMetrics().density;
        this.pad = 6 * density;
    }

    @Override
    public Object getData() {
        return data;
    }

    public CharSequence getText() {
        return text;
    }

    private int iconSize(Paint paint) {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        return icon == null ? 0 : fm.descent - fm.ascent;
    }

    @Override
    public int getSize(Paint paint, CharSequence t, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        return Math.round(iconSize(paint) + paint.measureText(text, 0, text.length()) + 3 * pad);
    }

    @Override
    public void draw(Canvas canvas, CharSequence t, int start, int end, float x, int top, int y,
            int bottom, Paint paint) {
        int oldColor = paint.getColor();
        float width = getSize(paint, t, start, end, null) - pad;
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(new RectF(x, top, x + width, bottom), pad * 2, pad * 2, paint);
        int size = iconSize(paint);
        if (icon != null) {
            int iconTop = top + (bottom - top - size) / 2;
            icon.setBounds((int) x, iconTop, (int) x + size, iconTop + size);
            icon.draw(canvas);
        }
        paint.setColor(textColor);
        canvas.drawText(text, 0, text.length(), x + size + pad, y, paint);
        paint.setColor(oldColor);
    }
}
