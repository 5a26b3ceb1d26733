package common;

import android.graphics.Bitmap;

/**
 * The list of items the reorder screen edits, with the position operations the grid needs. It is
 * a data model, not a RecyclerView adapter.
 */
public abstract class ReorderableAdapter {

    public abstract ReorderableItem getItem(int index);

    public abstract int getItemCount();

    public abstract void updateItem(int position, String key, String label, Bitmap photo);

    public abstract void moveItem(int fromPosition, int toPosition);

    public abstract void swapItems(int fromPosition, int toPosition);

    public abstract void setItemCount(int count);

    public abstract void resetItem(int index);

    public static abstract class ReorderableItem {

        public abstract int getId();

        public abstract boolean isSelected();

        public abstract void setSelected(boolean selected);

        public abstract String getKey();

        public abstract String getName();

        public abstract Bitmap getPhoto();

        public abstract int getQuickType();
    }
}
