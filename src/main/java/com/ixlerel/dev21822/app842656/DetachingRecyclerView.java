/*
 * RecyclerView that lets go of its adapter when it leaves the window. The constructors pass
 * straight through to RecyclerView, so it can be built in code or inflated from XML. After the
 * normal detach work, it swaps in a null adapter so the detached list holds none.
 */
package com.ixlerel.dev21822.app842656;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // The superclass detach runs first, so RecyclerView finishes its own teardown before the
        // adapter is swapped out.
        super.onDetachedFromWindow();

        // Drop the adapter and recycle its views once detached
        swapAdapter(null, true);
    }
}
