/*
 * Binds a list of file names to rows inflated from db_file_rv_dialog_row, one text view per row. A
 * holder looks up its text view once and is refilled on each bind. A tap on the name text, not on
 * the whole row, passes that name to the listener given to the constructor.
 */
package com.minotor.travelexpense2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class DBFilesRecyclerViewDialogAdapter extends RecyclerView.Adapter<DBFilesRecyclerViewDialogAdapter.DBFileViewHolder> {
    /**
     * The caller's list is kept by reference; getItemCount reads its current size.
     */
    public final List<String> files;
    public final DBFilesRecyclerViewDialogAdapter.OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        void onItemClick(String selectedFile);
    }

    public static class DBFileViewHolder extends RecyclerView.ViewHolder {
        public final TextView fileNameView;

        public DBFileViewHolder(View v) {
            super(v);
            fileNameView = (TextView) v.findViewById(R.id.sd_file_name);
        }

        public void bind(final String selectedFile, final DBFilesRecyclerViewDialogAdapter.OnItemClickListener listener) {
            fileNameView.setText(selectedFile);
            // Each bind replaces the click listener, so a recycled row reports the name it
            // currently shows; only the text view is clickable, so taps elsewhere in the row do
            // nothing.
            fileNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(selectedFile);
                }
            });
        }
    }

    public DBFilesRecyclerViewDialogAdapter(List<String> files, DBFilesRecyclerViewDialogAdapter.OnItemClickListener itemClickListener) {
        this.files = files;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public void onBindViewHolder(DBFileViewHolder holder, int position) {
        holder.bind(files.get(position), itemClickListener);
    }

    @Override
    public DBFilesRecyclerViewDialogAdapter.DBFileViewHolder onCreateViewHolder(
            ViewGroup parent,int ViewType) {

        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row's layout parameters are resolved against it.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.db_file_rv_dialog_row, parent, false);

        return new DBFilesRecyclerViewDialogAdapter.DBFileViewHolder(v);
    }
}
