/*
 * Shows one day of the ongoing travel's transactions in a RecyclerView below a collapsible
 * CalendarView, plus a total converted through each account's exchange rate. onCreateView opens
 * the three database adapters and wires the listeners. Picking a day, the previous/next buttons,
 * onResume and configuration changes all update the shared calendar, selectedDate and
 * selectedDateString fields and then call loadTransactions. loadTransactions queries the rows,
 * resolves each row's account and category, and rebuilds the adapter and layout manager. Touches
 * on the list feed gestureDetector: a single tap opens the editor or toggles a selection, and a
 * long press starts the action mode whose delete action removes the selected rows and reloads the
 * day.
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
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import unnamed.AccountDbAdapter;
import unnamed.CategoriesDBAdapter;
import unnamed.FabScrollListener;

/**
 * The Class CalendarTransactionsRecyclerViewFragment.
 */

public class CalendarTransactionsRecyclerViewFragment extends Fragment implements RecyclerView.OnItemTouchListener, View.OnClickListener {

    public RecyclerView recyclerView;
    public RecyclerView.LayoutManager layoutManager;
    public GestureDetectorCompat gestureDetector;
    public FloatingActionButton fab;
    /**
     * Cleared and refilled by every loadTransactions call, then handed to the newly built adapter,
     * so a row's position in the list matches its adapter position.
     */
    public List<TransactionItem> transactions = new ArrayList<>();
    public TransactionsRecyclerViewAdapter transactionsAdapter;
    /**
     * Non-null only while multi-selection is active; set in onLongPress and cleared in
     * onDestroyActionMode, and taps check it to decide between selecting and editing.
     */
    public ActionMode actionMode;
    /**
     * Read from the fragment arguments under "OngoingTravelId"; it scopes the date query and is
     * passed on to the editor.
     */
    public Long ongoingTravelId = null;
    /**
     * The selected day formatted by formatDate as yyyy/MM/dd; it is the query key for
     * loadTransactions and also the text shown in dateText.
     */
    public String selectedDateString = null;
    public TransactionsDBAdapter transactionsDBAdapter;
    public CategoriesDBAdapter categoriesDBAdapter;
    public AccountDbAdapter accountsDBAdapter;
    public TextView summaryText;
    public TextView dateText;
    public CalendarView calendarView;
    /**
     * Tracks whether the calendar is expanded, so the collapse button knows which visibility and
     * icon to switch to.
     */
    public boolean calendarVisible = true;
    public ImageView collapseButton;
    public ImageView nextDayButton;
    public ImageView previousDayButton;
    /**
     * Stepping cursor for the previous/next buttons. It starts at the current instant, and the
     * date listener replaces it with a midnight calendar for the picked day.
     */
    public Calendar calendar = Calendar.getInstance();
    public Date selectedDate;
    /**
     * Sum of the day's amounts, each divided by its account's exchange rate; e.g. 50 at rate 1.25
     * adds 40.
     */
    public double totalAmount;

    /**
     * Constructor
     */

    public CalendarTransactionsRecyclerViewFragment() {
        super();
    }

    /**
     * OnCreate lifecycle stage.
     *
     * @param savedInstanceState the saved instance state
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * OnCreateView lifecycle stage. Many things to be initialized here.
     *
     * @param inflater           the inflater
     * @param container          the container
     * @param savedInstanceState the saved instance state
     * @return the view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view to
        // container itself.
        View rootView = inflater.inflate(R.layout.calendar_transactions_recyclerview_frag, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        summaryText = rootView.findViewById(R.id.summaryRow);
        dateText = rootView.findViewById(R.id.dateRow);
        calendarView = rootView.findViewById(R.id.calendar_view);
        collapseButton = rootView.findViewById(R.id.collapse_calendar_button);
        previousDayButton = rootView.findViewById(R.id.previous_day_button);
        nextDayButton = rootView.findViewById(R.id.next_day_button);
        // Registering as item touch listener routes list touches through onInterceptTouchEvent
        // into gestureDetector.
        recyclerView.addOnItemTouchListener(this);
        gestureDetector = new GestureDetectorCompat(getActivity(), new GestureListener());
        // Weeks start on Monday.
        calendarView.setFirstDayOfWeek(Calendar.MONDAY);
        // Bundle.getLong yields 0 when the key is absent.
        ongoingTravelId = this.getArguments().getLong("OngoingTravelId");
        // The day starts as today. The string and the Date are set together so the query and the
        // FAB's SELECTEDDATE refer to the same day.
        selectedDateString = formatDate(new Date());
        selectedDate = new Date();
        // Adapters opened for an earlier view of this fragment are closed before being replaced.
        if (transactionsDBAdapter != null) transactionsDBAdapter.close();
        if (accountsDBAdapter != null) accountsDBAdapter.close();
        if (categoriesDBAdapter != null) categoriesDBAdapter.close();
        transactionsDBAdapter = new TransactionsDBAdapter(getActivity());
        transactionsDBAdapter.open();
        accountsDBAdapter = new AccountDbAdapter(getActivity());
        accountsDBAdapter.open();
        categoriesDBAdapter = new CategoriesDBAdapter(getActivity());
        categoriesDBAdapter.open();
        ongoingTravelId = this.getArguments().getLong("OngoingTravelId");

        if ((selectedDateString != null) && (!selectedDateString.isEmpty())) {
            // Fills the list before the rest of the listeners are wired, so the first screen
            // already shows today's rows and total.
            loadTransactions(selectedDateString);
        }

        setHasOptionsMenu(true);

        // FAB scroll listener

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

        // Tapping the FAB opens TransactionEditor in "New" mode, prefilled with the selected day
        // and tagged as coming from the calendar. On return, onResume reloads the day, so request
        // code 1 needs no result handling.
        fab = rootView.findViewById(R.id.fab_new);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent newEntryScreen = new Intent(getActivity(),
                        TransactionEditor.class);
                newEntryScreen.putExtra("SELECTEDDATE", formatDate(selectedDate));
                newEntryScreen.putExtra("OngoingTravelId", ongoingTravelId);
                newEntryScreen.putExtra("NEWOREDITFLAG", "New");
                newEntryScreen.putExtra("WHEREFROM", "Calendar");
                startActivityForResult(newEntryScreen, 1);
            }
        });

        // On Selected Day Change listener

        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView calendarView, int year, int month, int dayOfMonth) {
                // Hide actionMode before changing selected date

                if (actionMode != null) {
                    // Selections are adapter positions of the current day's list, so they are
                    // dropped before the list is replaced.
                    actionMode.finish();
                }
                // CalendarView reports the month zero-based, as GregorianCalendar expects, so month
                // passes through unchanged. Replacing the shared calendar field also makes the
                // previous/next buttons step from the picked day.
                calendar = new GregorianCalendar(year, month, dayOfMonth);
                selectedDate = calendar.getTime();

                if (selectedDate != null) {
                    selectedDateString = formatDate(calendar.getTime());
                    loadTransactions(selectedDateString);
                }
            }
        });

        // Previous day button OnClickListener

        previousDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar.add rolls across month and year boundaries, so stepping back from the
                // first of a month lands on the last day of the previous month.
                calendar.add(Calendar.DATE, -1);
                selectedDate = calendar.getTime();

                if (selectedDate != null) {
                    selectedDateString = formatDate(selectedDate);
                    loadTransactions(selectedDateString);
                    // Moves the picker to the stepped day so the calendar and the list stay in
                    // step.
                    calendarView.setDate(selectedDate.getTime());
                }
            }
        });

        // Next day button OnClickListener

        nextDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the previous-day handler, one day forward; stepping past a month's last
                // day lands on the first of the next month.
                calendar.add(Calendar.DATE, 1);
                selectedDate = calendar.getTime();

                if (selectedDate != null) {
                    selectedDateString = formatDate(selectedDate);
                    loadTransactions(selectedDateString);
                    calendarView.setDate(selectedDate.getTime());
                }
            }
        });

        // Collapse calendar button OnClickListener

        collapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Flips between hidden and shown, swapping the icon to expand-more when collapsed
                // and expand-less when open.
                if (calendarVisible) {
                    calendarView.setVisibility(View.GONE);
                    calendarVisible = false;

                    // Below API 23 the vector icon is loaded through VectorDrawableCompat; newer
                    // versions load it with the activity theme through Resources.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        collapseButton.setImageDrawable(VectorDrawableCompat.create(getResources(),
                                R.drawable.ic_expand_more_black_24dp, getActivity().getTheme()));
                    } else {
                        collapseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_more_black_24dp, getActivity().getTheme()));
                    }
                } else {
                    calendarView.setVisibility(View.VISIBLE);
                    calendarVisible = true;

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        collapseButton.setImageDrawable(VectorDrawableCompat.create(getResources(),
                                R.drawable.ic_expand_less_black_24dp, getActivity().getTheme()));
                    } else {
                        collapseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_less_black_24dp, getActivity().getTheme()));
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * onActivityResult
     *
     * @param requestCode the request code
     * @param resultCode  the result code
     * @param data        the data
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing is read from the result; the editor's changes appear through the reload in
        // onResume.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On click.
     *
     * @param view the view
     */

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View view) {
        // Reached from onSingleTapConfirmed with the row view under the tap. Only the row
        // container id is handled, and the row's adapter position selects the transaction.
        int id = view.getId();
        if (id == R.id.cv_container) {
            int index = recyclerView.getChildAdapterPosition(view);
            // While the action mode is active a tap toggles the row; otherwise the row opens in
            // TransactionEditor in "Edit" mode by its _id.
            if (actionMode != null) {
                toggleItemSelection(index);
            } else {
                Intent viewEntryScreen = new Intent(getActivity(),
                        TransactionEditor.class);
                viewEntryScreen.putExtra("_id", transactionsAdapter.getTransactionItem(index).getTransactionId());
                viewEntryScreen.putExtra("OngoingTravelId", ongoingTravelId);
                viewEntryScreen.putExtra("NEWOREDITFLAG", "Edit");
                startActivityForResult(viewEntryScreen, 1);
            }
        }
    }

    /**
     * onConfigurationChanged lifecycle stage.
     *
     * @param newConfig the new configuration
     */

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the list and layout manager for the new configuration.
        loadTransactions(selectedDateString);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The adapters are opened in onCreateView and closed here, or there when a new view of
        // this fragment replaces them.
        if (transactionsDBAdapter != null) {
            transactionsDBAdapter.close();
        }

        if (accountsDBAdapter != null) {
            accountsDBAdapter.close();
        }

        if (categoriesDBAdapter != null) {
            categoriesDBAdapter.close();
        }
    }

    /**
     * OnRequestDisallowInterceptTouchEvent
     *
     * @param b whether the parent should not intercept touch events
     */

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {
    }

    /**
     * OnInterceptTouchEvent
     *
     * @param recyclerView the recycler view
     * @param event        the event
     * @return true, if successful
     */

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        // Every touch is shown to the gesture detector, but returning false leaves scrolling and
        // the rest of the event handling to the RecyclerView.
        gestureDetector.onTouchEvent(event);
        return false;
    }

    /**
     * OnTouchEvent
     *
     * @param recyclerView the recycler view
     * @param event        the event
     */

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
    }

    /**
     * OnPause lifecycle stage. Finishes the action mode, if any.
     */

    @Override
    public void onPause() {
        super.onPause();

        // Ends any multi-selection so it does not survive leaving the screen.
        if (null != actionMode) {
            actionMode.finish();
        }
    }

    /**
     * OnResume lifecycle stage. Reloads the transactions of the selected date.
     */

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the selected day, picking up rows added, edited or deleted in TransactionEditor.
        loadTransactions(selectedDateString);
    }

    /**
     * setUserVisibleHint
     *
     * @param isVisibleToUser is visible to user
     */

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A selection is ended as soon as the fragment stops being visible to the user.
        if (null != actionMode && !isVisibleToUser) {
            actionMode.finish();
        }
    }

    /**
     * ActionModeCallback
     */

    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        /**
         * OnCreatActionMode
         *
         * @param actionMode the action mode
         * @param menu the tentative menu
         * @return true, if successful
         */

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            // Inflates the shared actions menu but hides action_native, leaving the delete action
            // for this screen.
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.actions_menu, menu);
            MenuItem menuItem = menu.findItem(R.id.action_native);
            menuItem.setVisible(false);
            return true;
        }

        /**
         * OnPrepareActionMode
         *
         * @param actionMode the action mode
         * @param menu the tentative menu
         * @return false
         */

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the action mode the menu was not changed.
            return false;
        }

        /**
         * OnActionItemClicked
         *
         * @param actionMode the action mode
         * @param menuItem the menu item
         * @return true, if successful
         */

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            // Only delete is handled and returns true; any other item returns false so it is
            // passed on.
            switch (menuItem.getItemId()) {
                case R.id.action_delete:
                    // With no selection a snackbar explains it; otherwise deletion waits for the
                    // user's confirmation in the dialog.
                    if (transactionsAdapter.getSelectedItemCount() > 0) {
                        AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
                                .setIcon(R.drawable.ic_warning_red_24dp)
                                .setTitle(getActivity().getString(R.string.alert))
                                .setMessage(getActivity().getString(R.string.deleteConfirmation))
                                .setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The ids are read from the adapter's current items before
                                        // any reload, because loadTransactions clears the list and
                                        // replaces the adapter, which would shift or drop those
                                        // positions.
                                        List<Integer> selectedItemPositions;
                                        selectedItemPositions = transactionsAdapter.getSelectedItems();
                                        long currId;
                                        for (int j = 0; j < selectedItemPositions.size(); j++) {
                                            currId = transactionsAdapter.getTransactionItem(selectedItemPositions.get(j)).getTransactionId();
                                            deleteTransaction(currId);
                                        }
                                        // The reload refreshes rows and total, then finishing the
                                        // action mode clears selections on the new adapter and
                                        // restores the FAB and the action bar.
                                        loadTransactions(selectedDateString);
                                        CalendarTransactionsRecyclerViewFragment.this.actionMode.finish();
                                        transactionsAdapter.notifyDataSetChanged();
                                        fab.show();
                                        ((MainActivity) getActivity()).getSupportActionBar().show();
                                    }
                                }).setNegativeButton(getActivity().getString(R.string.cancel), null);
                        b.show();
                    } else {
                        Snackbar.make(getActivity().findViewById(android.R.id.content),
                                getString(R.string.no_items_selected), Snackbar.LENGTH_LONG).show();
                    }
                    return true;
            }
            return false;
        }

        /**
         * OnDestroyActionMode
         *
         * @param actionMode the action mode
         */

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Clearing the field lets a later long press start a new action mode, since
            // onLongPress returns early while it is set.
            CalendarTransactionsRecyclerViewFragment.this.actionMode = null;
            transactionsAdapter.clearSelections();
            ((MainActivity) getActivity()).getSupportActionBar().show();
        }
    };

    /**
     * toggleItemSelection
     *
     * @param index the position of the item selected
     */

    public final void toggleItemSelection(int index) {
        // After the toggle the title shows the count followed by the "selected" string; e.g. a
        // third pick shows 3 before it.
        transactionsAdapter.toggleSelection(index);
        String title = String.valueOf(transactionsAdapter.getSelectedItemCount())
                + " " + getActivity().getResources().getString(R.string.selected);
        actionMode.setTitle(title);
    }

    /**
     * GestureListener - extends GestureDetector's class (SimpleOnGestureListener)
     * in order to add new gesture functionality.
     */

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * OnSingleTapConfirmed
         *
         * @param event the event
         * @return true, if successful
         */

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // findChildViewUnder returns null when the tap falls on empty space, and those taps
            // are ignored.
            View v = recyclerView.findChildViewUnder(event.getX(), event.getY());
            if (v != null) {
                onClick(v);
            }
            return super.onSingleTapConfirmed(event);
        }

        /**
         * OnLongPress
         *
         * @param event the event
         */

        @Override
        public void onLongPress(MotionEvent event) {
            View view = recyclerView.findChildViewUnder(event.getX(), event.getY());
            // Only one action mode runs at a time, and a long press outside any row does nothing.
            if (null != actionMode || view == null) {
                return;
            }
            ((MainActivity) getActivity()).getSupportActionBar().hide();
            actionMode = ((MainActivity) getActivity())
                    .startSupportActionMode(actionModeCallback);

            // The long-pressed row becomes the first selection and sets the title to a count of 1.
            int index = recyclerView.getChildAdapterPosition(view);
            toggleItemSelection(index);
            super.onLongPress(event);
        }
    }

    public final void loadTransactions(String dateString) {
        TransactionItem transactionItem;
        // Total and list are reset first, so an empty day or a failed query shows no rows and
        // 0.00.
        totalAmount = 0.00;
        transactions.clear();
        Cursor cursor = null;
        try {
            // Rows are filtered by the travel id and the same yyyy/MM/dd string that dateText
            // displays.
            cursor = transactionsDBAdapter.getTravelTransactionsSelectedDate(ongoingTravelId, dateString);
            if ((cursor != null) && (cursor.moveToFirst())) {
                long transactionId;
                String description;
                long accountId;
                long categoryId;
                double amount;
                String when;
                // Walks exactly getCount rows, moving to the next row after each one is read.
                for (int i = 0; i < cursor.getCount(); i++) {
                    transactionId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                    accountId = cursor.getLong(cursor.getColumnIndexOrThrow("account_id"));
                    categoryId = cursor.getLong(cursor.getColumnIndexOrThrow("category_id"));
                    amount = cursor.getDouble(cursor.getColumnIndexOrThrow("amount"));
                    when = cursor.getString(cursor.getColumnIndexOrThrow("dated"));
                    // Each row does two extra lookups, one for its account's currency and rate and
                    // one for its category's name and icon.
                    AccountItem accountItem = loadAccount(accountId);
                    CategoryItem categoryItem = loadCategory(categoryId);
                    transactionItem = new TransactionItem(transactionId, when, accountItem, categoryItem, description, amount);
                    transactions.add(transactionItem);
                    // Dividing by the account's rate converts into the summary currency; e.g. 100
                    // at rate 2 adds 50.
                    double exchangeAmount = amount / accountItem.getExchangerate();
                    totalAmount += exchangeAmount;
                    cursor.moveToNext();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The layout manager is rebuilt before the new adapter is set, keeping the first fully
        // visible position across the reload.
        this.recreateLayoutManager();
        // A new adapter on each load starts with no selected items.
        transactionsAdapter = new TransactionsRecyclerViewAdapter(getActivity(), transactions);
        recyclerView.setAdapter(transactionsAdapter);
        // Two decimals in the default locale after a "$ " prefix; e.g. 12.5 shows as "$ 12.50",
        // with a comma as separator in some locales.
        summaryText.setText("$ " + String.format(Locale.getDefault(), "%.2f", totalAmount));
        dateText.setText(dateString);
    }

    /**
     * deleteTransaction
     *
     * @param expenseId id of the expense selected
     */

    public final void deleteTransaction(long expenseId) {
        try {
            // A failing delete is printed and skipped, so the caller's loop carries on with the
            // other selected ids.
            transactionsDBAdapter.deleteTransaction(expenseId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * RecreateLayoutManager
     */

    public final void recreateLayoutManager() {
        // The first fully visible position is read from the old manager before the swap, and the
        // list scrolls back to it afterwards. The cast holds because only LinearLayoutManager is
        // ever set here.
        int index = 0;
        if (recyclerView.getLayoutManager() != null) {
            index = ((LinearLayoutManager) recyclerView.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(index);
    }

    public final String formatDate(Date date) {
        // The pattern gives a four-digit year and zero-padded month and day separated by slashes,
        // formatted with the configuration's locale.
        Configuration config = getResources().getConfiguration();
        Locale locale = config.locale;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", locale);
        return sdf.format(date);
    }

    /**
     * loadAccount - load an AccountItem starting from the account_id of the
     * transaction.
     *
     * @param accountId id of the account
     * @return AccountItem
     */

    public final AccountItem loadAccount(long accountId) {
        // Stays null when the account has no row or the query throws; otherwise it holds the
        // account's currency and exchange rate.
        AccountItem accountItem = null;
        Cursor cursor = null;
        try {
            cursor = accountsDBAdapter.getAccount(accountId);
            if ((cursor != null) && (cursor.moveToFirst())) {
                String currency = cursor.getString(cursor.getColumnIndexOrThrow("currency"));
                double exchangeRate = cursor.getDouble(cursor.getColumnIndexOrThrow("exchangerate"));
                accountItem = new AccountItem(accountId, currency, exchangeRate);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return accountItem;
    }

    /**
     * loadCategory - Create a CategoryItem from the information loaded from the
     * transaction.
     *
     * @param categoryId id of the category
     * @return CategoryItem
     */

    public final CategoryItem loadCategory(long categoryId) {
        // Stays null when the category has no row or the query throws; otherwise it holds the
        // category name and its icon id.
        CategoryItem categoryItem = null;
        Cursor cursor = null;
        try {
            cursor = categoriesDBAdapter.getCategory(categoryId);
            if ((cursor != null) && (cursor.moveToFirst())) {
                String category = cursor.getString(cursor.getColumnIndexOrThrow("category"));
                int iconId = cursor.getInt(cursor.getColumnIndexOrThrow("icon_id"));
                categoryItem = new CategoryItem(categoryId, iconId, category);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
        return categoryItem;
    }
}
