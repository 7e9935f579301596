package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.minotor.travelexpense2.AbstractDBAdapter;

/**
 * Adapter for reading and writing accounts (currencies and their exchange rates) in the database
 */
public class AccountDbAdapter extends AbstractDBAdapter {

    // accountstable table fields
    public static final String KEY_ROWID = "_id";
    public static final String KEY_CURRENCY = "currency";
    /**
     * Units of this currency per one unit of the base currency; the base account has 1.0.
     */
    public static final String KEY_EXCHANGERATE = "exchangerate";

    public AccountDbAdapter(Context ctx) {
        super(ctx);
    }

    public boolean deleteAccount(long rowId) {
        // Only the account row goes; callers delete its transactions themselves.
        return database.delete("accountstable", KEY_ROWID + "=?", new String[]{String.valueOf(rowId)}) > 0;
    }

    /**
     * Rows come in _id (insertion) order, so the seeded base currency comes first and the order is
     * the same on every call. The caller must close the cursor.
     */
    public Cursor getAllAccounts() {
        return database.rawQuery("SELECT " + "accountstable" + ".* " +
                "FROM " + "accountstable" + " ORDER BY " + "accountstable" + "." + KEY_ROWID + " ASC", null);
    }

    public boolean isAccountsInDB() {
        Cursor cursor = database.rawQuery("SELECT " + "accountstable" + "." + KEY_ROWID + " " +
                "FROM " + "accountstable" + " LIMIT 1", null);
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
    public Cursor getAccount(long rowId) {
        Cursor accountCursor = database.query(true, "accountstable", new String[]{KEY_ROWID, KEY_CURRENCY, KEY_EXCHANGERATE},
                KEY_ROWID + "=?", new String[]{String.valueOf(rowId)}, null, null, null, null);
        if (accountCursor != null) {
            accountCursor.moveToFirst();
        }
        return accountCursor;
    }

    public long insertAccount(String currency, double exchangerate) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_CURRENCY, currency);
        initialValues.put(KEY_EXCHANGERATE, exchangerate);
        // Returns the new row id, or -1 when the insert fails.
        return database.insert("accountstable", null, initialValues);
    }

    public boolean updateAccount(long rowId, String currency, double exchangerate) {
        ContentValues args = new ContentValues();
        args.put(KEY_CURRENCY, currency);
        args.put(KEY_EXCHANGERATE, exchangerate);
        // True only when a row with rowId existed.
        return database.update("accountstable", args, KEY_ROWID + "=?", new String[]{String.valueOf(rowId)}) > 0;
    }
}
