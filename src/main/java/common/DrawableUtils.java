package common;

import android.graphics.drawable.Drawable;

public class DrawableUtils {

    /**
     * Drops a pressed or focused state, so a lifted item does not keep its touch highlight. A view
     * without the drawable passes null.
     */
    public static void clearState(Drawable drawable) {
        if (drawable != null)
            drawable.setState(new int[0]);
    }
}
