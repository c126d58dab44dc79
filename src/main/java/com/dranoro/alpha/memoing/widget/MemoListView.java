/*
 * A ListView that scrolls itself while a drag hovers near its top or bottom edge. On location
 * events onDragEvent starts, switches or stops a runnable that scrolls 10 pixels and reposts
 * itself every 10 ms. mScrollingDirty is the shared switch for that loop: the runnables check it
 * before each step.
 */
package com.dranoro.alpha.memoing.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.widget.ListView;

public class MemoListView extends ListView {
    public boolean mScrollingDirty = false;
    /**
     * The way the running loop scrolls. On a list shorter than the two zones they meet, and the
     * drag can pass from one into the other.
     */
    private boolean mScrollingDown = false;

    public Handler handler = new Handler();

    public MemoListView(Context context) {
        super(context);
    }

    public MemoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchDragEvent(DragEvent event) {
        boolean result = super.dispatchDragEvent(event);

        if (result) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_ENDED:
                    // Clearing the flag here stops any running loop when the drag ends, even if
                    // the last location was inside a scroll zone.
                    mScrollingDirty = false;
                    break;
            }
            // Runs the zone check for each handled event, whichever view in the list received it.
            this.onDragEvent(event);
        }

        return result;
    }


    @Override
    public boolean onDragEvent(DragEvent event) {
        boolean result = false;
        final int viewHeight = this.getHeight();
        final float dragPointY = event.getY();
        // Zones are 200 pixels deep. On a 1000 pixel list, y 150 lies in the top zone and scrolls
        // up, y 850 gives 1000 - 850 = 150 and scrolls down, and y 500 stops scrolling.
        final int topScrollAreaThreshold = 200;
        final int bottomScrollAreaThreshold = 200;
        final int scrollingDelay = 10;
        final int scrollingPixel = 10;

        // New runnable objects are made on every call; each posts itself again only while
        // mScrollingDirty holds.
        final Runnable scrollDownRunnable = new Runnable() {
            @Override
            public void run() {
                if (mScrollingDirty) {
                    MemoListView.this.smoothScrollBy(scrollingPixel, scrollingDelay);
                    handler.postDelayed(this, scrollingDelay);
                }
            }
        };

        final Runnable scrollUpRunnable = new Runnable() {
            @Override
            public void run() {
                if (mScrollingDirty) {
                    MemoListView.this.smoothScrollBy(-scrollingPixel, scrollingDelay);
                    handler.postDelayed(this, scrollingDelay);
                }
            }
        };

        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
            case DragEvent.ACTION_DRAG_ENTERED:
            case DragEvent.ACTION_DRAG_ENDED:
            case DragEvent.ACTION_DRAG_EXITED:
            case DragEvent.ACTION_DROP:
                // Returning true, above all for ACTION_DRAG_STARTED, keeps the view receiving the
                // rest of the drag's events.
                result = true;
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                if (dragPointY < topScrollAreaThreshold) {
                    // Without this guard, every location event would start another self-reposting
                    // runnable. A loop that scrolls the other way is dropped first.
                    if (!mScrollingDirty || mScrollingDown) {
                        // Clears every pending post on the handler, including a loop started by an
                        // earlier call, before the new direction starts.
                        handler.removeCallbacksAndMessages(null);
                        mScrollingDirty = true;
                        mScrollingDown = false;
                        handler.post(scrollUpRunnable);
                    }
                } else if (viewHeight - dragPointY < bottomScrollAreaThreshold) {
                    if (!mScrollingDirty || !mScrollingDown) {
                        handler.removeCallbacksAndMessages(null);
                        mScrollingDirty = true;
                        mScrollingDown = true;
                        handler.post(scrollDownRunnable);
                    }

                } else {
                    // stop
                    handler.removeCallbacks(scrollDownRunnable);
                    handler.removeCallbacks(scrollUpRunnable);
                    // Clearing the flag is what halts a loop already running, since its next run
                    // sees false and posts nothing more.
                    if (mScrollingDirty) {
                        mScrollingDirty = false;
                    }
                }
                result = true;
                break;
        }

        return result;
    }
}
