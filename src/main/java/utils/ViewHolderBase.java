package utils;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A holder that carries its drag state for the adapter's bind. The top bit tells the state is
 * known, 1 that a drag is in progress and 2 that this is the dragged item.
 */
public abstract class ViewHolderBase extends RecyclerView.ViewHolder {

    private int dragStateFlags = 0x80000000;

    public ViewHolderBase(View itemView) {
        super(itemView);
    }

    public int getDragStateFlags() {
        return dragStateFlags;
    }

    public void setDragStateFlags(int flags) {
        dragStateFlags = flags;
    }
}
