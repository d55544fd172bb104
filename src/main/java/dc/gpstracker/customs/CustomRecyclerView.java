/*
 * A single flag set through setScrollable gates both touch entry points. While it is false,
 * onInterceptTouchEvent never claims a gesture from the rows and onTouchEvent consumes nothing, so
 * the list cannot be dragged or flung.
 */
package dc.gpstracker.customs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * RecyclerView whose touch scrolling can be switched off; scrollBy and smoothScrollBy still work
 * while it is off.
 */
public class CustomRecyclerView extends RecyclerView {

    /**
     * Defaults to true, so the view acts as a plain RecyclerView until setScrollable(false) is
     * called.
     */
    private boolean scrollable = true;

    public CustomRecyclerView(Context context) {
        super(context);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The && short-circuits, so with scrolling off the super call never runs and
        // RecyclerView's own drag tracking never sees the gesture.
        return scrollable && super.onTouchEvent(e);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return scrollable && super.onInterceptTouchEvent(e);
    }
}
