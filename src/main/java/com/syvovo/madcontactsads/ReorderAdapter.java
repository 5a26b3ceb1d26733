/*
 * Shows the reorderable contact slots as RecyclerView items and applies drag moves to the shared
 * ReorderableAdapter data. The constructor reads sizes, text color and font size once from the
 * widget's preferences, and every bind reuses them. While an item is dragged, the drag library
 * calls onItemMove, and dragMode picks between shifting items and swapping two slots. A click on a
 * row goes through the static listener with a flag that says whether the slot is empty.
 */
package com.syvovo.madcontactsads;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import common.DrawableUtils;
import common.ReorderableAdapter;
import draggable.DraggableItemAdapter;
import draggable.SwipeReaction;
import utils.ViewHolderBase;

public class ReorderAdapter extends RecyclerView.Adapter<ReorderAdapter.ItemViewHolder>
		implements DraggableItemAdapter<ReorderAdapter.ItemViewHolder> {

	/**
	 * Static so the static ItemViewHolder can read items and report clicks; each constructed
	 * adapter replaces both this and clickListener.
	 */
	private static ReorderableAdapter contacts;
	/**
	 * 0 means move, where the items in between shift; any other value means swap. It is set
	 * through setDragMode.
	 */
	private int dragMode = 0;
	private static ItemClickListener clickListener;
	private int textColor;
	private int photoSize;
	private int quickIconSize;
	private float density;
	private float textSize;

	public ReorderAdapter(ReorderableAdapter adapter, Context context, int widgetId, ItemClickListener listener) {
		contacts = adapter;
		// Stable ids let RecyclerView and the drag library follow an item across moves; the ids
		// come from getItemId.
		setHasStableIds(true);
		clickListener = listener;
		String prefName = "com.example.maddial.preferences" + widgetId;
		SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		density = context.getResources().getDisplayMetrics().density;
		textColor = prefs.getInt("textColorCScreen", 0xffffffff);
		// The stored index (default 5) selects a dp size from photoSizeDp, converted to pixels;
		// with density 2 and a 48 dp entry the photo is 96 px.
		photoSize = Math.round(WidgetProvider4x1.photoSizeDp[prefs.getInt("photoSize", 5)] * density);
		// The quick action badge is 30% of the photo edge, rounded: a 96 px photo gives 28.8, so
		// 29 px.
		quickIconSize = Math.round(photoSize * 0.3f);
        int photoSizeIndex = prefs.getInt("photoSize", 5);
        // Indexed by the same preference, so it needs an entry for every photoSizeDp index; index
        // 5 gives 11 sp.
        final int[] photoFontSizes = {10, 10, 11, 11, 11, 11, 12, 12, 14, 17};
        textSize = photoFontSizes[photoSizeIndex];
	}

	@Override
	public void onBindViewHolder(ReorderAdapter.ItemViewHolder holder, int position) {
		final ReorderableAdapter.ReorderableItem item = contacts.getItem(position);
		// set text name and background color
		if (item.isSelected()) {
			holder.nameView.setBackgroundColor(0xccff0000);
		}else
			holder.nameView.setBackgroundColor(0x00000000);
		holder.nameView.setTextColor(textColor);
		holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		holder.nameView.setText(item.getName());
		// The layout params are changed in place so the photo and badge take the configured square
		// sizes.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.photoView.getLayoutParams();
		params.width = params.height = photoSize;
		holder.photoView.setImageBitmap(item.getPhoto());
		RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) holder.quickView.getLayoutParams();
		params1.width = params1.height = quickIconSize;
		// The item's quick type indexes typeIcons directly, so it must lie within that array.
		holder.quickView.setImageResource(WidgetProvider4x1.typeIcons[item.getQuickType()]);
		// set dragging state background
		final int dragState = holder.getDragStateFlags();

		// Drag backgrounds are set only when the high bit of the drag flags is set. Then bit 2
		// selects the active-drag background and clears the container foreground's state, bit 1
		// selects the dragging background, and otherwise the normal one is used.
		if ((dragState & 0x80000000) != 0) {
			int bgResId;
			if ((dragState & 2) != 0) {
				bgResId = R.drawable.bg_item_dragging_active_state;
				DrawableUtils.clearState(holder.container.getForeground());
			} else if ((dragState & 1) != 0) {
				bgResId = R.drawable.bg_item_dragging_state;
			} else {
				bgResId = R.drawable.bg_item_normal_state;
			}
			holder.container.setBackgroundResource(bgResId);
		}
	}

	@Override
	public ReorderAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		final View v = inflater.inflate(R.layout.reorder_item, parent, false);
		return new ItemViewHolder(v);
	}

	@Override
	public void onItemMove(int fromPosition, int toPosition) {
		// A move onto the same position leaves data and animations untouched.
		if (fromPosition == toPosition) {
			return;
		}
		// A move shifts every item between the two positions, which notifyItemMoved describes; a
		// swap changes two separate positions, so the whole list is refreshed.
		if (dragMode == 0) {
			contacts.moveItem(fromPosition, toPosition);
			notifyItemMoved(fromPosition, toPosition);
		} else {
			contacts.swapItems(fromPosition, toPosition);
			notifyDataSetChanged();
		}
	}

	@Override
	public boolean canStartDrag(ReorderAdapter.ItemViewHolder holder, int position, int x, int y) {
		return true;
	}

	@Override
	public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
	}

	@Override
	public SwipeReaction getSwipeReaction(ReorderAdapter.ItemViewHolder holder, int position) {
		return null;
	}

	@Override
	public void onItemSwiped(int position) {
	}

	@Override
	public int getItemCount() {
		return contacts.getItemCount();
	}

	@Override
	public long getItemId(int position) {
		// Uses the item's own id rather than its position, so the id stays the same after moves.
		return contacts.getItem(position).getId();
	}

	@Override
	public boolean canDropOver(int fromPosition, int toPosition) {
		return true;
	}

	public void setDragMode(int mode) {
		dragMode = mode;
	}

	public static class ItemViewHolder extends ViewHolderBase implements View.OnClickListener {

		public TextView nameView;
		public ImageView photoView;
		public ImageView quickView;
		public FrameLayout container;

		public ItemViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
			container = (FrameLayout) itemView.findViewById(R.id.container);
			nameView = (TextView) itemView.findViewById(R.id.tvContactName);
			photoView = (ImageView) itemView.findViewById(R.id.ivContact);
			quickView = (ImageView) itemView.findViewById(R.id.ivContactQuick);
		}

		@Override
		public void onClick(View v) {
            // Position in this adapter at click time; an item with an empty key is a placeholder
            // slot, so add is true for it.
            int selectedItemPosition = getBindingAdapterPosition();
            if (contacts.getItem(selectedItemPosition) != null) {
                if (contacts.getItem(selectedItemPosition).getKey().equals("")) {
                    clickListener.onItemClick(v, selectedItemPosition, true);
                } else
                    clickListener.onItemClick(v, selectedItemPosition, false);

            }
        }

	}

	/**
	 * Implemented by ReorderFragment, which passes each click on to its activity.
	 */
	public static interface ItemClickListener {
		void onItemClick(View view, int position, boolean add);
	}
}
