/*
 * Creates or edits a single category: its name and an index into the icons_array resource. The
 * category id comes from saved state first, then from the launching intent's "_id" extra; a null
 * id means a new category. With an id, loadCategory fills the name and icon from the database. The
 * icon picker dialog reports choices through onIconSelected, and each shown icon is tinted with
 * the stored ICONCOLOR preference. Saving inserts or updates the row, then closes the screen.
 */
package com.minotor.travelexpense2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import unnamed.CategoriesDBAdapter;

public class CategoryEditor extends AppCompatActivity implements IconRecyclerViewDialogFragment.IconSelectedListener
{
	/**
	 * A single dialog instance, reused; show is only called while it is not already added.
	 */
	public final IconRecyclerViewDialogFragment iconPicker = new IconRecyclerViewDialogFragment();
	/**
	 * Time of the last accepted icon tap, in elapsedRealtime milliseconds, used to ignore quick
	 * repeat taps.
	 */
	public long lastIconClickTime = 0;
	public Toolbar toolbar;
	public FloatingActionButton saveButton;
	public CategoriesDBAdapter categoryDb;
	/**
	 * null until a category exists; saveCategory uses it to choose between insert and update.
	 */
	public Long categoryId;
	public EditText categoryField;
	public TypedArray iconsArray;
	public ImageView selectedIcon;
	/**
	 * Stays 0 for a new category until an icon is chosen, so that index is what gets saved.
	 */
	public int selectedIconIndex;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_editor_main);
			
		iconsArray = getResources().obtainTypedArray(R.array.icons_array);
		categoryField = (EditText) findViewById(R.id.category);
		saveButton = (FloatingActionButton) findViewById(R.id.fab_save);
		selectedIcon = (ImageView) findViewById(R.id.selected_icon_image);
        categoryDb = new CategoriesDBAdapter(this);
        categoryDb.open();
		
		toolbar = (Toolbar) findViewById(R.id.toolbar); 
		if (toolbar != null) 
		{
			toolbar.setTitle(R.string.category_editor);
			setSupportActionBar(toolbar);
		}		
		
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
        // A saved id takes priority over the intent so a recreated editor keeps the category it
        // had.
        categoryId = (savedInstanceState == null) ? null : (Long) savedInstanceState.getSerializable("_id");
        if (categoryId == null) 
        {
            Bundle extras = getIntent().getExtras();
            // Bundle.getLong returns 0 when "_id" is missing but other extras are present.
            categoryId = extras != null ? extras.getLong("_id") : null;
        }
        
        // The database values load first, and the saved icon is applied after them so a choice
        // made before recreation is not lost.
        loadCategory();
        if (savedInstanceState != null)
        {
            onIconSelected(savedInstanceState.getInt("icon_id"));
        }
        
       	saveButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View view) 
			{
				saveCategory();
			}		
		});

       	selectedIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Taps within 1000 ms of the last accepted one are ignored: accepted at 5000 ms, a
				// tap at 5400 ms is dropped and one at 6100 ms is taken.
				if (SystemClock.elapsedRealtime() - lastIconClickTime < 1000)
				{
					return;
				}
				lastIconClickTime = SystemClock.elapsedRealtime();
				// Showing a dialog fragment that is already added would throw, for example after a
				// fast double tap that passes the time check.
				if(!iconPicker.isAdded())
				{
					iconPicker.show(getSupportFragmentManager(), "ICONPICKER");
				}
			}
		});

    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.blank_menu, menu);
		return true;
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		if (categoryDb != null) 
		{
			categoryDb.close();
		}
		// The icon array is used again on every icon selection and reload, so release it only here
		if (iconsArray != null)
		{
			iconsArray.recycle();
		}
	}
	
	@Override
    public void onIconSelected(int iconIndex)
    {
		// Below API 23 the vector drawable is inflated through VectorDrawableCompat with the app's theme
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 
		{
			// getResourceId falls back to 0 when that index holds no resource.
			selectedIcon.setImageDrawable(VectorDrawableCompat.create(getResources(),iconsArray.getResourceId(iconIndex, 0),getTheme()));	            
		}
		else
		{
			selectedIcon.setImageDrawable(getResources().getDrawable(iconsArray.getResourceId(iconIndex,0),getTheme()));
		}
		// Tinted with the stored icon color, as loadCategory tints it.
		DrawableCompat.setTint(selectedIcon.getDrawable(), getSharedPreferences("PREFERICONCOLOR", Context.MODE_PRIVATE).getInt("ICONCOLOR", 0xFF777777));
		// Stored after drawing so saveCategory writes this index.
		selectedIconIndex = iconIndex;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case android.R.id.home:
				try 
				{
					// Any exception from finish is shown in a Snackbar, and the item still counts
					// as handled.
					finish();
				} 
				catch (Exception e) 
				{
					Snackbar.make(findViewById(android.R.id.content), e.toString(), Snackbar.LENGTH_LONG).show();
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
    public void onPause()
    {
	    super.onPause();
    }
	
	@Override
	public void onResume() 
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// Nothing is saved here; the id and the chosen icon are kept for a recreated editor.
		outState.putSerializable("_id", categoryId);
		outState.putInt("icon_id", selectedIconIndex);
	}
	
    public final void loadCategory()
	{
		if (categoryId != null) 
		{
			Cursor cursor = null;
			try 
			{
				cursor = categoryDb.getCategory(categoryId);
				if (cursor != null && cursor.moveToFirst()) 
				{
					categoryField.setText(cursor.getString(cursor.getColumnIndexOrThrow("category")));
					// Kept so a save without picking another icon writes the icon already stored.
					selectedIconIndex = cursor.getInt(cursor.getColumnIndexOrThrow("icon_id"));
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 
		              {
		            	  selectedIcon.setImageDrawable(VectorDrawableCompat.create(getResources(),iconsArray.getResourceId(selectedIconIndex, 0),getTheme()));	            
		              }
		              else
		              {
		            	  // From API 23 the drawable is read straight from the typed array, not
		            	  // through Resources.getDrawable as in onIconSelected.
		            	  selectedIcon.setImageDrawable(iconsArray.getDrawable(selectedIconIndex));
		              } 
					//Retrieve the icon color from the shared preferences file
					SharedPreferences preferences = getSharedPreferences("PREFERICONCOLOR", Context.MODE_PRIVATE);		
					int iconColor = preferences.getInt("ICONCOLOR", 0xFF777777);
					DrawableCompat.setTint(selectedIcon.getDrawable(), iconColor);
				}
			} 
			catch (SQLException e) 
			{
				e.printStackTrace();
			} 
			finally 
			{
				if (cursor != null) 
				{
					cursor.close();
				}
			}
		}
		else
		{
			//Retrieve the icon color from the shared preferences file
			SharedPreferences preferences = getSharedPreferences("PREFERICONCOLOR", Context.MODE_PRIVATE);		
			int iconColor = preferences.getInt("ICONCOLOR", 0xFF777777);
			// A new category has no row to read, so only the drawable the layout already shows is
			// tinted.
			DrawableCompat.setTint(selectedIcon.getDrawable(), iconColor);
		}
	}
    
	public final void saveCategory()
	{
		String category = categoryField.getText().toString();
        int iconId = selectedIconIndex;
		// An empty name makes the save do nothing; a name of only spaces still passes this check.
		if (category.length() == 0) // category field is empty 
		{ 
			return;
		}
		
		if (categoryId == null) 
		{
			try 
			{
				long id = categoryDb.insertCategory(iconId, category);
				// Holding the new id means a save that runs again before the screen closes updates
				// this row instead of inserting another.
				categoryId = id;
				Snackbar.make(findViewById(android.R.id.content), getString(R.string.saved), Snackbar.LENGTH_LONG).show();
				
				// Send the new category id back to the calling activity
				Bundle bundle = new Bundle();
			    bundle.putLong("newCategoryId", id);
			    
			    // The launching intent is reused as the result, with newCategoryId added.
			    Intent mIntent = getIntent();
			    mIntent.putExtras(bundle);
			    setResult(RESULT_OK, mIntent);
			    finish();
			} 
			catch (SQLException e) 
			{
				e.printStackTrace();
				Snackbar.make(findViewById(android.R.id.content), e.toString(), Snackbar.LENGTH_LONG).show();
			}
		} 
		else 
		{
			try 
			{
				// The name and icon index overwrite the existing row with this id; the Snackbar is
				// shown just before the screen closes.
				categoryDb.updateCategory(categoryId, iconId, category);
				Snackbar.make(findViewById(android.R.id.content), getString(R.string.updated), Snackbar.LENGTH_LONG).show();
				finish();
			} 
			catch (SQLException e) 
			{
				e.printStackTrace();
				Snackbar.make(findViewById(android.R.id.content), e.toString(), Snackbar.LENGTH_LONG).show();
			}
		}
	}
}
