/*
 * Holds the look of one swipe-menu button and builds its ImageView when SwipeMenuListView lays out
 * a row. The setters only store values, and createView reads them on each call, so a later change
 * affects only views built afterwards.
 */
package com.pe.downloader.swipemenulistview;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * One menu button: a background colour, a width in pixels and an icon.
 */
public class SwipeMenuItem {
    private Context context;
    private int background;
    private int width;
    private int icon;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(int colorRes) {
        this.background = colorRes;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setIcon(int drawableRes) {
        this.icon = drawableRes;
    }

    ImageView createView() {
        ImageView view = new ImageView(context);
        view.setBackgroundResource(background);
        view.setImageResource(icon);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Width is in pixels and the height fills the row; a width left at 0 gives a button with
        // no width.
        view.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
        return view;
    }
}
