// Stand-in for the SlidingLayer widget: a FrameLayout layer that opens (shown) and closes
// (hidden), sliding in from the side it sticks to when asked to be smooth, and tells its
// OnInteractListener. With close-on-tap enabled, a tap on the open layer that no child takes
// closes it. Closed at start.
package com.slidinglayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SlidingLayer extends FrameLayout {

    public static final int STICK_TO_RIGHT = -1;
    public static final int STICK_TO_LEFT = -2;
    public static final int STICK_TO_BOTTOM = -3;
    public static final int STICK_TO_TOP = -4;

    public interface OnInteractListener {
        void onOpen();

        void onClose();

        void onOpened();

        void onClosed();
    }

    private static final long ANIMATION_MS = 250;

    private boolean opened;
    private boolean closeOnTapEnabled;
    private int stickTo = STICK_TO_RIGHT;
    private OnInteractListener listener;

    public SlidingLayer(Context context) {
        this(context, null);
    }

    public SlidingLayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setVisibility(INVISIBLE);
    }

    public void setStickTo(int stickTo) {
        this.stickTo = stickTo;
    }

    public void setCloseOnTapEnabled(boolean enabled) {
        closeOnTapEnabled = enabled;
    }

    public void setOnInteractListener(OnInteractListener listener) {
        this.listener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    public void openLayer(boolean smooth) {
        if (opened) return;
        opened = true;
        if (listener != null) listener.onOpen();
        setVisibility(VISIBLE);
        animate().cancel();
        if (smooth) {
            setOffscreen();
            animate().translationX(0).translationY(0).setDuration(ANIMATION_MS);
        } else {
            setTranslationX(0);
            setTranslationY(0);
        }
        if (listener != null) listener.onOpened();
    }

    public void closeLayer(boolean smooth) {
        if (!opened) return;
        opened = false;
        if (listener != null) listener.onClose();
        animate().cancel();
        setTranslationX(0);
        setTranslationY(0);
        setVisibility(INVISIBLE);
        if (listener != null) listener.onClosed();
    }

    /** Moves the layer just past the edge it sticks to, where a smooth opening starts. */
    private void setOffscreen() {
        int w = getWidth(), h = getHeight();
        setTranslationX(stickTo == STICK_TO_RIGHT ? w : stickTo == STICK_TO_LEFT ? -w : 0);
        setTranslationY(stickTo == STICK_TO_BOTTOM ? h : stickTo == STICK_TO_TOP ? -h : 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!opened) return false;
        if (closeOnTapEnabled && event.getActionMasked() == MotionEvent.ACTION_UP) closeLayer(true);
        // An open layer keeps touches from falling through to what lies under it.
        return true;
    }
}
