package utils;

import androidx.recyclerview.widget.RecyclerView;

public class WrapperAdapterUtils {

    /**
     * DragManager hands out the adapter itself rather than a wrapper, so there is nothing to
     * release.
     */
    public static void releaseAll(RecyclerView.Adapter adapter) {
    }
}
