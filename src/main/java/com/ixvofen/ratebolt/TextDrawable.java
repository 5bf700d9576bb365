/*
 * Fills the drawable's bounds with one colour and draws a text centred on it, recomputing the text
 * size on every draw from the current bounds. The fill colour and text are fixed per instance,
 * while a Builder keeps one text colour so that several drawables with different texts and fill
 * colours can share it. setAlpha and setColorFilter change the paints that draw later calls to
 * draw use.
 */
package com.ixvofen.ratebolt;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Fills its bounds with a colour and draws a short text centred on it, sized to the bounds.
 * Used for the number icons of rating type 2.
 */
class TextDrawable extends Drawable {
    final String text;
    final Paint fillPaint = new Paint();
    final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    TextDrawable(String text, int color, int textColor) {
        this.text = text;
        fillPaint.setColor(color);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        canvas.drawRect(r, fillPaint);
        // The size is half the shorter side, read at draw time, so bounds of 40 by 60 px give 20
        // px text, and empty bounds give size 0.
        textPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        // The baseline is moved down by half the text height so the text sits in the middle.
        float y = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, r.exactCenterX(), y, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the text paint takes the alpha, so the fill keeps the alpha of its own colour.
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        /**
         * Left at 0 unless textColor is called, and colour 0 is fully transparent, so the text
         * would not show.
         */
        int textColor;

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public TextDrawable build(String text, int color) {
            return new TextDrawable(text, color, textColor);
        }
    }
}
