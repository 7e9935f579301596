/*
 * Lets the user create a travel or edit an existing one by entering a topic and choosing a photo
 * from the gallery or the camera. onCreate finds the travel id in saved state or intent extras,
 * opens the database adapter, which stays open until onDestroy, and fills the views through
 * loadTravel. A picked or captured image is scaled and written as a JPEG into the app photo
 * directory by saveBitmapToFile, whose path is kept in imagePath. saveTravel then inserts or
 * updates the row, stores the id as the ongoing travel in the shared preferences the pager
 * fragment reads, and finishes.
 */
package com.minotor.travelexpense2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TravelEditorActivity extends AppCompatActivity {
	public EditText topicField;
	public TextView imagePathView;
	public ImageView imageView;
	public FloatingActionButton fabCamera;
	/**
	 * Set by createPhotoFile each time a photo is saved; they hold the last directory and file
	 * used.
	 */
	public File photoDir, photoFile;

	/**
	 * Null means add mode and a value means edit mode in saveTravel; after an insert it holds the
	 * new row id, so a second save would update instead of insert.
	 */
	public Long travelId = null; //Latest Id
	/**
	 * Absolute path of the current photo; it stays null until a travel is loaded or an image is
	 * saved, and the save button refuses to save while it is null.
	 */
	public String imagePath = null;

	public TravelDBAdapter dbAdapter;
	public SharedPreferences preferences;

	public TravelEditorActivity() {

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.travel_editor_main);
		preferences  = getSharedPreferences("TRAVELEXPENSE2_INFO", Context.MODE_PRIVATE); //get shared preferences
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) { //toolbar for set/updatetravel
			toolbar.setTitle(R.string.travel_editor);
			setSupportActionBar(toolbar);
		}
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// Saved state is checked first so that an id kept in onSaveInstanceState, for example
		// across a rotation, wins over the launching intent.
		travelId = (savedInstanceState == null) ? null : (Long) savedInstanceState.getSerializable(TravelDBAdapter.KEY_ROWID);
		if (travelId == null) {
			Bundle extras = this.getIntent().getExtras(); //the last travelId
			// When extras exist but hold no KEY_ROWID entry, getLong gives 0 rather than null, so
			// the activity then runs in edit mode for id 0.
			travelId = (extras != null) ? extras.getLong(TravelDBAdapter.KEY_ROWID) : null;
		}
		dbAdapter = new TravelDBAdapter(this);
		dbAdapter.open();
		topicField = (EditText) findViewById(R.id.topic);
		imagePathView = (TextView) findViewById(R.id.imagePath);
		ImageButton savebutton = (FloatingActionButton) findViewById(R.id.fab_save);
		imageView = (ImageView) findViewById(R.id.image);
		fabCamera = (FloatingActionButton) findViewById(R.id.fab_camera);
		savebutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
						// The snackbar shows only when the text or imagePath is null; an empty
						// topic passes this test and saveTravel then returns without saving.
						if (topicField.getText()!=null && imagePath != null)
							saveTravel();
						else
							Snackbar.make(findViewById(android.R.id.content),getString(R.string.no_topic),Snackbar.LENGTH_LONG).show();
			}
		});
		imagePathView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 11 sends the result to the gallery branch of onActivityResult.
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(photoPickerIntent, 11);
			}
		});
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,  MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(photoPickerIntent, 11);
			}
		});
		fabCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No output file is given, so the camera returns a small bitmap in the result
				// extras under "data", which case 22 reads.
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(cameraIntent, 22);
			}
		});
		//Delete empty photo files in dir
		deleteEmptyPhotos();
		// Runs after the views are found and the adapter is opened, because it reads the database
		// and writes to those views.
		loadTravel();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) { //Top Right Dot
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.blank_menu, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dbAdapter != null) {
			dbAdapter.close();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				try {
					// The up arrow leaves without saving, so any unsaved topic or picked photo is
					// dropped.
					finish();
				} catch (Exception e) {
					Snackbar.make(findViewById(android.R.id.content), e.toString(), Snackbar.LENGTH_LONG).show();
				}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored as a Serializable so a null id, meaning add mode, survives along with a real one.
		outState.putSerializable(TravelDBAdapter.KEY_ROWID, travelId); //store the travelId
	}

	/**
	 * In edit mode it copies the row's topic and image path into the views and fields; in add mode
	 * it clears the text fields. A row id with no matching row leaves the views unchanged.
	 */
	public final void loadTravel() {
		if (travelId!=null) {
			Cursor travelInputCursor = null;
			try {
				travelInputCursor = dbAdapter.getTravel(travelId);
				if (travelInputCursor != null) {
					if (travelInputCursor.moveToFirst()){ //not empty
						String topic = travelInputCursor.getString(travelInputCursor.getColumnIndexOrThrow(TravelDBAdapter.KEY_TOPIC));
						imagePath = travelInputCursor.getString(travelInputCursor.getColumnIndexOrThrow(TravelDBAdapter.KEY_IMAGEPATH));
						topicField.setText(topic);
						// loadBitmap gives null when the file is gone, and the ImageView then
						// shows no image.
						Bitmap bitmap = loadBitmap(imagePath);
						imageView.setImageBitmap(bitmap);
					}
				}
			} catch (SQLException ex) {
				ex.printStackTrace();
			} finally {
				if (travelInputCursor != null) {
					travelInputCursor.close();
				}
			}
		}else {
			imagePathView.setText(null);
			topicField.setText(null);
		}
	}

	/**
	 * Chooses insert or update by whether travelId is null; either way the id is stored as the
	 * ongoing travel before finishing, so the pager opens on this travel when it next builds its
	 * pages.
	 */
	public final void saveTravel() { //topic cant be null
		String topicStr = topicField.getText().toString();
		if (topicStr.length()==0)
			return; //may say no topic
		if (travelId == null) { //we are in add mode -> new travel
			// When calling one of the methods, that are basic methods of insert, update,
			// delete (see TravelEditorActivity.saveTravel()), on SQLite databases,
			// an exception may be thrown.
			// Therefore this methods should be called within a try/catch block.
			try {
				travelId = dbAdapter.insertTravel(imagePath, topicStr);
				saveOngoingTravelId(travelId);
				Snackbar.make(findViewById(android.R.id.content),getString(R.string.saved),Snackbar.LENGTH_LONG).show();
				finish();
			} catch (SQLException e) {
				Snackbar.make(findViewById(android.R.id.content),e.toString(),Snackbar.LENGTH_LONG).show();
			}
		} else { //we are in edit mode -> update travel
			try {
				dbAdapter.updateTravel(travelId, imagePath, topicStr);
				saveOngoingTravelId(travelId);
				Snackbar.make(findViewById(android.R.id.content),getString(R.string.updated),Snackbar.LENGTH_LONG).show();
				finish();
			} catch (SQLException ex) {
				Snackbar.make(findViewById(android.R.id.content),ex.toString(),Snackbar.LENGTH_LONG).show();
			}
		}//end else
	}

	/**
	 * From Android Q on it uses the app's own external files directory; below that it uses the
	 * root of external storage, but only while that storage is mounted. Both paths end in
	 * "com.minotor.travelexpense2/photo". It returns null, with a snackbar, when neither applies,
	 * and the result of mkdirs is left for createPhotoFile to check.
	 */
	public File getThisAppPhotoDir() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			File GalleryDir = new File(getExternalFilesDir(null), "com.minotor.travelexpense2" + "/photo");
			if (!GalleryDir.exists()) {
				GalleryDir.mkdirs();
			}
			return GalleryDir;
		} else if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			//noinspection deprecation
			File picturesDir = Environment.getExternalStorageDirectory();
			File GalleryDir = new File(picturesDir, "com.minotor.travelexpense2"+"/photo");
			if (!GalleryDir.exists()) {
				GalleryDir.mkdirs();
			}
			return GalleryDir;
		} else {
			Snackbar.make(findViewById(android.R.id.content), getString(R.string.no_sdcard_mounted),Snackbar.LENGTH_LONG).show();
			return null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code other than RESULT_CANCELED goes on to the request code.
		switch(resultCode) {
			case RESULT_CANCELED: //Cancel
				Snackbar.make(findViewById(android.R.id.content), getString(R.string.cancel), Snackbar.LENGTH_LONG).show();
				break;
			default:
				switch(requestCode) {
					// The full image is read through the content resolver, a scaled copy is
					// written to the photo directory, and the full-size bitmap is what the
					// ImageView shows. imagePath is reset to null before the save, so a failed
					// save leaves no old path behind and the save button blocks.
					case 11: // Pick image from gallery
						if (data != null) {
							// Get the Image from data
							Uri selectedImage = data.getData();
							imagePath = null;
							try {// Bitmap in: 		data.Uri uri -> permission -> 		InputStream -> Bitmap
								Bitmap originalBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
								// Save bitmap
								imagePath = saveBitmapToFile(originalBitmap);
								// Load bitmap
								imageView.setImageBitmap(originalBitmap);
							} catch (IOException e) {
								e.printStackTrace();
								Snackbar.make(findViewById(android.R.id.content), getString(R.string.pick_image_failed), Snackbar.LENGTH_LONG).show();
							} catch (NullPointerException e) {
								e.printStackTrace();
								Snackbar.make(findViewById(android.R.id.content), getString(R.string.pick_image_failed), Snackbar.LENGTH_LONG).show();
							}
						}
						break;
					case 22: // Capture photos with camera
						Bitmap photo = null;
						if (data != null) {
							imagePath = null;
							try{// Bitmap in: 		bundle -> Bitmap
								// A missing extras Bundle throws a NullPointerException here,
								// which the broad catch below turns into the failure snackbar.
								photo = (Bitmap) data.getExtras().get("data");
								imagePath = saveBitmapToFile(photo);
								imageView.setImageBitmap(photo);
							} catch (Exception exception) {
								//Handle exception
								exception.printStackTrace();
								Snackbar.make(findViewById(android.R.id.content), getString(R.string.pick_image_failed), Snackbar.LENGTH_LONG).show();
							}
						}
						break;
				} // end switch
				break;
		}
	}

	/**
	 * The file is decoded at a reduced size using the inSampleSize that UtilityClass computes from
	 * 768, 768 and the path; any decoding exception is logged and null is returned.
	 */
	public final Bitmap loadBitmap(String imagePath) {
		Bitmap bitmap = null;
		File imgFile = new  File(imagePath);
		try {
			if(imgFile.exists()){
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = UtilityClass.calculateInSampleSize(768, 768, imagePath);
				bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
			}
		} catch (Exception e) {
			Log.e("TravelExpense2", e.toString());
		}
		return bitmap;
	}

	/**
	 * Returns the absolute path of the JPEG written, or null when no file could be created or
	 * written.
	 */
	public final String saveBitmapToFile(Bitmap bitmap) {
		try {
			// A null result from createPhotoFile makes the FileOutputStream constructor throw a
			// NullPointerException, which ends in the null return below.
			File photoFile = createPhotoFile(); //returns the absolute file path
			Bitmap b = UtilityClass.scaleBitmapAndKeepAspectRatio(bitmap,768,768);
			OutputStream out = new FileOutputStream(photoFile);
			// The image is written at JPEG quality 90 out of 100.
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
			//MediaScannerConnection -> update gallery -> saving with a predefined mime type
			MediaScannerConnection.scanFile(this, new String[] {photoFile.getPath()}, new String[] {"image/jpeg"},null);
			Log.d("TAG", "File Saved:--->" + photoFile.getAbsolutePath());
			return photoFile.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return null;
	}

	public final File createPhotoFile() {
		String fileName;
		// The directory is resolved again on every call, which also recreates it if it was
		// removed.
		photoDir = getThisAppPhotoDir();
		if (photoDir!=null && photoDir.exists()) {
			if (topicField.getText() != null && topicField.getText().length() > 0) { //if no topic -> timestamp
				String topic = topicField.getText().toString();
				// Uses at most the first 12 topic characters, a '/' made '_', and the time;
				// "Summer in Rome 2" gives Photo_Summer in Ro_20240501093000.jpg, so travels whose
				// topics begin alike keep their own photos.
				fileName = "Photo_" + topic.substring(0, Math.min(topic.length(), 12)).replace('/', '_')
						+ new SimpleDateFormat("_yyyyMMddHHmmss", Locale.getDefault()).format(new Date()) + ".jpg";
			} else {
				// With no topic the name is "Photo_" followed by the time as fourteen digits, from
				// year down to second.
				Locale loc = Locale.getDefault();
				SimpleDateFormat dateFormater = new SimpleDateFormat("yyyyMMddHHmmss",loc);
				Date now = new Date();
				fileName = "Photo_" + dateFormater.format(now) + ".jpg";
			}
			photoFile = new File(photoDir, fileName);
			try {
				// The empty file created here is removed by deleteEmptyPhotos on the next onCreate
				// if nothing is ever written to it.
				if (!photoFile.exists())
					photoFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return photoFile;
		}
		Snackbar.make(findViewById(android.R.id.content), "file not created", Snackbar.LENGTH_LONG).show();
		return null;
	}

	public final void deleteEmptyPhotos() {
		try {
			if (getThisAppPhotoDir() != null) {
				// listFiles returns null when the path cannot be listed, and the catch below
				// absorbs the resulting exception. Only plain files of length zero are deleted, so
				// subdirectories and saved photos stay.
				for (final File fileEntry : getThisAppPhotoDir().listFiles()) {
					if (fileEntry.isFile()) {
						if (fileEntry.length() == 0)
							fileEntry.delete();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The preferences file "TRAVELEXPENSE2_INFO" and the key "OngoingTravelId" match those the
	 * pager fragment reads. The Long is unboxed, so it must not be null; saveTravel passes it only
	 * after travelId has been set.
	 */
	public final void saveOngoingTravelId(Long travelId) { //receives the travel id -> set to the viewpager
		//We save the latest travel id for retrieval in the next activity
		preferences.edit().putLong("OngoingTravelId", travelId).apply();
	}

}
