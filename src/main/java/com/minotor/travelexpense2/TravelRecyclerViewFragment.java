/*
 * Shows every stored travel in a grid of two columns in portrait and three in landscape, opens the
 * editor for a tapped travel, and deletes selected travels through a contextual action mode.
 * Touches on the list go to a gesture detector. A long press starts the action mode and selects
 * the pressed card. A confirmed tap goes to onClick, which either toggles selection while the mode
 * is active or opens the editor. loadTravels rereads the travel table into the shared list and
 * attaches a new adapter whenever the view is created, resumed or reconfigured. The database
 * adapters are opened in onCreateView and closed in onDestroy.
 */
package com.minotor.travelexpense2;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.FabScrollListener;

public class TravelRecyclerViewFragment extends Fragment implements RecyclerView.OnItemTouchListener, View.OnClickListener {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private GestureDetectorCompat gestureDetector;
    private TravelDBAdapter travelDbAdapter;
    private TransactionsDBAdapter transactionsDbAdapter;
    private TravelRecyclerViewAdapter adapter;

    private FloatingActionButton fab;

    /**
     * Non-null exactly while the contextual action bar is shown. Long presses, taps and
     * toggleSelection all depend on it.
     */
    private ActionMode actionMode;

    /**
     * The same list object is handed to every new adapter. loadTravels clears and refills it, and
     * onClick indexes it by adapter position.
     */
    private List<TravelItem> travelItems = new ArrayList<>();

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.actions_menu, menu);
            return true;
        }

        // Hides the action_native entry, so only the other actions from actions_menu appear during
        // selection.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            menu.findItem(R.id.action_native).setVisible(false);
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    if (adapter.getSelectedItemCount() > 0) {
                        new AlertDialog.Builder(getActivity())
                                .setIcon(R.drawable.ic_warning_red_24dp)
                                .setTitle(getActivity().getString(R.string.alert))
                                .setMessage(getActivity().getString(R.string.deleteConfirmation))
                                .setPositiveButton(getActivity().getString(R.string.yes),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Positions are read before any row is removed. The
                                                // list is only reloaded after the loop, so every
                                                // position still maps to the travel the user
                                                // selected.
                                                List<Integer> selectedItems = adapter.getSelectedItems();
                                                for (int i=0; i<selectedItems.size(); i++) {
                                                    long travelId = adapter.getTravelItem(selectedItems.get(i)).getTravelId();
                                                    deleteImage(adapter.getTravelItem(selectedItems.get(i)));
                                                    // delete transactions first.
                                                    deleteTransactions(travelId);
                                                    // finally delete the travel.
                                                    deleteTravel(travelId);
                                                }
                                                // After deleting, the ongoing travel becomes the
                                                // first remaining travel in cursor order, or 0 when
                                                // none remain. Each queryTravels call opens its own
                                                // database connection.
                                                if (queryTravels().size() > 0) {
                                                    saveOngoingTravelId(queryTravels().get(0).getTravelId());
                                                } else {
                                                    saveOngoingTravelId(0);
                                                }

                                                loadTravels();
                                                fab.show();

                                                // finish() runs onDestroyActionMode, which sets
                                                // actionMode to null and clears the selections, so
                                                // it must come after the loop has used them.
                                                actionMode.finish();
                                                adapter.notifyDataSetChanged();
                                                ((MainActivity)getActivity()).getSupportActionBar().show();
                                            }
                                        })
                                .setNegativeButton(getActivity().getString(R.string.cancel), null)
                                .show();
                    } else {
                        Snackbar.make(getActivity().findViewById(android.R.id.content),
                                getString(R.string.no_items_selected), Snackbar.LENGTH_LONG).show();
                    }
                    break;
                default:
                    // Any item other than delete is reported as not handled.
                    return false;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ending the mode by any route (the back button, deletion, onPause or losing
            // visibility) clears the selection here.
            actionMode = null;
            adapter.clearSelections();
            ((MainActivity)getActivity()).getSupportActionBar().show();
        }
    };

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Every event is fed to the detector, but false is returned so the RecyclerView keeps
        // scrolling and the touch is not taken over.
        gestureDetector.onTouchEvent(e);

        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloading rebuilds the layout manager, so the column count follows the new orientation.
        loadTravels();
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public void onLongPress(MotionEvent e) {
            View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
            // While an action mode is active, long presses are ignored. Further selection happens
            // through taps in onClick. A press on no card starts nothing.
            if (actionMode != null || view == null) {
                return;
            }

            // Start the CAB using the ActionMode.Callback defined above
            ((MainActivity)getActivity()).getSupportActionBar().hide();
            actionMode = ((MainActivity)getActivity()).startSupportActionMode(actionModeCallback);
            int idx = recyclerView.getChildAdapterPosition(view);
            toggleSelection(idx);
            super.onLongPress(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            View view = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
            if (view != null) {
               // onClick only acts when the view under the tap is the card root with id
               // cv_container.
               onClick(view);
            }

            return super.onSingleTapConfirmed(motionEvent);
        }
    }
    
    /**
     * Clears the shared list, fills it from a cursor over the travel table, rebuilds the layout
     * manager, then attaches a new adapter. On an SQLException the stack trace is printed and the
     * list keeps whatever rows were read before the failure.
     */
    private void loadTravels() {
        travelItems.clear();

        Cursor c = null;
        try {
            c = travelDbAdapter.getAllTravel();
            if (c != null && c.moveToFirst()) {
                do {
                    long id = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID));
                    String title = c.getString(c.getColumnIndexOrThrow("topic"));
                    String imagePath = c.getString(c.getColumnIndexOrThrow("image_path"));

                    TravelItem item = new TravelItem(id, imagePath, title);
                    travelItems.add(item);
                } while (c.moveToNext());
            }
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // The layout manager is replaced before the adapter, so the new adapter lays out with the
        // correct column count.
        updateLayoutManager();

        // Attach a fresh adapter for the loaded items.
        adapter = new TravelRecyclerViewAdapter(getActivity(), travelItems);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Uses a separately opened TravelDBAdapter that is closed afterwards. It returns a new list
     * and leaves the fragment's shared list untouched.
     */
    private List<TravelItem> queryTravels() {
        List<TravelItem> travelTopics = new ArrayList<>();

        TravelDBAdapter travelDbAdapter = new TravelDBAdapter(getActivity());
        travelDbAdapter.open();
        Cursor c = null;
        try {
            c = travelDbAdapter.getAllTravel();
            if (c != null && c.moveToFirst()) {
                do {
                    long id = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID));
                    String title = c.getString(c.getColumnIndexOrThrow("topic"));
                    String imagePath = c.getString(c.getColumnIndexOrThrow("image_path"));

                    TravelItem item = new TravelItem(id, imagePath, title);
                    travelTopics.add(item);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        travelDbAdapter.close();

        return travelTopics;
    }

    private int getOrientation() {
        return getActivity().getResources().getConfiguration().orientation;
    }

    private void requestStoragePermission() {
        // Asks only when read access is not yet granted. When the system says a rationale should
        // be shown, the request is made from the dialog's OK button instead. 123 is the request
        // code.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showConfirmDialog("You need to allow write external storage", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(getActivity(), new
                                String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
                    }
                });
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
            }
        }
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(msg)
                .setPositiveButton("OK", listener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Keeps the first fully visible position across the swap of layout managers. The cast holds
     * because this method only ever installs GridLayoutManager instances.
     */
    private void updateLayoutManager() {
        int firstIndex = 0;
        // On the first load there is no layout manager yet, so the list starts at position 0.
        if (recyclerView.getLayoutManager() != null) {
            firstIndex = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            layoutManager = new GridLayoutManager(getActivity(), 2);
        } else {
            layoutManager = new GridLayoutManager(getActivity(), 3);
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(firstIndex);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stored in the private preferences file TRAVELEXPENSE2_INFO under OngoingTravelId. The delete
     * path writes 0 when no travel is left.
     */
    private void saveOngoingTravelId(long id) {
        SharedPreferences settings = getActivity().getSharedPreferences("TRAVELEXPENSE2_INFO", Context.MODE_PRIVATE);
        settings.edit()
                .putLong("OngoingTravelId", id)
                .apply();
    }

    /**
     * The SQLException is printed and swallowed, so the delete loop goes on with the next travel.
     */
    private void deleteTravel(long travelId) {
        try {
            travelDbAdapter.deleteTravel(travelId);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
    }

    /**
     * Called before deleteTravel for the same id, so a travel's transactions are removed before
     * the travel row itself.
     */
    private void deleteTransactions(long travelId) {
        try {
            transactionsDbAdapter.deleteTravelTransactions(travelId);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
    }

    /**
     * Toggles the row, then sets the mode title to the new count, for example "2 " followed by the
     * selected string. It needs a non-null actionMode.
     */
    private void toggleSelection(int index) {
        adapter.toggleSelection(index);
        String title = String.valueOf(adapter.getSelectedItemCount())
                + " " + getActivity().getResources().getString(R.string.selected);
        actionMode.setTitle(title);
    }

    private void deleteImage(TravelItem travelItem) {
        try {
            // A null image path makes the File constructor throw a NullPointerException, which the
            // catch below absorbs, so travels without a photo still get deleted.
            File previousFile = new File(travelItem.getImagePath());
            if (previousFile.delete()) {
                Snackbar.make(getActivity().findViewById(android.R.id.content), "deleted", Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @TargetApi(21)
    public void onClick(View v) {
        if (v.getId() == R.id.cv_container) {
            int idx = recyclerView.getChildAdapterPosition(v);
            if (actionMode != null) {
                toggleSelection(idx);
            } else {
                // The travel id is sent as the "_id" extra. The FAB starts the same editor with no
                // extra.
                long id = travelItems.get(idx).getTravelId();
                Intent intent = new Intent(getActivity(), TravelEditorActivity.class);
                intent.putExtra("_id", id);
                getActivity().startActivity(intent);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.travel_recyclerview_frag, container, false);

        recyclerView = v.findViewById(R.id.recycler_view);
        recyclerView.addOnItemTouchListener(this);
        gestureDetector = new GestureDetectorCompat(getActivity(), new GestureListener());
        // Both DB adapters stay open for the fragment's lifetime and are closed in onDestroy.
        // Those opened for an earlier view of this fragment are closed before being replaced.
        if (travelDbAdapter != null) travelDbAdapter.close();
        if (transactionsDbAdapter != null) transactionsDbAdapter.close();
        travelDbAdapter = new TravelDBAdapter(getActivity());
        travelDbAdapter.open();
        transactionsDbAdapter = new TransactionsDBAdapter(getActivity());
        transactionsDbAdapter.open();
        loadTravels();

        setHasOptionsMenu(true);

        // The listener reads fab only when scrolling happens, and by then fab has been assigned
        // further down.
        recyclerView.addOnScrollListener(new FabScrollListener() {
            @Override
            public void onHide() {
                fab.hide();
            }

            @Override
            public void onShow() {
                fab.show();
            }
        });
        fab = v.findViewById(R.id.fab_new);
        fab.show();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TravelEditorActivity.class);
                getActivity().startActivity(intent);
            }
        });

        // Runs on every view creation, but only asks while the permission is missing.
        requestStoragePermission();

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (travelDbAdapter != null) {
            travelDbAdapter.close();
        }
        if (transactionsDbAdapter != null) {
            transactionsDbAdapter.close();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Finishing the mode on pause clears the selection through onDestroyActionMode.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on resume shows travels that were added or edited in the editor activity.
        loadTravels();
        fab.show();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The mode is ended once the fragment stops being visible to the user, so no selection
        // stays active on a page the user cannot see.
        if (actionMode != null && !isVisibleToUser) {
            actionMode.finish();
        }
    }
}
