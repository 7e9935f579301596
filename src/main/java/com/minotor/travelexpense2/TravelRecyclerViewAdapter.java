/*
 * Binds a list of travel items to grid rows that show a square thumbnail and a topic, and tracks
 * which rows are selected. The row holder caches the two views. onBindViewHolder sizes the
 * thumbnail from the screen, then either loads the image file through Picasso or shows a frame
 * drawable, and marks the row activated when its position is selected. Selection is kept by
 * adapter position in one SparseBooleanArray, which the toggle, query and clear methods share.
 * Each change notifies the RecyclerView so the affected rows rebind.
 */
package com.minotor.travelexpense2;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TravelRecyclerViewAdapter extends RecyclerView.Adapter<TravelRecyclerViewAdapter.TravelListRowHolder> {
    private Context context;
    private List<TravelItem> travelItems;
    private View contentView;
    /**
     * Holds only true values, because deselecting deletes the key, so size() is the number of
     * selected rows.
     */
    private SparseBooleanArray selectedItems;

    public static class TravelListRowHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final ImageView thumbnail;

        public TravelListRowHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            title = view.findViewById(R.id.title);
        }
    }

    /**
     * The list is kept as given, not copied. The context must be an Activity, because the cast
     * below fails on any other context.
     */
    public TravelRecyclerViewAdapter(Context context, List<TravelItem> items) {
        if (items == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }

        travelItems = items;
        this.context = context;
        selectedItems = new SparseBooleanArray();
        // The activity's content root, used as the anchor for the out-of-memory Snackbar.
        contentView = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
    }

    public void clearSelections() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return travelItems.size();
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * Returns adapter positions, not travel ids, in the ascending key order SparseBooleanArray
     * keeps.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); ++i) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    public TravelItem getTravelItem(int index) {
        return travelItems.get(index);
    }

    /**
     * Flips one position and rebinds only that row, so its activated state updates without a full
     * refresh.
     */
    public void toggleSelection(int index) {
        if (selectedItems.get(index, false)) {
            selectedItems.delete(index);
        } else {
            selectedItems.put(index, true);
        }
        notifyItemChanged(index);
    }

    @Override
    public void onBindViewHolder(TravelListRowHolder holder, int i) {
        TravelItem travelItem = travelItems.get(i);
        String imagePath = travelItem.getImagePath();
        // A reused row may still be loading the photo of the row it showed before; that load is
        // dropped, so it cannot land on this row.
        Picasso.get().cancelRequest(holder.thumbnail);
        if (imagePath != null) {
            File imageFile = new File(imagePath);
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // The subtraction and division are integer arithmetic, so Math.round receives a whole
            // number. For a 1080×1920 screen, (1080-8)/2 = 536 and (1920-8)/2 = 956, and the
            // smaller value, 536, becomes the square side.
            int imageWH = Math.round((displayMetrics.widthPixels - 8) / 2);
            int imageHH = Math.round((displayMetrics.heightPixels - 8) / 2);
            int imageHeightWidth = (imageWH < imageHH) ? imageWH : imageHH;

            // The view is sized before the load starts, so the row takes its final size even while
            // the image is still loading.
            holder.thumbnail.getLayoutParams().height = imageHeightWidth;
            holder.thumbnail.getLayoutParams().width = imageHeightWidth;

            if (imageFile.exists()) {
                try {
                    Uri uri = Uri.fromFile(imageFile);
                    Picasso picassoInstance = Picasso.get();
                    // Evicts any cached bitmap for this file, so a photo rewritten at the same
                    // path is read again instead of shown stale.
                    picassoInstance.invalidate(uri);
                    picassoInstance.load(uri)
                            .resize(imageHeightWidth, imageHeightWidth)
                            .centerCrop()
                           .into(holder.thumbnail);
                } catch (OutOfMemoryError e) {
                    Snackbar.make(contentView.findViewById(android.R.id.content), context.getString(R.string.out_of_memory), Snackbar.LENGTH_LONG).show();
                }
            } else {
                // Below API 23 the vector frame is inflated through VectorDrawableCompat; newer
                // versions load it directly with the theme. A missing file and a null path both
                // end up showing this frame.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                    holder.thumbnail.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.imageframe, context.getTheme()));
                } else {
                    holder.thumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.imageframe, context.getTheme()));
                }
            }
        } else {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                holder.thumbnail.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.imageframe, context.getTheme()));
            } else {
                holder.thumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.imageframe, context.getTheme()));
            }
        }
        holder.title.setText(travelItem.getTopic());
        // Selection is looked up by position, the same key toggleSelection uses.
        holder.itemView.setActivated(selectedItems.get(i, false));
    }

    @Override
    public TravelListRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.travel_recyclerview_row, parent, false);
        return new TravelListRowHolder(view);
    }
}
