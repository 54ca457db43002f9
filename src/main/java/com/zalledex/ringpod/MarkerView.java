/*
 * Turns touch and D-pad input on a marker image into calls on one Listener, which decides where
 * the marker goes. A press takes focus and starts a drag; moves and the lift are reported in raw
 * screen coordinates. Arrow keys report left or right steps, and releasing one reports the end of
 * the keyed move, while losing focus reports the marker as idle. The listener must be set before
 * any input arrives, since every handler calls it without a null check.
 */
package com.zalledex.ringpod;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A selection marker: an image that the user drags, or moves with the arrow keys once focused.
 * The moves go to the listener, which places the marker.
 */
public class MarkerView extends ImageView {
    public interface Listener {
        void onMarkerDragStart(MarkerView marker, float x);

        void onMarkerMove(MarkerView marker, float x);

        void onMarkerDragEnd(MarkerView marker);

        void onMarkerTouchEnd(MarkerView marker);

        void onMarkerMoveLeft(MarkerView marker, int step);

        void onMarkerMoveRight(MarkerView marker, int step);

        void onMarkerIdle(MarkerView marker);
    }

    private Listener listener;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Reports raw x positions, since the marker itself moves under the finger.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Focus is taken on press, so the arrow keys act on this marker after it has been
                // touched.
                requestFocus();
                listener.onMarkerDragStart(this, event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onMarkerMove(this, event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.onMarkerDragEnd(this);
                break;
        }
        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * An arrow key moves the marker one pixel, and a held key moves it faster, up to 10 pixels a
     * step.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The repeat count grows while the key is held: the first press moves 1, the fifth repeat
        // moves 6, and from the ninth repeat on every step is 10.
        int step = Math.min(1 + event.getRepeatCount(), 10);
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            listener.onMarkerMoveLeft(this, step);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            listener.onMarkerMoveRight(this, step);
            return true;
        }
        // Other keys keep their normal handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // A key release reports onMarkerTouchEnd, while a finger lift reports onMarkerDragEnd
            // instead.
            listener.onMarkerTouchEnd(this);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (!gainFocus) {
            // Gaining focus reports nothing; only losing it does.
            listener.onMarkerIdle(this);
        }
    }
}
