package com.minotor.travelexpense2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Adapter for reading and writing transactions in the database
 */
public class TransactionsDBAdapter extends AbstractDBAdapter {

    // transactionstable table fields
    public static final String KEY_ROWID = "_id";
    public static final String KEY_TRAVELID = "travel_id";
    public static final String KEY_ACCOUNTID = "account_id";
    public static final String KEY_CATEGORYID = "category_id";
    /**
     * Dates are stored as text whose characters 1-4, 6-7 and 9-10 hold year, month and day. The
     * queries below rebuild them as YYYY-MM-DD so SQLite's DATE() can compare them. The characters
     * at positions 5 and 8 are ignored, so YYYY/MM/DD and YYYY-MM-DD read the same. A month or day
     * without a leading zero shifts the fields, so DATE() returns NULL for that row.
     */
    public static final String KEY_DATED = "dated";
    public static final String KEY_AMOUNT = "amount";
    public static final String KEY_DESCRIPTION = "description";

    public TransactionsDBAdapter(Context ctx) {
        super(ctx);
    }

    /**
     * Delete all transactions of an account from the table
     *
     * @param account_id: id of the account id for which to delete transactions
     * @return Boolean true if delete was successful, false otherwise
     */
    public boolean deleteAccountTransactions(long account_id) {

        // The id is a long, so concatenating it puts only digits and at most a minus sign into the
        // WHERE clause. Returns true only when at least one row was removed, so an account with no
        // transactions gives false even though nothing failed.
        return database.delete("transactionstable", KEY_ACCOUNTID + "=" + account_id, null) > 0;
    }

    /**
     * Deletes all records in the transactions table
     *
     * @return int number of deleted rows
     */
    public int deleteAllTransactions() {
        // A null WHERE clause removes every row. The result is the number deleted, 0 on an empty
        // table.
        return database.delete("transactionstable", null, null);
    }

    /**
     * Delete all transactions of a category from the table
     *
     * @param category_id: category id of transactions to delete
     * @return Boolean true if delete was successful, false otherwise
     */
    public boolean deleteCategoryTransactions(long category_id) {

        // True only when at least one row matched, so a category with no transactions gives false.
        return database.delete("transactionstable", KEY_CATEGORYID + "=" + category_id, null) > 0;
    }

    /**
     * Deletes row from the transaction table corresponding to row
     *
     * @param rowId int id of the row
     * @return Boolean true if delete was successful, false otherwise
     */
    public boolean deleteTransaction(long rowId) {
        // False when no row has this id.
        return database.delete("transactionstable", KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Delete all transactions from table for a travel
     *
     * @param travel_id id of the travel for which to delete transactions
     * @return int number of deleted rows
     */
    public int deleteTravelTransactions(long travel_id) {
        // Unlike the account and category variants, this returns the count, so callers can tell 0
        // from several.
        return database.delete("transactionstable", KEY_TRAVELID + "=" + travel_id, null);
    }

    /**
     * Gets all transactions from table for an account
     *
     * @param account_id: id of the account for which to return transactions
     * @return Cursor (all of the transactions) of the account
     */
    public Cursor getAccountTransactions(long account_id) {

        // Sorting on DATE() of the rebuilt string orders rows by calendar date, newest first. A
        // dated value DATE() cannot parse becomes NULL, and SQLite sorts NULL lowest, so such rows
        // come last under DESC. Rows on the same day have no defined order among themselves.
        return database.rawQuery("SELECT " + "transactionstable" + ".* " +
                "FROM " + "transactionstable" + " " +
                "WHERE " + "transactionstable" + "." + KEY_ACCOUNTID + " = " + account_id +
                " ORDER BY DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " DESC", null);
    }

    /**
     * Returns a Cursor to the dataset consisting transactions for the given account id and given travel id
     *
     * @param account_id: id of the account for which to return transactions
     * @param travel_id:  the travel for which to look for transactions
     * @return Cursor: cursor to the database fro view
     */
    public Cursor getAccountTravelTransactions(long travel_id, long account_id) {

        // The first parameter is the travel id and the second the account id. Swapping them at a
        // call site still compiles but filters on the wrong columns.
        return database.rawQuery("SELECT " + "transactionstable" + ".* " +
                "FROM " + "transactionstable" + " " +
                "WHERE " + "transactionstable" + "." + KEY_TRAVELID + " = " + travel_id +
                " AND " + "transactionstable" + "." + KEY_ACCOUNTID + " = " + account_id +
                " ORDER BY DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " DESC", null);
    }

    /**
     * Returns a Cursor to the dataset consisting of all transactions
     *
     * @return Cursor: cursor to the database fro view
     */
    public Cursor getAllTransactions() {

        return database.rawQuery("SELECT " + "transactionstable" + ".* " +
                "FROM " + "transactionstable" +
                " ORDER BY DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " DESC", null);

    }

    /**
     * Returns a Cursor to the dataset consisting of all information about a travel, category of transactions and account
     *
     * @param travel_id   id of the travel for which to look for transactions
     * @param category_id id of the category for which to look for transactions
     * @param account_id  id of the account for which to look for transactions
     * @return Cursor: cursor to the database for view
     */
    public Cursor getCategoryAccountTravelTransactions(long travel_id, long category_id, long account_id) {

        // Argument order is travel, category, account, and a row appears only if all three match.
        return database.rawQuery("SELECT " + "transactionstable" + ".* " +
                "FROM " + "transactionstable" + " " +
                "WHERE " + "transactionstable" + "." + KEY_TRAVELID + " = " + travel_id +
                " AND " + "transactionstable" + "." + KEY_CATEGORYID + " = " + category_id +
                " AND " + "transactionstable" + "." + KEY_ACCOUNTID + " = " + account_id +
                " ORDER BY DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " DESC", null);
    }

    /**
     * Gets all transactions from table for a category
     *
     * @param category_id: id of the category for which to return transactions
     * @return Cursor (all of the transactions) of the category
     */
    public Cursor getCategoryTransactions(long category_id) {

        return database.rawQuery("SELECT " + "transactionstable" + ".* " +
                "FROM " + "transactionstable" + " " +
                "WHERE " + "transactionstable" + "." + KEY_CATEGORYID + " = " + category_id +
                " ORDER BY DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " DESC", null);
    }

    /**
     * Returns a Cursor to the dataset consisting transactions for the given category id and given travel id
     *
     * @param category_id: id of the category for which to return transactions
     * @param travel_id:   the travel for which to look for transactions
     * @return Cursor: cursor to the database fro view
     */
    public Cursor getCategoryTravelTransactions(long travel_id, long category_id) {

        // Argument order is travel, then category.
        return database.rawQuery("SELECT " + "transactionstable" + ".* " +
                "FROM " + "transactionstable" + " " +
                "WHERE " + "transactionstable" + "." + KEY_TRAVELID + " = " + travel_id +
                " AND " + "transactionstable" + "." + KEY_CATEGORYID + " = " + category_id +
                " ORDER BY DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " DESC", null);
    }

    /**
     * Returns a Cursor to the dataset consisting descriptions containing the search term
     *
     * @param query: the term to be searched
     * @return Cursor: cursor to the database fro view
     */
    public Cursor getQueryTransactions(String query) {

        // The search term is bound as an argument and wrapped in % so it matches anywhere in the
        // description. A % or _ inside the term still acts as a LIKE wildcard, and SQLite's LIKE
        // ignores case only for ASCII letters. An empty term gives "%%", which matches every
        // non-null description. Rows with a NULL description never match. A null term is turned by
        // Java into "%null%".
        return database.rawQuery("SELECT " + "transactionstable" + ".* " +
                "FROM " + "transactionstable" +
                " WHERE " + "transactionstable" + "." + KEY_DESCRIPTION + " LIKE ?" +
                " ORDER BY DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " DESC", new String[]{"%" + query + "%"});

    }

    /**
     * Returns a cursor at the row (if found) matching the rowId
     *
     * @param rowId: id of entry in the table
     * @return Cursor: cursor to database row
     */
    public Cursor getTransaction(long rowId) {
        Cursor mCursor =
                database.query(true, "transactionstable", new String[]{KEY_ROWID, KEY_TRAVELID, KEY_ACCOUNTID, KEY_CATEGORYID, KEY_DATED, KEY_AMOUNT, KEY_DESCRIPTION}, KEY_ROWID + "=" + rowId, null, null, null, null, null);
        // The cursor is moved to its first row so callers can read columns directly. When no row
        // has this id, the move fails and the cursor is empty, so callers must check getCount()
        // before reading.
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Returns a Cursor to the dataset consisting records earlier than the start of last month
     *
     * @param travel_id: id of travel for which to get entries that are older than the start of last month
     * @return Cursor: cursor to the database fro view
     */
    public Cursor getTransactionsEarlier(long travel_id) {

        // SQLite's 'now' is UTC; 'localtime' shifts it to the device's zone before truncating, so
        // boundaries follow the user's calendar. The cutoff is the first day of the previous month
        // and the comparison is strict. Rows from the previous and current month are excluded and
        // everything older is kept. This meets the lower bound of getTransactionsLastMonth, so the
        // two sets do not overlap.
        return database.rawQuery("SELECT " + "transactionstable" + ".* " +
                "FROM " + "transactionstable" + " " +
                "WHERE " + "transactionstable" + "." + KEY_TRAVELID + " = " + travel_id +
                " AND " +
                " DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " < " +
                "date('now', 'localtime', 'start of month',  '-1 month') " +
                " ORDER BY DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " DESC", null);
    }

    /**
     * Returns a Cursor to the dataset consisting records in the last 30 days
     *
     * @param travel_id: id of travel for which to get entries that are within last 30 days
     * @return Cursor: cursor to the database fro view
     */
    public Cursor getTransactionsLast30days(long travel_id) {

        // The window is today plus the 29 days before it. The strict lower bound drops the day
        // exactly 30 days back, and the upper bound keeps today while dropping future-dated rows.
        return database.rawQuery("SELECT " + "transactionstable" + ".* " +
                "FROM " + "transactionstable" + " " +
                "WHERE " + "transactionstable" + "." + KEY_TRAVELID + " = " + travel_id +
                " AND " +
                " DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " > " +
                "date('now',  'localtime', '-30 days')" +
                " AND " +
                " DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " <= " +
                "date('now', 'localtime')" +
                " ORDER BY DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " DESC", null);
    }

    /**
     * Returns a Cursor to the dataset consisting records from the last 7 days
     *
     * @param travel_id: id of travel for which to get entries from the last 7 days
     * @return Cursor: cursor to the database fro view
     */
    public Cursor getTransactionsLast7days(long travel_id) {

        // Same shape as the 30-day query: today and the six days before, with future dates
        // excluded.
        return database.rawQuery("SELECT " + "transactionstable" + ".* " +
                "FROM " + "transactionstable" + " " +
                "WHERE " + "transactionstable" + "." + KEY_TRAVELID + " = " + travel_id +
                " AND " +
                " DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " > " +
                "date('now',  'localtime', '-7 days')" +
                " AND " +
                " DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " <= " +
                "date('now',  'localtime')" +
                " ORDER BY DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " DESC", null);
    }

    /**
     * Returns a Cursor to the dataset consisting entries from the last month
     *
     * @param travel_id: id of travel for which to get the transactions from the last month
     * @return Cursor: cursor to the database fro view
     */
    public Cursor getTransactionsLastMonth(long travel_id) {

        // Half-open range from the first of the previous month up to, but not including, the first
        // of this month, so month length never has to be known. On the 1st of a month this still
        // returns the whole previous month.
        return database.rawQuery("SELECT " + "transactionstable" + ".* " +
                "FROM " + "transactionstable" + " " +
                "WHERE " + "transactionstable" + "." + KEY_TRAVELID + " = " + travel_id +
                " AND " +
                " DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " >= " +
                "date('now','localtime', 'start of month',  '-1 month')" +
                " AND " +
                " DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " < " +
                "date('now', 'localtime',  'start of month')" +
                " ORDER BY DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " DESC", null);
    }

    /**
     * Returns a Cursor to the dataset consisting of records from the last week
     *
     * @param travel_id: id of travel for which to get transactions from the last week
     * @return Cursor: cursor to the database fro view
     */
    public Cursor getTransactionsLastWeek(long travel_id) {

        // 'weekday 0' moves forward to the next Sunday, or stays on today if today is Sunday; call
        // that day S. This range is [S-14, S-7), the Sunday-to-Saturday week before the one
        // getTransactionsThisWeek returns. The two ranges meet at S-7 without overlap.
        return database.rawQuery("SELECT " + "transactionstable" + ".* " +
                "FROM " + "transactionstable" + " " +
                "WHERE " + "transactionstable" + "." + KEY_TRAVELID + " = " + travel_id +
                " AND " +
                " DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " < " +
                "date('now',  'localtime', 'weekday 0', '-7 day')" +
                " AND " +
                " DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                "  >= " +
                " date('now' ,  'localtime', 'weekday 0', '-14 days' )" +
                " ORDER BY DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " DESC", null);
    }

    /**
     * Returns a Cursor to the dataset consisting of entries from the current month
     *
     * @param travel_id: id of travel for which to get the transactions from the current month
     * @return Cursor: cursor to database in a container
     */
    public Cursor getTransactionsThisMonth(long travel_id) {

        // Half-open range over the current month. '+1 month' after 'start of month' always lands
        // on the next 1st, so no month-length arithmetic is needed.
        return database.rawQuery("SELECT " + "transactionstable" + ".* " +
                "FROM " + "transactionstable" + " " +
                "WHERE " + "transactionstable" + "." + KEY_TRAVELID + " = " + travel_id +
                " AND" +
                " DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " >= " +
                "date('now', 'localtime', 'start of month')" +
                " AND " +
                " DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " < " +
                "date('now',  'localtime', 'start of month', '+1 month')" +
                " ORDER BY DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " DESC", null);
    }

    /**
     * Returns a Cursor to the dataset consisting of the transactions in the current week
     *
     * @param travel_id: id of  travel for which to get transactions from the current week
     * @return Cursor: points to the database for viewing
     */
    public Cursor getTransactionsThisWeek(long travel_id) {

        // With S as in getTransactionsLastWeek, the range is [S-7, S). From Monday to Saturday
        // that is the Sunday-to-Saturday week containing today. On a Sunday S is today itself, so
        // the range covers the seven days before and leaves today out.
        return database.rawQuery("SELECT " + "transactionstable" + ".* " +
                "FROM " + "transactionstable" + " " +
                "WHERE " + "transactionstable" + "." + KEY_TRAVELID + " = " + travel_id +
                " AND " +
                " DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " >= " +
                "date('now',  'localtime', 'weekday 0', '-7 days')" +
                " AND " +
                " DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " < " +
                "date('now',  'localtime', 'weekday 0' )" +
                " ORDER BY DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " DESC", null);
    }

    /**
     * Returns a Cursor to the dataset consisting of the transactions in the current year
     *
     * @param travel_id: id of travel for which to get transactions from the current year
     * @return Cursor: points to the database for viewing
     */
    public Cursor getTransactionsThisYear(long travel_id) {

        // Half-open range from 1 January of the current local year to 1 January of the next.
        return database.rawQuery("SELECT " + "transactionstable" + ".* " +
                "FROM " + "transactionstable" + " " +
                "WHERE " + "transactionstable" + "." + KEY_TRAVELID + " = " + travel_id +
                " AND " +
                " DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " >= " +
                "date('now',  'localtime', 'start of year' )" +
                " AND " +
                " DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " < " +
                "date('now',  'localtime',  'start of year', '+1 year')" +
                " ORDER BY DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " DESC", null);
    }

    /**
     * Returns a Cursor to the dataset consisting of the transactions of today
     *
     * @param travel_id id of travel for which to get transactions of today
     * @return Cursor points to the database for viewing
     */
    public Cursor getTransactionsToday(long travel_id) {

        // Equality with the local date, so a row counts as today by the device's calendar rather
        // than UTC.
        return database.rawQuery("SELECT " + "transactionstable" + ".* " +
                "FROM " + "transactionstable" + " " +
                "WHERE " + "transactionstable" + "." + KEY_TRAVELID + " = " + travel_id +
                " AND " +
                " DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " = " +
                "date('now', 'localtime')" +
                " ORDER BY DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " DESC", null);
    }

    /**
     * Returns a Cursor to the dataset consisting of the transactions of yesterday
     *
     * @param travel_id id of travel for which to get transactions of yesterday
     * @return Cursor points to the database for viewing
     */
    public Cursor getTransactionsYesterday(long travel_id) {

        // '-1 day' is applied after the shift to local time, so yesterday is one local calendar
        // day back.
        return database.rawQuery("SELECT " + "transactionstable" + ".* " +
                "FROM " + "transactionstable" + " " +
                "WHERE " + "transactionstable" + "." + KEY_TRAVELID + " = " + travel_id +
                " AND " +
                " DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " = " +
                "date('now',  'localtime', '-1 day')" +
                " ORDER BY DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " DESC", null);
    }

    /**
     * Returns a Cursor to the dataset consisting of all info from transactions table of a specified travel
     *
     * @param travel_id id of travel for which to get all the transactions
     * @return Cursor points to the database for viewing
     */
    public Cursor getTravelTransactions(long travel_id) {

        return database.rawQuery("SELECT " + "transactionstable" + ".* " +
                "FROM " + "transactionstable" + " " +
                "WHERE " + "transactionstable" + "." + KEY_TRAVELID + " = " + travel_id +
                " ORDER BY DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " DESC", null);
    }

    /**
     * Returns a Cursor to the dataset consisting of the transactions of the selected date
     *
     * @param travel_id    id of travel for which to get all the transactions
     * @param selectedDate the specific date for which the transactions are requested
     * @return Cursor points to the database for viewing
     */
    public Cursor getTravelTransactionsSelectedDate(long travel_id, String selectedDate) {
        // A null date becomes the text "null", which DATE() cannot parse, so the query then
        // returns no rows.
        String dateArg = String.valueOf(selectedDate);

        // Each ? binds one argument in order, so the date is passed three times, once per substr.
        // Both sides go through the same rebuild, so selectedDate may use any separator at
        // positions 5 and 8, just as the stored values may.
        return database.rawQuery("SELECT " + "transactionstable" + ".* " +
                "FROM " + "transactionstable" + " " +
                "WHERE " + "transactionstable" + "." + KEY_TRAVELID + " = " + travel_id +
                " AND " +
                " DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " = DATE(" +
                "substr(?,1,4)||'-'||" +
                "substr( ? ,6,2)||'-'||" +
                "substr(?,9,2)" +
                ")" +
                " ORDER BY DATE(" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",1,4)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",6,2)||'-'||" +
                "substr(" + "transactionstable" + "." + KEY_DATED + ",9,2))" +
                " DESC", new String[]{dateArg, dateArg, dateArg});
    }

    /**
     * Insert a details of new transaction into the database
     *
     * @param travel_id:   travel to which the transaction was added
     * @param account_id:  account in which to insert the transaction
     * @param category_id: category to which the transaction is to be associated
     * @param date:        of the entry
     * @param amount:      for the transaction
     * @param description:     of the transaction
     * @return long rowId of the entry in the database
     */
    public long insertTransaction(long travel_id, long account_id, long category_id, String date, Double amount, String description) {
        // Every column except _id is written; _id is left for the database to assign.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_TRAVELID, travel_id);
        initialValues.put(KEY_ACCOUNTID, account_id);
        initialValues.put(KEY_CATEGORYID, category_id);
        initialValues.put(KEY_DATED, date);
        initialValues.put(KEY_AMOUNT, amount);
        initialValues.put(KEY_DESCRIPTION, description);
        // Returns the new row id, or -1 if SQLite rejected the insert.
        return database.insert("transactionstable", null, initialValues);
    }

    /**
     * Updates details of a transaction with rowId
     *
     * @param rowId:       id of row to update
     * @param travel_id:   travel to which the transaction was added
     * @param account_id:  account in which to insert the transaction
     * @param category_id: category to which the transaction is to be associated
     * @param date:        of the entry
     * @param amount:      for the transaction
     * @param description:     of the transaction
     * @return Boolean true if update was successful, false otherwise
     */
    public boolean updateTransaction(long rowId, long travel_id, long account_id, long category_id, String date, Double amount, String description) {
        // All six fields are overwritten, so callers must pass the current value of any field they
        // do not mean to change.
        ContentValues args = new ContentValues();
        args.put(KEY_TRAVELID, travel_id);
        args.put(KEY_ACCOUNTID, account_id);
        args.put(KEY_CATEGORYID, category_id);
        args.put(KEY_DATED, date);
        args.put(KEY_AMOUNT, amount);
        args.put(KEY_DESCRIPTION, description);
        // True only if a row with this id existed and was updated.
        return database.update("transactionstable", args, KEY_ROWID + "=" + rowId, null) > 0;
    }
}
