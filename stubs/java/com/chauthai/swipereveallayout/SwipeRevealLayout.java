/* Stand-in for swipe-reveal-layout's SwipeRevealLayout: a row of two children, the first the back
 * (secondary) view at the left edge, the second the front (main) view over it. Dragging the front
 * to the right slides it over the back's width (unless the drag is locked); let go past half
 * of it, it opens (the back shows), else it closes. It lays its children out itself, so they may
 * carry any LayoutParams. */
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {

    public interface SwipeListener {
        void onClosed(SwipeRevealLayout view);

        void onOpened(SwipeRevealLayout view);

        void onSlide(SwipeRevealLayout view, float slideOffset);
    }

    public static class SimpleSwipeListener implements SwipeListener {
        @Override
        public void onClosed(SwipeRevealLayout view) {
        }

        @Override
        public void onOpened(SwipeRevealLayout view) {
        }

        @Override
        public void onSlide(SwipeRevealLayout view, float slideOffset) {
        }
    }

    private final int touchSlop;
    private SwipeListener swipeListener;
    private boolean lockDrag, opened, dragging;
    private float downX, downY, downOffset;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = 0, height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthSpec, heightSpec);
            width = Math.max(width, child.getMeasuredWidth());
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(height, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    public void setSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }

    public void setLockDrag(boolean lock) {
        lockDrag = lock;
    }

    public boolean isOpened() {
        return opened;
    }

    public void open(boolean animation) {
        settle(getChildAt(0).getWidth(), animation);
    }

    public void close(boolean animation) {
        settle(0, animation);
    }

    private void settle(float offset, boolean animation) {
        View front = getChildAt(1);
        if (animation) {
            front.animate().translationX(offset);
        } else {
            front.setTranslationX(offset);
        }
        // Here isOpened and onOpened or onClosed change at once, even while an animated settle is
        // still moving the front view, and no onSlide calls come during that animation; the
        // library reports open, close and slide as the main view moves and reaches its end
        // position.
        if (opened != offset > 0) {
            opened = offset > 0;
            if (swipeListener != null) {
                if (opened) {
                    swipeListener.onOpened(this);
                } else {
                    swipeListener.onClosed(this);
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return drag(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        drag(event);
        return !lockDrag || super.onTouchEvent(event);
    }

    /** Follows a horizontal drag of the front view; returns whether one is going on. */
    private boolean drag(MotionEvent event) {
        if (lockDrag) {
            return false;
        }
        View front = getChildAt(1);
        float backWidth = getChildAt(0).getWidth();
        float dx = event.getX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downOffset = front.getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    float offset = Math.max(0, Math.min(backWidth, downOffset + dx));
                    front.setTranslationX(offset);
                    if (swipeListener != null) {
                        swipeListener.onSlide(this, offset / backWidth);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    if (front.getTranslationX() > backWidth / 2) {
                        open(true);
                    } else {
                        close(true);
                    }
                    dragging = false;
                }
                break;
        }
        return dragging;
    }
}
