/*
 * Turns a long press on a row into an ItemTouchHelper drag and reports moves and the drop to the
 * adapter through DraggableItemAdapter. attachRecyclerView installs a touch listener that times
 * the press and a helper whose callback follows the drag; createWrappedAdapter must be called
 * before any drag, because both the start check and the callback use the adapter it stores.
 * fromPosition and toPosition are shared by the callback, cancelDrag and clearView: a drag start
 * sets both, moves and hovering update toPosition, and clearView reports the pair and resets
 * fromPosition. release undoes attachRecyclerView.
 */
package draggable;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import utils.ViewHolderBase;

/**
 * Drag and drop of a RecyclerView's items on top of ItemTouchHelper. A long press starts the drag.
 * Move mode 0 shifts the items live as the dragged one passes them; mode 1 swaps the dragged item
 * with the one it is dropped on, once at the drop.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class DragManager {

    // Drawn under the dragged item while the finger holds it; no shadow when null.
    private NinePatchDrawable shadowDrawable;
    private boolean initiateOnLongPress;
    // Defaults to the system long-press timeout, in milliseconds.
    private int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    // 0 moves items live in onMove; any other value makes a single move at the drop.
    private int itemMoveMode;
    private RecyclerView.Adapter adapter;
    private DraggableItemAdapter draggableAdapter;
    private RecyclerView recyclerView;
    private ItemTouchHelper touchHelper;
    // Pixels the finger may wander before a pending long press is dropped, scaled for the display.
    private int touchSlop;
    // Holder under the finger at the last down that scheduled startDrag.
    private RecyclerView.ViewHolder pressedHolder;
    private float downX, downY;
    // True once a drag has started for the current press; every down resets it.
    private boolean dragStarted;
    // fromPosition is NO_POSITION while no drag is waiting to be reported; toPosition holds the
    // latest drop target.
    private int fromPosition = RecyclerView.NO_POSITION, toPosition;

    public void setDraggingItemShadowDrawable(NinePatchDrawable drawable) {
        shadowDrawable = drawable;
    }

    public void setInitiateOnLongPress(boolean initiateOnLongPress) {
        this.initiateOnLongPress = initiateOnLongPress;
    }

    /**
     * There is no drag handle, so a drag never starts from a move alone.
     */
    public void setInitiateOnMove(boolean initiateOnMove) {
    }

    public void setLongPressTimeout(int timeout) {
        longPressTimeout = timeout;
    }

    public void setItemMoveMode(int mode) {
        itemMoveMode = mode;
    }

    /**
     * The adapter is used as it is; it must implement DraggableItemAdapter.
     */
    public RecyclerView.Adapter createWrappedAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        draggableAdapter = (DraggableItemAdapter) adapter;
        return adapter;
    }

    public void attachRecyclerView(RecyclerView rv) {
        recyclerView = rv;
        // Slop comes from the RecyclerView's own context, so it matches the display density.
        touchSlop = ViewConfiguration.get(rv.getContext()).getScaledTouchSlop();
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(rv);
        rv.addOnItemTouchListener(longPressListener);
    }

    /**
     * A cancel event ends a running drag and a pending long press. A cancelled swap is not made.
     */
    public void cancelDrag() {
        if (recyclerView == null)
            return;
        // clearView then reports a drag that ends where it began, so in modes other than 0 no move
        // is made, and in mode 0 the moves already made in onMove stay.
        toPosition = fromPosition;
        long now = SystemClock.uptimeMillis();
        // A synthetic cancel goes through the RecyclerView's normal dispatch, so the helper and
        // the long-press listener both receive it; the event is recycled afterwards.
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        recyclerView.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    public void release() {
        if (recyclerView != null) {
            // Drops a pending start so it cannot run after the holder and helper are cleared
            // below.
            recyclerView.removeCallbacks(startDrag);
            recyclerView.removeOnItemTouchListener(longPressListener);
            touchHelper.attachToRecyclerView(null);
        }
        recyclerView = null;
        touchHelper = null;
        adapter = null;
        draggableAdapter = null;
        pressedHolder = null;
    }

    // Rebinds the holder so the adapter applies the background of its new drag state.
    private void setDragState(RecyclerView.ViewHolder holder, int flags) {
        ((ViewHolderBase) holder).setDragStateFlags(flags);
        adapter.onBindViewHolder(holder, holder.getBindingAdapterPosition());
    }

    // Runs after the timeout. The press point is passed relative to the item's top-left: a down at
    // (130, 420) on an item with left 100 and top 400 gives (30, 20). Only if the adapter accepts
    // does the helper start dragging and dragStarted become true.
    private final Runnable startDrag = new Runnable() {
        @Override
        public void run() {
            View item = pressedHolder.itemView;
            if (draggableAdapter.canStartDrag(pressedHolder, pressedHolder.getBindingAdapterPosition(),
                    (int) (downX - item.getLeft()), (int) (downY - item.getTop()))) {
                touchHelper.startDrag(pressedHolder);
                dragStarted = true;
            }
        }
    };

    // Starts the drag once a press has stayed within the touch slop for the long press timeout.
    // Releasing a press that started a drag is no tap on the item.
    private final RecyclerView.OnItemTouchListener longPressListener = new RecyclerView.SimpleOnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // On a down, startDrag is scheduled only if long press is enabled and a row lies under
            // the finger. Any other action except a move, or a move farther from the down point
            // than the slop, cancels the pending start: with slop 8, a move of (6, 6) is 8.49 px
            // away and cancels it.
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                dragStarted = false;
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                if (initiateOnLongPress && child != null) {
                    pressedHolder = rv.getChildViewHolder(child);
                    downX = e.getX();
                    downY = e.getY();
                    rv.postDelayed(startDrag, longPressTimeout);
                }
            } else if (action != MotionEvent.ACTION_MOVE
                    || Math.hypot(e.getX() - downX, e.getY() - downY) > touchSlop)
                rv.removeCallbacks(startDrag);
            return action == MotionEvent.ACTION_UP && dragStarted;
        }
    };

    private final ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder holder) {
            // Drags may go in any direction; the swipe flags are 0, so the helper never swipes.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN
                    | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // The helper's own long press stays off, so drags start only from the listener, which
            // honours the timeout and canStartDrag.
            return false;
        }

        @Override
        public boolean canDropOver(RecyclerView rv, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
            return draggableAdapter.canDropOver(current.getBindingAdapterPosition(),
                    target.getBindingAdapterPosition());
        }

        @Override
        public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
            // toPosition always follows the latest target. In mode 0 the adapter moves the item at
            // once and true tells the helper the move was made; in other modes false leaves the
            // items in place until the drop.
            toPosition = target.getBindingAdapterPosition();
            if (itemMoveMode != 0)
                return false;
            draggableAdapter.onItemMove(holder.getBindingAdapterPosition(), toPosition);
            return true;
        }

        // With swipe flags of 0 the helper has no swipe to report here.
        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
            super.onSelectedChanged(holder, actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                // Both positions start at the dragged item's place, and the holder is rebound as
                // known, drag in progress and dragged item, the three bits of 0x80000003 per
                // ViewHolderBase.
                fromPosition = toPosition = holder.getBindingAdapterPosition();
                setDragState(holder, 0x80000003);
            }
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView rv, RecyclerView.ViewHolder holder, float dX, float dY,
                int actionState, boolean isCurrentlyActive) {
            View item = holder.itemView;
            // Only while the finger holds the item. For an item 200 by 100 px, an offset of (90,
            // 40) is under half in both axes, so the target resets to the item's current place;
            // (110, 40) keeps the last target.
            if (isCurrentlyActive) {
                // Back over its own place, the item is dropped where it is.
                if (Math.abs(dX) < item.getWidth() / 2f && Math.abs(dY) < item.getHeight() / 2f)
                    toPosition = holder.getBindingAdapterPosition();
                if (shadowDrawable != null) {
                    Rect padding = new Rect();
                    shadowDrawable.getPadding(padding);
                    // The shadow covers the item's translated bounds grown by the nine-patch's
                    // padding on each side.
                    shadowDrawable.setBounds((int) (item.getLeft() + dX) - padding.left,
                            (int) (item.getTop() + dY) - padding.top,
                            (int) (item.getRight() + dX) + padding.right,
                            (int) (item.getBottom() + dY) + padding.bottom);
                    shadowDrawable.draw(c);
                }
            }
            super.onChildDraw(c, rv, holder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void clearView(RecyclerView rv, RecyclerView.ViewHolder holder) {
            super.clearView(rv, holder);
            // Detaching may report the same drop again; it is applied once.
            if (fromPosition == RecyclerView.NO_POSITION)
                return;
            // The holder is rebound as known with no drag. In modes other than 0 the single move
            // from start to final target happens now, then onItemDragFinished always reports true;
            // clearing fromPosition turns a repeated call into a no-op.
            setDragState(holder, 0x80000000);
            if (itemMoveMode != 0)
                draggableAdapter.onItemMove(fromPosition, toPosition);
            draggableAdapter.onItemDragFinished(fromPosition, toPosition, true);
            fromPosition = RecyclerView.NO_POSITION;
        }
    };
}
