package com.caldatro.app.tools;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets the rows of a RecyclerView be swiped away sideways. A row dragged past half its width, or
 * flung, slides out and its adapter position is reported to the callbacks by direction; any other
 * release slides it back. Taps are left to the rows.
 */
public class SwipeDismissTouchListener implements RecyclerView.OnItemTouchListener {

    private final RecyclerView recyclerView;
    private final DismissCallbacks callbacks;
    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    private View downView;
    private int downPosition;
    private float downX, downY;
    private boolean swiping;
    private VelocityTracker velocityTracker;

    public SwipeDismissTouchListener(RecyclerView recyclerView, DismissCallbacks callbacks) {
        this.recyclerView = recyclerView;
        this.callbacks = callbacks;
        ViewConfiguration configuration = ViewConfiguration.get(recyclerView.getContext());
        slop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        animationTime = recyclerView.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                reset();
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    int position = rv.getChildAdapterPosition(child);
                    if (position != RecyclerView.NO_POSITION && callbacks.canDismiss(position)) {
                        downView = child;
                        downPosition = position;
                        downX = e.getRawX();
                        downY = e.getRawY();
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(e);
                    }
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (velocityTracker == null)
                    return false;
                velocityTracker.addMovement(e);
                float deltaX = e.getRawX() - downX;
                // Only a mostly horizontal drag past the touch slop turns into a swipe; anything
                // else stays a scroll or a tap.
                if (Math.abs(deltaX) > slop && Math.abs(e.getRawY() - downY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    rv.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return swiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                reset();
                return false;
            default:
                return false;
        }
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (velocityTracker == null || downView == null)
            return;
        float deltaX = e.getRawX() - downX;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                velocityTracker.addMovement(e);
                downView.setTranslationX(deltaX);
                break;
            case MotionEvent.ACTION_UP:
                velocityTracker.addMovement(e);
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocityX = velocityTracker.getXVelocity();
                float velocityY = velocityTracker.getYVelocity();
                // A fling counts only in the direction of the drag.
                boolean dismiss = Math.abs(deltaX) > downView.getWidth() / 2f
                        || (Math.abs(velocityX) >= minFlingVelocity && Math.abs(velocityY) < Math.abs(velocityX)
                        && (velocityX < 0) == (deltaX < 0));
                if (dismiss)
                    dismiss(downView, downPosition, deltaX > 0);
                else
                    downView.animate().translationX(0).setDuration(animationTime).setListener(null);
                reset();
                break;
            case MotionEvent.ACTION_CANCEL:
                downView.animate().translationX(0).setDuration(animationTime).setListener(null);
                reset();
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /**
     * Slides the row out, then hands its position on. The row is put back in place afterwards,
     * because the RecyclerView reuses it for other items.
     */
    private void dismiss(final View view, final int position, final boolean right) {
        view.animate().translationX(right ? view.getWidth() : -view.getWidth()).setDuration(animationTime)
                .withEndAction(() -> {
                    int[] positions = new int[]{position};
                    if (right)
                        callbacks.onDismissedRight(recyclerView, positions);
                    else
                        callbacks.onDismissedLeft(recyclerView, positions);
                    view.setTranslationX(0);
                });
    }

    private void reset() {
        if (velocityTracker != null)
            velocityTracker.recycle();
        velocityTracker = null;
        downView = null;
        downPosition = RecyclerView.NO_POSITION;
        swiping = false;
    }

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismissedLeft(RecyclerView recyclerView, int[] reverseSortedPositions);

        void onDismissedRight(RecyclerView recyclerView, int[] reverseSortedPositions);
    }
}
