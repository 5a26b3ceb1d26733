package decoration;

import android.graphics.drawable.NinePatchDrawable;

/**
 * Item shadows before API 21. The app's minimum is 21, so nothing is drawn.
 */
public class ItemDecoration extends androidx.recyclerview.widget.RecyclerView.ItemDecoration {

    public ItemDecoration(NinePatchDrawable shadow) {
    }
}
