/*
 * Hosts the reorder grid: it builds a RecyclerView whose adapter is ReorderAdapter wrapped by
 * DragManager, so a long press starts a drag that reorders the activity's contact data. The
 * ReorderContacts activity owns the contact list, and getContacts fetches it. onAttach opens the
 * widget's preferences, which onViewCreated later reads for the photo size. Item clicks travel
 * from the holder to this fragment and on to the activity's ItemClickCallback. removeSelected
 * edits the shared data directly and then refreshes the whole adapter.
 */
package com.syvovo.madcontactsads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import animator.ItemAnimator;
import com.syvovo.madcontactsads.advancedrecyclerview.GridAutoFitLayoutManager;
import common.ReorderableAdapter;
import decoration.ItemDecoration;
import draggable.DragManager;
import utils.WrapperAdapterUtils;

public class ReorderFragment extends Fragment implements ReorderAdapter.ItemClickListener {

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private GridAutoFitLayoutManager mLayoutManager;
    private RecyclerView.Adapter mWrappedAdapter;
    private DragManager mRecyclerViewDragDropManager;
    private ReorderAdapter reorderAdapter;
    private ItemClickCallback callback;
    private SharedPreferences prefs;
    private float density;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reorderrecyclerview, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = null;
        if (context instanceof Activity)
            activity = (Activity) context;
        try {
            // Every item click is forwarded to the host activity, so the host is cast to
            // ItemClickCallback here; a failed cast is rethrown as a new ClassCastException
            // without a message.
            callback = (ItemClickCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException();
        }
        density = getResources().getDisplayMetrics().density;
        // Per-widget preference file, named from the widget id the same way the adapters build it;
        // it must be open before onViewCreated reads photoSize.
        prefs = getActivity().getSharedPreferences("com.example.maddial.preferences" + ReorderContacts.widgetId,
                Context.MODE_PRIVATE);
    }

    @Override
    public void onDestroyView() {
        // The drag manager is released first, before the adapter it wraps is detached and released
        // below.
        if (mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.release();
            mRecyclerViewDragDropManager = null;
        }

        if (mRecyclerView != null) {
            mRecyclerView.setItemAnimator(null);
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }

        if (mWrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);
            mWrappedAdapter = null;
        }
        mAdapter = null;
        mLayoutManager = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        mRecyclerViewDragDropManager.cancelDrag();
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);

        // Column width is the photo size plus 2 dp, in pixels; with density 2 and a 48 dp photo
        // each column is 100 px.
        mLayoutManager = new GridAutoFitLayoutManager(getContext(),
                Math.round((WidgetProvider4x1.photoSizeDp[prefs.getInt("photoSize", 5)] + 2) * density));

        mRecyclerViewDragDropManager = new DragManager();
        mRecyclerViewDragDropManager.setDraggingItemShadowDrawable((NinePatchDrawable) ContextCompat.getDrawable(getContext(),
                R.drawable.material_shadow_z3));
        // A drag starts only after a 250 ms long press, not on a plain move, which leaves taps to
        // the click listener.
        mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
        mRecyclerViewDragDropManager.setInitiateOnMove(false);
        mRecyclerViewDragDropManager.setLongPressTimeout(250);

        reorderAdapter = new ReorderAdapter(getContacts(), getContext(), ReorderContacts.widgetId, this);
        mAdapter = reorderAdapter;

        // The RecyclerView gets this wrapper, not mAdapter; mAdapter is kept for the notify calls
        // below.
        mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(mAdapter);
        // Needs both reorderAdapter and the drag manager, so it has to come after both are built;
        // mode 0 selects move behavior.
        setDragMode(0);

        ItemAnimator animator = new ItemAnimator();

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mWrappedAdapter);
        mRecyclerView.setItemAnimator(animator);
        mRecyclerView.setHasFixedSize(false);

        // Shadows are drawn by an item decoration only on versions before Lollipop.
        if (!isLollipopOrNewer())
            mRecyclerView.addItemDecoration(new ItemDecoration((NinePatchDrawable)
                        ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z1)));

        // Attached last, after the layout manager, adapter and animator are set.
        mRecyclerViewDragDropManager.attachRecyclerView(mRecyclerView);

    }

    private boolean isLollipopOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Drag manager and adapter must agree on the mode, since the adapter chooses move or swap from
     * its own copy.
     */
    public void setDragMode(int dragMode) {
        mRecyclerViewDragDropManager.setItemMoveMode(dragMode);
        reorderAdapter.setDragMode(dragMode);
    }

    @Override
    public void onItemClick(View view, int position, boolean add) {
        // Position and add flag are passed to the activity unchanged.
        callback.onItemClick(view, position, add);
    }

    public interface ItemClickCallback {
        void onItemClick(View view, int position, boolean add);
    }

    public ReorderableAdapter getContacts() {
        // The host must be ReorderContacts; the list belongs to the activity, so changes made here
        // are seen there.
        return ((ReorderContacts) getActivity()).getContactData();
    }

    /**
     * Clears every selected slot. With relocate, each selected item is moved to the last free slot
     * and blanked there; without it, the item is blanked in place.
     */
    public void removeSelected(boolean relocate) {
        ReorderableAdapter contacts = getContacts();
        int itemCount = contacts.getItemCount();
        int replace;
        // keep the preferences entry in the last slot
        if (prefs.getBoolean("noWidgetPrefs", false) ||
                !contacts.getItem(itemCount - 1).getName().equals(getResources().getString(R.string.prefs)))
            replace = itemCount - 1;
        else
            replace = itemCount - 2;
        // Example with relocate: [A*, B, C, Prefs] has replace 2, so A moves to index 2 and is
        // blanked, giving [B, C, blank, Prefs]. Then a-- rechecks index 0, now B. A blanked item
        // is not selected, so the loop ends. When replace is the last index, resetItem also
        // records noWidgetPrefs.
        for (int a = 0; a < itemCount; a++)
            if (contacts.getItem(a).isSelected()) {
                if (relocate) {
                    contacts.moveItem(a, replace);
                    contacts.resetItem(replace);
                    a--;
                } else
                    contacts.resetItem(a);
            }
        notifyDataChanged();
    }

    public void notifyDataChanged() {
        // Full refresh, since relocation can shift many positions at once.
        mAdapter.notifyDataSetChanged();
    }

    public void notifyItemChanged(int position) {
        mAdapter.notifyItemChanged(position);
    }

}
