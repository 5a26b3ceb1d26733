package com.syvovo.madcontactsads.advancedrecyclerview;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A grid with as many columns of the given pixel width as fit the RecyclerView, at least one.
 */
public class GridAutoFitLayoutManager extends GridLayoutManager {

    private final int columnWidth;

    public GridAutoFitLayoutManager(Context context, int columnWidth) {
        super(context, 1);
        this.columnWidth = columnWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width > 0)
            setSpanCount(Math.max(1, width / columnWidth));
        super.onLayoutChildren(recycler, state);
    }
}
