/*
 * Shows all categories from the database in a grid with 2 columns in portrait and 3 otherwise, and
 * reloads them on resume and on configuration changes. Touches on the list go to a gesture
 * detector. A long press hides the action bar, starts a contextual action mode and selects the
 * pressed row. While that mode is active a confirmed single tap toggles a row; otherwise it opens
 * CategoryEditor for that category. Deleting from the action mode removes each selected category's
 * transactions and then the category itself, and the list is reloaded from the database.
 */
package com.minotor.travelexpense2;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import unnamed.CategoriesDBAdapter;
import unnamed.FabScrollListener;

public class CategoriesRecyclerViewFragment extends Fragment implements RecyclerView.OnItemTouchListener, View.OnClickListener
{
	/**
	 * One list reused across reloads; each new adapter is handed this same list.
	 */
	public final List<CategoryItem> categoryItems = new ArrayList<>();
	public FloatingActionButton fab;
	public CategoriesDBAdapter categoryDb;
	public TransactionsDBAdapter transactionsDb;
	public RecyclerView recyclerView;
    public RecyclerView.LayoutManager layoutManager;
    public CategoriesRecyclerViewAdapter adapter;
    public GestureDetectorCompat gestureDetector;
    public ActionMode actionMode;
    
	/**
	 * Every call builds a new adapter, and that constructor resets the shared selection state.
	 */
	public final void loadCategories() 
	{
		categoryItems.clear();
		Cursor cursor = null;
		try 
		{
			cursor = categoryDb.getAllCategories();
            if ((cursor != null) && cursor.moveToFirst() ) 
			{
				// Steps by count with moveToNext because moveToFirst has already placed the cursor
				// on row 0.
				for (int i = 0; i < cursor.getCount(); i++) 
				{
					long categoryId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					String category = cursor.getString(cursor.getColumnIndexOrThrow("category"));
					int iconId = cursor.getInt((cursor.getColumnIndexOrThrow("icon_id")));
					CategoryItem categoryItem = new CategoryItem(categoryId, iconId, category);
					categoryItems.add(categoryItem);
					cursor.moveToNext();
				}
			}
		} 
		catch (SQLException e) 
		{
			// On SQLException the rows read so far stay in the list and an adapter is still built
			// from them.
			e.printStackTrace();
		} 
		finally 
		{
			if (cursor != null) 
			{
				cursor.close();
			}
		}

        updateLayoutManager();
		adapter = new CategoriesRecyclerViewAdapter(getActivity(), categoryItems);
		recyclerView.setAdapter(adapter);		
	}
	
    public final int getOrientation()
    {
    	return getActivity().getResources().getConfiguration().orientation;
    }
    
    public final void updateLayoutManager()
    {
    	// Save scroll position
        int mScrollPosition = 0;
        if(recyclerView.getLayoutManager() != null)
        {
            // The cast holds because only GridLayoutManager is ever set here; the position can be
            // RecyclerView.NO_POSITION when no item is fully visible.
            mScrollPosition = ((GridLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
        // Any orientation other than portrait gets 3 columns.
        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) 
		{	
			layoutManager = new GridLayoutManager(getActivity(), 2);
		}
		else
		{
			layoutManager = new GridLayoutManager(getActivity(), 3);
		}
		recyclerView.setLayoutManager(layoutManager);
		
		// Restore scroll position
        recyclerView.scrollToPosition(mScrollPosition);
    }
    
	public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() 
	{
    	
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) 
		{
			switch (menuItem.getItemId()) 
			{
				case R.id.action_delete:
				{
					if (adapter.getSelectedItemCount()> 0) 
					{
						new AlertDialog.Builder(getActivity())
						.setIcon(R.drawable.ic_warning_red_24dp)
						.setTitle(getActivity().getString(R.string.alert))
						.setMessage(getActivity().getString(R.string.deleteConfirmation))
						.setPositiveButton(getActivity().getString(R.string.yes),new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								// Positions are collected before any deletion, and the in-memory
								// list does not change until loadCategories, so each position
								// still maps to the same item during the loop.
								List<Integer> itemsToDelete = adapter.getSelectedItems();
								for (int i = 0; i < itemsToDelete.size(); i++) 
								{
									CategoryItem categoryItem = adapter.getCategoryItem(itemsToDelete.get(i));							
									long categoryIdToDelete = categoryItem.getCategoryId();
									// Transactions of the category are deleted before the category
									// row itself.
									deleteCategoryTransactions(categoryIdToDelete);
									deleteCategory(categoryIdToDelete);
								}
								// The reload installs a new adapter; finishing the mode then runs
								// onDestroyActionMode, which clears selections and shows the
								// action bar again.
								loadCategories();
								actionMode.finish();
								adapter.notifyDataSetChanged();
								fab.show();
								((MainActivity)getActivity()).getSupportActionBar().show();
							}})
						.setNegativeButton(getActivity().getString(R.string.cancel),null).show();					
					} 
					else 
					{
						Snackbar.make(getActivity().findViewById(android.R.id.content),getString(R.string.no_items_selected), Snackbar.LENGTH_LONG).show();
					}
					// The delete action counts as handled even when nothing is selected and only
					// the Snackbar appears.
					return true;
				}
				default:
					break;
			}
			return false;
		}
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) 
		{
			mode.getMenuInflater().inflate(R.menu.actions_menu, menu);
			MenuItem nativeItem = menu.findItem(R.id.action_native);
			// The shared actions menu has a native action that this screen does not offer.
			nativeItem.setVisible(false);
			return true;
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode) 
		{
			// Setting this to null sends later taps back to opening the editor and lets a new long
			// press start the mode.
			actionMode = null;
			adapter.clearSelections();
			((MainActivity)getActivity()).getSupportActionBar().show();
		}
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
		{
			MenuItem nativeItem = menu.findItem(R.id.action_native);
			nativeItem.setVisible(false);
			// Returning false tells the action mode that the menu needed no update.
			return false;
		}
	};
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onClick(View v) 
	{ 
		if (v.getId() == R.id.cv_container) 
		{
			// The clicked row's adapter position, used below both for selection and for looking up
			// the item.
			int idx = recyclerView.getChildAdapterPosition(v);
			
			if (actionMode != null) 
			{
				toggleItemSelection(idx);
				return;
			}
			
			Intent intent = new Intent(getActivity(), CategoryEditor.class);
			long categoryId = adapter.getCategoryItem(idx).getCategoryId();
			// Passed as a long under "_id", which CategoryEditor reads back from its extras.
			intent.putExtra("_id", categoryId);					
			// Request code 1 gets no special handling here; onResume reloads the list when the
			// editor closes.
			startActivityForResult(intent, 1);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// Reloading rebuilds the layout manager, so the column count follows the new orientation.
		loadCategories();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		final View view = inflater.inflate(R.layout.categories_recyclerview_frag, container, false);		
		
		recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
		
		// Add the OnItemTouchListener to the recycler view now that it is available
		recyclerView.addOnItemTouchListener(this);
		
		gestureDetector = new GestureDetectorCompat(getActivity(), new GestureListener());
		
		categoryDb = new CategoriesDBAdapter(getActivity());
		// Both databases stay open for the fragment's life and are closed in onDestroy.
		categoryDb.open();
		transactionsDb = new TransactionsDBAdapter(getActivity());
		transactionsDb.open();
		
		loadCategories();
		
		setHasOptionsMenu(true);
		
        // fab is assigned a few lines below; these callbacks read the field only when they run.
        recyclerView.addOnScrollListener(new FabScrollListener() 
        {
            @Override
            public void onHide() 
            {
            	fab.hide();
            }

            @Override
            public void onShow() 
            {
                fab.show();
            }
        });
        
        fab = (FloatingActionButton) view.findViewById(R.id.fab_new);
		fab.setOnClickListener(new View.OnClickListener() 
		{
            @Override
            public void onClick(View view) 
            {
            	// No "_id" extra, so the editor starts on a new category.
            	Intent i = new Intent(getActivity(), CategoryEditor.class);
				startActivityForResult(i, 1);
            }
		});		
		
		return view;
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		if (categoryDb != null) 
		{
			categoryDb.close();
		}
		if (transactionsDb != null) 
		{
			transactionsDb.close();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) 
	{
		this.gestureDetector.onTouchEvent(e);
		// Returning false lets RecyclerView keep handling the touch, for example scrolling; the
		// detector only watches.
		return false;
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		if (actionMode != null) 
		{
			// Finishing here also runs onDestroyActionMode, which clears the selection and shows
			// the action bar again.
			actionMode.finish();
		}
	}
	
	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) 
	{
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		loadCategories();
	}

	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e) 
	{
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) 
	{
		super.setUserVisibleHint(isVisibleToUser);
        // Ends the contextual mode when the fragment stops being visible to the user, while
        // selecting in it.
        if (actionMode != null && !isVisibleToUser) 
        {
           actionMode.finish();
        }
	}
	
	public final void toggleItemSelection(int idx)
	{
		adapter.toggleSelection(idx);
		// The title is the selected count, a space, and the "selected" string resource.
		String itemsText = String.valueOf(adapter.getSelectedItemCount()) + " " + getActivity().getResources().getString(R.string.selected);
		// Needs a non-null actionMode; both callers only reach here while the mode is active.
		actionMode.setTitle(itemsText);
	}
	
	public final void deleteCategoryTransactions(long categoryId)
	{
		try 
		{
			// A failure is printed and swallowed, so deleteCategory still runs for the same id.
			transactionsDb.deleteCategoryTransactions(categoryId);
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
		}
	}
	
	public final void deleteCategory(long categoryId)
	{
		try 
		{
			categoryDb.deleteCategory(categoryId);
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
		}
	}
	
	public class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public void onLongPress(MotionEvent e) 
		{		
			View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
			// if the long press occurs on an empty area then the view will be null; do nothing
			// also do nothing if the actionMode is already active 
			if (view == null || actionMode != null) 
			{
				return;
			}
			// otherwise start the contextual action bar
			
			((MainActivity)getActivity()).getSupportActionBar().hide();
			// The action bar is hidden before the contextual bar appears and is shown again in
			// onDestroyActionMode.
			actionMode = ((MainActivity)getActivity()).startSupportActionMode(actionModeCallback);
			
			int idx = recyclerView.getChildAdapterPosition(view);
			
			toggleItemSelection(idx);
			
			super.onLongPress(e);
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) 
		{
			View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
			if (view != null) 
			{
				// A confirmed single tap, not part of a double tap, goes to onClick, which acts
				// only when the view's id is cv_container.
				onClick(view);
			}
			return super.onSingleTapConfirmed(e);
		}
	}
}
