/*
 * Turns raw touch events into tap, scroll and swipe callbacks that subclasses override; the base
 * methods do nothing. Events go to a GestureDetector whose inner listener sets shared flags:
 * onDown clears isScroll and re-arms canSwipe. The first onScroll of a gesture reports a swipe
 * direction and then disarms canSwipe. Later scroll updates, and the release of a gesture that
 * scrolled, go to scroll.
 */
package ru.dalviza.sotalcloud.Utility.View;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SmartOnTouchListener implements View.OnTouchListener {

    private final GestureListener gestureListener;
    private final GestureDetector gestureDetector;

    public SmartOnTouchListener(Context context) {
        this.gestureListener = new GestureListener();
        this.gestureDetector = new GestureDetector(context, gestureListener);
    }

    public void tap(MotionEvent event) {
    }

    public void scroll(MotionEvent event) {
    }

    public void swipeLeft(MotionEvent event1, MotionEvent event2) {
    }

    public void swipeRight(MotionEvent event1, MotionEvent event2) { }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // isScroll is checked before the detector sees this event, so the release of a scrolling
        // gesture calls scroll with the up event.
        if (gestureListener.isScroll) {
            if (event.getAction() == MotionEvent.ACTION_UP) scroll(event);
        }

        // The detector's result is returned, which is true for a gesture it accepted in onDown, so
        // the view keeps receiving that gesture.
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_TIME_THRESHOLD = 200;
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        /**
         * True from onDown until the first onScroll of the gesture.
         */
        private boolean canSwipe;

        /**
         * Package-visible so the enclosing onTouch can read it.
         */
        boolean isScroll;

        @Override
        public boolean onDown(MotionEvent e) {
            isScroll = false;
            canSwipe = true;
            // Returning true here lets the detector go on to report scroll and tap events.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            tap(event);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            isScroll = true;

            if (event2 == null) return true;

            if (canSwipe) {
                // The three-argument checkSwipe always returns false, so this branch runs once per
                // gesture: it reports the swipe, then passes both the down event and the current
                // event to scroll.
                canSwipe = checkSwipe(event1, event2, distanceX);

                if (!canSwipe) {
                    scroll(event1);
                    scroll(event2);
                }
            } else {
                scroll(event2);
            }
            return true;
        }

        private boolean checkSwipe(MotionEvent event1, MotionEvent event2) {
            if (event2.getEventTime() - event1.getEventTime() > SWIPE_TIME_THRESHOLD) return false;
            return !(Math.abs(event2.getY() - event1.getY()) > SWIPE_THRESHOLD);
        }

        private boolean checkSwipe(MotionEvent event1, MotionEvent event2, float distanceX) {
            try {
                // Direction comes from the whole motion since the down event: down at x 50 and now
                // at x 80 gives swipeRight, while an equal or smaller x gives swipeLeft.
                if (event2.getX() - event1.getX() > 0) {
                    // is swipe to right
                    swipeRight(event1, event2);
                } else {
                    // is swipe to left
                    swipeLeft(event1, event2);
                }
            } catch (Exception exception) {
                // Exceptions from the subclass callbacks are printed, and the gesture goes on.
                exception.printStackTrace();
            }

            return false;
        }

    }

}
