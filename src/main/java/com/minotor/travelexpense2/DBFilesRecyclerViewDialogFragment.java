/*
 * Shows a dialog without a title bar, listing the entries of the app's db folder on external
 * storage, and hands the chosen name to the hosting activity. onCreateView finds the RecyclerView,
 * and loadDbFiles re-reads the folder, sets a grid through updateLayoutManager and installs a new
 * adapter. It runs again on resume and on configuration change, so new files appear and the column
 * count follows orientation. A tap calls the activity's DBFileSelectedListener with the bare file
 * name and dismisses the dialog.
 */
package com.minotor.travelexpense2;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DBFilesRecyclerViewDialogFragment extends DialogFragment {
    public final List<String> dbFileNames = new ArrayList<>();

    public RecyclerView recyclerView;
    public RecyclerView.LayoutManager layoutManager;

    public final void loadDbFiles() {
        // over-write old data
        dbFileNames.clear();

        try {
            // open database directory
            File f = new File(Environment.getExternalStorageDirectory() + File.separator + "com.minotor.travelexpense2" + File.separator + "db");
            if(!f.exists()) {
                f.mkdirs();
            }
            // listFiles returns null if the folder cannot be read, for example when mkdirs failed;
            // the loop then throws, which is caught and logged, leaving the list empty. Entries
            // include subfolders and come in no guaranteed order.
            File[] files = f.listFiles();
            for (File file : files) {
                // Only the name is kept, so the receiver of onDBFileSelected gets no folder path
                // with it.
                dbFileNames.add(file.getName());
            }
        } catch (Exception e) {
            Log.e("FilePicker", e.toString());
        }

        updateLayoutManager();
        recyclerView.setAdapter(new DBFilesRecyclerViewDialogAdapter(dbFileNames, new DBFilesRecyclerViewDialogAdapter.OnItemClickListener() {
            // The cast requires the hosting activity to implement DBFileSelectedListener;
            // otherwise a tap throws ClassCastException.
            public void onItemClick(String selectedFile) {
                ((DBFilesRecyclerViewDialogFragment.DBFileSelectedListener) getActivity()).onDBFileSelected(selectedFile);
                dismiss();
            }
        }));
    }

    public final int getOrientation() {
        return getActivity().getResources().getConfiguration().orientation;
    }

    public final void updateLayoutManager() {
        int firstVisiblePosition = 0;

        // capture the first completely visible item position before changing layoutManager
        if (recyclerView.getLayoutManager() != null) {
            // The cast holds because this method only ever installs a GridLayoutManager; the
            // position is taken before the new manager replaces the old one.
            firstVisiblePosition = ((GridLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        // actually create and update the layout with the new layoutManager
        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            // One column in portrait, two in any other orientation.
            layoutManager = new GridLayoutManager(getActivity(), 1);
        } else {
            layoutManager = new GridLayoutManager(getActivity(), 2);
        }
        recyclerView.setLayoutManager(layoutManager);

        // change scroll position to the previously first completely visible item
        recyclerView.scrollToPosition(firstVisiblePosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        loadDbFiles();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.db_file_rv_dialog_frag,container,false);
        // requestFeature has to run before the window gets its content, so the title is removed
        // here; getDialog() supplies that window, so the fragment has to be shown as a dialog.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // obtain recyclerView
        recyclerView = (RecyclerView) rootView.findViewById(R.id.dbfile_recycler_view);

        loadDbFiles();

        setHasOptionsMenu(true);
        return(rootView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on resume picks up files added while the dialog was paused; on first show this
        // repeats the load done in onCreateView.
        loadDbFiles();
    }

    public interface DBFileSelectedListener {
        void onDBFileSelected(String dbFileName);
    }
}
