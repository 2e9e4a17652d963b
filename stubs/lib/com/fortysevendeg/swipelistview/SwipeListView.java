/*
 * Stand-in for SwipeListView of the SwipeListView library (com.fortysevendeg.swipelistview), which no
 * registry serves. A ListView whose rows hold a back view under a front view (the view with id "front"
 * of the app's package, else the whole row). Dragging a row to the left slides its front view open, up to offsetLeft
 * pixels from the left edge, and shows the back view; a tap reports a click on the front view, or on
 * the back view where the open row shows it. Positions are list positions, headers included.
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SwipeListView extends ListView {

    /**
     * Only the reveal action is defined and used here, so no swipe dismisses a row and onDismiss
     * is never called; the real view also has dismiss, choice and none actions.
     */
    public static final int SWIPE_ACTION_REVEAL = 0;

    private BaseSwipeListViewListener swipeListViewListener;
    private float offsetLeft;
    private final SparseBooleanArray opened = new SparseBooleanArray();
    private final int touchSlop;
    private final int frontId;

    private int downPosition = INVALID_POSITION;
    private float downX;
    private float downY;
    private boolean swiping;
    private boolean scrolling;

    private final DataSetObserver listObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            opened.clear();
            if (swipeListViewListener != null) {
                swipeListViewListener.onListChanged();
            }
        }
    };

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        frontId = getResources().getIdentifier("front", "id", context.getPackageName());
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener swipeListViewListener) {
        this.swipeListViewListener = swipeListViewListener;
    }

    /** Where the front view of an open row stops, in pixels from the list's left edge. */
    public void setOffsetLeft(float offsetLeft) {
        this.offsetLeft = offsetLeft;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        ListAdapter old = getAdapter();
        if (old != null) {
            old.unregisterDataSetObserver(listObserver);
        }
        super.setAdapter(adapter);
        opened.clear();
        if (adapter != null) {
            adapter.registerDataSetObserver(listObserver);
        }
    }

    /** Adapters call this from getView, so a reused row shows the open state of its new position. */
    public void recycle(View convertView, int position) {
        View front = frontOf(convertView);
        if (front != null) {
            front.setTranslationX(opened.get(position) ? -openDistance() : 0);
        }
    }

    public void closeOpenedItems() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (opened.valueAt(i)) {
                close(opened.keyAt(i));
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startTouch(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && checkSwipe(ev)) {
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
                if (checkSwipe(ev)) {
                    View front = frontOf(rowAt(downPosition));
                    float start = opened.get(downPosition) ? -openDistance() : 0;
                    float x = Math.max(-openDistance(), Math.min(0, start + ev.getX() - downX));
                    if (front != null) {
                        front.setTranslationX(x);
                    }
                    if (swipeListViewListener != null) {
                        swipeListViewListener.onMove(downPosition, x);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (swiping) {
                    View front = frontOf(rowAt(downPosition));
                    // Only the distance decides here, measured against half the open distance; the
                    // real view also opens or closes a row on a fast fling.
                    boolean open = front != null && front.getTranslationX() < -openDistance() / 2;
                    if (open) {
                        open(downPosition);
                    } else {
                        close(downPosition);
                    }
                    swiping = false;
                    return true;
                }
                if (!scrolling && downPosition != INVALID_POSITION && swipeListViewListener != null) {
                    if (opened.get(downPosition) && ev.getX() >= offsetLeft) {
                        swipeListViewListener.onClickBackView(downPosition);
                    } else {
                        swipeListViewListener.onClickFrontView(downPosition);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    close(downPosition);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startTouch(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        downPosition = pointToPosition((int) downX, (int) downY);
        swiping = false;
        scrolling = false;
    }

    /** True once a horizontal drag of a row has begun; it then calls onStartOpen once. */
    private boolean checkSwipe(MotionEvent ev) {
        if (swiping) {
            return true;
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (scrolling || downPosition == INVALID_POSITION) {
            return false;
        }
        if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
            scrolling = true;
            return false;
        }
        if (Math.abs(dx) <= touchSlop || frontOf(rowAt(downPosition)) == null
                || (dx > 0 && !opened.get(downPosition))) {
            return false;
        }
        swiping = true;
        if (swipeListViewListener != null) {
            if (opened.get(downPosition)) {
                swipeListViewListener.onStartClose(downPosition, false);
            } else {
                swipeListViewListener.onStartOpen(downPosition, SWIPE_ACTION_REVEAL, false);
            }
        }
        requestDisallowInterceptTouchEvent(true);
        return true;
    }

    /**
     * The front view jumps into place and onOpened follows at once, whereas the real view animates
     * the slide and reports when it ends.
     */
    private void open(int position) {
        View front = frontOf(rowAt(position));
        if (front != null) {
            front.setTranslationX(-openDistance());
        }
        opened.put(position, true);
        if (swipeListViewListener != null) {
            swipeListViewListener.onOpened(position, false);
        }
    }

    /**
     * The row snaps shut at once as well, whereas the real view animates the return first.
     */
    private void close(int position) {
        View front = frontOf(rowAt(position));
        if (front != null) {
            front.setTranslationX(0);
        }
        opened.delete(position);
        if (swipeListViewListener != null) {
            swipeListViewListener.onClosed(position, false);
        }
    }

    private float openDistance() {
        return Math.max(0, getWidth() - offsetLeft);
    }

    private View rowAt(int position) {
        return position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
    }

    private View frontOf(View row) {
        if (row == null) {
            return null;
        }
        View front = frontId != 0 ? row.findViewById(frontId) : null;
        return front != null ? front : row;
    }
}
