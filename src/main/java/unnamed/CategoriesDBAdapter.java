package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.minotor.travelexpense2.AbstractDBAdapter;

/**
 * Adapter for reading and writing categories in the database
 */
public class CategoriesDBAdapter extends AbstractDBAdapter {

    // categorytable table fields
    public static final String KEY_ROWID = "_id";
    /**
     * Position of the category's icon in R.array.icons_array, not a drawable id.
     */
    public static final String KEY_ICONID = "icon_id";
    public static final String KEY_CATEGORY = "category";

    public CategoriesDBAdapter(Context ctx) {
        super(ctx);
    }

    public boolean deleteCategory(long rowId) {
        // Only the category row goes; callers delete its transactions themselves.
        return database.delete("categorytable", KEY_ROWID + "=?", new String[]{String.valueOf(rowId)}) > 0;
    }

    /**
     * Rows come in _id (insertion) order, so the seeded categories keep their seed order. The
     * caller must close the cursor.
     */
    public Cursor getAllCategories() {
        return database.rawQuery("SELECT " + "categorytable" + ".* " +
                "FROM " + "categorytable" + " ORDER BY " + "categorytable" + "." + KEY_ROWID + " ASC", null);
    }

    public boolean isCategoriesInDB() {
        Cursor cursor = database.rawQuery("SELECT " + "categorytable" + "." + KEY_ROWID + " " +
                "FROM " + "categorytable" + " LIMIT 1", null);
        try {
            // True when the table holds at least one row.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Selects by row id, so there is at most one row. The cursor is already on its first row, and
     * the caller must close it.
     */
    public Cursor getCategory(long rowId) {
        Cursor categoryCursor = database.query(true, "categorytable", new String[]{KEY_ROWID, KEY_ICONID, KEY_CATEGORY},
                KEY_ROWID + "=?", new String[]{String.valueOf(rowId)}, null, null, null, null);
        if (categoryCursor != null) {
            categoryCursor.moveToFirst();
        }
        return categoryCursor;
    }

    public long insertCategory(int iconId, String category) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ICONID, iconId);
        initialValues.put(KEY_CATEGORY, category);
        // Returns the new row id, or -1 when the insert fails.
        return database.insert("categorytable", null, initialValues);
    }

    public boolean updateCategory(long rowId, int iconId, String category) {
        ContentValues args = new ContentValues();
        args.put(KEY_ICONID, iconId);
        args.put(KEY_CATEGORY, category);
        // True only when a row with rowId existed.
        return database.update("categorytable", args, KEY_ROWID + "=?", new String[]{String.valueOf(rowId)}) > 0;
    }
}
