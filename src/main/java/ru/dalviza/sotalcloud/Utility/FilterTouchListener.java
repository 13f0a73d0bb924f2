/*
 * Forwards touches to sourceView one gesture at a time and drops new gestures that start too soon.
 * A DOWN is accepted only when no gesture is active and its down time is at least 400 ms after the
 * previous UP or CANCEL. After an UP at 1000 ms, a DOWN at 1300 ms is ignored and one at 1400 ms
 * passes. Later events of a rejected gesture are dropped too, and every event is reported as
 * consumed.
 */
package ru.dalviza.sotalcloud.Utility;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FilterTouchListener implements View.OnTouchListener {
    private long timestamp;
    @Nullable
    private MotionEvent activeEvent;
    @NonNull
    private final View sourceView;

    public FilterTouchListener(@NonNull View sourceView) {
        this.sourceView = sourceView;
    }

    @Override
    public boolean onTouch(View inputView, MotionEvent event) {
        if (activeEvent != null) {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                activeEvent = null;
                timestamp = event.getEventTime();
            }
            sourceView.dispatchTouchEvent(event);
        } else if (activeEvent == null && event.getAction() == MotionEvent.ACTION_DOWN && event.getDownTime() >= timestamp + 400) {
            activeEvent = event;
            sourceView.dispatchTouchEvent(event);
        }

        return true;
    }
}
