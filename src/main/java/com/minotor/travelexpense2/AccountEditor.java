/*
 * Lets the user create or edit one currency account: a currency code and its exchange rate against
 * the base currency, which is the first stored account whose rate is exactly 1. onCreate takes the
 * account id from saved state or the intent, and loadAccount fills the two fields from the
 * database. Picking a currency or pressing refresh starts a RefreshTask. It fetches rate JSON in
 * the background and stores baseRate and selectedRate in this activity's fields. On the UI thread,
 * onPostExecute divides the two into the rate field. saveAccount then inserts or updates through
 * AccountDbAdapter and finishes the activity.
 */
package com.minotor.travelexpense2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountDbAdapter;

/**
 * Receives the list position chosen in the currency picker dialog through onCurrencySelected.
 */
public class AccountEditor extends AppCompatActivity
        implements CurrencyRecyclerViewDialogFragment.CurrencySelectedListener {

    public EditText currencyField;
    public EditText exchangeRateField;
    public ImageView selectButton;
    public ImageView refreshButton;
    public FloatingActionButton saveButton;

    public TypedArray currencyCodes;
    public ProgressBar progressBar;
    public JSONObject ratesResponse;
    public File dataDirectory;
    /**
     * Rate strings taken from the JSON "rates" object by a background task and read on the UI
     * thread in the apply methods; a null value means the last download gave no usable data.
     */
    public String baseRate;
    public String selectedRate;
    /**
     * Result of the most recent lookupRate call, so after a task finishes it holds the selected
     * currency's lookup, or "N/A" when that code was not found.
     */
    public String lookedUpRate;

    /**
     * Null means a new account, so saveAccount inserts; any value means saveAccount updates that
     * row.
     */
    public Long accountId;

    public CurrencyRecyclerViewDialogFragment currencyPicker = new CurrencyRecyclerViewDialogFragment();
    /**
     * Time of the last accepted tap on the select button, on the elapsedRealtime clock, used to
     * ignore repeat taps.
     */
    public long lastSelectTime = 0;

    public AccountDbAdapter accountDbAdapter;

    public Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_editor_main);

        currencyField = findViewById(R.id.currency);
        exchangeRateField = findViewById(R.id.exchange_rate);
        selectButton = findViewById(R.id.select_button);
        refreshButton = findViewById(R.id.refresh_button);
        saveButton = findViewById(R.id.fab_save);
        progressBar = findViewById(R.id.progressBar);
        // Currency codes in the same order as the picker's list, so the picker's position indexes
        // straight into this array.
        currencyCodes = getResources().obtainTypedArray(R.array.currency_code);

        SharedPreferences sharedPref = getSharedPreferences("PREFERICONCOLOR", Context.MODE_PRIVATE);
        // A medium grey is used as the tint when no icon colour has been saved.
        int iconcolor = sharedPref.getInt("ICONCOLOR", 0xFF777777);

        DrawableCompat.setTint(selectButton.getDrawable(), iconcolor);
        DrawableCompat.setTint(refreshButton.getDrawable(), iconcolor);

        accountDbAdapter = new AccountDbAdapter(this);
        // The adapter must be open before loadAccount and the tasks query it; onDestroy closes it.
        accountDbAdapter.open();

        dataDirectory = new File(Environment.getExternalStorageDirectory() + "/com.minotor.travelexpense2/");
        // have the object build the directory structure, if needed.
        if (!dataDirectory.exists()) {
            dataDirectory.mkdirs();
        }

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.account_editor);
            setSupportActionBar(toolbar);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The saved-state id is checked first, so an account being edited keeps its id after the
        // activity is recreated.
        accountId = (savedInstanceState == null) ? null :
                (Long) savedInstanceState.getSerializable("_id");
        if (accountId == null) {
            Bundle extras = getIntent().getExtras();
            // If extras exist but hold no "_id", getLong gives 0 rather than null, so only an
            // intent with no extras at all starts a new account.
            accountId = extras != null ? extras.getLong("_id")
                    : null;
        }

        // Runs after the id is resolved; with a null id the fields stay empty for a new account.
        loadAccount();

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAccount();
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - lastSelectTime < 1000) {
                    return;
                }
                lastSelectTime = SystemClock.elapsedRealtime();

                // The isAdded check keeps the same dialog fragment instance from being shown
                // twice.
                if (!currencyPicker.isAdded()) {
                    currencyPicker.show(AccountEditor.this.getSupportFragmentManager(), "CURRENCYPICKER");
                }
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountEditor.this.startRefreshIfValid();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.blank_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.accountDbAdapter != null) {
            this.accountDbAdapter.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                try {
                    this.finish();
                } catch (Exception e) {
                    Snackbar.make(findViewById(android.R.id.content),
                            e.toString(), Snackbar.LENGTH_LONG).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id is kept; nothing is saved until Save is pressed.
        outState.putSerializable("_id", accountId);
    }

    /**
     * 从数据库里面取出所有的account，最终把它放到一个List<>中。
     *
     * @return accountList
     */
    public final List<AccountItem> loadAccounts() {
        // Reads every account row into an AccountItem; on an SQLException the list holds the rows
        // read so far, and it is empty when there are no rows.
        List<AccountItem> accountList = new ArrayList<>();
        Cursor cursorAccounts = null;
        try {
            cursorAccounts = accountDbAdapter.getAllAccounts();
            if (cursorAccounts != null && cursorAccounts.moveToFirst()) {
                int accountId;
                String currency;
                // Declared outside the loop, so if reading a rate throws NumberFormatException the
                // row gets the previous row's rate, or 0.00 for the first row.
                double exchangeRate = 0.00;
                // Walks the rows by count, advancing the cursor with moveToNext at the end of each
                // pass.
                for (int i = 0; i < cursorAccounts.getCount(); i++) {
                    accountId = cursorAccounts.getInt(cursorAccounts.getColumnIndexOrThrow("_id"));
                    currency = cursorAccounts.getString(cursorAccounts.getColumnIndexOrThrow("currency"));
                    try {
                        exchangeRate = cursorAccounts.getDouble(cursorAccounts.getColumnIndexOrThrow("exchangerate"));
                    } catch (NumberFormatException e) {
                        Log.e("NFE", e.toString());
                    }

                    accountList.add(new AccountItem(accountId, currency, exchangeRate));
                    cursorAccounts.moveToNext();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {

            // The cursor is closed in finally so it is released even when a read fails.
            if (cursorAccounts != null) {
                cursorAccounts.close();
            }
        }
        return accountList;
    }

    /**
     * 在list中循环选出base currency（exchangerate=1）。
     *
     * @return baseCurrency
     */
    public final String findBaseCurrency() {
        // Returns the first account with a rate of exactly 1, or an empty string when no account
        // has that rate.
        String baseCurrency = "";
        for (AccountItem account : loadAccounts()) {
            // The comparison is exact, so a stored 0.99999 does not count as the base currency.
            if (account.getExchangerate() == 1) {
                baseCurrency = account.getCurrency();
                break;
            }
        }
        return baseCurrency;
    }

    /**
     * 检查网络状态是否有效。
     */
    public final boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks only that some active network is present, not that the rates server can be
        // reached.
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    /**
     * 每次创建或者回到AccountEditor时，从数据库中取出account显示出来。
     * 如果是创建新的account(Intent中没有_id)，则不执行下列语句。
     */
    public final void loadAccount() {
        if (accountId != null) {
            Cursor account = null;
            try {
                account = accountDbAdapter.getAccount(accountId);
                if (account != null && account.moveToFirst()) {
                    currencyField.setText((account.getString(account.getColumnIndexOrThrow("currency"))));
                    // Four decimals with a '.' in any locale, so saveAccount can parse it back:
                    // 0.12345 shows as "0.1235".
                    exchangeRateField.setText(String.format(Locale.US, "%.4f", account.getDouble(
                            account.getColumnIndexOrThrow("exchangerate"))));
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (account != null) {
                    account.close();
                }
            }
        }
    }

    /**
     * 当currencyField里有有效的currency code时候，才显示传送指示，开始执行何后台下载汇率更新。
     */
    public final void startRefreshIfValid() {
        String currencyCode = "";
        // Only the first three characters of the trimmed text are used: "USD dollars" becomes
        // "USD", and anything shorter than three characters shows an error instead.
        if (currencyField.getText() != null && currencyField.getText().toString().trim().length() >= 3) {
            currencyCode = currencyField.getText().toString().trim().substring(0, 3);
        } else {
            Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.null_currency_code), Snackbar.LENGTH_LONG).show();
            return;
        }
        if (isNetworkAvailable()) {
            if (currencyCode.isEmpty() || currencyCode.length() < 3) {
                Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.null_currency_code), Snackbar.LENGTH_LONG).show();
            } else {
                try {
                    //performs a custom Async task for fetching data from the web
                    new RefreshTask().execute();
                } catch (Exception e) {
                    Log.e("SAVEFILETHREAD", e.toString());
                }
            }//end of else
        } else {
            Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.no_internet_connection), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * 保存account。
     * 如果exchangeRateField和currencyField里的数值都有效且accountId为null，
     * 则创建新的account，并将newAccountId返回给Intent；否则更新记录。
     * 保存成功后结束这个Activity。
     */
    public final void saveAccount() {
        double exchangerate;
        String currencyCode = currencyField.getText().toString().trim();
        String exchangeRateText = exchangeRateField.getText().toString();
        // An empty or non-numeric rate stops the save before anything is written.
        if (exchangeRateText.length() < 1 || !UtilityClass.isStringNumeric(exchangeRateText)) {
            Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.numberformat_error), Snackbar.LENGTH_LONG).show();
            return;
        } else {
            try {
                exchangerate = Double.parseDouble(exchangeRateField.getText().toString());
            } catch (NumberFormatException e) {
                exchangerate = 0.00;
                Log.e("NFE", e.toString());
            }
        }
        //最后保存前复核数据有效性
        if (currencyCode.length() == 0 || exchangeRateText.equals("N/A")) {
            Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.currency_code_error), Snackbar.LENGTH_LONG).show();
        } else if (accountId == null) {//保存新记录。
            try {
                // insertAccount returns the new row id, which is kept in accountId so that a
                // second press of Save would update this row instead of inserting another.
                long id = accountDbAdapter.insertAccount(currencyCode, exchangerate);
                accountId = id;//为了下一次重新修改此市使用。
                Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.saved), Snackbar.LENGTH_LONG).show();
                Bundle bundle = new Bundle();
                // The new id goes back to the caller in the result intent under "newAccountId".
                bundle.putLong("newAccountId", id);
                Intent intent = getIntent();
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                AccountEditor.this.finish();
            } catch (SQLException e) {
                Snackbar.make(findViewById(android.R.id.content),
                        e.toString(), Snackbar.LENGTH_LONG).show();
            }
        } else {//其他情况下，更新记录。
            try {
                // The update path finishes without calling setResult, unlike the insert path.
                accountDbAdapter.updateAccount(accountId, currencyCode, exchangerate);
                Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.updated), Snackbar.LENGTH_LONG).show();
                AccountEditor.this.finish();
            } catch (SQLException e) {
                Snackbar.make(findViewById(android.R.id.content),
                        e.toString(), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCurrencySelected(int position) {
        // Fills in the picked code and fetches rates at once; RefreshTask keeps at most the first
        // three characters of the field.
        currencyField.setText(currencyCodes.getText(position));
        if (isNetworkAvailable()) {
            try {
                //performs a custom Async task for fetching data from the web
                new RefreshTask().execute();
            } catch (Exception e) {
                Log.e("SAVEFILETHREAD", e.toString());
            }
        } else {
            Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.no_internet_connection), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * 用下载的汇率更新exchangeRateField。
     */
    public final void applyDownloadedRate() {
        if (selectedRate == null || baseRate == null) {
            Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.no_file_downloaded), Snackbar.LENGTH_LONG).show();
            return;
        }
        // The rate is the selected currency's server rate divided by the base currency's. For
        // example, a base rate of 0.9 and a selected rate of 150 give 166.6667.
        double baseEx = Double.parseDouble(baseRate);
        double selectEx = Double.parseDouble(selectedRate);
        double finalRate;
        finalRate = selectEx / baseEx;
        exchangeRateField.setText(String.format(Locale.US, "%.4f", finalRate));
        // Restores the save button that applyRefreshedRate may have disabled and dimmed.
        saveButton.setEnabled(true);
        saveButton.setImageAlpha(254);
    }

    /**
     * 用刷新的汇率更新exchangeRateField。
     */
    public final void applyRefreshedRate() {
        if (selectedRate == null || baseRate == null) {
            Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.no_file_downloaded), Snackbar.LENGTH_LONG).show();
            return;
        }
        // lookedUpRate holds the result of the last lookupRate call. doInBackground looks up the
        // selected code after the base code, so this tests the selected currency. It is tested
        // before parsing, and an unknown code leaves the rate field as it was.
        if (lookedUpRate.equals("N/A")) {
            Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.currency_code_error), Snackbar.LENGTH_LONG).show();
            // Save stays disabled and dimmed until a later lookup finds the code.
            saveButton.setEnabled(false);
            saveButton.setImageAlpha(100);
        } else {
            double baseEx = Double.parseDouble(baseRate);
            double selectEx = Double.parseDouble(selectedRate);
            double finalRate;
            finalRate = selectEx / baseEx;
            exchangeRateField.setText(String.format(Locale.US, "%.4f", finalRate));
            saveButton.setEnabled(true);
            saveButton.setImageAlpha(254);
            Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.updated), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the online exchange rates in the background.
     */
    public class DownloadTask extends AsyncTask<String, Integer, Integer> {

        final String appID = "YOUR_APP_ID";
        // The rates address is a setting ("RatesAddress"); its default is the public rates server.
        final String openExchangeRatesURL = " " + getSharedPreferences("TRAVELEXPENSE2_INFO", MODE_PRIVATE)
                .getString("RatesAddress", "https://openexchangerates.org/api/latest.json") + "?app_id=" + appID + " ";
        /**
         * Like currencyCode below, this is taken when the task is constructed on the UI thread,
         * not when the background work runs.
         */
        public String baseCurrencyCode = findBaseCurrency();
        public String currencyCode = currencyField.getText().toString().trim().substring(0,
                Math.min(currencyField.getText().toString().trim().length(), 3));
        /**
         * Set to 1 at the end of doInBackground and returned as the task result.
         */
        public int finished = 0;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public Integer doInBackground(String... sUrl) {
            try {
                // Rates of an earlier download must not stand in for a failed one.
                baseRate = null;
                selectedRate = null;
                String response = fetchUrlContent(openExchangeRatesURL);
                // A null response from fetchUrlContent (a status other than 200 or 201) leaves
                // both rates null.
                ratesResponse = response == null ? null : new JSONObject(response);
                if (ratesResponse != null) {
                    baseRate = lookupRate(ratesResponse, baseCurrencyCode);
                    selectedRate = lookupRate(ratesResponse, currencyCode);
                }
            } catch (final JSONException ex) {
                Log.e("AcountEditor", "Json parsing error: " + ex.getMessage());
                AccountEditor.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Snackbar.make(findViewById(android.R.id.content),
                                "Json parsing error: " + ex.getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                });
            }
            // doInBackground returns 1 whenever it completes, so onPostExecute still runs the
            // apply step after a failed fetch; that step then reports the null rates.
            this.finished = 1;
            return this.finished;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
        }

        @Override
        public void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result == 1) {
                applyDownloadedRate();
                progressBar.setVisibility(View.GONE);//make it invisible until the
            }// next update
        }

    }

    /**
     * Performs the same fetch as DownloadTask, but its onPostExecute calls applyRefreshedRate,
     * which also checks whether the selected code was found.
     */
    public class RefreshTask extends AsyncTask<String, Integer, Integer> {

        final String appID = "YOUR_APP_ID";
        final String openExchangeRatesURL = " " + getSharedPreferences("TRAVELEXPENSE2_INFO", MODE_PRIVATE)
                .getString("RatesAddress", "https://openexchangerates.org/api/latest.json") + "?app_id=" + appID + " ";
        /**
         * The base and selected codes are fixed when the task is constructed, so later edits to
         * the field do not affect a task already running.
         */
        public String baseCurrencyCode = findBaseCurrency();
        public String currencyCode = currencyField.getText().toString().trim().substring(0,
                Math.min(currencyField.getText().toString().trim().length(), 3));
        public int finished = 0;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public Integer doInBackground(String... sUrl) {
            try {
                // Rates of an earlier download must not stand in for a failed one.
                baseRate = null;
                selectedRate = null;
                String response = fetchUrlContent(openExchangeRatesURL);
                // If fetchUrlContent returns exception text instead of JSON, this constructor
                // throws JSONException, which the catch below reports; both rates stay null.
                ratesResponse = response == null ? null : new JSONObject(response);
                if (ratesResponse != null) {
                    baseRate = lookupRate(ratesResponse, baseCurrencyCode);
                    selectedRate = lookupRate(ratesResponse, currencyCode);
                }
            } catch (final JSONException ex) {
                Log.e("AcountEditor", "Json parsing error: " + ex.getMessage());
                AccountEditor.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Snackbar.make(findViewById(android.R.id.content),
                                "Json parsing error: " + ex.getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                });
            }
            // The result is 1 even after a JSONException, so applyRefreshedRate always runs and
            // shows the no-download message when the rates are null.
            this.finished = 1;
            return this.finished;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
        }

        @Override
        public void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result == 1) {
                // Applies the rate before hiding the progress bar, on the UI thread.
                applyRefreshedRate();
                progressBar.setVisibility(View.GONE);//make it invisible until the
            }// next update
        }

    }

    /**
     * Find the rate matching a specified key in the "rates" object of the
     * Json response. This code is specific to the format of this response.
     *
     * @param key key to lookup
     */

    public final String lookupRate(JSONObject response, String key) {
        // If the response is null, lookedUpRate keeps its previous value and that value is
        // returned; a missing key gives "N/A". This runs on the background thread, hence
        // runOnUiThread for the Snackbar.
        if (response != null) {
            try {
                // getString gives the rate's text form, such as "150.25", which the apply methods
                // parse with Double.parseDouble.
                lookedUpRate = response.getJSONObject("rates").getString(key);
            } catch (final JSONException ex) {
                // "N/A" marks an unknown code; applyRefreshedRate compares lookedUpRate against
                // this exact value.
                lookedUpRate = "N/A";
                Log.e("AcountEditor", "Json parsing error: " + ex.getMessage());
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Snackbar.make(findViewById(android.R.id.content),
                                "Json parsing error: " + ex.getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                });
            }
        }
        return lookedUpRate;
    }

    /**
     * This method will read a file from the internet into a String.
     * It is called from the background thread of the AsyncTask.
     *
     * @param myUrl URL to be read
     */
    public final String fetchUrlContent(String myUrl) {
        HttpURLConnection connection = null;
        try {
            final URL urlObj = new URL(myUrl);
            connection = (HttpURLConnection) urlObj.openConnection();
            connection.connect();
            final int responseCode = connection.getResponseCode();
            // Only status 200 or 201 is read; any other status returns null.
            if (responseCode == HttpURLConnection.HTTP_OK ||
                    responseCode == HttpURLConnection.HTTP_CREATED) {
                final BufferedReader streamReader
                        = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                final StringBuilder responseStrBuilder = new StringBuilder();
                String inputStr;
                while ((inputStr = streamReader.readLine()) != null) {
                    // Each line gets its newline back, which does not affect the JSON parse.
                    responseStrBuilder.append(inputStr + "\n");
                }
                streamReader.close();
                return responseStrBuilder.toString();
            } else {
                return null; // Return null if the response code is neither OK nor CREATED.
            }
        } catch (final Exception ex) {
            // An exception becomes its text as the return value, so callers cannot tell it from a
            // body except by parsing it.
            return ex.toString();
        } finally {
            if (connection != null) {
                try {
                    // Errors from disconnect are ignored, so they cannot replace the value already
                    // being returned.
                    connection.disconnect();
                } catch (final Exception ex) {
                }
            }
        }
    }

}
