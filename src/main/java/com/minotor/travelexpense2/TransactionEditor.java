/*
 * Screen for creating or editing one travel expense transaction. onCreate wires the views and
 * opens the transaction and travel databases. It then decides from the saved state, or else from
 * the launching intent's extras, whether a row is being edited or a new one is being entered. It
 * fills the account and category spinners and lets loadTransaction populate the fields, which must
 * happen in that order because positions are looked up in the freshly loaded lists. The Save
 * button runs saveTransaction, which validates, inserts or updates, and hands the chosen account
 * and category ids back through the result intent. The new-account and new-category buttons start
 * editors for a result; onActivityResult reloads the lists and selects the new entry.
 */
package com.minotor.travelexpense2;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.AccountDbAdapter;
import unnamed.CategoriesDBAdapter;
import unnamed.CategoryAdapter;

public class TransactionEditor extends AppCompatActivity{
    public FloatingActionButton saveButton, newAccountButton, newCategoryButton;
    public Toolbar toolbar;
    public EditText descriptionEdit, amountEdit;
    public TextView travelTopicView;
    /**
     * Static so that DatePickerFragment can reach it. Each onCreate reassigns it, so it always
     * points at the most recently created editor, and onDestroy lets it go.
     */
    public static TextView dateView;
    public TransactionsDBAdapter transactionsDb;
    public TravelDBAdapter travelDb;
    public Spinner accountSpinner, categorySpinner;
    /**
     * Null means a new transaction; it is set from the saved state, from "Edit" extras, or from
     * the row id returned by an insert.
     */
    public Long transactionId = null;
    /**
     * The spinner listeners keep the two selected ids current, though saveTransaction reads the
     * spinners directly. travelId starts from shared preferences and may be replaced by extras or
     * by the stored row.
     */
    public Long selectedAccountId = null, selectedCategoryId = null, travelId = null;
    /**
     * Request codes that onActivityResult uses to tell a returning AccountEditor from a returning
     * CategoryEditor.
     */
    public static int accountRequestCode = 11, categoryRequestCode = 22;

    /**
     * Backing list of the category spinner, so an index here equals a spinner position only after
     * loadCategories has set its adapter over this list.
     */
    public final List<CategoryItem> categoryItems = new ArrayList<>();
    public final List<AccountItem> accountItems = new ArrayList<>();
    /**
     * Set only when a "New" launch comes from the calendar; loadTransaction shows it instead of
     * today's date.
     */
    public String selectedDate = null;

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        setContentView(R.layout.transaction_editor_main);
        descriptionEdit = findViewById(R.id.description);
        amountEdit = findViewById(R.id.amount);
        dateView = findViewById(R.id.dated);
        travelTopicView = findViewById(R.id.travel_topic);

        categorySpinner = findViewById(R.id.category_spinner);
        accountSpinner = findViewById(R.id.account_spinner);
        saveButton = findViewById(R.id.fab_save);
        newAccountButton = findViewById(R.id.new_account_button);
        newCategoryButton = findViewById(R.id.new_category_button);
        transactionsDb = new TransactionsDBAdapter(this);
        transactionsDb.open();
        travelDb = new TravelDBAdapter(this);
        travelDb.open();

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.transaction_editor);
            setSupportActionBar(toolbar);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // When the activity is recreated, the saved id wins and the extras are skipped; a saved
        // null id, for an unsaved new entry, lets the extras be read again.
        transactionId = (bundle == null) ? null :
                (Long) bundle.getSerializable("_id");
        // The preference value is 0 when nothing was stored; the extras below overwrite it
        // whenever extras exist, and Bundle.getLong also gives 0 if the key is missing.
        travelId = getOngoingTravelId();
        //呼び出したactivityからのInputデータの受け取り、flagsのNEWOREDITデータから書式の違いを判別し、
        // transaction編集で呼び出されたIn comingデータとAccounts/Categories新規作成で追加可能となったIn comingデータ
        if (transactionId == null) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                travelId = extras.getLong("OngoingTravelId");
                // "New" shows the create buttons, and WHEREFROM selects which single preset to
                // take: an account id, a category id, or a date.
                if (extras.getString("NEWOREDITFLAG").equals("New")) {
                    newAccountButton.setEnabled(true);
                    newCategoryButton.setEnabled(true);
                    newAccountButton.show();
                    newCategoryButton.show();
                    if (extras.getString("WHEREFROM").equals("Account")) {
                        selectedAccountId = extras.getLong("OngoingAccountId");
                    } else if (extras.getString("WHEREFROM").equals("Category")) {
                        selectedCategoryId = extras.getLong("OngoingCategoryId");
                    } else if (extras.getString("WHEREFROM").equals("Calendar")) {
                        selectedDate = extras.getString("SELECTEDDATE");
                    }
                } else if (extras.getString("NEWOREDITFLAG").equals("Edit")) {
                    // "Edit" takes the row id and hides the create buttons, so the lists cannot
                    // gain entries while a row is being edited.
                    transactionId = extras.getLong("_id");
                    newAccountButton.setEnabled(false);
                    newCategoryButton.setEnabled(false);
                    newAccountButton.hide();
                    newCategoryButton.hide();
                }
            }
        }

        // Must run before loadTransaction, which looks up spinner positions in these lists.
        loadAccounts();
        loadCategories();

        final Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        // Today's date, written in the same yyyy/MM/dd form that DatePickerFragment writes;
        // loadTransaction may replace it with the stored date or selectedDate.
        dateView.setText(sdf.format(calendar.getTime()));
        loadTransaction();
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Takes the selected item itself and keeps its id, not the position i.
                AccountItem account = (AccountItem) accountSpinner.getSelectedItem();
                selectedAccountId  = account.getAccountId();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                CategoryItem item = (CategoryItem) categorySpinner.getSelectedItem();
                selectedCategoryId  = item.getCategoryId();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTransaction();
            }
        });
        newAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(TransactionEditor.this, AccountEditor.class);
                    startActivityForResult(intent, accountRequestCode);
                } catch (Exception e) {
                    Snackbar.make(TransactionEditor.this.findViewById(android.R.id.content), e.toString(), Snackbar.LENGTH_LONG).show();
                }
            }
        });
        newCategoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(TransactionEditor.this, CategoryEditor.class);
                    startActivityForResult(intent, categoryRequestCode);
                } catch (Exception e) {
                    Snackbar.make(TransactionEditor.this.findViewById(android.R.id.content), e.toString(), Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.blank_menu, menu);
        return true;
    }

    @Override
    public void onActivityResult(int startActivityRequestCode, int resultCode, Intent data) {
        super.onActivityResult(startActivityRequestCode, resultCode, data);
        // After CategoryEditor reports success, the list is reloaded and, for a new transaction
        // only, the returned id is selected.
        if (startActivityRequestCode == categoryRequestCode && resultCode == RESULT_OK) {
            final long newCategoryId = data.getExtras().getLong("newCategoryId");
            loadCategories();
            if (transactionId == null) {
                // findCategoryPosition falls back to 0, so an unknown id selects the first
                // category.
                final int position = findCategoryPosition(newCategoryId);
                Handler handler = new Handler();
                // Delayed so the spinner has picked up the reloaded adapter
                handler.postDelayed(new Runnable() {
                    public void run() {
                        categorySpinner.setSelection(position);
                    }
                }, 600);
            }
        }
        if (startActivityRequestCode == accountRequestCode && resultCode == RESULT_OK) {
            final long newAccountId = data.getExtras().getLong("newAccountId");
            loadAccounts();
            if (transactionId == null) {
                AccountItem accountItem = findAccountItem(newAccountId);
                // The item comes from the same accountItems list the adapter was built on, so
                // getPosition can match it.
                final int position = ((ArrayAdapter<AccountItem>) accountSpinner.getAdapter()).getPosition(accountItem);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        accountSpinner.setSelection(position);
                    }
                }, 600);
            }
        }
    }

    public final void showDatePicker() {
        // The picker writes its result into the static dateView.
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getFragmentManager(), "datePicker");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) arrow closes the editor without saving, and returning true marks the event
        // as handled.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                try {
                    finish();
                } catch (Exception e) {
                    Snackbar.make(findViewById(android.R.id.content), e.toString(), Snackbar.LENGTH_LONG).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the id (possibly null) is kept; nothing is saved until Save is pressed.
        outState.putSerializable("_id", transactionId);
    }

    /**
     * Edit mode reads the stored row, fills every field and selects both spinners; new mode shows
     * the travel topic and applies whichever presets the extras supplied. The cursor is closed in
     * finally, and SQL errors are only printed.
     */
    public final void loadTransaction()
    {
        if (transactionId != null) {
            Cursor transaction = null;
            try {
                transaction = transactionsDb.getTransaction(transactionId);
                if (transaction != null && transaction.moveToFirst()) {
                    descriptionEdit.setText(transaction.getString(transaction.getColumnIndexOrThrow("description")));

                    // The amount is shown through String.valueOf(double), so a stored 3 appears as
                    // "3.0" and 12.5 as "12.5".
                    amountEdit.setText(String.valueOf(transaction.getDouble(transaction.getColumnIndexOrThrow("amount"))));

                    dateView.setText(transaction.getString(transaction.getColumnIndexOrThrow("dated")));
                    // The row's own travel_id replaces the preference value, so an update keeps
                    // the transaction's travel.
                    travelId = transaction.getLong(transaction.getColumnIndexOrThrow("travel_id"));
                    TravelItem travel = loadTravel(travelId);
                    travelTopicView.setText(travel.getTopic());
                    selectedCategoryId = transaction.getLong(transaction.getColumnIndexOrThrow("category_id"));
                    int position = findCategoryPosition(selectedCategoryId);

                    categorySpinner.setSelection(position);
                    selectedAccountId = transaction.getLong(transaction.getColumnIndexOrThrow("account_id"));
                    ArrayAdapter<AccountItem> adapter = (ArrayAdapter<AccountItem>) accountSpinner.getAdapter();
                    position = adapter.getPosition(findAccountItem(selectedAccountId));
                    accountSpinner.setSelection(position);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (transaction != null) {
                    transaction.close();
                }
            }
        } else {
            // A new entry uses travelId from preferences or from the extras.
            TravelItem travel = loadTravel(travelId);
            travelTopicView.setText(travel.getTopic());
            if (selectedDate != null) {
                dateView.setText(selectedDate);
            }
            //from category new before transaction edited
            if (selectedCategoryId != null) {
                int position = findCategoryPosition(selectedCategoryId);
                categorySpinner.setSelection(position);
            }
            //from account new before transaction edited
            if (selectedAccountId != null) {
                ArrayAdapter<AccountItem> adapter = (ArrayAdapter<AccountItem>) accountSpinner.getAdapter();
                int position = adapter.getPosition(findAccountItem(selectedAccountId));
                accountSpinner.setSelection(position);
            }
        }
    }

    /**
     * Steps: parse the amount, read both spinners, reject an empty description or a zero amount,
     * then update or insert. On success the editor returns RESULT_OK and finishes; on SQLException
     * it shows the error and stays open.
     */
    public final void saveTransaction() {
        String dated;
        double Amount = 0.0;
        String description = descriptionEdit.getText().toString();
        // Empty text leaves Amount at 0.0, which the zero check rejects with no_amount; text such
        // as "abc" fails parsing, shows the exception and returns.
        if (amountEdit.getText().length() >= 1) {
            try {
                Amount = Double.parseDouble(amountEdit.getText().toString());
            } catch (NumberFormatException e) {
                Snackbar.make(findViewById(android.R.id.content), e.toString(), Snackbar.LENGTH_LONG).show();
                return;
            }
        }
        // The ids come from the spinners' current items, not from selectedCategoryId or
        // selectedAccountId.
        CategoryItem category = (CategoryItem) categorySpinner.getSelectedItem();
        long categoryId = category.getCategoryId();
        AccountItem account = (AccountItem) accountSpinner.getSelectedItem();
        long accountId = account.getAccountId();

        if (description.length() == 0) {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.no_description), Snackbar.LENGTH_LONG).show();
            return;
        }
        // An exact comparison: "0" and "0.00" are rejected, while negative amounts pass.
        if (Amount == 0.0){
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.no_amount), Snackbar.LENGTH_LONG).show();
            return;
        }
        dated = dateView.getText().toString();

        // An update needs a non-null, non-zero id; an id of 0, as getLong gives for a missing key,
        // goes to the insert branch.
        if (transactionId != null && transactionId != 0) {
            //この段階でtravelIdもpassしtravel_idの変更を可能にする
            try {
                transactionsDb.updateTransaction(transactionId, travelId, accountId, categoryId, dated, Amount, description);
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.updated), Snackbar.LENGTH_LONG).show();
                // The launching intent is reused as the result, carrying the chosen account and
                // category ids back to the caller.
                Bundle bundle = new Bundle();
                bundle.putLong("OngoingAccountId", accountId);
                bundle.putLong("OngoingCategoryId", categoryId);
                Intent intent1 = getIntent();
                intent1.putExtras(bundle);
                setResult(RESULT_OK, intent1);
                finish();
            } catch (SQLException e) {
                Snackbar.make(findViewById(android.R.id.content), e.toString(), Snackbar.LENGTH_LONG).show();
            }
        } else {
            // Fallback when the date view is empty: the current date in the default DateFormat,
            // which need not match the yyyy/MM/dd form used elsewhere.
            if (dated.equals("")){
                DateFormat DF = DateFormat.getDateInstance();
                Date date = new Date();
                dated = DF.format(date);
            }
            try {
                // The new row id is kept in transactionId.
                transactionId = transactionsDb.insertTransaction(travelId, accountId, categoryId, dated, Amount, description);
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.saved), Snackbar.LENGTH_LONG).show();
                Bundle bundle = new Bundle();
                bundle.putLong("OngoingAccountId", accountId);
                bundle.putLong("OngoingCategoryId", categoryId);
                Intent intent1 = getIntent();
                intent1.putExtras(bundle);
                setResult(RESULT_OK, intent1);
                finish();
            } catch (SQLException e) {
                Snackbar.make(findViewById(android.R.id.content), e.toString(), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reads "OngoingTravelId" from the private preferences file "TRAVELEXPENSE2_INFO" and returns
     * 0 when it was never stored.
     */
    public final long getOngoingTravelId() {
        SharedPreferences preferences
                = getSharedPreferences("TRAVELEXPENSE2_INFO", MODE_PRIVATE);
        return preferences.getLong("OngoingTravelId", 0);
    }
    /**
     * Returns null when no row matches; SQLException is not caught here, and the cursor is closed
     * either way.
     */
    public final TravelItem loadTravel(long travelId) {
        TravelItem travelItem = null;
        Cursor cursor = null;
        try {
            cursor = travelDb.getTravel(travelId);
            if (cursor != null && cursor.moveToFirst()) {
                String topic = cursor.getString(cursor.getColumnIndexOrThrow("topic"));
                String imagePath = cursor.getString(cursor.getColumnIndexOrThrow("image_path"));
                travelItem = new TravelItem(travelId, imagePath, topic);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return travelItem;
    }

    /**
     * Clears and refills categoryItems from every category row, then gives the spinner a new
     * CategoryAdapter. It opens and closes its own database adapter.
     */
    public final void loadCategories() {
        categoryItems.clear();
        CategoriesDBAdapter categoriesDBAdapter = new CategoriesDBAdapter(this);
        categoriesDBAdapter.open();
        Cursor cursor = null;
        try {
            cursor = categoriesDBAdapter.getAllCategories();
            if (cursor != null && cursor.moveToFirst()) {
                // The loop runs getCount times and moves on unless at the last row, so each row is
                // read once; three rows are read at 0, 1 and 2 with two moves.
                for (int i = 0; i < cursor.getCount(); i++) {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    String categoryName = cursor.getString(cursor.getColumnIndexOrThrow("category"));
                    int iconId = cursor.getInt(cursor.getColumnIndexOrThrow("icon_id"));
                    CategoryItem categoryItem = new CategoryItem(id, iconId, categoryName);
                    categoryItems.add(categoryItem);
                    if (!cursor.isLast())
                        cursor.moveToNext();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            categoriesDBAdapter.close();
        }
        CategoryAdapter categoryAdapter = new CategoryAdapter(this, categoryItems);
        categorySpinner.setAdapter(categoryAdapter);
    }

    /**
     * Same pattern as loadCategories, building AccountItems from id, currency and exchange rate.
     * They are shown through a plain ArrayAdapter, which displays each item's toString, using the
     * myspinner layout for both the closed and dropdown views.
     */
    public final void loadAccounts() {
        accountItems.clear();
        AccountDbAdapter accountDB = new AccountDbAdapter(this);
        accountDB.open();

        Cursor cursor = null;
        try {
            cursor = accountDB.getAllAccounts();
            if (cursor != null && cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {

                    long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    String currency = cursor.getString(cursor.getColumnIndexOrThrow("currency"));
                    double exchangeRate = cursor.getDouble(cursor.getColumnIndexOrThrow("exchangerate"));
                    AccountItem accountItem = new AccountItem(id, currency, exchangeRate);
                    accountItems.add(accountItem);
                    if (!cursor.isLast())
                        cursor.moveToNext();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            accountDB.close();
        }
        ArrayAdapter<AccountItem> accountAdapter = new ArrayAdapter<>(this,
                R.layout.myspinner, accountItems);
        accountAdapter.setDropDownViewResource(R.layout.myspinner);
        accountAdapter.notifyDataSetChanged();
        accountSpinner.setAdapter(accountAdapter);
    }

    /**
     * Linear search for the index of the first matching id, or 0 when there is none or the list is
     * empty. With ids [5, 9, 12], 9 gives 1 and 7 gives 0.
     */
    public final int findCategoryPosition(long selectedId) {
        int position = 0;
        for (int i = 0; i < categoryItems.size(); i++) {
            if (categoryItems.get(i).getCategoryId() == selectedId) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Scans the whole list without stopping, so it returns the last match, or null when the id is
     * absent.
     */
    public final AccountItem findAccountItem(long id) {
        AccountItem result = null;
        for (int i = 0; i < accountItems.size(); i++) {
            if (accountItems.get(i).accountId == id) result = accountItems.get(i);
        }
        return result;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Closes the two adapters opened in onCreate and clears the static view so the destroyed
        // activity's view is not kept.
        if (transactionsDb != null) transactionsDb.close();
        if (travelDb != null) travelDb.close();
        dateView = null;
    }

    /**
     * The date dialog opens at today's date rather than the date already shown, and its result
     * goes to the static dateView.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker months start at 0, hence month + 1; month 0 and day 5 become "01" and
            // "05" after the year.
            dateView.setText(formatDatePart(year) + "/" + formatDatePart(month + 1) + "/" + formatDatePart(day));
        }
    }

    /**
     * Pads values below 10 with one leading zero: 7 gives "07", while 12 stays "12".
     */
    public static String formatDatePart(int i) {
        String result;
        if (i < 10) {
            result = "0" + String.valueOf(i);
        } else result = String.valueOf(i);
        return result;
    }


}
