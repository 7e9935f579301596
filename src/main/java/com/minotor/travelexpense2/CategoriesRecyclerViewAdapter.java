/*
 * Shows category rows (an icon and a name) in a RecyclerView and keeps a multi-selection, keyed by
 * adapter position, that other code toggles and reads back. Each bind picks the row's drawable
 * from the icons_array resource by the item's icon id, falls back to a money icon when that id is
 * past the array's end, and tints it with the colour stored under ICONCOLOR. Selection state sits
 * in a static SparseBooleanArray that each new adapter replaces, and it shows on a row through the
 * activated state of its view.
 */
package com.minotor.travelexpense2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.util.ArrayList;
import java.util.List;

public class CategoriesRecyclerViewAdapter extends RecyclerView.Adapter<CategoriesRecyclerViewAdapter.CategoryListRowHolder>
{
    /**
     * Replaced by the constructor with the caller's own list, so addItem changes that list as
     * well.
     */
    public List<CategoryItem> items = new ArrayList<>();
	public Context context;
	/**
	 * Static, so every adapter instance shares it; it holds only true entries because
	 * toggleSelection deletes a key rather than storing false.
	 */
	public static SparseBooleanArray selections;
	
	public CategoriesRecyclerViewAdapter(Context context, List<CategoryItem> modelData) 
	{
		if (modelData == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }
		this.items = modelData;
        this.context = context;
        // Starting a fresh array drops any selection made through an earlier adapter.
        selections = new SparseBooleanArray();
	}
	
	public void addItem(CategoryItem item, int index)
	{
	    // index must be between 0 and size, or List.add throws; notifyItemInserted rebinds only
	    // the new row instead of the whole list.
	    items.add(index, item);
	    notifyItemInserted(index);
	}
	
	public void clearSelections()
	{
		selections.clear();
		// A full rebind is needed because every row that was activated must be redrawn without its
		// highlight.
		notifyDataSetChanged();
	}

	public CategoryItem getCategoryItem(int index)
	{
		return items.get(index);
	}
	
	@Override
	public int getItemCount()
	{
		return items.size();
	}
	
	public int getSelectedItemCount()
	{
		return selections.size();
	}
	
	public List<Integer> getSelectedItems()
	{
		// Keys come back in ascending order because SparseBooleanArray keeps them sorted: toggling
		// 5 and then 2 gives [2, 5].
		List<Integer> items = new ArrayList<Integer>(selections.size());
		for (int i = 0; i < selections.size(); i++) 
		{
			items.add(selections.keyAt(i));
		}
		return items;
	}
	
	public void toggleSelection(int pos)
	{
        // Flips one position: with {3} selected, toggle(3) leaves {} and toggle(4) gives {3, 4}.
        if (selections.get(pos, false)) {
            selections.delete(pos);
        } else {
            selections.put(pos, true);
        }
        notifyItemChanged(pos);	
	}

	@Override
	public void onBindViewHolder(CategoryListRowHolder categoryListRowHolder, int i) 
    {
        final CategoryItem item = items.get(i);
        final String categoryName = item.getCategory();
        final int iconIndex = item.getIcon_id();
        // Obtained on each bind and recycled further down, once the resource id has been read.
        final TypedArray iconsArray = context.getResources().obtainTypedArray(R.array.icons_array);
        categoryListRowHolder.title.setText(categoryName);
        
        //Retrieve the icon color from the shared preferences file
		SharedPreferences preferences = context.getSharedPreferences("PREFERICONCOLOR", Context.MODE_PRIVATE);		
		// With no stored colour the tint is opaque grey 0xFF777777.
		int iconColor = preferences.getInt("ICONCOLOR", 0xFF777777);
            if (iconIndex < iconsArray.length()) 
            {
                // Below API 23 the vector icon is inflated through VectorDrawableCompat; from API
                // 23 on Resources.getDrawable handles it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 
                {
                    categoryListRowHolder.icon.setImageDrawable(VectorDrawableCompat.create(context.getResources(),iconsArray.getResourceId(iconIndex, 0),context.getTheme()));                                   
                }
                else
                {
                    categoryListRowHolder.icon.setImageDrawable(context.getResources().getDrawable(iconsArray.getResourceId(iconIndex, 0), context.getTheme()));
                }
            } 
            else 
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 
                {
                    categoryListRowHolder.icon.setImageDrawable(VectorDrawableCompat.create(context.getResources(),R.drawable.ic_attach_money_black_24dp,context.getTheme()));  	            
                }
                else
                {
                    categoryListRowHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_attach_money_black_24dp, context.getTheme()));
                }            
            }
            iconsArray.recycle();
            // The tint goes on whichever drawable was just set, so it must come after
            // setImageDrawable.
            DrawableCompat.setTint(categoryListRowHolder.icon.getDrawable(), iconColor);
        	// Set on every bind because row views are recycled; without it a reused view would
        	// keep the previous row's highlight.
        	categoryListRowHolder.itemView.setActivated(selections.get(i, false));
    }

    @Override
    public CategoryListRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) 
    {
        // attachToRoot is false because RecyclerView adds the row view itself.
        final View categoryListView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.category_recyclerview_row, viewGroup, false);
        return new CategoryListRowHolder(categoryListView);
    }

    /**
     * Holds the icon and title views so each bind skips the findViewById lookups.
     */
    public static class CategoryListRowHolder extends RecyclerView.ViewHolder 
    {
        public final ImageView icon;
        public final TextView title;

        public CategoryListRowHolder(View view)
        {
            super(view);
            this.icon = view.findViewById(R.id.header_image);
            this.title = view.findViewById(R.id.category);
        }
    }
}
