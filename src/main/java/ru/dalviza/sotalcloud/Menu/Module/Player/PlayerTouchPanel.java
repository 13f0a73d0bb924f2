/*
 * A touch layer over the player that decides what each gesture does and delegates all player
 * effects. On ACTION_DOWN it picks one outcome in priority order: close the open top bar, show
 * hidden controls, hand the gesture to the delegate, or hide the controls. needToDispatchEvent
 * carries the hand-off decision to the later move and up events of the same gesture. The hide
 * timer is stopped on down and resumed on up or cancel.
 */
package ru.dalviza.sotalcloud.Menu.Module.Player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class PlayerTouchPanel extends View {

    /**
     * Set only on ACTION_DOWN, and only when the delegate accepts the down event.
     */
    private boolean needToDispatchEvent;

    @NonNull
    public Delegate delegate = new Delegate() {
        @Override
        public boolean isVisible() {
            return false;
        }

        @Override
        public void show() {

        }

        @Override
        public void stopHideTimer() {

        }

        @Override
        public boolean topBarPanelIsOpen() {
            return false;
        }

        @Override
        public void closeTopBarPanel() {

        }

        @Override
        public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
            return false;
        }

        @Override
        public void hide() {

        }

        @Override
        public void resumeHideTimer() {

        }
    };

    public PlayerTouchPanel(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Touches arriving while another window covers this view are discarded by the framework.
        setFilterTouchesWhenObscured(true);

        setupTouchListener();
    }

    public PlayerTouchPanel(Context context) {
        this(context, null);
    }

    public PlayerTouchPanel(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }


    private void setupTouchListener() {
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        handleTouchDown(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        handleTouchMove(event);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        handleTouchUp(event);
                        break;
                    default:
                        break;
                }
                // Every event is consumed, even ignored ones, so the view keeps receiving the rest
                // of each gesture.
                return true;
            }
        });
    }

    private void handleTouchDown(MotionEvent event) {
        // Reset on each new gesture so a previous hand-off does not leak into this one.
        needToDispatchEvent = false;
        delegate.stopHideTimer();
        // For example, if the controls are visible and the top bar is open, only the bar is
        // closed. If the bar is closed and the delegate refuses the event, the controls are
        // hidden.
        if (delegate.topBarPanelIsOpen()) {
            delegate.closeTopBarPanel();
        } else if (!delegate.isVisible()) {
            delegate.show();
        } else if (delegate.dispatchTouchEvent(event)) {
            needToDispatchEvent = true;
        } else {
            delegate.hide();
        }
    }

    private void handleTouchMove(MotionEvent event) {
        if (needToDispatchEvent) {
            delegate.dispatchTouchEvent(event);
        }
    }

    private void handleTouchUp(MotionEvent event) {
        if (needToDispatchEvent) {
            delegate.dispatchTouchEvent(event);
        }
        // The timer resumes after every gesture, whichever branch ran on down.
        delegate.resumeHideTimer();
    }

    public interface Delegate {
        boolean isVisible();

        void show();

        void stopHideTimer();

        boolean topBarPanelIsOpen();

        void closeTopBarPanel();

        boolean dispatchTouchEvent(@NonNull MotionEvent event);

        void hide();

        void resumeHideTimer();
    }
}
