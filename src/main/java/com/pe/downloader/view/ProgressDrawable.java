/*
 * Draws a segmented progress bar with one equal-width slot per download thread. Each slot fills
 * from its left edge by that thread's percent. addThread appends a slot, updateThreadProgress
 * changes one, and refreshThread clears them all. Each of these calls invalidate to trigger a
 * redraw.
 */
package com.pe.downloader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pe.downloader.R;

import java.util.ArrayList;
import java.util.List;

public class ProgressDrawable extends ImageView {
    Paint paint = new Paint();
    /**
     * Kept equal to threadValues.size() by addThread and refreshThread; onDraw uses it as the slot
     * count.
     */
    private int threadCount = 0;
    private int threadWidth;
    private List<Integer> threadValues = new ArrayList<Integer>();

    public ProgressDrawable(Context context) {
        super(context);
    }

    public ProgressDrawable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressDrawable(Context context, AttributeSet attrs, int defStyle) {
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
            if (threadCount > 0) {
                // The slot width comes from integer division. For example, 300 px over 3 threads
                // gives 100 px each, so thread 1 at 50% fills 100 to 150. With 7 threads, 300/7 =
                // 42 px per slot, and the last 6 px stay empty.
                threadWidth = width / threadCount;
                for (int i = 0; i < threadCount; i++) {
                    canvas.drawRect(threadWidth * i, 0, threadWidth * i + threadWidth * threadValues.get(i) / 100, height, paint);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void addThread() {
        threadCount += 1;
        threadValues.add(0);
        invalidate();
    }

    public void addThread(int value) {
        threadCount += 1;
        threadValues.add(value);
        invalidate();
    }

    /**
     * With no slots the value is ignored and the view is only redrawn. An index outside the list
     * throws, and the exception is caught and logged.
     */
    public void updateThreadProgress(int index, int progress) {
        try {
            if (threadValues.size() > 0)
                threadValues.set(index, progress);
            invalidate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes every slot, so onDraw draws nothing until addThread is called again.
     */
    public void refreshThread() {
        threadCount = 0;
        threadValues.clear();
        invalidate();
    }
}
