/*
 * Shows the ongoing travel's transactions for one time period in a RecyclerView, with a total
 * converted by each account's exchange rate and that total's share of the whole travel. The
 * ongoing travel id comes from shared preferences and the period from the FragmentPosition
 * argument; onCreateView opens the four database adapters before the first load, and onDestroy
 * closes them. loadTransactions rebuilds the list, the adapter and both summary labels, and it
 * runs on view creation, on each resume, after the editor returns and after a delete. A tap opens
 * the editor, the button opens it for a new transaction, and a long press starts an action mode
 * where taps toggle selection and delete removes the selected rows after confirmation.
 */
package com.minotor.travelexpense2;

import android.annotation.TargetApi;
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

@SuppressWarnings({"Anonymous2MethodRef", "ConstantConditions"})
public class TimingTransRecyclerViewFragment extends Fragment implements RecyclerView.OnItemTouchListener, View.OnClickListener {
    // Opened in onCreateView and closed in onDestroy; every load and delete in this class queries
    // these, so they must stay open while the view exists.
    private TransactionsDBAdapter transactionsDb;
    private AccountDbAdapter accountDb;
    private CategoriesDBAdapter categoryDb;
    private TravelDBAdapter travelDb;

    private RecyclerView recyclerView;
    private GestureDetectorCompat gestureDetector;
    // Reused across loads: loadTransactions clears it and refills it, then hands it to a fresh
    // adapter.
    private List<TransactionItem> transactions = new ArrayList<>();
    private TransactionsRecyclerViewAdapter adapter;
    // Non-null only while the contextual selection bar is shown; onClick and onLongPress check it
    // to decide between selecting and opening the editor.
    private ActionMode actionMode;
    private FloatingActionButton fab;
    private TextView summaryText;
    private TextView percentText;
    private TextView travelTitle;
    // Sum of the shown transactions in base units, each amount divided by its account's exchange
    // rate.
    private double totalAmount = 0;
    // totalAmount divided by baseTotal, a fraction that the percent label multiplies by 100.
    private double spentRatio = 0;
    private double baseTotal = 0;

    // Index from 0 to 9 that chooses the time period; loadTransactions treats any other value as
    // today.
    private int fragmentPosition;
    // Captured once in onCreateView and sent to the editor; the loads themselves read the id from
    // preferences each time.
    private Long travelId = null;

    private void loadTransactions() {

        transactions.clear();
        // Reset before the loop because both values accumulate over the rows.
        totalAmount = 0;
        spentRatio = 0;
        // The travel's total is computed on each load, so it follows deletes and edits.
        baseTotal = computeBaseTotal();
        Cursor cursor = null;
        try {
            // load all these items into transactions, later for each item load the accounts and categories

            if (getOngoingTravelId() != 0) {
                switch (fragmentPosition) {
                    case 0:
                        cursor = transactionsDb.getTransactionsEarlier(getOngoingTravelId());
                        break;
                    case 1:
                        cursor = transactionsDb.getTransactionsLastMonth(getOngoingTravelId());
                        break;
                    case 2:
                        cursor = transactionsDb.getTransactionsLast30days(getOngoingTravelId());
                        break;
                    case 3:
                        cursor = transactionsDb.getTransactionsLastWeek(getOngoingTravelId());
                        break;
                    case 4:
                        cursor = transactionsDb.getTransactionsLast7days(getOngoingTravelId());
                        break;
                    case 5:
                        cursor = transactionsDb.getTransactionsYesterday(getOngoingTravelId());
                        break;
                    case 6:
                        cursor = transactionsDb.getTransactionsToday(getOngoingTravelId());
                        break;
                    case 7:
                        cursor = transactionsDb.getTransactionsThisWeek(getOngoingTravelId());
                        break;
                    case 8:
                        cursor = transactionsDb.getTransactionsThisMonth(getOngoingTravelId());
                        break;
                    case 9:
                        cursor = transactionsDb.getTransactionsThisYear(getOngoingTravelId());
                        break;
                    default:
                        cursor = transactionsDb.getTransactionsToday(getOngoingTravelId());
                }
            }

            if (cursor != null && cursor.moveToFirst()) {
                // Reads exactly getCount rows; the isLast guard stops moveToNext from being called
                // past the final row.
                for (int i = 0; i < cursor.getCount(); i++) {
                    String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                    String dated = cursor.getString(cursor.getColumnIndexOrThrow("dated"));
                    double amount = cursor.getDouble(cursor.getColumnIndexOrThrow("amount"));
                    int categoryId = cursor.getInt(cursor.getColumnIndexOrThrow("category_id"));
                    int accountId = cursor.getInt(cursor.getColumnIndexOrThrow("account_id"));
                    int transactionId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    AccountItem account = loadAccount(accountId);
                    CategoryItem category = loadCategory(categoryId);
                    TransactionItem transaction = new TransactionItem(transactionId, dated, account, category, description, amount);
                    transactions.add(transaction);
                    // Example: amount 50 on an account with exchange rate 1.25 adds 40; if
                    // baseTotal is 200, spentRatio becomes 0.2 and the label shows 20.00%.
                    totalAmount += (amount / account.getExchangerate());
                    // Recomputed on every row, so after the loop it holds the ratio for the full
                    // sum; double division by a zero baseTotal gives Infinity or NaN rather than
                    // an exception.
                    spentRatio = totalAmount / baseTotal;
                    if (!cursor.isLast()) {
                        cursor.moveToNext();
                    }
                }
            }

        } finally {
            // Closed in finally so the cursor is released even if a column lookup throws.
            if (cursor != null)
                cursor.close();
        }
        // Done before setting the new adapter so the list returns to where the user was instead of
        // jumping to the top.
        resetLayoutManager();

        // A new adapter is built on each load, so any selection kept in the previous adapter is
        // gone.
        adapter = new TransactionsRecyclerViewAdapter(getActivity(), transactions);
        recyclerView.setAdapter(adapter);

        summaryText.setText("$ " + String.format(Locale.getDefault(), "%.2f", totalAmount));
        percentText.setText(String.format(Locale.getDefault(), "%.2f", spentRatio * 100) + "%");
    }

    // Get Current travel id from Shared Preferences
    private long getOngoingTravelId() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("TRAVELEXPENSE2_INFO", Context.MODE_PRIVATE);
        // Returns 0 when no travel has been stored under this key, which the callers treat as no
        // ongoing travel.
        return sharedPref.getLong("OngoingTravelId", 0);
    }

    private double computeBaseTotal() {
        // sums every transaction of the ongoing travel, converted with the exchange rate of its account
        Cursor cursor = null;
        double total = 0;
        try {
            cursor = transactionsDb.getTravelTransactions(getOngoingTravelId());
            if (cursor != null && cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    double amount = cursor.getDouble(cursor.getColumnIndexOrThrow("amount"));
                    int accountId = cursor.getInt(cursor.getColumnIndexOrThrow("account_id"));
                    AccountItem account = loadAccount(accountId);
                    // Uses the same conversion as loadTransactions, so the shown total and this
                    // base stay in the same units.
                    total += (amount / account.getExchangerate());
                    if (!cursor.isLast()) {
                        cursor.moveToNext();
                    }
                }
            }
        } catch (SQLException e) {
            // On a query failure the total summed so far is returned, 0 if the query itself
            // failed.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return total;
    }

    // recreates the layout manager, keeping the scroll position
    private void resetLayoutManager() {
        // Set the layout
        int scrollPosition = 0;

        // If a layout manager has already been set, get current scroll position.
        if (recyclerView.getLayoutManager() != null) {
            // The cast holds because this method is the only place a layout manager is set on this
            // list.
            scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // Set it to the linearLayoutManager
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.scrollToPosition(scrollPosition);

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Notifies the adapter that loadTransactions is about to replace; the reload then shows
        // any edit or new transaction, whatever the request or result code.
        recyclerView.getAdapter().notifyDataSetChanged();
        loadTransactions();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(final View v) {

        // Only the card container acts; onSingleTapConfirmed passes the child view found under the
        // tap.
        if (v.getId() == R.id.cv_container) {
            int position = recyclerView.getChildAdapterPosition(v);
            // While the action mode is active a tap changes the selection instead of opening the
            // editor.
            if (actionMode != null) {
                toggleSelection(position);
                return;
            }

            Intent i = new Intent(getActivity(), TransactionEditor.class);
            i.putExtra("_id", adapter.getTransactionItem(position).getTransactionId());
            i.putExtra("OngoingTravelId", travelId);
            i.putExtra("NEWOREDITFLAG", "Edit");

            // Request code 1 is shared with the new-transaction button; onActivityResult reloads
            // for both.
            this.startActivityForResult(i, 1);
        }

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(final boolean flag) {
    }

    @Override
    public boolean onInterceptTouchEvent(final RecyclerView rv, final MotionEvent motionEvent) {
        // The detector only watches the stream; returning false leaves scrolling and child touches
        // to the RecyclerView.
        gestureDetector.onTouchEvent(motionEvent);
        return false;
    }

    @Override
    public void onTouchEvent(final RecyclerView rv, final MotionEvent e) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (transactionsDb != null) {
            transactionsDb.close();
        }
        if (accountDb != null) {
            accountDb.close();
        }
        if (categoryDb != null) {
            categoryDb.close();
        }
        if (travelDb != null) {
            travelDb.close();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (actionMode != null) {
            // Ending the action mode runs onDestroyActionMode, which clears selections and shows
            // the action bar again.
            actionMode.finish();
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Only acts when the page becomes hidden while a selection is active.
        if (visible || actionMode == null) {
            return;
        }

        // deselect every selected item
        actionMode.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to the screen, so changes made elsewhere, such as a new ongoing
        // travel, show up.
        loadTransactions();
        adapter.notifyDataSetChanged();
        summaryText.setText("$ " + String.format(Locale.getDefault(), "%.2f", totalAmount));
        // Refreshes the title on every resume so a change of ongoing travel shows. As in
        // onCreateView, id 0 (no ongoing travel) has no row to read.
        if (getOngoingTravelId() != 0) {
            travelTitle.setText(loadTravel(getOngoingTravelId()).getTopic());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.transaction_recyclerview_summary, container, false);

        // getArguments must be non-null; a missing key yields 0, which selects the earlier period.
        fragmentPosition = this.getArguments().getInt("FragmentPosition");
        travelId = getOngoingTravelId();

        recyclerView = v.findViewById(R.id.recycler_view);
        summaryText = v.findViewById(R.id.summaryRow);
        percentText = v.findViewById(R.id.percentRow);
        travelTitle = v.findViewById(R.id.travel_title);

        recyclerView.addOnItemTouchListener(this);

        // Fed by onInterceptTouchEvent; its listener turns taps and long presses into clicks and
        // selections.
        gestureDetector = new GestureDetectorCompat(getActivity(), new TimingTransRecyclerViewFragment.GestureListener());

        // All four adapters must be open before computeBaseTotal and loadTransactions query them.
        // onDestroy closes them; those opened for an earlier view are closed here first.
        if (transactionsDb != null) transactionsDb.close();
        if (travelDb != null) travelDb.close();
        if (accountDb != null) accountDb.close();
        if (categoryDb != null) categoryDb.close();
        transactionsDb = new TransactionsDBAdapter(getActivity());
        transactionsDb.open();
        travelDb = new TravelDBAdapter(getActivity());
        travelDb.open();
        accountDb = new AccountDbAdapter(getActivity());
        accountDb.open();
        categoryDb = new CategoriesDBAdapter(getActivity());
        categoryDb.open();

        loadTransactions();
        setHasOptionsMenu(true);

        // The listener only runs on scrolling, which happens after fab is assigned below, so the
        // later assignment is in time.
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
        fab = (FloatingActionButton) v.findViewById(R.id.fab_new);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), TransactionEditor.class);
                // Sends the id captured at view creation, which may differ from preferences if the
                // ongoing travel has changed since.
                i.putExtra("OngoingTravelId", getTravelId());
                i.putExtra("NEWOREDITFLAG", "New");
                i.putExtra("WHEREFROM", "Timing");
                startActivityForResult(i, 1);
            }
        });

        if (getOngoingTravelId() != 0) {
            travelTitle.setText(loadTravel(getOngoingTravelId()).getTopic());
        }

        return v;
    }

    private AccountItem loadAccount(long accountId) {
        Cursor currencyCursor = null;
        try {
            // Reads the cursor's current row without moving it, so getAccount must return a cursor
            // already on the account's row.
            currencyCursor = accountDb.getAccount(accountId);
            String name = currencyCursor.getString(currencyCursor.getColumnIndexOrThrow("currency"));
            double exchg = currencyCursor.getDouble(currencyCursor.getColumnIndexOrThrow("exchangerate"));
            return new AccountItem(accountId, name, exchg);
        } finally {
            if (currencyCursor != null)
                currencyCursor.close();
        }
    }

    private CategoryItem loadCategory(long categoryId) {
        Cursor categoryCursor = null;
        try {
            // Same rule as loadAccount: the row is read where getCategory leaves the cursor.
            categoryCursor = categoryDb.getCategory(categoryId);
            String catname = categoryCursor.getString(categoryCursor.getColumnIndexOrThrow("category"));
            int iconint = categoryCursor.getInt(categoryCursor.getColumnIndexOrThrow("icon_id"));
            return new CategoryItem(categoryId, iconint, catname);
        } finally {
            if (categoryCursor != null)
                categoryCursor.close();
        }
    }

    private TravelItem loadTravel(long travelId) {
        Cursor cursor = null;
        try {
            // Same rule as loadAccount: the row is read where getTravel leaves the cursor.
            cursor = travelDb.getTravel(travelId);
            String topic = cursor.getString(cursor.getColumnIndexOrThrow("topic"));
            String destinationImage = cursor.getString(cursor.getColumnIndexOrThrow("image_path"));
            return new TravelItem(travelId, destinationImage, topic);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private Long getTravelId() {
        return travelId;
    }

    private void deleteTransaction(long id) {
        try {
            // A failed delete is only logged; the reload that follows shows whatever rows remain.
            transactionsDb.deleteTransaction(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void toggleSelection(int position) {
        adapter.toggleSelection(position);
        // Example: with three rows selected the bar title reads "3 " followed by the selected
        // string.
        String title = String.valueOf(adapter.getSelectedItemCount()) + " " + getActivity().getResources().getString(R.string.selected);
        actionMode.setTitle(title);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public void onLongPress(final MotionEvent e) {
            int position;
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            // Only one action mode at a time; once it is active, taps toggle selection instead.
            if (actionMode != null) {
                return; //wait till selection-action-bar gets done, no further selection
            }
            // no item under the press
            if (child == null) {
                return;
            }
            ((MainActivity) getActivity()).getSupportActionBar().hide();
            actionMode = ((MainActivity) getActivity()).startSupportActionMode(actionModeCallback);
            position = recyclerView.getChildAdapterPosition(child);
            toggleSelection(position);
            // The pressed item becomes the first selection, so the title starts at a count of one.
            super.onLongPress(e);
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            final View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            //item clicked
            if (child != null) {
                // Routes a confirmed single tap through the same click path used for the card
                // container.
                onClick(child);
            }
            return super.onSingleTapConfirmed(e);
        }
    }

    // callbacks for the contextual action bar of actionMode
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            mode.getMenuInflater().inflate(R.menu.actions_menu, menu);
            MenuItem menuItem = menu.findItem(R.id.action_native);
            // This menu item is hidden both here and in onPrepareActionMode, so it never appears
            // in this list's bar.
            menuItem.setVisible(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            MenuItem menuItem = menu.findItem(R.id.action_native);
            menuItem.setVisible(false);
            // False tells the framework the menu was not changed by this call.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {

            switch (item.getItemId()) {
                case R.id.action_delete:
                    if (adapter.getSelectedItemCount() > 0) {
                        new AlertDialog.Builder(getActivity())
                                .setIcon(R.drawable.ic_warning_red_24dp)
                                .setTitle(getActivity().getString(R.string.alert))
                                .setMessage(getActivity().getString(R.string.deleteConfirmation))
                                .setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Positions are read before any reload, while they still
                                        // match the adapter that holds the selection.
                                        List<Integer> selectedItemPositions = adapter.getSelectedItems();
                                        int currPos;
                                        for (int i = 0; i < selectedItemPositions.size(); i++) {
                                            currPos = selectedItemPositions.get(i);
                                            // Each position is mapped to its database id, so
                                            // deletes don't depend on the list order.
                                            long selectedItemId = adapter.getTransactionItem(currPos).getTransactionId();
                                            deleteTransaction(selectedItemId);
                                        }
                                        // Reloading first means finish then clears selections on
                                        // the freshly built adapter.
                                        loadTransactions();
                                        // Finishing runs onDestroyActionMode, which nulls
                                        // actionMode so later taps open the editor again.
                                        actionMode.finish();
                                        adapter.notifyDataSetChanged();
                                        fab.show();
                                        ((MainActivity) getActivity()).getSupportActionBar().show();
                                    }
                                })
                                .setNegativeButton(getActivity().getString(R.string.cancel), null)
                                .show();
                    } else {
                        // With nothing selected no dialog is shown; a message explains why
                        // instead.
                        Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.no_items_selected), Snackbar.LENGTH_LONG)
                                .show();
                    }
                    // Returning true marks the delete action as handled whether or not anything
                    // was deleted.
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(final ActionMode mode) {
            // Clearing the field lets the next long press start a new action mode.
            actionMode = null;
            adapter.clearSelections();
            ((MainActivity) getActivity()).getSupportActionBar().show();
        }
    };

}
