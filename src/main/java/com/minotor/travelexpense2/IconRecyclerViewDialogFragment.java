/*
 * Shows a dialog with a grid of icons read from a resource array. Tapping an icon reports its
 * index in that array to the host activity and closes the dialog. onCreateView obtains the array
 * and finds the RecyclerView, then calls loadIcons, which refills iconItems, puts in a fresh grid
 * layout manager and sets a new adapter. onResume and onConfigurationChanged call loadIcons again.
 * The grid has 6 columns in portrait and 10 otherwise. The host activity must implement
 * IconSelectedListener.
 */
package com.minotor.travelexpense2;

import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class IconRecyclerViewDialogFragment extends DialogFragment {

    public RecyclerView recyclerView;
    public RecyclerView.LayoutManager layoutManager;
    /**
     * One list is reused for every load: loadIcons clears and refills it, then hands it to each
     * new adapter.
     */
    public final List<IconItem> iconItems = new ArrayList<>();
    /**
     * Obtained in onCreateView and recycled in onDestroy; loadIcons reads it, so it may only run
     * between those two calls.
     */
    public TypedArray iconsTypedArray;

    @Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    //=============================================================
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {

        // Load view and hide the dialog title
        View view = inflater.inflate(R.layout.icon_recyclerview_dialog_fragment, container, false);
        // Window features have to be requested before the dialog's content is added, so this is
        // done while the view is being created.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        iconsTypedArray = getResources().obtainTypedArray(R.array.icons_array);
        // Setup recyclerView here
        recyclerView = (RecyclerView) view.findViewById(R.id.icon_recycler_view);

        // loadIcons needs both iconsTypedArray and recyclerView, so it must run after both are
        // assigned.
        loadIcons();
        setHasOptionsMenu(true);
        return view;
    }

//=============================================================
// LOAD ICON METHOD - Loads RecyclerView with icon data from
//                    the drawable resource id's
//=============================================================

    public final void loadIcons() {
    int iconId_RecyclerViewPosition;

    // Clearing avoids duplicates because loadIcons runs again on resume and on configuration
    // change; with 30 icons, two loads without this line would give 60 items.
    iconItems.clear();
    try {
        for (iconId_RecyclerViewPosition = 0; iconId_RecyclerViewPosition < iconsTypedArray.length(); iconId_RecyclerViewPosition++) {
            // getResourceId returns the default 0 for an entry that is not a resource reference,
            // so that IconItem holds 0.
            int iconRes_id = iconsTypedArray.getResourceId(iconId_RecyclerViewPosition, 0);

            // Load array with iconRes_id data
            IconItem iconItem =
                    new IconItem(iconId_RecyclerViewPosition, iconRes_id);
            iconItems.add(iconItem);
        }
    } catch (Exception e) {
        // If an exception occurs, the items added so far stay, the rest are skipped, and the
        // adapter below still shows the partial list.
        Log.e("IconPicker", e.toString());
    }

    // The layout manager is replaced before the adapter is set; updateLayoutManager reads the old
    // manager's scroll position first.
    updateLayoutManager();

    recyclerView.setAdapter(new IconRecyclerViewAdapter(iconItems, new IconRecyclerViewAdapter.OnItemClickListener(){
        @Override
        public void onItemClick(IconItem iconItem){
            //pass selected icon id (int)
           ((IconSelectedListener) getActivity()).onIconSelected((iconItem.getIconItemId()));
           // Dismissal comes after the callback, so the activity gets the id before the dialog
           // closes.
           dismiss();
        }
    }));

    }

//=============================================================
    //Get current configuration (portrait or landscape)
    public final int getOrientation (){
        // Here We fetch the current orientation and return it
        int orientation = getActivity().getResources().getConfiguration().orientation;
        // The value is one of the Configuration.ORIENTATION_ constants.
        return orientation;
    }

//=============================================================
    // Update RecyclerView Layout
    public final void updateLayoutManager () {
        // We save the first visible item in the recycler view
        int firstVisibleItem = 0;
        if (recyclerView.getLayoutManager() != null) {
            // The cast holds because only this method sets a layout manager, and it always sets a
            // GridLayoutManager.
            firstVisibleItem = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
        // If the orientation is portrait
        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait gets 6 columns; every other orientation value falls to the 10-column
            // branch.
            layoutManager = new GridLayoutManager(getActivity(), 6);
        }
        // Otherwise (landscape)
        else {
            layoutManager = new GridLayoutManager(getActivity(), 10);
        }
        // Re-scrolling to the saved item keeps the same icon in view across a column change; for
        // example, item 12 sits in row 2 with 6 columns and in row 1 with 10.
        recyclerView.setLayoutManager(layoutManager);
        // Scroll to the right position
        recyclerView.scrollToPosition(firstVisibleItem);
    }

//=============================================================
@Override
public void onDestroy () {
    super.onDestroy();
    // onCreateView obtains the array again on each show.
    if (iconsTypedArray != null) {
        // The null check covers an onDestroy that arrives without onCreateView ever having
        // obtained the array.
        iconsTypedArray.recycle();
    }
}
//=============================================================
    @Override
    public void onPause(){
        super.onPause();
    }

//=============================================================
    @Override
    public void onResume(){
        super.onResume();
        // Each resume rebuilds the list and the adapter, so the tint preference is read again as
        // rows bind.
        loadIcons();
    }
//=============================================================
    @Override
    public void onConfigurationChanged (Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Orientation may have changed, so loadIcons recomputes the column count through
        // updateLayoutManager.
        loadIcons();
    }
//=============================================================
// INTERFACE METHODS
//=============================================================
    // Interface Method to pass int data back to the hosting activity
    public interface IconSelectedListener {
        /**
         * iconId is the icon's position in the icons array, not its drawable resource id.
         */
        void onIconSelected (int iconId);
    }
//=============================================================
}
