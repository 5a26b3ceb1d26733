/*
 * Uses RecyclerView's default add, remove, move and change animations unchanged.
 */
package animator;

import androidx.recyclerview.widget.DefaultItemAnimator;

public class ItemAnimator extends DefaultItemAnimator {
}
