/*
 * DragManager calls canStartDrag when a long press fires, canDropOver while hovering over a row,
 * onItemMove to move items, and onItemDragFinished once when a drag ends.
 */
package draggable;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Implemented by an adapter whose items DragManager moves.
 */
public interface DraggableItemAdapter<T extends RecyclerView.ViewHolder> {

    void onItemMove(int fromPosition, int toPosition);

    boolean canStartDrag(T holder, int position, int x, int y);

    void onItemDragFinished(int fromPosition, int toPosition, boolean result);

    SwipeReaction getSwipeReaction(T holder, int position);

    void onItemSwiped(int position);

    boolean canDropOver(int fromPosition, int toPosition);
}
