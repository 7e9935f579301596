/*
 * Shows the stored accounts as a list of currency and exchange-rate rows, and lets the user open,
 * multi-select or delete them, make one the native currency, and refresh rates from a web feed.
 * Both database adapters are opened in onCreateView and closed in onDestroy. reloadAccounts
 * rebuilds accountItems from the accounts table and sets a fresh list adapter, and most edits end
 * by calling it. Row touches go through a gesture detector: a long press starts contextual action
 * mode, and single taps either toggle selection or open the editor. The refresh button runs
 * DownloadTask, which fetches rates off the UI thread and hands them to updateExchangeRates to
 * divide by the native currency's rate and store.
 */
package com.minotor.travelexpense2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.view.ActionMode;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountDbAdapter;
import unnamed.FabScrollListener;

/**
 * Implements the item-touch listener so row touches reach the gesture detector, and the click
 * listener so taps on a row card can be routed to onClick.
 */
public class AccountsRecyclerViewFragment extends Fragment
        implements RecyclerView.OnItemTouchListener, View.OnClickListener {

    public RecyclerView recyclerView;
    /**
     * Rows read from the accounts table. reloadAccounts refills it in place, while the find
     * methods and the finished download replace it with a new list.
     */
    public List<AccountItem> accountItems = new ArrayList<>();
    public GestureDetectorCompat gestureDetector;
    public AccountsRecyclerViewAdapter adapter;
    public AccountDbAdapter accountAdapter;
    public TransactionsDBAdapter transactionsAdapter;
    /**
     * Non-null only while contextual action mode is open; handlers test it to choose between
     * selecting rows and opening them.
     */
    public ActionMode actionMode;
    public FloatingActionButton newButton;
    public FloatingActionButton refreshButton;

    public ProgressBar progressBar;
    /**
     * Rates from the last download, one per account in list order, with null entries where none
     * was found. Filled in onPostExecute and read by updateExchangeRates.
     */
    public final List<String> rates = new ArrayList<>();
    /**
     * After a download this holds the native currency's rate from the feed, as text, which
     * updateExchangeRates parses and uses as the divisor.
     */
    public String baseCurrency = "USD";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.accounts_recyclerview_frag, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        progressBar = view.findViewById(R.id.progressBar);

        //Create app directory on external storage
        File appDirectory = new File(Environment.getExternalStorageDirectory() + "/com.minotor.travelexpense2/");
        if (!appDirectory.exists()) {
            appDirectory.mkdir();
        }

        //Set up recyclerview
        recyclerView.addOnItemTouchListener(this);
        // The detector turns raw touches passed in by onInterceptTouchEvent into long presses and
        // confirmed single taps, which RecyclerGestureListener handles.
        gestureDetector = new GestureDetectorCompat(getActivity(), new RecyclerGestureListener());

        //Open Db adapters, closing those opened for an earlier view of this fragment
        if (accountAdapter != null) accountAdapter.close();
        if (transactionsAdapter != null) transactionsAdapter.close();
        // Both adapters stay open for the life of the fragment, since reloads, rebases, deletes
        // and the download all query them.
        accountAdapter = new AccountDbAdapter(getActivity());
        accountAdapter.open();
        transactionsAdapter = new TransactionsDBAdapter(getActivity());
        transactionsAdapter.open();

        // Fills the list before the view is returned; this also creates the first list adapter,
        // which toggleSelection and onClick rely on.
        reloadAccounts();
        setHasOptionsMenu(true);

        //show or hide fab buttons on scroll
        recyclerView.addOnScrollListener(new FabScrollListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onHide() {
                newButton.setVisibility(View.INVISIBLE);
                refreshButton.setVisibility(View.INVISIBLE);
            }

            @SuppressLint("RestrictedApi")
            @Override
            public void onShow() {
                newButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.VISIBLE);
            }

        });

        //set fab button
        newButton = view.findViewById(R.id.fab_new);
        refreshButton = view.findViewById(R.id.fab_refresh);
        // Request code 1 with no extra opens the editor for a new account; onResume reloads the
        // list when the user comes back.
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AccountEditor.class);
                startActivityForResult(intent, 1);
            }
        });
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the table afresh without rebuilding the list adapter, only to learn
                // whether there is anything to price.
                accountItems = loadAccountItems();
                //No data in DB
                if (accountItems.isEmpty()) {
                    Snackbar.make(getActivity().findViewById(android.R.id.content),
                            getActivity().getString(R.string.no_data_db),
                            Snackbar.LENGTH_LONG).show();
                } else {
                    if (isNetworkAvailable()) {
                        // Rates are fetched only when accounts exist and a network is reported;
                        // otherwise a message explains why nothing happened.
                        new DownloadTask().execute();
                    } else {
                        Snackbar.make(getActivity().findViewById(android.R.id.content),
                                getActivity().getString(R.string.no_internet_connection),
                                Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null checks cover a fragment destroyed before its view was created, when no adapter
        // was opened.
        if (accountAdapter != null) {
            accountAdapter.close();
        }
        if (transactionsAdapter != null) {
            transactionsAdapter.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the rows whenever the fragment returns to the foreground, which picks up edits
        // saved in AccountEditor.
        reloadAccounts();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finishing the mode triggers onDestroyActionMode, which clears selections and shows the
        // toolbar again.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Rebuilds the list and its layout manager for the new configuration while keeping the
        // scroll position.
        reloadAccounts();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent newIntent) {
        // No result data is read here; changed accounts appear through the reload in onResume.
        super.onActivityResult(requestCode, resultCode, newIntent);
    }

    /**
     * Applies downloaded rates: each account's new rate is its feed rate divided by the native
     * currency's feed rate, so the native account stays at 1. For example, a feed rate of 0.9 for
     * the account and 1.2 for the native currency gives 0.75. A quotient of exactly 0 keeps the
     * old rate, but the row is still written.
     */
    public final void updateExchangeRates() {
        for (int i = 0; i < accountItems.size(); i++) {
            // Rates are matched to accounts by index, since DownloadTask appends one entry per
            // account in list order. An index past the end, or a null entry for a currency missing
            // from the feed or an answer that failed to parse, leaves that account untouched.
            if (baseCurrency != null && i < rates.size() && rates.get(i) != null) {
                //get base value
                double base = Double.parseDouble(baseCurrency);
                //divide the fetched values
                double divided = Double.parseDouble(rates.get(i)) / base;
                //store the value on database
                if (divided != 0.00) {
                    accountAdapter.updateAccount((accountItems.get(i).getAccountId()),
                            accountItems.get(i).getCurrency(), divided);
                } else {
                    accountAdapter.updateAccount((accountItems.get(i).getAccountId()),
                            accountItems.get(i).getCurrency(),
                            accountItems.get(i).getExchangerate());
                }
            }
        }
        // The reload creates a new list adapter, so the notifyDataSetChanged call that follows
        // refreshes that new one.
        reloadAccounts();
        adapter.notifyDataSetChanged();
        Snackbar.make(getActivity().findViewById(android.R.id.content),
                getActivity().getString(R.string.updated),
                Snackbar.LENGTH_LONG).show();
    }

    /**
     * Rebuilds accountItems from every row of the accounts table in cursor order, then installs a
     * new layout manager and a new list adapter, so selections held by the previous adapter are
     * dropped. A read error is logged and leaves whatever rows were read before it.
     */
    public final void reloadAccounts() {
        accountItems.clear();
        Cursor accountsCursor = null;
        try {
            accountsCursor = accountAdapter.getAllAccounts();
            if (accountsCursor != null && accountsCursor.moveToFirst()) {
                // The loop runs getCount times and moves one row forward on each pass, so each row
                // is read once.
                for (int i = 0; i < accountsCursor.getCount(); i++) {
                    long accountId = (accountsCursor.getInt(accountsCursor.getColumnIndexOrThrow("_id")));
                    String currencyType = (accountsCursor.getString(accountsCursor.getColumnIndexOrThrow("currency")));
                    double exchangeRate = (accountsCursor.getDouble(accountsCursor.getColumnIndexOrThrow("exchangerate")));
                    AccountItem accountItem = new AccountItem(accountId, currencyType, exchangeRate);
                    accountItems.add(accountItem);
                    accountsCursor.moveToNext();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (accountsCursor != null) {
                accountsCursor.close();
            }
        }
        refreshLayoutManager();
        adapter = new AccountsRecyclerViewAdapter(getActivity(), accountItems);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Runs the same query as reloadAccounts but returns a new list and touches neither the field
     * nor the view. The list is empty when the table is empty or the query fails.
     */
    public final List<AccountItem> loadAccountItems() {
        List<AccountItem> itemList = new ArrayList<>();
        Cursor cursorAccounts = null;
        try {
            cursorAccounts = accountAdapter.getAllAccounts();
            if (cursorAccounts != null && cursorAccounts.moveToFirst()) {
                for (int i = 0; i < cursorAccounts.getCount(); i++) {
                    int accountId = (cursorAccounts.getInt(cursorAccounts.getColumnIndexOrThrow("_id")));
                    String currencyType = (cursorAccounts.getString(cursorAccounts.getColumnIndexOrThrow("currency")));
                    double exchangeRate = (cursorAccounts.getDouble(cursorAccounts.getColumnIndexOrThrow("exchangerate")));
                    AccountItem item = new AccountItem(accountId, currencyType, exchangeRate);
                    itemList.add(item);
                    cursorAccounts.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursorAccounts != null) {
                cursorAccounts.close();
            }
        }
        return itemList;
    }

    /**
     * The native currency is that of the first account, in table order, whose rate equals exactly
     * 1; it is the empty string when none does. As a side effect, accountItems is replaced with
     * the freshly read list.
     */
    public final String findNativeCurrency() {
        accountItems = loadAccountItems();
        String nativeCurrency = "";
        for (AccountItem item : accountItems) {
            if (item.getExchangerate() == 1) {
                nativeCurrency = item.getCurrency();
                break;
            }
        }
        return nativeCurrency;
    }

    /**
     * Uses the same test as findNativeCurrency but returns the account id, or 0 when no account
     * has a rate of exactly 1. The table is read anew on each call.
     */
    public final long findNativeAccountId() {
        accountItems = loadAccountItems();
        long id = 0;
        for (AccountItem item : accountItems) {
            if (item.getExchangerate() == 1) {
                id = item.getAccountId();
                break;
            }
        }
        return id;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        // The detector only observes; returning false leaves scrolling and child clicks to the
        // list itself.
        gestureDetector.onTouchEvent(event);
        return false;
    }

    /**
     * Nothing to do here: onInterceptTouchEvent always returns false, so the list never routes a
     * gesture to this method.
     */
    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /**
     * Turns detector results into row actions. A long press opens action mode and selects the
     * pressed row; a confirmed single tap passes the row view to onClick.
     */
    public class RecyclerGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            //showContextMenu
            View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
            // A long press on empty space below the rows, or during action mode, is ignored;
            // further rows are picked by single taps.
            if (view == null || actionMode != null) {
                return;
            }
            //hide main toolbar
            ((MainActivity) getActivity()).getSupportActionBar().hide();
            //Enable action mode (show cab toolbar containing contextual menu items)
            actionMode = ((MainActivity) getActivity()).startSupportActionMode(actionModeCallback);
            //select the current item row
            int position = recyclerView.getChildAdapterPosition(view);
            // Selecting after the mode has started matters, because toggleSelection writes the
            // selected count into actionMode's title.
            toggleSelection(position);
            super.onLongPress(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            //showDetails
            View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (view != null) {
                // Runs only after the detector has ruled out a double tap; the row view is passed
                // as the click source.
                onClick(view);
            }

            return super.onSingleTapConfirmed(e);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onClick(View v) {
        // Only row cards are handled, and the card's adapter position picks the account.
        if (v.getId() == R.id.cv_container) {
            int position = recyclerView.getChildAdapterPosition(v);
            if (actionMode != null) {
                //toggle selection
                toggleSelection(position);
            } else {
                Intent intent = new Intent(getActivity(), AccountEditor.class);
                // Passing the account id as the "_id" extra opens the editor on that account
                // instead of a new one.
                intent.putExtra("_id", adapter.getAccountItem(position).getAccountId());
                startActivityForResult(intent, 1);
            }
        }
    }

    /**
     * Flips one row's selection in the adapter and shows the running count, such as "2 selected",
     * as the action mode title. Action mode must already be open.
     */
    public final void toggleSelection(int position) {
        //selectItem
        adapter.toggleSelection(position);
        //get selected items count
        int selectedItems = adapter.getSelectedItemCount();
        //show selected items on Cab toolbar
        String items = String.valueOf(selectedItems) + " " + getActivity().getResources().getString(R.string.selected);
        actionMode.setTitle(items);
    }

    /**
     * Handles the contextual menu for selected rows: delete removes the selected accounts and
     * their transactions, and native makes one selected account the reference currency.
     */
    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            //Inflate Cab menu Resource
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.actions_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that nothing in the menu was changed on prepare.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    if (adapter.getSelectedItemCount() >= 1) {
                        //AlertDialog
                        final List<Integer> selectedItemsPositions = adapter.getSelectedItems();

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setIcon(R.drawable.ic_warning_red_24dp)
                                .setTitle(getActivity().getString(R.string.alert))
                                .setMessage(getActivity().getString(R.string.deleteConfirmation))
                                .setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @SuppressLint("RestrictedApi")
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        for (int i = 0; i < selectedItemsPositions.size(); i++) {

                                            long accountId = adapter.getAccountItem(selectedItemsPositions.get(i)).getAccountId();

                                            // The native account is never deleted and gets a
                                            // message instead; each other selected account loses
                                            // its row and then its transactions.
                                            if (accountId != findNativeAccountId()) {
                                                deleteAccount(accountId);
                                                deleteAccountTransactions(accountId);
                                            } else {
                                                Snackbar.make(getActivity().findViewById(android.R.id.content),
                                                        getActivity().getString(R.string.native_currency_alert),
                                                        Snackbar.LENGTH_LONG).show();
                                            }
                                        }
                                        // After deleting, the list is rebuilt, action mode ends,
                                        // and the floating buttons are shown again in case
                                        // scrolling hid them.
                                        reloadAccounts();
                                        actionMode.finish();
                                        adapter.notifyDataSetChanged();
                                        ((MainActivity) getActivity()).getSupportActionBar().show();
                                        refreshButton.setVisibility(View.VISIBLE);
                                        newButton.setVisibility(View.VISIBLE);
                                    }
                                })
                                .setNegativeButton(getActivity().getString(R.string.cancel), null)
                                .show();
                    } else {
                        Snackbar.make(getActivity().findViewById(android.R.id.content),
                                getActivity().getString(R.string.no_items_selected),
                                Snackbar.LENGTH_LONG).show();
                    }
                    return true;

                case R.id.action_native:

                    // Rebasing needs exactly one selected row; any other count shows a message
                    // instead.
                    if (adapter.getSelectedItemCount() == 1) {
                        //get selected item position
                        List<Integer> selectedItemsPosition = adapter.getSelectedItems();

                        //get account id of the selected item
                        long accountId = adapter.getAccountItem(selectedItemsPosition.get(0)).getAccountId();

                        if (selectedItemsPosition.size() >= 1) {
                            //show warning
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder.setIcon(R.drawable.ic_warning_red_24dp)
                                    .setTitle(getActivity().getString(R.string.alert))
                                    .setMessage(getActivity().getString(R.string.native_currency))
                                    .setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //rebase values and set new base currency
                                            rebaseExchangeRates(accountId);
                                            reloadAccounts();
                                            actionMode.finish();
                                            adapter.notifyDataSetChanged();
                                            ((MainActivity) getActivity()).getSupportActionBar().show();
                                        }
                                    })
                                    .setNegativeButton(getActivity().getString(R.string.cancel), null)
                                    .show();
                        }
                    } else {
                        Snackbar.make(getActivity().findViewById(android.R.id.content),
                                getActivity().getString(R.string.selected_currency_alert),
                                Snackbar.LENGTH_LONG).show();
                    }
                    return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared first, so later taps open accounts instead of toggling selection; this runs
            // whenever the mode ends, including the finish calls from onPause and the dialogs.
            actionMode = null;
            //clear selected items
            adapter.clearSelections();
            ((MainActivity) getActivity()).getSupportActionBar().show();
        }
    };

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Ends action mode when the fragment stops being the visible page, so a selection does not
        // carry over to a hidden screen.
        if ((actionMode != null) && (!isVisibleToUser)) {
            actionMode.finish();
        }
    }

    /**
     * Fetches rates in the background with one request per account, and collects one rate string
     * or null per account plus the native currency's rate. onPostExecute then copies them into the
     * fragment and applies them.
     */
    public class DownloadTask extends AsyncTask<String, Integer, Integer> {

        /**
         * Counts finished accounts; doInBackground returns it so onPostExecute can tell whether
         * the run was complete.
         */
        public int processedCount = 0;
        // The rates address is a setting ("RatesAddress"); its default is the public rates server.
        final String ratesAddress = getActivity().getSharedPreferences("TRAVELEXPENSE2_INFO", Context.MODE_PRIVATE)
                .getString("RatesAddress", "https://openexchangerates.org/api/latest.json");
        // The accounts and the native currency are read here on the UI thread, and the rates go to
        // this task's own list; onPostExecute hands them to the screen, so a reload of the list or
        // another download meanwhile mixes nothing into them.
        final List<AccountItem> accounts = loadAccountItems();
        final String nativeCurrency = findNativeCurrency();
        final List<String> downloadedRates = new ArrayList<>();
        String downloadedBase;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            //drop rates of an earlier download
            rates.clear();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public Integer doInBackground(String... params) {

            String data;
            JSONObject file;

            for (int i = 0; i < accounts.size(); i++) {
                String alpha3Code;
                // Only the first three characters of the stored currency name are used as the feed
                // key, so a name such as "EUR Euro" looks up "EUR"; shorter names are used whole.
                if (accounts.get(i).getCurrency().length() >= 3) {
                    alpha3Code = accounts.get(i).getCurrency().substring(0, 3);
                } else {
                    alpha3Code = accounts.get(i).getCurrency();
                }

                try {
                    // Each pass downloads the whole feed again. A null answer, which comes from
                    // any status other than 200 or 201, makes both parses below return null.
                    data = fetchUrl(" " + ratesAddress + "?app_id=YOUR_APP_ID ");
                    file = data == null ? null : new JSONObject(data);
                    // Each pass overwrites the base with the native currency's rate, so the last
                    // pass's value is the one updateExchangeRates divides by.
                    downloadedBase = parseRate(file, nativeCurrency);
                    // parseRate catches its own lookup errors and returns null, so a currency
                    // missing from the feed adds null here without reaching the catch below.
                    String rate = parseRate(file, alpha3Code);
                    downloadedRates.add(rate);
                } catch (JSONException e) {
                    // An answer that fails to parse adds null as well, for the same reason.
                    downloadedRates.add(null);
                    Log.e("AcountRecyclerView", "Json parsing error: " + e.getMessage());
                    // The activity is read once, so the message still finds it if the screen is
                    // left before it shows.
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Snackbar.make(activity.findViewById(android.R.id.content), "Json parsing error: " + e.getMessage(),
                                        Snackbar.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                // Set after every account, whether or not a rate was found for it.
                processedCount = i + 1;
            }
            return processedCount;
        }

        @Override
        public void onPostExecute(Integer count) {
            super.onPostExecute(count);
            // Rates are written and the progress bar hidden only when every account was processed
            // and the screen is still shown; once it is left, its activity is gone and its database
            // adapters are closed.
            if (count == accounts.size() && isAdded()) {
                // The task's own snapshot becomes the fragment's list, so the rates line up index
                // by index with the accounts they were fetched for.
                accountItems = accounts;
                baseCurrency = downloadedBase;
                rates.clear();
                rates.addAll(downloadedRates);
                updateExchangeRates();
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
        }
    }

    /**
     * Downloads the body at a URL as text, appending a newline to each line read, when the status
     * is 200 or 201; any other status returns null. A thrown exception returns the exception's
     * text instead, which then fails JSON parsing in the caller.
     */
    public final String fetchUrl(String urlAddress) {
        String data = null;
        HttpURLConnection httpUrlConnection = null;
        try {
            URL url = new URL(urlAddress);

            //Creating a http url connection
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.connect();
            int response = httpUrlConnection.getResponseCode();

            // The body is read only for these two success codes.
            if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_CREATED) {
                //downloading url
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));

                StringBuilder stringBuilder = new StringBuilder();

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line + "\n");
                }
                bufferedReader.close();
                data = stringBuilder.toString();

            } else {
                //unexpected response code
                return null;
            }
        } catch (Exception e) {
            data = e.toString();
        } finally {
            if (httpUrlConnection != null) {
                try {
                    // Disconnect failures are ignored so they cannot replace the result being
                    // returned.
                    httpUrlConnection.disconnect();
                } catch (Exception e) {

                }
            }
        }
        return data;
    }

    /**
     * Looks up the currency inside the feed's "rates" object and returns its value as a string. It
     * returns null for a null file, a missing rates object or a missing currency, and in the last
     * two cases shows the error on screen if the activity is still there.
     */
    public final String parseRate(JSONObject file, String currency) {
        //parse json
        if (file != null) {
            try {
                //get rates group
                JSONObject rates = file.getJSONObject("rates");
                //get rates object
                return rates.getString(currency);

            } catch (final JSONException e) {
                Log.e("AcountRecyclerView", "Json parsing error: " + e.getMessage());
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Snackbar.make(activity.findViewById(android.R.id.content), "Json parsing error: " + e.getMessage(),
                                    Snackbar.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
        return null;
    }

    /**
     * Makes the given account the reference: its stored rate becomes the divisor for every
     * account, so it ends at 1 and the others scale with it. For example, with a chosen rate of
     * 0.8, another account at 1.6 becomes 2.0. If the chosen account cannot be read, the divisor
     * stays 1 and the rates are rewritten unchanged.
     */
    public final void rebaseExchangeRates(long id) {
        double newBase = 1;
        Cursor cursor = null;
        Cursor cursorAccount = null;
        try {
            cursor = accountAdapter.getAccount(id);
            newBase = cursor.getDouble(cursor.getColumnIndexOrThrow("exchangerate"));
        } catch (Exception e) {
            e.printStackTrace();
            newBase = 1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        try {
            cursorAccount = accountAdapter.getAllAccounts();
            if (cursorAccount != null && cursorAccount.moveToFirst()) {
                for (int i = 0; i < cursorAccount.getCount(); i++) {
                    long accountId = (cursorAccount.getLong(cursorAccount.getColumnIndexOrThrow("_id")));
                    String currencyType = cursorAccount.getString(cursorAccount.getColumnIndexOrThrow("currency"));
                    double oldRate = cursorAccount.getDouble(cursorAccount.getColumnIndexOrThrow("exchangerate"));

                    double exchangeRate = oldRate / newBase;
                    accountAdapter.updateAccount(accountId, currencyType, exchangeRate);

                    // The guard keeps the cursor from moving past the last row; the loop count
                    // already limits the number of passes.
                    if (!cursorAccount.isLast()) {
                        cursorAccount.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursorAccount != null) {
                cursorAccount.close();
            }
        }
        reloadAccounts();
        adapter.notifyDataSetChanged();
    }

    /**
     * Only checks that some active network is reported, not that it can reach the rates address.
     */
    public final boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * A new layout manager starts at the top, so the first fully visible position is read from the
     * old one and scrolled to afterwards.
     */
    public final void refreshLayoutManager() {
        //save current position of recyclerview
        int position = 0;
        if (recyclerView.getLayoutManager() != null) {
            position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
        //set new layout manager
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        recyclerView.scrollToPosition(position);
    }

    /**
     * Delete errors are logged and swallowed, so the dialog loop carries on with the remaining
     * accounts.
     */
    public final void deleteAccount(long id) {
        try {
            accountAdapter.deleteAccount(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the account's transactions; only SQLException is caught here, so any other exception
     * reaches the caller.
     */
    public final void deleteAccountTransactions(long id) {
        try {
            transactionsAdapter.deleteAccountTransactions(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
