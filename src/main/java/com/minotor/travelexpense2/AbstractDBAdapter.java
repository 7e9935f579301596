package com.minotor.travelexpense2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

/**
 * 抽象的数据库访问类，各个Adapter类继承此类，
 * 通过这里定义的DatabaseHelper打开和关闭数据库。
 * 在API level 16或以上时，打开数据库后关闭WAL。
 */
public abstract class AbstractDBAdapter {

    public final Context context;
    public DatabaseHelper dbHelper;
    public SQLiteDatabase database;

    /**
     * One helper serves all four tables in the single file DB4TravelExpense. Every adapter
     * subclass opens the same database through it.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops all four tables
         * and their data and creates them again empty.
         */
        private static final int DATABASE_VERSION = 1;
        private static final String DATABASE_NAME = "DB4TravelExpense";

        //----------each table----------
        private static final String TRAVEL_TABLE_CREATE =
                "create table traveltable (_id integer primary key autoincrement, "
                        + "image_path text not null, topic text not null);";

        private static final String ACCOUNTS_TABLE_CREATE =
                "create table accountstable (_id integer primary key autoincrement, "
                        + "currency text not null, exchangerate double not null);";

        private static final String CATEGORY_TABLE_CREATE =
                "create table categorytable (_id integer primary key autoincrement, "
                        + "icon_id integer not null, category text not null);";

        /**
         * travel_id, account_id and category_id hold _id values from the other three tables. No
         * foreign key is declared, so deleting a parent row leaves its transactions in place.
         */
        private static final String REPORT_TABLE_CREATE =
                "create table transactionstable (_id integer primary key autoincrement, "
                        + "travel_id integer not null, account_id integer not null, category_id integer not null, "
                        + "dated date not null, amount double not null, description text not null);";

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * SQLiteOpenHelper calls this when the database file does not exist yet, and onUpgrade
         * after dropping the tables, so all four tables are created together.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(TRAVEL_TABLE_CREATE);
            db.execSQL(ACCOUNTS_TABLE_CREATE);
            db.execSQL(CATEGORY_TABLE_CREATE);
            db.execSQL(REPORT_TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            Log.w("TravelExpenseDbAdapter", "Upgrading database from version " + oldVersion
                    + " to " + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS traveltable");
            db.execSQL("DROP TABLE IF EXISTS accountstable");
            db.execSQL("DROP TABLE IF EXISTS categorytable");
            db.execSQL("DROP TABLE IF EXISTS transactionstable");
            onCreate(db);
        }

    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     * @param ctx the Context within which to work
     */
    public AbstractDBAdapter(Context ctx) {
        this.context = ctx;
    }

    /**
     * Open the properties database. If it cannot be opened, try to create a
     * new instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     *
     * @return this
     */
    public AbstractDBAdapter open() {
        // Each call builds a new helper, and close() closes only the latest one.
        dbHelper = new DatabaseHelper(this.context);
        database = dbHelper.getWritableDatabase();
        // API level 16,在那個模式下以關閉WAL
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            database.disableWriteAheadLogging();
        }
        return this;
    }

    /**
     * dbHelper stays null until open() runs, so close() must come after open().
     */
    public void close() {
        dbHelper.close();
    }

}
