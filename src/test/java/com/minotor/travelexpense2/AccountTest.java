/*
 * Robolectric tests of editing, deleting and re-basing accounts, each starting on the seeded USD
 * (rate 1.0) and TWD (rate 31.9) accounts. Rows are touched through AppTest's gestures, the editor
 * is built from the intent the list started, and results are checked in the database and on
 * screen.
 */
package com.minotor.travelexpense2;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    /**
     * Joins currency and rate with '|' in _id order, so one list checks both values and the row
     * order at once.
     */
    private static final String ACCOUNTS = "SELECT currency || '|' || exchangerate FROM accountstable ORDER BY _id";

    @Test
    public void tappedAccountOpensInTheEditorRefusesABadRateAndSavesAGoodOne() {
        MainActivity activity = startApp();
        AccountEditor editor = editTWD(activity).get();
        EditText rate = editor.findViewById(R.id.exchange_rate);
        assertEquals("TWD", ((EditText) editor.findViewById(R.id.currency)).getText().toString());
        assertEquals("31.9000", rate.getText().toString());

        // The letter l makes the rate non-numeric, so saving must show the format error, keep the
        // editor open and leave the TWD rate at 31.9.
        rate.setText("3l.9");
        editor.findViewById(R.id.fab_save).performClick();
        idle();
        assertEquals(editor.getString(R.string.numberformat_error), snackbar(editor));
        assertFalse(editor.isFinishing());
        assertEquals(Arrays.asList("USD|1.0", "TWD|31.9"), query(ACCOUNTS));

        rate.setText("32.5");
        editor.findViewById(R.id.fab_save).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Arrays.asList("USD|1.0", "TWD|32.5"), query(ACCOUNTS));
    }

    @Test
    public void leavingOrRotatingTheEditorKeepsTheTypedRateAndSavesNothing() {
        MainActivity activity = startApp();
        ActivityController<AccountEditor> editor = editTWD(activity);
        editor.get().exchangeRateField.setText("40");
        // Pausing and resuming, then recreating as a rotation does, must neither save the typed
        // rate nor lose it from the field.
        editor.pause().resume();
        editor.recreate();

        assertEquals("40", editor.get().exchangeRateField.getText().toString());
        assertFalse(editor.get().isFinishing());
        assertEquals(Arrays.asList("USD|1.0", "TWD|31.9"), query(ACCOUNTS));
    }

    @Test
    public void storedRateShowsWithADotAndSavesBackUnchangedWhereACommaIsTheSeparator() {
        Locale locale = Locale.getDefault();
        // Under a German locale the separator is a comma, yet the stored rate must still show with
        // a dot and save back unchanged; the finally restores the default so later tests keep
        // their locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            MainActivity activity = startApp();
            AccountEditor editor = editTWD(activity).get();
            assertEquals("31.9000", editor.exchangeRateField.getText().toString());
            editor.saveButton.performClick();
            assertEquals(Arrays.asList("USD|1.0", "TWD|31.9"), query(ACCOUNTS));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void deletingAccountsTakesTheirTransactionsButKeepsTheBase() {
        MainActivity activity = startApp();
        exec("INSERT INTO accountstable (currency, exchangerate) VALUES ('EUR', 0.9)");
        // The ids 1, 2 and 3 are USD, TWD and EUR in row order, so only the single USD transaction
        // may survive the delete.
        for (int accountId : new int[]{1, 2, 2, 3}) {
            transaction(1, accountId, 1, "2024/05/01", 10, "taxi");
        }
        AccountsRecyclerViewFragment list = accounts(activity);
        // The long press on TWD starts selection, and the taps add EUR and the base USD; the
        // delete still keeps USD and shows the base-currency snackbar.
        longPress(list.recyclerView, 1);
        tap(list.recyclerView, 2);
        tap(list.recyclerView, 0);
        action(list, R.id.action_delete);
        confirm();

        assertEquals(Arrays.asList("USD|1.0"), query(ACCOUNTS));
        assertEquals(Arrays.asList("1"), query("SELECT account_id FROM transactionstable"));
        assertEquals(activity.getString(R.string.native_currency_alert), snackbar(activity));
        assertEquals(1, rows(list.recyclerView).size());
    }

    @Test
    public void chosenAccountBecomesTheBaseAndTheOthersAreDividedByItsOldRate() {
        MainActivity activity = startApp();
        exec("INSERT INTO accountstable (currency, exchangerate) VALUES ('EUR', 0.8)");
        AccountsRecyclerViewFragment list = accounts(activity);
        // EUR at 0.8 becomes the base: USD becomes 1 / 0.8 = 1.25, TWD 31.9 / 0.8 = 39.875 and EUR
        // 1.0, while the row order stays the same.
        longPress(list.recyclerView, 2);
        action(list, R.id.action_native);
        confirm();

        assertEquals(Arrays.asList("USD", "TWD", "EUR"), query("SELECT currency FROM accountstable ORDER BY _id"));
        assertEquals(1.25, rate("USD"), 1e-9);
        assertEquals(39.875, rate("TWD"), 1e-9);
        assertEquals(1.0, rate("EUR"), 0);
        assertTrue(texts(rows(list.recyclerView).get(2)).contains("1.0000"));
    }

    @Test
    public void makingTheBaseNeedsExactlyOneSelected() {
        MainActivity activity = startApp();
        AccountsRecyclerViewFragment list = accounts(activity);
        longPress(list.recyclerView, 0);
        tap(list.recyclerView, 1);
        action(list, R.id.action_native);

        assertEquals(activity.getString(R.string.selected_currency_alert), snackbar(activity));
        assertEquals(Arrays.asList("USD|1.0", "TWD|31.9"), query(ACCOUNTS));
    }

    /** Taps the seeded TWD account and starts the editor that the tap asked for. */
    private static ActivityController<AccountEditor> editTWD(MainActivity activity) {
        tap(accounts(activity).recyclerView, 1);
        // The tap only asks for the editor, so it is built from the intent the activity started
        // for a result and taken through setup.
        return Robolectric.buildActivity(AccountEditor.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup();
    }

    private double rate(String currency) {
        return Double.parseDouble(query("SELECT exchangerate FROM accountstable WHERE currency = ?", currency).get(0));
    }

    /** Picks an item of the contextual bar as a tap on it does. */
    private static void action(AccountsRecyclerViewFragment list, int itemId) {
        list.actionModeCallback.onActionItemClicked(list.actionMode, list.actionMode.getMenu().findItem(itemId));
        idle();
    }
}
