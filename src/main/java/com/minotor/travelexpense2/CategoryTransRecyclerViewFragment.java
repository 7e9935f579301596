/*
 * Shows the transactions of one category within the travel whose id is kept in shared preferences,
 * with their total converted by each account's exchange rate and that total's share of the whole
 * travel's spending. onCreateView opens the four database adapters, reads the category id from the
 * arguments and calls reloadTransactions, which queries the rows, builds items through loadAccount
 * and loadCategory, installs a new list adapter and writes the summary texts. A tap opens
 * TransactionEditor to edit a row, and the floating button opens it to add one; both use request
 * code 1, and onActivityResult refreshes the parent CategorySummaryFragment. A long press starts a
 * contextual action mode in which taps toggle selection and the delete action removes the selected
 * rows after confirmation.
 */
package com.minotor.travelexpense2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.AccountDbAdapter;
import unnamed.CategoriesDBAdapter;
import unnamed.FabScrollListener;

/**
 * Registering itself as an item touch listener lets every touch on the list reach gestureDetector,
 * and onClick is called by hand from confirmed single taps rather than being set on each row.
 */
public class CategoryTransRecyclerViewFragment extends Fragment implements
        RecyclerView.OnItemTouchListener, View.OnClickListener {

    /**
     * The four database adapters are opened in onCreateView, read by the load and reload methods,
     * and closed in onDestroy.
     */
    public TransactionsDBAdapter transactionsDb;
    public CategoriesDBAdapter categoryDb;
    public AccountDbAdapter accountDb;
    public TravelDBAdapter travelDb;
    public RecyclerView recyclerView;
    public RecyclerView.LayoutManager layoutManager;
    public TransactionsRecyclerViewAdapter transactionsAdapter;
    public Long categoryId = null;
    public Long travelId = null;
    public List<TransactionItem> transactions = new ArrayList<TransactionItem>();

    /**
     * Non-null only while the contextual bar is open; onClick and onLongPress branch on it, and
     * onDestroyActionMode sets it back to null.
     */
    public ActionMode actionMode;
    public FloatingActionButton fab;
    /**
     * Sum of this category's amounts, each divided by its account's exchange rate, rebuilt from
     * zero on every reload.
     */
    public double totalAmount = 0;
    public double categoryPercent = 0;
    /**
     * Travel-wide converted sum from computeGrandTotal, the denominator for categoryPercent.
     */
    public double grandTotal = 0;

    public GestureDetectorCompat gestureDetector;
    public TextView summaryText;
    public TextView percentText;
    public TextView travelTitle;

    /**
     * Left empty because all gesture work happens in onInterceptTouchEvent.
     */
    @Override
    public void onRequestDisallowInterceptTouchEvent (boolean disallowInterceptTouchEvent){}
    @Override
    public void onTouchEvent (RecyclerView rv, MotionEvent e){}

    /**
     * Clears the list and totals, queries this category's rows for the ongoing travel, converts
     * and sums them, then rebuilds the adapter and summary texts. With no ongoing travel (stored
     * id 0) no query runs, so the list stays empty and the summary reads 0.00 and 0.00%.
     */
    public final void reloadTransactions() {
        transactions.clear();
        totalAmount = 0;
        categoryPercent = 0;
        grandTotal = computeGrandTotal();
        Cursor c = null;
        try {
            if (getOngoingTravelId() != 0)
                c = transactionsDb.getCategoryTravelTransactions(getOngoingTravelId(), categoryId); // only getting
                                                                                                    // this category transactions
            if (c != null && c.moveToFirst()) {
                // The loop runs getCount times and advances only while not on the last row, so
                // each row is read exactly once.
                for (int i = 0; i < c.getCount(); i++) {
                    String description = c.getString(
                            c.getColumnIndexOrThrow("description"));
                    String dated = c.getString(
                            c.getColumnIndexOrThrow("dated"));
                    double amount = c.getDouble(
                            c.getColumnIndexOrThrow("amount"));
                    // This local shadows the categoryId field; each item gets the category stored
                    // on its own row.
                    int categoryId = c.getInt(
                            c.getColumnIndexOrThrow("category_id"));
                    int accountId = c.getInt(
                            c.getColumnIndexOrThrow("account_id"));
                    int transactionId = c.getInt(
                            c.getColumnIndexOrThrow("_id"));

                    // The account supplies the exchange rate for the conversion below: an amount
                    // of 50 on an account with rate 2 adds 25 to totalAmount. Each row costs one
                    // account query and one category query.
                    AccountItem account = loadAccount(accountId);
                    CategoryItem category = loadCategory(categoryId);
                    TransactionItem item = new TransactionItem(
                            transactionId, dated, account, category, description, amount);
                    transactions.add(item);

                    // summary calculations here!!
                    totalAmount += amount / account.getExchangerate();
                    // Recomputed on every row, so after the loop it holds the final share:
                    // totalAmount 25 over a grandTotal of 100 gives 0.25, shown below as "25.00%".
                    // grandTotal is computed at the start of each reload, so it follows deletes
                    // and edits.
                    categoryPercent = totalAmount / grandTotal;

                    if (!c.isLast())
                        c.moveToNext();
                }
            }
        }
        catch (SQLException e) {
            // An SQL error is printed and not rethrown; rows read before it stay in the list and
            // the view is still rebuilt.
            e.printStackTrace();
        }
        finally {
            // Closing in finally releases the cursor on both the normal and the error path.
            if (c != null) {
                c.close();
                c = null;
            }
        }
        // A fresh adapter is built from the list on every reload, so transactionsAdapter always
        // refers to the rows just read, while resetLayoutManager keeps the scroll position.
        resetLayoutManager();
        transactionsAdapter = new TransactionsRecyclerViewAdapter(getActivity(), transactions);
        recyclerView.setAdapter(transactionsAdapter); // refresh items
        // set summary row!
        summaryText.setText("$ " + String.format(Locale.getDefault(), "%.2f", totalAmount));
        percentText.setText(String.format(Locale.getDefault(), "%.2f", (categoryPercent * 100)) + "%");
    }

    /**
     * Read afresh on every call from the private "TRAVELEXPENSE2_INFO" preferences; 0 is returned
     * when no travel id has been stored.
     */
    public final long getOngoingTravelId() {
        SharedPreferences pref = getActivity().getSharedPreferences("TRAVELEXPENSE2_INFO",
                Context.MODE_PRIVATE);
        return pref.getLong("OngoingTravelId", 0);
    }

    // total sum of original amount / exchangerate, used for the percent calcs
    public final double computeGrandTotal() {
        Cursor c = null;
        double accumAmount = 0;
        try {
            // Queries every transaction of the travel across all categories, walking the cursor
            // and converting amounts the same way as reloadTransactions: 100 on an account with
            // rate 4 adds 25.
            c = transactionsDb.getTravelTransactions(getOngoingTravelId());
            if (c != null && c.moveToFirst()) {
                for (int i = 0; i < c.getCount(); i++) {
                    double amount = c.getDouble(
                            c.getColumnIndexOrThrow("amount"));
                    int accountId = c.getInt(
                            c.getColumnIndexOrThrow("account_id"));

                    AccountItem account = loadAccount(accountId);
                    accumAmount += amount / account.getExchangerate();

                    if (!c.isLast())
                        c.moveToNext();
                }
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        // Returns 0 when the travel has no transactions or the query fails before any row is
        // summed.
        return accumAmount;
    }

    /**
     * Reads the first fully visible position before swapping in a new LinearLayoutManager, then
     * scrolls back to it; the cast holds because this method is the one that installs the layout
     * manager. On first use no manager is set yet, so the list starts at the top.
     */
    public final void resetLayoutManager() {
        int scrollPosition = 0;
        // If a layout manager has already been set, get current scroll position
        if (recyclerView.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(scrollPosition);
    }

    // returning from TransactionEditor
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // if adding/editing a transaction, refresh the list of transactions bound in this view
        recyclerView.getAdapter().notifyDataSetChanged();
        // Both editor launches in this class use request code 1. On success the parent summary is
        // refreshed, and when the category returned under OngoingCategoryId differs from this
        // page's, the parent pager switches to that category.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            ((CategorySummaryFragment)getParentFragment()).onResume(); // refresh category summary
            long newCategoryId = data.getLongExtra("OngoingCategoryId", 0);
            if (newCategoryId != categoryId)
                ((CategorySummaryFragment)getParentFragment()).setCurrentPagerItem(newCategoryId);
        }
    }

    /**
     * Fed by onInterceptTouchEvent; turns a long press into the start of selection mode and a
     * confirmed single tap into a call to onClick.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
            // A long press on empty space below the rows, or while the contextual bar is already
            // open, does nothing; taps then toggle selection instead.
            if (view == null || actionMode != null) {
                return;
            }
            // Start the CAB using the ActionMode.Callback
            ((MainActivity)getActivity()).getSupportActionBar().hide();
            // actionMode must be stored before toggleSelection runs, since toggleSelection writes
            // the selection count into its title.
            actionMode = ((MainActivity) getActivity()).startSupportActionMode(actionModeCallback);
            int idx = recyclerView.getChildAdapterPosition(view);
            toggleSelection(idx);
            super.onLongPress(e);
        }

        @Override
        public boolean onSingleTapConfirmed (MotionEvent e){
            // Fires only once a tap is known not to be part of a double tap.
            View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (view!=null)
                onClick(view);
            return super.onSingleTapConfirmed(e);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent ev) {
        // The detector only observes; returning false leaves the list's own scrolling and child
        // touch handling untouched.
        gestureDetector.onTouchEvent(ev);
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View v) {
        // Only row containers react; in selection mode a tap toggles the row instead of opening
        // the editor.
        if (v.getId() == R.id.cv_container) {
            int idx = recyclerView.getChildAdapterPosition(v);
            if (actionMode != null) {
                toggleSelection(idx);
                return;
            }
            // Opens the editor in edit mode for the tapped transaction, passing the travel id
            // captured when the view was created.
            Intent transactionDetails = new Intent(getActivity(), TransactionEditor.class);
            transactionDetails.putExtra("_id", transactionsAdapter.getTransactionItem(idx).getTransactionId());
            transactionDetails.putExtra("OngoingTravelId", travelId); // passing ongoing travel
            transactionDetails.putExtra("NEWOREDITFLAG", "Edit");
            startActivityForResult(transactionDetails, 1); // update the transaction list if changes made
        }
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater,
                                          android.view.ViewGroup root,
                                          android.os.Bundle bundle){
        View rootView = inflater.inflate(R.layout.transaction_recyclerview_summary, root, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        summaryText = (TextView) rootView.findViewById(R.id.summaryRow);
        percentText = (TextView) rootView.findViewById(R.id.percentRow);
        travelTitle = (TextView) rootView.findViewById(R.id.travel_title);
        // Touches go through onInterceptTouchEvent from now on; the detector it feeds is created
        // on the next line, before any touch can arrive.
        recyclerView.addOnItemTouchListener(this);
        gestureDetector = new GestureDetectorCompat(getActivity(), new GestureListener());

        // Adapters opened for an earlier view of this fragment are closed before being replaced.
        if (transactionsDb != null) transactionsDb.close();
        if (travelDb != null) travelDb.close();
        if (accountDb != null) accountDb.close();
        if (categoryDb != null) categoryDb.close();
        // Each adapter is opened here before reloadTransactions, which needs all of them except
        // the travel one.
        transactionsDb = new TransactionsDBAdapter(getActivity());
        transactionsDb.open();

        travelDb = new TravelDBAdapter(getActivity());
        travelDb.open();

        accountDb = new AccountDbAdapter(getActivity());
        accountDb.open();

        categoryDb = new CategoriesDBAdapter(getActivity());
        categoryDb.open();

        // Order matters: categoryId must be set before reloadTransactions, which reads it for its
        // query.
        categoryId = getArguments().getLong("OngoingCategoryId");
        // Snapshot of the ongoing travel passed to the editor; other methods call
        // getOngoingTravelId again each time.
        travelId = getOngoingTravelId();
        reloadTransactions();
        setHasOptionsMenu(true);

        // The scroll callbacks read the fab field when they fire, so assigning it a few lines
        // below is enough because scrolling starts only after the view is returned.
        recyclerView.addOnScrollListener(new FabScrollListener() {
            @Override
            public void onHide() {
                fab.hide();
            }

            @Override
            public void onShow() {
                fab.show();
            }
        });

        fab = (FloatingActionButton) rootView.findViewById(R.id.fab_new);
        // Opens the editor in new mode preset to this travel and category, marking the origin as
        // "Category".
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent transactionDetails = new Intent(getActivity(), TransactionEditor.class);
                transactionDetails.putExtra("OngoingTravelId", travelId);
                transactionDetails.putExtra("OngoingCategoryId", categoryId);
                transactionDetails.putExtra("NEWOREDITFLAG", "New");
                transactionDetails.putExtra("WHEREFROM", "Category");
                startActivityForResult(transactionDetails, 1);
            }
        });

        // The travel title is looked up by the stored travel id and set both here and in onResume.
        TravelItem travel = loadTravel(getOngoingTravelId());
        travelTitle.setText(travel.getTopic());

        return rootView;
    }

    /**
     * Closes every database adapter that was opened for this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (transactionsDb != null)
            transactionsDb.close();
        if (accountDb != null)
            accountDb.close();
        if (categoryDb != null)
            categoryDb.close();
        if (travelDb != null)
            travelDb.close();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Pausing ends any open selection mode so the contextual bar does not outlive the page.
        if (actionMode != null)
            actionMode.finish();
    }

    @Override
    public void onResume() {
        // Reloading here makes changes saved from other screens appear whenever the page becomes
        // active again.
        super.onResume();
        reloadTransactions();
        transactionsAdapter.notifyDataSetChanged();
        // set summary row!
        summaryText.setText("$ " + String.format(Locale.getDefault(), "%.2f", totalAmount));
        TravelItem travel = loadTravel(getOngoingTravelId());
        travelTitle.setText(travel.getTopic());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (actionMode != null && !isVisibleToUser)
            actionMode.finish();
    }

    /**
     * Drives the contextual bar: builds its menu, deletes the selected rows on confirmation, and
     * resets the selection state when the mode ends.
     */
    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.actions_menu, menu);
            // action_native is hidden both at creation and on every prepare, so invalidating the
            // mode cannot bring it back.
            menu.findItem(R.id.action_native).setVisible(false);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            menu.findItem(R.id.action_native).setVisible(false);
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    // With nothing selected a snackbar is shown instead of the confirmation
                    // dialog.
                    if (transactionsAdapter.getSelectedItemCount() > 0) {
                        new AlertDialog.Builder(getActivity())
                                .setIcon(R.drawable.ic_warning_red_24dp)
                                .setTitle(getActivity().getString(R.string.alert))
                                .setMessage(getActivity().getString(R.string.deleteConfirmation))
                                .setPositiveButton(getActivity().getString(R.string.yes),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            // DELETE HERE
                                            List<Integer> selectedItemPositions;
                                            // Every selected position is turned into its
                                            // transaction id before the list is reloaded; selected
                                            // positions 0 and 2 give two deletes by id, then one
                                            // reload.
                                            selectedItemPositions = transactionsAdapter.getSelectedItems();
                                            for (int i = 0; i < selectedItemPositions.size(); i++) {
                                                long id = transactionsAdapter.getTransactionItem(
                                                        selectedItemPositions.get(i)).getTransactionId();
                                                deleteTransaction(id);
                                            }
                                            // Reloading once after all deletes updates the list
                                            // and totals; finishing the mode then calls
                                            // onDestroyActionMode, which clears actionMode and the
                                            // selections.
                                            reloadTransactions();
                                            // Close CAB
                                            actionMode.finish();
                                            transactionsAdapter.notifyDataSetChanged();
                                            fab.show();
                                            ((MainActivity) getActivity()).getSupportActionBar().show();
                                            }
                                        }).setNegativeButton(getActivity().getString(R.string.cancel), null)
                                .show();
                    }
                    else {
                        Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.no_items_selected), Snackbar.LENGTH_LONG).show();
                    }
                    // The delete item counts as handled whether the user confirms, cancels, or had
                    // nothing selected.
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // With actionMode null again, later taps open the editor instead of toggling
            // selection.
            actionMode = null;
            transactionsAdapter.clearSelections();
            ((MainActivity) getActivity()).getSupportActionBar().show();
        }
    };

    /**
     * Toggles the row in the adapter and sets the bar title to the new count followed by the
     * "selected" string; callers must ensure actionMode is open.
     */
    public final void toggleSelection(int idx) {
        transactionsAdapter.toggleSelection(idx);
        int count = transactionsAdapter.getSelectedItemCount();
        String title =  String.valueOf(count) + " " + getActivity().getResources().getString(R.string.selected);
        actionMode.setTitle(title);
    }

    /**
     * A failed delete is printed and swallowed, so the caller's loop goes on with the remaining
     * ids.
     */
    public final void deleteTransaction(long id) {
        try {
            transactionsDb.deleteTransaction(id);
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an AccountItem from the account's currency and exchange rate; returns null when no
     * row matches or the query fails.
     */
    public final AccountItem loadAccount(long accountId) {
        AccountItem account = null;
        Cursor c = null;
        try {
            c = accountDb.getAccount(accountId);
            if (c != null && c.moveToFirst()) {
                String currency = c.getString(
                        c.getColumnIndexOrThrow("currency"));
                double rate = c.getDouble(
                        c.getColumnIndexOrThrow("exchangerate"));
                account = new AccountItem(accountId, currency, rate);
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        return account;
    }

    /**
     * Builds a CategoryItem from the name and icon id; returns null when no row matches or the
     * query fails.
     */
    public final CategoryItem loadCategory(long categoryId) {
        CategoryItem c = null;
        Cursor cc = null;
        try {
            cc = categoryDb.getCategory(categoryId);
            if (cc != null && cc.moveToFirst()) {
                String category = cc.getString(
                        cc.getColumnIndexOrThrow("category"));
                int icon = cc.getInt(
                        cc.getColumnIndexOrThrow("icon_id"));
                c = new CategoryItem(categoryId, icon, category);
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        finally {
            if (cc != null) {
                cc.close();
                cc = null;
            }
        }
        return c;
    }

    /**
     * Builds a TravelItem from its topic and image path; returns null when no row matches or the
     * query fails.
     */
    public final TravelItem loadTravel(long travelId) {
        TravelItem t = null;
        Cursor c = null;
        try {
            c = travelDb.getTravel(travelId);
            if (c != null && c.moveToFirst()) {
                String topic = c.getString(
                        c.getColumnIndexOrThrow("topic"));
                String logo = c.getString(
                        c.getColumnIndexOrThrow("image_path"));
                t = new TravelItem(travelId, logo, topic);
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        return t;
    }
}
