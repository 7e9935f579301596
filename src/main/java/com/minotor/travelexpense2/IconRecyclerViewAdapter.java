/*
 * Shows a list of IconItem objects as RecyclerView rows inflated from a layout. Each row's view
 * holder loads the item's drawable, tints it with a color read from shared preferences, and passes
 * a tap on the row to the OnItemClickListener along with that item. The adapter keeps the list it
 * is given, so getItemCount and onBindViewHolder always read that list's current contents.
 */
package com.minotor.travelexpense2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.util.List;

public class IconRecyclerViewAdapter extends RecyclerView.Adapter<IconRecyclerViewAdapter.IconViewHolder> {
    public final List<IconItem> iconItems;
    public final OnItemClickListener listener;

    public IconRecyclerViewAdapter(List<IconItem> iconItems, OnItemClickListener listener) {
        this.iconItems = iconItems;
        this.listener = listener;
    }

    @Override
    public IconViewHolder onCreateViewHolder (ViewGroup parent, int viewType){
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the row's layout params be resolved.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.icon_recyclerview_row, parent, false);
        // The parent's context is kept in the holder so that bind can read the tint preference
        // from it.
        return new IconViewHolder(parent.getContext(), view);
    }

    @Override
    public void onBindViewHolder (IconViewHolder holder,
        int position){
        // Holders are reused across positions, so bind has to replace both the image and the click
        // listener on every call, not just on the first.
        holder.bind(iconItems.get(position), listener);
    }

    @Override
    public int getItemCount () {
        return iconItems.size();
    }

//=============================================================
// ON ITEM CLICK INTERFACE
//=============================================================
    public interface OnItemClickListener {
        void onItemClick (IconItem iconItem);
    }

//=============================================================
// ICON VIEWHOLDER CLASS
//=============================================================
    public static class IconViewHolder extends RecyclerView.ViewHolder{

        public final ImageView iconImage;
        public Context context;

        public IconViewHolder (Context context, View view){
            super(view);
            this.context = context;
            iconImage = (ImageView) view.findViewById(R.id.icon_image);
        }

        public void bind (final IconItem iconItem, final OnItemClickListener listener) {

            // Below API 23 vectors are loaded via the support library
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Before API 23, the drawable is built with VectorDrawableCompat using the row's
                // resources and theme.
                iconImage.setImageDrawable(VectorDrawableCompat.create(itemView.getContext().getResources(), iconItem.getIconRes_id(), itemView.getContext().getTheme()));
            }
            else{
                // From API 23 on, the framework Resources loads the drawable with the row
                // context's theme.
                iconImage.setImageDrawable(itemView.getContext().getResources().getDrawable(iconItem.getIconRes_id(), itemView.getContext().getTheme()));
            }

            // Tint the icon with the color stored in preferences
            SharedPreferences preferences = context.getSharedPreferences("PREFERICONCOLOR", Context.MODE_PRIVATE);
            // The file name and key must match wherever the color is saved; 0xFF777777 is the tint
            // used when nothing has been stored yet.
            int iconColor = preferences.getInt("ICONCOLOR", 0xFF777777);

            // Tinting happens after the drawable is set, since it works on whatever drawable the
            // ImageView holds at this point.
            DrawableCompat.setTint(iconImage.getDrawable(), iconColor);

            // Click handling
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // iconItem is captured at bind time, so a tap reports the item this holder was
                    // last bound to.
                    listener.onItemClick(iconItem);
                }
            });
        }
    }
}
