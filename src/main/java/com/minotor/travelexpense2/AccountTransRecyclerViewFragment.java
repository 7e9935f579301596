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
 * Function: It demonstrates a scrolling list of transactions using Recycler View RecyclerView,
 * showing list of transactions filtered by travel and account ids.
 */

public class AccountTransRecyclerViewFragment extends Fragment implements RecyclerView
        .OnItemTouchListener, View.OnClickListener {

    /*
     * Tag constants
     */
    private static final String ID = "_id";
    /**
     * These strings are the intent-extra and preference keys. Their values have to match what the
     * editor activity and the parent fragment read and write on the other side of each hand-off.
     */
    private static final String OPEN_TRAVEL_ID = "OngoingTravelId";
    private static final String OPEN_ACCOUNT_ID = "OngoingAccountId";
    private static final String NEW_OR_EDIT_FLAG = "NEWOREDITFLAG";

    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private TextView summaryTextView, travelTitleView;
    private TransactionsRecyclerViewAdapter transactionsAdapter;

    // Variable to temporarily keep action mode instance
    private ActionMode actionMode;
    private FloatingActionButton fab;

    /*
     * Gesture detection
     */
    private GestureDetectorCompat gestureDetector;

    /**
     * Constructor
     */
    public AccountTransRecyclerViewFragment() {
        // Required empty public constructor
    }

    /**
     * Boxed so it can be compared with the unboxed id returned from the editor; it is assigned in
     * onCreateView before any use.
     */
    private Long accountId = null;
    private Long travelId = null;
    private TransactionsDBAdapter transDB;
    private TravelDBAdapter travelDB;
    private AccountDbAdapter accountDB;
    private CategoriesDBAdapter categoryDB;

    /**
     * One list is reused across reloads, and loadTransactions clears and refills it each time.
     */
    private List<TransactionItem> transactionItemList = new ArrayList<>();
    private double total = 0.00;

    /**
     * Function: Loads a list of transactions filtered by travel and account ids
     */
    private void loadTransactions() {
        // Reset both the list and the total first, because this runs from onCreateView and again
        // from onResume. Without the reset, rows would be duplicated and the total counted twice.
        transactionItemList.clear();
        total = 0.00;

        // Get bundled Ongoing Account Id from Account Summary Fragment
        accountId = getArguments().getLong(OPEN_ACCOUNT_ID, 0);

        Cursor transCursor = null;

        try {
            // Retrieve all recorded transactions filtered by travel and account ids
            if (getOngoingTravelId() != 0) {
                transCursor = transDB.getAccountTravelTransactions(getOngoingTravelId(), accountId);
            }

            // moveToFirst returns false on an empty result, so the loop is skipped and the total
            // stays 0.
            if (transCursor != null && transCursor.moveToFirst()) {
                // Runs exactly getCount times. For 3 rows it reads rows 0, 1 and 2, and moveToNext
                // is skipped on the last one.
                for (int i = 0; i < transCursor.getCount(); i++) {
                    String transTitle = transCursor.getString(transCursor.getColumnIndexOrThrow(
                            "description"));
                    String transDate = transCursor.getString(transCursor.getColumnIndexOrThrow(
                            "dated"));
                    // Amounts are summed exactly as stored; no exchange rate is applied to the
                    // total.
                    double transAmount = transCursor.getDouble(transCursor.getColumnIndexOrThrow(
                            "amount"));
                    int transCatId = transCursor.getInt(transCursor.getColumnIndexOrThrow(
                            "category_id"));
                    int transAcctId = transCursor.getInt(transCursor.getColumnIndexOrThrow(
                            "account_id"));
                    int transId = transCursor.getInt(transCursor.getColumnIndexOrThrow(ID));

                    // Get a transaction's ongoing account
                    AccountItem accountItem = loadAccount(transAcctId);
                    CategoryItem categoryItem = loadCategory(transCatId);
                    TransactionItem transItem = new TransactionItem(transId, transDate,
                            accountItem, categoryItem, transTitle, transAmount);

                    transactionItemList.add(transItem);
                    total += transAmount;

                    if (!transCursor.isLast()) transCursor.moveToNext();
                }
            }
        } catch (SQLException sqlEx) {
            // Rows read before the exception stay in the list and the total, and the view below is
            // still refreshed with them.
            sqlEx.printStackTrace();
        } finally {
            // Closed in finally so the cursor is released even if reading a column throws.
            if (transCursor != null) transCursor.close();
        }

        /* Re-initialize layout manager to refresh recycler view item with updated items.
           This solves the problem of dataset inconsistency resulted from concurrent change when
           caching is disabled. It forces recycler view adapter to synchronize and notify item
           changes. */
        resetLayoutManager();

        // Specify an adapter with dataset from list of transaction items
        transactionsAdapter = new TransactionsRecyclerViewAdapter(getActivity(),
                transactionItemList);
        // transactionsAdapter is reassigned on every load, so code that reads it after a reload
        // sees the new list and its fresh selection state.
        recyclerView.setAdapter(transactionsAdapter);

        // Show total of traveler's expenses in particular ongoing account
        summaryTextView.setText(constructAmountText(total));
    }

    /**
     * Function: Retrieve Ongoing Travel Id from shared preference
     * @return travel id of type long
     */
    private long getOngoingTravelId() {
        // The preference file name and key must match where the ongoing travel id is written; 0 is
        // returned when nothing has been stored yet.
        SharedPreferences travelSharedPref = getActivity().getSharedPreferences(
                "TRAVELEXPENSE2_INFO", Context.MODE_PRIVATE);
        return travelSharedPref.getLong(OPEN_TRAVEL_ID, 0);
    }

    /**
     * Function: Recreates a layout manager as part of recycler view item refresh. This causes the
     * recycler view re-synchronize the items with underlying dataset. Its main purpose is to solve
     * the dataset inconsistency problem.
     */
    private void resetLayoutManager() {
        int scrollPosition;
        if (recyclerView.getLayoutManager() != null) {
            // The cast holds because this method is the only place that sets the layout manager,
            // and it always uses a LinearLayoutManager.
            scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        } else {
            scrollPosition = 0;
        }
        layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);
        // Restores the first fully visible row so a reload does not jump the list back to the top.
        recyclerView.scrollToPosition(scrollPosition);
    }

    /**
     * Function: Resets recycler view when a transaction is added, updated or deleted,
     * so that recycler items will sync with those in database's table.
     * @param requestCode represents request identifier for new and edit activities
     * @param resultCode represents a request return result
     * @param intent represents intent object with returned data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Result code 1 is used for both new and edit requests; see the editor launches in onClick
        // and the fab listener.
        super.onActivityResult(requestCode, resultCode, intent);

        // Synchronize changes occurred to recycler view's dataset
        recyclerView.getAdapter().notifyDataSetChanged();

        // Only a successful editor result refreshes the parent and may switch tabs; a cancelled
        // edit only gets the notify above.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

            // Get parent fragment, Account Summary Fragment, then call onResume() method to refresh
            AccountSummaryFragment parentFragment = (AccountSummaryFragment) getParentFragment();
            // This cast requires the parent to be an AccountSummaryFragment. onResume is called
            // directly to make the parent refresh its own data.
            parentFragment.onResume();

            // Get returned Ongoing Account Id
            long retAcctId = intent.getLongExtra(OPEN_ACCOUNT_ID, 0);

            // Go to another account tab corresponding to the account Id assigned to transaction
            if (retAcctId != accountId) {
                parentFragment.setCurrentPagerItem(retAcctId);
            }
        }
    }

    /**
     * Function: Selects or unselects recycler view item when it is clicked on
     * @param view represents a view containing recycler items
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            // Target "cv_container" view ID
            case R.id.cv_container:
                // Retrieve a clicked item position
                int position = recyclerView.getChildAdapterPosition(view);

                // Toggle item selection when the action mode is already active
                if (actionMode != null) {
                    // While selection mode is active, a tap toggles the row instead of opening the
                    // editor.
                    toggleSelection(position);

                // Toggle to show traveler an item detail
                } else {
                    Intent intent = new Intent(getActivity(), TransactionEditor.class);

                    // Pass Transaction Id. By far a transaction item is being edited,
                    // so must show traveler fill-in field detail, withdrawal transaction.
                    intent.putExtra(ID, transactionsAdapter.getTransactionItem(position).getTransactionId());

                    // Pass ongoing travel id
                    intent.putExtra(OPEN_TRAVEL_ID, travelId);

                    // Pass transaction editor request code
                    intent.putExtra(NEW_OR_EDIT_FLAG, "Edit");

                    // Request to start editor activity
                    startActivityForResult(intent, 1);
                }

            default:
                break;
        }
    }

    /**
     * Turns raw touches on the list into long presses and confirmed single taps. A confirmed tap
     * waits until a double tap has been ruled out.
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public void onLongPress(MotionEvent e) {
            View view = recyclerView.findChildViewUnder(e.getX(), e.getY());

            // Disable long click on empty space below the rows, or when the action mode is
            // already active
            if (view == null || actionMode != null) {
                return;
            }

            // Start the CAB with action callback mode
            // Hide tool bar when long-pressed.
            ((MainActivity)getActivity()).getSupportActionBar().hide();
            // actionMode must be set before toggleSelection, which writes the selection count into
            // its title.
            actionMode = ((MainActivity)getActivity()).startSupportActionMode(actionModeCallback);
            int position = recyclerView.getChildAdapterPosition(view);
            toggleSelection(position);
            super.onLongPress(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
            // If a view is found, notify this via the fragment's OnClickListener implementation
            if (view != null) {
                // Taps are routed through onClick so that taps and clicks share one handling path.
                onClick(view);
            }
            return super.onSingleTapConfirmed(e);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returning false lets the RecyclerView keep handling scrolls and flings; the detector
        // only observes the events.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) { }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }

    /**
     * Action Mode callback that allows the user to select items by long pressing on them,
     * and then delete the selected items from the action menu.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.actions_menu, menu);
            // action_native is hidden in both create and prepare. Returning false from prepare
            // reports that the menu was not changed.
            menu.findItem(R.id.action_native).setVisible(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            menu.findItem(R.id.action_native).setVisible(false);
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                case R.id.action_delete:
                    // With nothing selected, a snackbar is shown instead of the confirmation
                    // dialog.
                    if (transactionsAdapter.getSelectedItemCount() > 0) {

                        // Display confirmation dialog
                        AlertDialog.Builder builderDialog = new AlertDialog.Builder(getActivity());
                        builderDialog.setIcon(R.drawable.ic_warning_red_24dp);
                        builderDialog.setTitle(getActivity().getString(R.string.alert));
                        builderDialog.setMessage(getActivity().getString(R.string.deleteConfirmation));
                        builderDialog.setPositiveButton(getActivity().getString(R.string.yes),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Fetch a row id of a selected item and delete from database's table
                                        List<Integer> selectedItems = transactionsAdapter.getSelectedItems();
                                        // Selected entries are adapter positions. Each is turned
                                        // into a row id before deletion, and the list is only
                                        // reloaded after the loop, so the positions stay valid
                                        // throughout.
                                        for (int i = 0; i < selectedItems.size(); i++) {
                                            long transactionId = transactionsAdapter.getTransactionItem(
                                                    selectedItems.get(i)).getTransactionId();
                                            deleteTransaction(transactionId);
                                        }

                                        // Reload transactions and recreate a layout manager to resynchronize recycler items
                                        loadTransactions();

                                        // Remove the action mode
                                        actionMode.finish();
                                        transactionsAdapter.notifyDataSetChanged();
                                        fab.show();

                                        // Show tool bar upon clicking OK button.
                                        ((MainActivity) getActivity())
                                                .getSupportActionBar().show();
                                    }
                                });
                        builderDialog.setNegativeButton(getActivity().getString(R.string.cancel), null);
                        builderDialog.show();
                    } else {
                        Snackbar.make(getActivity().findViewById(android.R.id.content),
                                getString(R.string.no_items_selected), Snackbar.LENGTH_LONG)
                                .show();
                    }
                    // The delete action counts as handled even when nothing was selected.
                    return true;

                default:
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Setting this back to null lets long presses start a new mode and lets taps open the
            // editor again.
            actionMode = null;
            transactionsAdapter.clearSelections();
            // Show tool bar upon clicking back button.
            ((MainActivity)getActivity()).getSupportActionBar().show();
        }
    };

    /**
     * Function: Delete a transaction with specified id.
     * @param transactionId represents a row id of type long.
     */
    private void deleteTransaction(long transactionId) {
        try {
            // The exception is only logged, so the remaining selected rows are still deleted.
            transDB.deleteTransaction(transactionId);
        } catch (SQLException sqlEx) {
            sqlEx.printStackTrace();
        }
    }

    /**
     * Function: Toggles an item to be selected/deselected as part of multi-selection action mode.
     * @param position represents the position of the clicked item.
     */
    private void toggleSelection(int position) {

        // Trigger synchronizing onBindViewHolder() method. Within this, the corresponding field
        // row of transaction item goes through a comparison check. If both match, a row is active.
        transactionsAdapter.toggleSelection(position);
        // For example, three selected rows give a title of "3 " followed by the localized
        // "selected" string.
        String title = String.valueOf(transactionsAdapter.getSelectedItemCount()) + " " +
                getActivity().getResources().getString(R.string.selected);

        // Update the Action Bar if it is already active.
        actionMode.setTitle(title);
    }

    /**
     * Function: Retrieves ongoing currency exchange rate from account table
     * @param accountId represents a row id of type long
     * @return accountItem represents an item of type AccountItem
     */
    private AccountItem loadAccount(long accountId) {
        // Returns null if the query throws an SQLException.
        AccountItem accountItem = null;
        Cursor cursor = null;

        try {
            cursor = accountDB.getAccount(accountId);
            String currency = cursor.getString(cursor.getColumnIndexOrThrow(
                    "currency"));
            double exchangeRate = cursor.getDouble(cursor.getColumnIndexOrThrow(
                    "exchangerate"));
            accountItem = new AccountItem(accountId, currency, exchangeRate);
        } catch (SQLException sqlEx) {
            sqlEx.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return accountItem;
    }

    /**
     * Function: Retrieve a category item from categories table
     * @param categoryId represents a row id of type long
     * @return categoryItem represents an item instance that is of type CategoryItem
     */
    private CategoryItem loadCategory(long categoryId) {
        CategoryItem categoryItem = null;
        Cursor cursor = null;

        try {
            cursor = categoryDB.getCategory(categoryId);
            String categoryName = cursor.getString(cursor.getColumnIndexOrThrow(
                    "category"));
            int categoryIconId = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "icon_id"));
            categoryItem = new CategoryItem(categoryId, categoryIconId, categoryName);
        } catch (SQLException sqlEx) {
            sqlEx.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return categoryItem;
    }

    /**
     * Function: Uses an intermediate argument to construct a string variable for displaying
     * traveler's expense amount (or a transaction item sum) as per ongoing account currency
     * @param expense represents a traveler's expense amount or a transaction item sum in an account.
     * @return amountText represents a string output that displays as "$ Expense-or-Sum-Amount".
     */
    private String constructAmountText(double expense) {
        // The prefix is always "$" whatever the account currency. Two decimals in the default
        // locale turn 12.5 into "$ 12.50", or "$ 12,50" where a comma is the decimal separator.
        return "$ " + String.format(Locale.getDefault(), "%.2f", expense);
    }

    /**
     * Function: Retrieve ongoing travel object from its table with specified id
     * @param travelId represents a row id value of type long
     * @return travelItem represents an item of type TravelItem
     */
    private TravelItem loadTravel(long travelId) {
        // Returns null when no row matches or the query throws an SQLException.
        TravelItem travelItem = null;
        Cursor cursor = null;

        try {
            cursor = travelDB.getTravel(travelId);

            // If found, read field data of this travel to display
            if (cursor != null && cursor.moveToFirst()) {
                String tripTopic = cursor.getString(cursor.getColumnIndexOrThrow(
                        "topic"));
                String tripPhotoUri = cursor.getString(cursor.getColumnIndexOrThrow(
                        "image_path"));
                travelItem = new TravelItem(travelId, tripPhotoUri, tripTopic);
            }
        } catch (SQLException sqlEx) {
            sqlEx.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return travelItem;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.transaction_recyclerview_summary,
                container, false);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        summaryTextView = rootView.findViewById(R.id.summaryRow);
        travelTitleView = rootView.findViewById(R.id.travel_title);

        // Listen for touch events on recycler items
        recyclerView.addOnItemTouchListener(this);

        // Initialize the gesture detector
        gestureDetector = new GestureDetectorCompat(getActivity(), new GestureListener());

        // Get bundled Ongoing Account Id from Account Summary Fragment
        accountId = getArguments().getLong(OPEN_ACCOUNT_ID, 0);

        // Reopen current travel id
        travelId = getOngoingTravelId();

        // Adapters opened for an earlier view of this fragment are closed before being replaced.
        if (transDB != null) transDB.close();
        if (travelDB != null) travelDB.close();
        if (accountDB != null) accountDB.close();
        if (categoryDB != null) categoryDB.close();
        // Initialize transactions db handler
        transDB = new TransactionsDBAdapter(getActivity());
        // All four adapters opened here are closed in onDestroy.
        transDB.open();

        // To retrieve travel data with the help of travel id
        travelDB = new TravelDBAdapter(getActivity());
        travelDB.open();

        // To retrieve account data with the help of account id
        accountDB = new AccountDbAdapter(getActivity());
        accountDB.open();

        // To retrieve category data with the help of category id
        categoryDB = new CategoriesDBAdapter(getActivity());
        categoryDB.open();

        // Fetch recorded transactions
        loadTransactions();

        // Inflate a menu to be displayed in the toolbar
        setHasOptionsMenu(true);

        // Enable fab show and hide upon scrolling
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

        // Process floating action button to create new transaction
        fab = rootView.findViewById(R.id.fab_new);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), TransactionEditor.class);

                // Pass on an ongoing travel
                intent.putExtra(OPEN_TRAVEL_ID, travelId);
                intent.putExtra(OPEN_ACCOUNT_ID, accountId);
                intent.putExtra(NEW_OR_EDIT_FLAG, "New");
                intent.putExtra("WHEREFROM", "Account");
                startActivityForResult(intent, 1);
            }
        });

        // Show ongoing travel in upper-left corner of screen
        travelTitleView.setText(loadTravel(getOngoingTravelId()).getTopic());

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null checks cover an onDestroy that runs without onCreateView having created the
        // adapters.
        if (transDB != null) {
            transDB.close();
        }
        if (accountDB != null) {
            accountDB.close();
        }
        if (categoryDB != null) {
            categoryDB.close();
        }
        if (travelDB != null) {
            travelDB.close();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // When action mode enabled, switch to preview mode if the application is redirected
        // to some another application or a home screen.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reload list of transactions
        loadTransactions();
        // After the first onCreateView this is the second load of the same data; it also picks up
        // changes made while the fragment was paused.
        transactionsAdapter.notifyDataSetChanged();

        // Repopulate total of traveler's expenses in particular ongoing account
        summaryTextView.setText(constructAmountText(total));

        travelTitleView.setText(loadTravel(getOngoingTravelId()).getTopic());
    }

    /**
     * Function: Ends the action mode when a user swipes to another fragment.
     * @param isVisibleToUser is a boolean variable of indicating whether a fragment is visible.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Exit the action mode when the fragment is no longer visible.
        if (actionMode != null && !isVisibleToUser) {
            actionMode.finish();
        }
    }
}
