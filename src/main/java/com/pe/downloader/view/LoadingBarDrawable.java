/*
 * Draws a single horizontal progress bar. It fills from the left edge to the given percent of the
 * view's measured width, on top of the normal image drawing.
 */
package com.pe.downloader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pe.downloader.R;

public class LoadingBarDrawable extends ImageView {
    Paint paint = new Paint();
    private int threadWidth;

    private int threadValues = 0;

    public LoadingBarDrawable(Context context) {
        super(context);
    }

    public LoadingBarDrawable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingBarDrawable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStrokeWidth(0);
        paint.setColor(getContext().getResources().getColor(R.color.text_color));
        paint.setStyle(Paint.Style.FILL);
        try {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            threadWidth = width;
            // The width is multiplied before dividing, so integer math keeps small values. For
            // example, a width of 400 at progress 25 gives 400*25/100 = 100 px filled. Progress 0
            // draws nothing.
            canvas.drawRect(0, 0, threadWidth * threadValues / 100, height, paint);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the percent and calls invalidate, so the bar is redrawn with the new value on the
     * next onDraw.
     */
    public void updateThreadProgress(int progress) {
        try {
            this.threadValues = progress;
            invalidate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
