/*
 * Reads and writes rows of the "traveltable" table, each holding an id, an image path and a topic,
 * through the database handle inherited from AbstractDBAdapter. Callers open the adapter before
 * calling these methods and close it afterwards, as the pager fragment and the editor do. Methods
 * that return a cursor leave closing it to the caller, while the two existence checks close their
 * own cursors. Row ids are joined straight into the where clauses as numbers.
 */
package com.minotor.travelexpense2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

// Database access for Travel.
//Defining the fields specific to Travel fields.

public class TravelDBAdapter  extends AbstractDBAdapter {
	/**
	 * This column name is also the Bundle key under which the editor receives and saves a travel
	 * id.
	 */
	public static final String KEY_ROWID = "_id";
	public static final String KEY_IMAGEPATH = "image_path";
	public static final String KEY_TOPIC = "topic";

	public TravelDBAdapter(Context ctx) {
		super(ctx);
	}

	//--- TRAVEL TABLE methods
	public boolean deleteTravel(long rowId) {
		return database.delete("traveltable", KEY_ROWID + "=" + rowId, null) > 0; //returns true when at least one row is deleted
	}

	/**
	 * Rows come back sorted by topic from Z to A, so "Rome" comes before "Paris"; the pager builds
	 * its pages in this order.
	 */
	public Cursor getAllTravel() {
		String selectQuery = "SELECT " + "traveltable" + ".* " +
				"FROM " + "traveltable" + " ORDER BY " + "traveltable" + "." + KEY_TOPIC + " DESC";
		return database.rawQuery(selectQuery, null);
	}

	/**
	 * Runs the same query as getAllTravel only to learn whether a first row exists, so it is true
	 * when the table holds at least one travel.
	 */
	public boolean isTravelsInDB() {
		String selectQuery = "SELECT " + "traveltable" + ".* " +
				"FROM " + "traveltable" + " ORDER BY " + "traveltable" + "." + KEY_TOPIC + " DESC";
		Cursor cursor = database.rawQuery(selectQuery, null);
		boolean found = cursor.moveToFirst();
		cursor.close();
		return found;
	}

	public boolean isTravelInDB(long travelId) {
		String selectQuery = "SELECT " + "traveltable" + ".* " +
				"FROM " + "traveltable" + " WHERE " + "traveltable" + "." + KEY_ROWID + " =" + travelId;
		Cursor cursor = database.rawQuery(selectQuery, null);
		boolean found = cursor.moveToFirst();
		cursor.close();
		return found;
	}

	/**
	 * The cursor is already moved to its first row; loadTravel calls moveToFirst again, which is
	 * harmless.
	 */
	public Cursor getTravel(long rowId) {
		Cursor travelItemCursor = database.query(true, "traveltable", new String[] { KEY_ROWID, KEY_IMAGEPATH, KEY_TOPIC }, KEY_ROWID + "=" + rowId, null, null, null, null, null);
		if (travelItemCursor != null) {
			travelItemCursor.moveToFirst();
		}
		return travelItemCursor;
	}

	/**
	 * SQLiteDatabase.insert returns the new row id, or -1 instead of throwing when the insert
	 * fails.
	 */
	public long insertTravel(String imagepath, String topic) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_IMAGEPATH, imagepath);
		initialValues.put(KEY_TOPIC, topic);
		return database.insert("traveltable", null, initialValues);
	}

	public boolean updateTravel(long travelid, String imagepath, String topic) {
		ContentValues args = new ContentValues();
		args.put(KEY_IMAGEPATH, imagepath);
		args.put(KEY_TOPIC, topic);
		// True when at least one row with this id was changed; the editor does not read the
		// result.
		return database.update("traveltable", args, KEY_ROWID + "=" + travelid, null) > 0;
	}
}
