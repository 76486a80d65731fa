/*
 * On a down event it records the touched row and its adapter position, and keeps them only if the
 * callback allows swiping that row. It takes over the gesture once the finger has moved further
 * sideways than vertically and past the touch slop; RecyclerView then sends the rest of the
 * gesture to onTouchEvent. That method moves the row with the finger. On release it puts the row
 * back and, if the row moved more than half its width, reports its single position as dismissed
 * left or right.
 */
package hk.torratix.widgets;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets the rows of a RecyclerView be swiped away sideways: the row follows the finger, and let go
 * past half its width it is reported dismissed to the left or to the right; else it slides back.
 */
public class SwipeTouchListener implements RecyclerView.OnItemTouchListener {

    /**
     * canSwipe is asked per adapter position. The dismiss methods receive an array holding the one
     * swiped position.
     */
    public interface SwipeCallback {
        boolean canSwipe(int position);

        void onDismissedBySwipeLeft(RecyclerView recyclerView, int[] reverseSortedPositions);

        void onDismissedBySwipeRight(RecyclerView recyclerView, int[] reverseSortedPositions);
    }

    private final SwipeCallback callback;
    private final int touchSlop;
    private View downView;
    private int downPosition;
    private float downX, downY;

    public SwipeTouchListener(RecyclerView recyclerView, SwipeCallback callback) {
        this.callback = callback;
        // The slop is the distance, scaled for the display, that a finger must travel before the
        // movement counts as a drag.
        touchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            downView = recyclerView.findChildViewUnder(downX, downY);
            // A touch outside any row, or on a row without an adapter position, gives NO_POSITION,
            // and no swipe follows.
            downPosition = downView == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(downView);
            if (downPosition == RecyclerView.NO_POSITION || !callback.canSwipe(downPosition)) {
                downView = null;
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && downView != null) {
            float dx = Math.abs(event.getX() - downX);
            // Vertical scrolls stay with the RecyclerView. For example, a move of 20 sideways and
            // 30 down is not taken over.
            return dx > touchSlop && dx > Math.abs(event.getY() - downY);
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        // Measured from the down point, so the row's offset follows the finger's total movement.
        float dx = event.getX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                downView.setTranslationX(dx);
                break;
            case MotionEvent.ACTION_UP:
                // The row is reset before the callback runs, so a row the callback keeps appears
                // in its place again.
                downView.setTranslationX(0);
                // For a row 400 wide, dx of -250 reports a left dismissal, while dx of 150 only
                // resets the row.
                if (Math.abs(dx) > downView.getWidth() / 2f) {
                    int[] positions = {downPosition};
                    if (dx < 0) {
                        callback.onDismissedBySwipeLeft(recyclerView, positions);
                    } else {
                        callback.onDismissedBySwipeRight(recyclerView, positions);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                downView.setTranslationX(0);
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
