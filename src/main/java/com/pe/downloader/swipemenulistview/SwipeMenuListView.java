/*
 * Wraps the given adapter in MenuAdapter, which puts a menu after or before each row and shows it
 * only for openPosition. Touch handling records the down point and treats the gesture as a swipe
 * once horizontal travel passes both the touch slop and the vertical travel. On release it opens
 * or closes the menu of the row where the touch began. Only one row can be open, since a single
 * position is kept; any data change rebuilds the rows, and an invalidation closes the open one.
 */
package com.pe.downloader.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * A ListView whose rows each carry a menu beside them. A horizontal swipe on a row in the set
 * direction opens that row's menu and a swipe back closes it; taps and long presses that are no
 * swipe reach the row's own listeners.
 */
public class SwipeMenuListView extends ListView {
    /**
     * A swipe toward the left opens the menu at the row's right edge.
     */
    public static final int DIRECTION_LEFT = 1;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    /**
     * Any value other than DIRECTION_LEFT places the menu before the row and reverses which swipe
     * opens it.
     */
    private int swipeDirection = DIRECTION_LEFT;
    /**
     * Row whose menu is shown, or INVALID_POSITION when none is.
     */
    private int openPosition = INVALID_POSITION;
    /**
     * Row under the finger at the last down event; the release acts on this row even if the finger
     * has moved onto another.
     */
    private int touchPosition = INVALID_POSITION;
    private float downX, downY;
    private boolean swiping;
    /**
     * System touch slop in pixels; shorter horizontal moves count as taps or scrolls.
     */
    private final int touchSlop;
    private MenuAdapter menuAdapter;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    public void setSwipeDirection(int swipeDirection) {
        this.swipeDirection = swipeDirection;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Every adapter is wrapped, so the list's own adapter is the MenuAdapter, not the one
        // passed in.
        menuAdapter = new MenuAdapter(adapter);
        super.setAdapter(menuAdapter);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The down event is recorded here as well, because a child that consumes it keeps it
            // from reaching onTouchEvent.
            startTouch(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isSwipe(ev)) {
            // Returning true takes the rest of the gesture from the child; later moves and the
            // release arrive in onTouchEvent.
            swiping = true;
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (swiping || isSwipe(ev)) {
                    // On the first swiping move, the ListView gets a cancel so its own press,
                    // scroll and long-press tracking stops and the swipe is not also taken as a
                    // tap.
                    if (!swiping) {
                        swiping = true;
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release that never passed the check while moving is still judged by its total
                // travel.
                if (swiping || isSwipe(ev)) {
                    swiping = false;
                    // Example with the default direction: down at x 300 and up at x 120 is toward
                    // the left, so the menu opens; releasing right of the down point closes that
                    // row if it was open.
                    boolean towardLeft = ev.getX() < downX;
                    setMenuOpen(touchPosition, towardLeft == (swipeDirection == DIRECTION_LEFT));
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startTouch(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        swiping = false;
        // INVALID_POSITION when the touch starts outside every row, which makes setMenuOpen ignore
        // the swipe.
        touchPosition = pointToPosition((int) downX, (int) downY);
    }

    private boolean isSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        // Example with a slop of 16: dx 40 and dy 10 is a swipe, but dx 40 and dy 50 is not, so
        // vertical scrolling keeps working.
        return dx > touchSlop && dx > Math.abs(ev.getY() - downY);
    }

    private void setMenuOpen(int position, boolean open) {
        if (position == INVALID_POSITION || menuAdapter == null) return;
        if (open) {
            // Opening a row replaces the previous one, whose menu is hidden when the rows are
            // rebuilt.
            openPosition = position;
        } else if (openPosition == position) {
            openPosition = INVALID_POSITION;
        }
        // Rows are rebuilt because menu visibility is decided in getView.
        menuAdapter.notifyDataSetChanged();
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * Puts each row of the list's adapter beside its menu, hidden unless that row is open.
     */
    private class MenuAdapter extends BaseAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            // Changes in the wrapped adapter are passed on so the list refreshes; an invalidation
            // also forgets the open row.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    openPosition = INVALID_POSITION;
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // convertView is not reused: the row and the wrapped adapter's view are made fresh on
            // each call, so every row's menu listeners stay tied to its own position.
            LinearLayout row = new LinearLayout(getContext());
            // Width 0 with weight 1 lets the content take all the width the menu leaves over.
            row.addView(adapter.getView(position, null, row),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            final SwipeMenu menu = new SwipeMenu();
            // The creator is called for every row built and is given no position.
            if (menuCreator != null) menuCreator.create(menu);
            LinearLayout menuView = new LinearLayout(getContext());
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                final int index = i;
                View itemView = items.get(i).createView();
                itemView.setOnClickListener(v -> {
                    if (onMenuItemClickListener != null)
                        onMenuItemClickListener.onMenuItemClick(position, menu, index);
                    // Any tap on a menu item closes this row's menu after the listener runs; the
                    // listener's return value is not used.
                    setMenuOpen(position, false);
                });
                menuView.addView(itemView);
            }
            menuView.setVisibility(position == openPosition ? VISIBLE : GONE);
            // For DIRECTION_LEFT, index 1 puts the menu after the content at the right edge;
            // otherwise index 0 puts it before the content.
            row.addView(menuView, swipeDirection == DIRECTION_LEFT ? 1 : 0,
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            return row;
        }
    }
}
