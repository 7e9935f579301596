/*
 * Shows the transactions of one travel as cards in a RecyclerView, with a total and a per-day
 * average in two text rows; the travel id comes from the "OngoingTravelId" fragment argument.
 * loadTransactions reads the travel's rows through the transactions adapter and looks up each
 * row's account and category through the other two adapters. It then rebuilds the item list and a
 * new RecyclerView adapter, and it runs on view creation, on resume and on configuration change.
 * Touches reach a gesture detector through item-touch interception: a tap opens TransactionEditor,
 * and a long press starts an action mode in which taps toggle selection and the delete action
 * removes the selected rows after confirmation. The three database adapters are opened in
 * onCreateView and closed in onDestroy or just before they are reopened.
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
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.AccountDbAdapter;
import unnamed.CategoriesDBAdapter;
import unnamed.FabScrollListener;

/**
 * Fragment for recycler view expense-item-containing cards
 */
public class TransactionsRecyclerViewFragment extends Fragment
        implements
        RecyclerView.OnItemTouchListener,
        View.OnClickListener {

    public RecyclerView recyclerView;
    public RecyclerView.LayoutManager layoutManager;
    /**
     * Replaced by a new instance on every loadTransactions call, so selection and item lookups
     * always go to whichever instance is current.
     */
    public TransactionsRecyclerViewAdapter transactionsAdapter;
    public GestureDetectorCompat gestureDetector;
    public TextView summaryView, averageView;
    public FloatingActionButton addButton;

    public TransactionsDBAdapter transactionsDb;
    public AccountDbAdapter accountDb;
    public CategoriesDBAdapter categoryDb;

    /**
     * Reused across reloads: loadTransactions clears and refills this same list, and each new
     * adapter is given it.
     */
    public List<TransactionItem> transactionItems = new ArrayList<>();
    /**
     * Set from the fragment arguments on each view creation and each load; Bundle.getLong yields 0
     * when the key is absent.
     */
    public Long travelId = null;
    /**
     * Sum of every loaded amount divided by its account's exchange rate, reset to zero at the
     * start of each load.
     */
    public double totalAmount;
    /**
     * Non-null only while the selection action mode is open; onDestroyActionMode sets it back to
     * null, and taps and long presses branch on it.
     */
    public ActionMode actionMode;


    public TransactionsRecyclerViewFragment() {
        // Required empty constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.transactions_recyclerview_frag, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        summaryView = (TextView) view.findViewById(R.id.summaryRow);
        averageView = (TextView) view.findViewById(R.id.averageRow);

        // The fragment only observes touches here, because onInterceptTouchEvent returns false, so
        // the recycler view still scrolls normally while the gesture detector sees each event.
        recyclerView.addOnItemTouchListener(this);

        gestureDetector = new GestureDetectorCompat(getActivity(), new TransactionsRecyclerViewFragment.GestureListener());

        // Adapters opened for an earlier view of this fragment are closed before being replaced.
        if (transactionsDb != null) transactionsDb.close();
        if (accountDb != null) accountDb.close();
        if (categoryDb != null) categoryDb.close();
        // These fields outlive the view, so a recreated view opens fresh adapters; they must be
        // open before loadTransactions below queries them.
        transactionsDb = new TransactionsDBAdapter(getActivity()); transactionsDb.open();
        accountDb = new AccountDbAdapter(getActivity()); accountDb.open();
        categoryDb = new CategoriesDBAdapter(getActivity()); categoryDb.open();

        travelId = getArguments().getLong("OngoingTravelId");

        // Load and fill transactions into the recycler view.
        loadTransactions();

        setHasOptionsMenu(true);

        // The callbacks read addButton when they fire, which is after it is assigned below; the
        // button hides and shows as the list scrolls.
        recyclerView.addOnScrollListener(new FabScrollListener() {
            @Override
            public void onHide() {
                addButton.hide();
            }

            @Override
            public void onShow() {
                addButton.show();
            }
        });

        addButton = (FloatingActionButton) view.findViewById(R.id.fab_new);
        addButton.show();
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TransactionEditor.class);
                intent.putExtra("OngoingTravelId", travelId);
                intent.putExtra("NEWOREDITFLAG", "New");
                intent.putExtra("WHEREFROM", "ListAll");
                // Request code 1 gets no handling in onActivityResult; the list is refreshed
                // instead by the loadTransactions call in onResume when the editor returns.
                startActivityForResult(intent, 1);
            }
        });


        return view;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Every touch is passed to the detector so it can recognise long presses and confirmed
        // single taps; returning false leaves the event to the recycler view and its children.
        this.gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onClick(View v) {
        // Only card containers react, and the view's adapter position picks the item.
        if(v.getId() == R.id.cv_container) {
            int index = recyclerView.getChildAdapterPosition(v);
            // While the action mode is open, a tap changes the selection instead of opening the
            // editor.
            if(actionMode != null) {
                toggleSelection(index);
            } else {
                // launch an activity for further editing
                Intent intent = new Intent(getActivity(), TransactionEditor.class);
                // The row id is read from the current adapter's item at the tapped position and
                // sent with the "Edit" flag so the editor loads that transaction.
                long transactionId = transactionsAdapter.getTransactionItem(index).getTransactionId();
                intent.putExtra("_id", transactionId);
                intent.putExtra("OngoingTravelId", travelId);
                intent.putExtra("NEWOREDITFLAG", "Edit");
                startActivityForResult(intent, 1);
            }
        }
    }

    /**
     * Turns raw touches from onInterceptTouchEvent into card gestures: a long press starts
     * selection, and a confirmed single tap opens a card or toggles it.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            View v = recyclerView.findChildViewUnder(e.getX(), e.getY());

            // check actionMode, and that the press is on a card
            if(actionMode != null || v == null) return;

            // hide the action bar and open the CAB
            ((MainActivity)getActivity()).getSupportActionBar().hide();
            // The action mode must be stored before toggleSelection runs, because that method
            // writes the selected count into the mode's title.
            actionMode = ((MainActivity)getActivity()).startSupportActionMode(actionModeCallback);

            // toggle selection for the long pressed card
            int index = recyclerView.getChildAdapterPosition(v);

            toggleSelection(index);

            super.onLongPress(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            View v = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if(v != null) {
                // Routed through onClick, which ignores views whose id is not the card container.
                onClick(v);
            }
            return super.onSingleTapConfirmed(e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // loadTransactions rebuilds the adapter and layout manager, and resetLayoutManager keeps
        // the first fully visible position.
        super.onConfigurationChanged(newConfig);

        // Reload transactions after a configuration change
        loadTransactions();
    }

    /**
     * On destroy, close the SQLite database
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // onCreateView reopens these when the view is recreated, so closing is tied to the end of
        // the fragment rather than the end of its view.
        if (transactionsDb != null) transactionsDb.close();
        if (accountDb != null) accountDb.close();
        if (categoryDb != null) categoryDb.close();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Finishing here runs onDestroyActionMode, which clears the selection and shows the action
        // bar again.
        if(actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading here picks up rows that TransactionEditor added, edited or deleted.
        loadTransactions();
        addButton.show();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Closes the action mode when the fragment is reported hidden, so a selection does not
        // stay open for a list the user cannot see.
        if(actionMode != null && !isVisibleToUser) {
            actionMode.finish();
        }
    }

    public final void loadTransactions() {

        totalAmount = 0; // Clear summary

        String dated = "";
        // If the query returns no rows, both dates stay at about the current time; rounded to
        // whole days their difference is 0, so the average divides by 1 and shows 0.00.
        Date dateEarly = new Date();
        Date dateLast = new Date();
        transactionItems.clear(); // clear the transaction list

        travelId = getArguments().getLong("OngoingTravelId");

        /**
         * Get the date of the first transaction in the cursor
         */
        Cursor cursor = null;
        try {
            // The same query runs three times: once for the first row's date, once for the last
            // row's date and once for all rows; each cursor is closed in its finally block before
            // the next query.
            cursor = transactionsDb.getTravelTransactions(travelId);

            if ( cursor != null && cursor.moveToFirst() ) {
                dated = cursor.getString(cursor.getColumnIndexOrThrow("dated"));
                // A "dated" value not in yyyy/MM/dd form raises ParseException, which is printed
                // and leaves dateEarly at the current time.
                dateEarly = new SimpleDateFormat("yyyy/MM/dd").parse(dated);
            }
        } catch (SQLException el ) {
            el.printStackTrace();
        } catch (ParseException pe) {
            pe.printStackTrace();
        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }

        /**
         * Get the date of the last transaction in the cursor
         */
        try	{
            cursor = transactionsDb.getTravelTransactions(travelId);

            if ( cursor != null && cursor.moveToLast() ) {
                dated = cursor.getString(cursor.getColumnIndexOrThrow("dated"));
                // As above, a parse failure leaves dateLast at the time it was created.
                dateLast = new SimpleDateFormat("yyyy/MM/dd").parse(dated);
            }
        } catch (SQLException el) {
            el.printStackTrace();
        } catch (ParseException pe) {
            pe.printStackTrace();
        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }

        /**
         * Load transactions from the database and add to the list as a transaction item
         */
        try	{
            cursor = transactionsDb.getTravelTransactions(travelId);

            // The loop runs cursor.getCount() passes and moves to the next row at the end of each
            // pass.
            if ( cursor != null && cursor.moveToFirst() ) {
                // Insert the transactions to our ArrayList
                for (int i = 0; i < cursor.getCount(); i++) {
                    // The id column is read as an int and widened to long.
                    long transactionId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));

                    long accountId = cursor.getLong(cursor.getColumnIndexOrThrow("account_id"));
                    long categoryId = cursor.getLong(cursor.getColumnIndexOrThrow("category_id"));
                    double spent = 0;
                    // If getDouble throws NumberFormatException, the error is logged and the
                    // amount counts as 0.
                    try {
                        spent = cursor.getDouble(cursor.getColumnIndexOrThrow("amount"));
                    } catch (NumberFormatException nfe) {
                        Log.e("NFE", nfe.toString());
                    }
                    String spentDated = cursor.getString(cursor.getColumnIndexOrThrow("dated"));

                    // Each row triggers two more queries, one for its account and one for its
                    // category.
                    AccountItem account = loadAccount(accountId);
                    CategoryItem category = loadCategory(categoryId);

                    TransactionItem transactionItem = new TransactionItem(transactionId, spentDated, account, category, description, spent);
                    transactionItems.add(transactionItem);

                    // Converts each amount to a common unit by dividing by the account's rate: 50
                    // spent on an account with rate 2 adds 25 to the total.
                    totalAmount += spent / account.getExchangerate();

                    cursor.moveToNext();
                }
            }
        } catch (SQLException el) {
            el.printStackTrace();
        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }

        /**
         * Display transactions on the listview
         */
        resetLayoutManager();
        // A new adapter is built over the refilled list; resetLayoutManager has already captured
        // the old scroll position.
        transactionsAdapter = new TransactionsRecyclerViewAdapter(getActivity(), transactionItems);
        recyclerView.setAdapter(transactionsAdapter);

        summaryView.setText("$ " + String.format(Locale.getDefault(), "%.2f", totalAmount));
        // The divisor is one plus daysBetween(dateLast, dateEarly), which is dateEarly minus
        // dateLast in whole days: if the first row's date is two days after the last row's, the
        // divisor is 3 and a total of 90 shows 30.00.
        averageView.setText("$/d " + String.format("%.2f", totalAmount / (daysBetween(dateLast, dateEarly) + 1)));
    }

    public final void resetLayoutManager() {
        // keep the current position
        int index = 0;
        // On the first load there is no layout manager yet, so the position stays 0; later loads
        // take the first fully visible item of the current manager.
        if(recyclerView.getLayoutManager() == null) {
            index = 0;
        } else {
            index = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
        // A new LinearLayoutManager replaces the old one, and scrollToPosition restores the
        // captured index.
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(index);
    }

    /**
     * Loads a particular account from the database.
     *
     * @param id is the ID of the account in the database.
     * @return Simple account item with a currency and exchange rate, or null if not found.
     */
    public final AccountItem loadAccount(long id) {
        Cursor cursor = null;
        AccountItem accountItem = null;

        try {
            // Only the first row is used; the result stays null when there is no row or when a
            // SQLException is caught and printed.
            cursor = accountDb.getAccount(id);

            if ( cursor != null ) {
                if ( cursor.moveToFirst() ) {
                    String currency = cursor.getString(cursor.getColumnIndexOrThrow("currency"));
                    double exchangeRates = cursor.getDouble(cursor.getColumnIndexOrThrow("exchangerate"));
                    accountItem = new AccountItem(id, currency, exchangeRates);
                }
            }
        }
        catch ( SQLException sqle ) {
            sqle.printStackTrace();
        }
        finally {
            if ( cursor != null ) cursor.close();
        }

        return accountItem;
    }

    /**
     * Loads a particular category from the database
     *
     * @param id is the ID of the category in the database.
     * @return Simple category item.
     */
    public final CategoryItem loadCategory(long id) {

        Cursor cursor = null;
        CategoryItem categoryItem = null;

        try {
            // As with accounts, null is returned when no row is found or the query throws
            // SQLException.
            cursor = categoryDb.getCategory(id);

            if ( cursor != null ) {
                if ( cursor.moveToFirst() ) {
                    String category = cursor.getString(cursor.getColumnIndexOrThrow("category"));
                    int icon_id = cursor.getInt(cursor.getColumnIndexOrThrow("icon_id"));
                    categoryItem = new CategoryItem(id, icon_id, category);
                }
            }
        }
        catch ( SQLException sqle ) {
            sqle.printStackTrace();
        }
        finally {
            if ( cursor != null ) cursor.close();
        }

        return categoryItem;
    }

    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(R.menu.actions_menu, menu);
            // The shared actions menu is inflated, with its action_native entry hidden for this
            // list.
            menu.findItem(R.id.action_native).setVisible(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    // With nothing selected, a snackbar is shown instead of the confirmation
                    // dialog.
                    if (transactionsAdapter.getSelectedItemCount() > 0) {
                        AlertDialog.Builder deleteAllConfirm =
                                new AlertDialog.Builder(getActivity())
                                        .setIcon(R.drawable.ic_warning_red_24dp)
                                        .setTitle(getActivity().getString(R.string.alert))
                                        .setMessage(getActivity().getString(R.string.deleteConfirmation))
                                        .setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // delete Transactions
                                                List<Integer> selected = transactionsAdapter.getSelectedItems();
                                                // The ids are read from the current adapter before
                                                // loadTransactions replaces it, because the selected
                                                // positions refer to this adapter's items.
                                                for (int i = 0; i < selected.size(); i++) {
                                                    long id = transactionsAdapter.getTransactionItem(selected.get(i)).getTransactionId();
                                                    deleteTransaction(id);
                                                }

                                                // The list reloads first so it shows the remaining
                                                // rows; finishing the mode then clears the new
                                                // adapter's selection through onDestroyActionMode.
                                                loadTransactions();
                                                actionMode.finish();

                                                transactionsAdapter.notifyDataSetChanged();
                                                addButton.show();
                                                ((MainActivity) getActivity()).getSupportActionBar().show();
                                            }
                                        })
                                        .setNegativeButton(getActivity().getString(R.string.cancel), null);
                        deleteAllConfirm.show();
                    } else {
                        Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.no_items_selected), Snackbar.LENGTH_LONG).show();
                    }
                    // The delete action is reported as handled whether or not anything was
                    // deleted; any other item returns false.
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resetting to null makes the next tap open the editor and the next long press start a
            // new action mode.
            actionMode = null;
            transactionsAdapter.clearSelections();
            ((MainActivity) getActivity()).getSupportActionBar().show();
        }
    };

    public final void toggleSelection(int index) {
        transactionsAdapter.toggleSelection(index);
        // The title is the selected count followed by the "selected" string resource, so three
        // marked cards give 3 and then that text.
        String title = String.valueOf(transactionsAdapter.getSelectedItemCount()) + " " + getActivity().getResources().getString(R.string.selected);
        actionMode.setTitle(title);
    }

    public final void deleteTransaction(long id) {
        try {
            // A SQLException is printed and swallowed, so the rest of the caller's deletion loop
            // still runs.
            transactionsDb.deleteTransaction(id);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
    }

    /**
     * In the shown code, this is used only to compute the divisor for the per-day average in
     * loadTransactions.
     */
    public final int daysBetween(Date d1, Date d2) {
        // A day is 86,400,000 ms. The quotient is rounded, so a day of 23 or 25 hours at a
        // clock change still counts as one. The result is d2 minus d1, so the argument order sets
        // the sign.
        return (int) Math.round((d2.getTime() - d1.getTime()) / (1000.0 * 60 * 60 * 24));
    }
}
