package com.dallefen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** Finger gestures for tests: a vertical drag on a view, in pixels from its top. */
public final class Gestures {
    private Gestures() {
    }

    /** Drags from fromY to toY in small moves and lifts the finger. */
    public static void drag(View view, float fromY, float toY) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, fromY);
        for (int step = 1; step <= 10; step++) {
            touch(view, down, MotionEvent.ACTION_MOVE, fromY + (toY - fromY) * step / 10);
        }
        touch(view, down, MotionEvent.ACTION_UP, toY);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, long down, int action, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 10, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
