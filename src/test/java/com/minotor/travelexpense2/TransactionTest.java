/*
 * Exercises transaction rows through the main screen's pagers, running the editor activity by
 * hand. startWithTravels keeps the MainActivity controller in main. openEditor builds the editor
 * from the recorded intent and pauses main. closeEditor feeds the editor's result back and resumes
 * main, so the two are used in pairs around each edit. Paris is given one Flight row so tests can
 * check that actions on Tokyo leave it alone. Results are checked in the database through query
 * and on screen through the list rows and summaryRow.
 */
package com.minotor.travelexpense2;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding, editing, deleting and clearing transactions from the transaction lists of the main
 * screen. The seeded accounts are 1 USD (rate 1.0) and 2 TWD (rate 31.9); category 4 is Food.
 */
public class TransactionTest extends AppTest {

    /**
     * The main activity's controller, kept so openEditor and closeEditor can pause and resume it.
     */
    private ActivityController<MainActivity> main;
    private long tokyo, paris;

    /** Starts the app, then adds two travels (Tokyo ongoing) and the given Tokyo transactions. */
    private MainActivity startWithTravels(Object[]... tokyoRows) {
        // The activity is built here rather than through startApp, so the controller is at hand.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        tokyo = travel("Tokyo");
        paris = travel("Paris");
        ongoing(tokyo);
        for (Object[] row : tokyoRows) {
            // Each row is {account id as Long, date, amount as Double, description}; the category
            // is always 4, Food. A plain int or float in a row fails the cast.
            transaction(tokyo, (Long) row[0], 4, (String) row[1], (Double) row[2], (String) row[3]);
        }
        // Paris's single row uses account 1 and category 1.
        transaction(paris, 1, 1, "2024/03/01", 300.0, "Flight");
        return main.get();
    }

    /** The page on show in the screen's pager. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // The cast is unchecked; a wrong T fails with ClassCastException at the caller's
        // assignment.
        return (T) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    /** Runs the editor that a fab or row tap started; the list's activity pauses meanwhile. */
    private TransactionEditor openEditor(MainActivity activity) {
        // peek leaves the start recorded, so closeEditor can consume it later and pair the result
        // with its request.
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(TransactionEditor.class.getName(), intent.getComponent().getClassName());
        // Pausing main matches the editor covering it; closeEditor resumes it after the result is
        // delivered.
        main.pause();
        return editor(intent);
    }

    private static TransactionEditor editor(Intent intent) {
        return Robolectric.buildActivity(TransactionEditor.class, intent).setup().get();
    }

    /** Hands the finished editor's result back to the list's activity and resumes it. */
    private void closeEditor(MainActivity activity, TransactionEditor editor) {
        assertTrue(editor.isFinishing());
        // Consumes the start that openEditor only peeked at.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        main.resume();
        idle();
    }

    private static String summary(Fragment page) {
        return ((TextView) page.getView().findViewById(R.id.summaryRow)).getText().toString();
    }

    private static List<String> listTexts(Fragment page, int row) {
        RecyclerView list = page.getView().findViewById(R.id.recycler_view);
        return texts(rows(list).get(row));
    }

    @Test
    public void fabNewOnTravelTransactionsAddsARowAndUpdatesTheTotals() {
        MainActivity activity = startWithTravels(new Object[]{2L, "2024/03/01", 319.0, "Hotel"});
        drawer(activity, R.id.travel_transactions);
        TransactionsRecyclerViewFragment page = page(activity);
        // Hotel 319 TWD / 31.9 = 10.
        assertEquals("$ 10.00", summary(page));

        page.getView().findViewById(R.id.fab_new).performClick();
        TransactionEditor editor = openEditor(activity);
        assertEquals("Tokyo", editor.travelTopicView.getText().toString());
        editor.descriptionEdit.setText("Sushi");
        editor.amountEdit.setText("638");
        editor.dateView.performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate also counts months from 0, so 2 is March and the text reads 2024/03/05.
        picker.updateDate(2024, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2024/03/05", editor.dateView.getText().toString());
        // Index 1 is TWD and index 3 is Food, as the stored account_id 2 and category_id 4 below
        // confirm.
        editor.accountSpinner.setSelection(1);
        editor.categorySpinner.setSelection(3);
        editor.saveButton.performClick();
        closeEditor(activity, editor);

        assertEquals(Arrays.asList(tokyo + "|2|4|2024/03/05|638.0|Sushi"),
                query("SELECT travel_id || '|' || account_id || '|' || category_id || '|' || dated || '|' || amount || '|' || description"
                        + " FROM transactionstable WHERE description = ?", "Sushi"));
        page = page(activity);
        assertEquals(Arrays.asList("Sushi", "2024/03/05", "Food", "638.0", "TWD"), listTexts(page, 0).subList(0, 5));
        // 319 + 638 = 957 TWD, and 957 / 31.9 = 30.
        assertEquals("$ 30.00", summary(page));
        // 30.00 over the 5 days from 03/01 to 03/05.
        assertEquals("$/d 6.00", page.averageView.getText().toString());
    }

    /** Opens a screen, turns its pager to pageIndex (when not -1) and taps the page's fab_new. */
    private Intent fabNew(MainActivity activity, int screen, int pageIndex) {
        drawer(activity, screen);
        // A negative pageIndex keeps the page the screen opened on.
        if (pageIndex >= 0) {
            ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(pageIndex);
            idle();
        }
        Fragment page = page(activity);
        // The calendar page steps back one day before the tap, so its editor is expected to start
        // on yesterday's date.
        if (screen == R.id.transaction_calendar) {
            page.getView().findViewById(R.id.previous_day_button).performClick();
        }
        page.getView().findViewById(R.id.fab_new).performClick();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void fabNewOnTheOtherListsStartsTheEditorWithItsOrigin() {
        MainActivity activity = startWithTravels();

        // Page 1 of the account summary is TWD, and the editor comes up with TWD selected.
        Intent account = fabNew(activity, R.id.account_summary, 1);
        assertEquals("Account", account.getStringExtra("WHEREFROM"));
        assertEquals("TWD", ((AccountItem) editor(account).accountSpinner.getSelectedItem()).getCurrency());

        Intent category = fabNew(activity, R.id.category_summary, 3);
        assertEquals("Category", category.getStringExtra("WHEREFROM"));
        assertEquals("Food", ((CategoryItem) editor(category).categorySpinner.getSelectedItem()).getCategory());

        // The timing screen is expected to pass the ongoing travel's id as an extra.
        Intent timing = fabNew(activity, R.id.timing_summary, -1);
        assertEquals("Timing", timing.getStringExtra("WHEREFROM"));
        assertEquals(tokyo, timing.getLongExtra("OngoingTravelId", 0));

        Intent calendar = fabNew(activity, R.id.transaction_calendar, -1);
        assertEquals("Calendar", calendar.getStringExtra("WHEREFROM"));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // Locale.US fixes how the expected yyyy/MM/dd date is formatted.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(yesterday.getTime()),
                editor(calendar).dateView.getText().toString());
    }

    private List<String> descriptions(long travelId) {
        return query("SELECT description FROM transactionstable WHERE travel_id = ? ORDER BY _id", String.valueOf(travelId));
    }

    @Test
    public void tappingARowEditsItAndTheAccountPagerFollowsTheNewAccount() {
        MainActivity activity = startWithTravels(new Object[]{1L, "2024/03/01", 3.0, "Bus"},
                new Object[]{1L, "2024/03/02", 12.0, "Taxi"});
        drawer(activity, R.id.account_summary);
        Fragment usd = page(activity);
        RecyclerView list = usd.getView().findViewById(R.id.recycler_view);
        // Taxi (03/02) shows above Bus (03/01) in this list.
        assertEquals("Taxi", texts(rows(list).get(0)).get(0));
        assertEquals("$ 15.00", summary(usd));

        tap(list, 0);
        TransactionEditor editor = openEditor(activity);
        assertEquals("12.0", editor.amountEdit.getText().toString());
        editor.amountEdit.setText("383");
        // The edit changes both the amount and the account, moving the row to TWD.
        editor.accountSpinner.setSelection(1);
        editor.saveButton.performClick();
        idle();
        assertEquals(activity.getString(R.string.updated), snackbar(editor));
        closeEditor(activity, editor);

        assertEquals(Arrays.asList("2|383.0|Taxi"), query("SELECT account_id || '|' || amount || '|' || description FROM transactionstable WHERE account_id = 2"));
        ViewPager pager = activity.findViewById(R.id.pager);
        // After the edit, the account pager is on the TWD page, index 1.
        assertEquals(1, pager.getCurrentItem());
        Fragment twd = page(activity);
        assertEquals(Arrays.asList("Taxi", "2024/03/02"), listTexts(twd, 0).subList(0, 2));
        // 383 TWD shown raw, as the account summary does not convert.
        assertEquals("$ 383.00", summary(twd));
    }

    @Test
    public void longPressSelectingAndDeletingRemovesRowsAndUpdatesTheTotal() {
        MainActivity activity = startWithTravels(new Object[]{1L, "2024/03/01", 10.0, "Lunch"},
                new Object[]{2L, "2024/03/02", 319.0, "Hotel"}, new Object[]{1L, "2024/03/03", 5.0, "Tea"});
        drawer(activity, R.id.travel_transactions);
        TransactionsRecyclerViewFragment page = page(activity);
        // Lunch 10 + Hotel 319 / 31.9 + Tea 5 = 25.
        assertEquals("$ 25.00", summary(page));

        longPress(page.recyclerView, 0);
        assertEquals("1 " + activity.getString(R.string.selected), page.actionMode.getTitle());
        // Tapping the only selected row again deselects it, so the delete below finds nothing and
        // shows no_items_selected.
        tap(page.recyclerView, 0);
        page.actionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        idle();
        assertEquals(activity.getString(R.string.no_items_selected), snackbar(activity));

        tap(page.recyclerView, 0);
        // Only Lunch survives, so rows 0 and 1 were Tea and Hotel and this list shows the newest
        // date first.
        tap(page.recyclerView, 1);
        page.actionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        confirm();

        assertEquals(Arrays.asList("Lunch"), descriptions(tokyo));
        assertEquals(Arrays.asList("Flight"), descriptions(paris));
        List<View> rows = rows(page.recyclerView);
        assertEquals(1, rows.size());
        assertEquals("Lunch", texts(rows.get(0)).get(0));
        // Only Lunch's 10 USD remains.
        assertEquals("$ 10.00", summary(page));

        longPressBelowRows(page.recyclerView); // on no row: no selection starts
        assertNull(page.actionMode);
    }

    /** Picks clear_transactions in the options menu and confirms. */
    private static void clearTransactions(MainActivity activity) {
        // Calls onOptionsItemSelected directly with a RoboMenuItem instead of opening the options
        // menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.clear_transactions));
        confirm();
    }

    @Test
    public void clearTransactionsEmptiesTheOngoingTravelOnlyAndShowsItsList() {
        MainActivity activity = startWithTravels(new Object[]{1L, "2024/03/01", 10.0, "Lunch"},
                new Object[]{2L, "2024/03/02", 319.0, "Hotel"});
        drawer(activity, R.id.travel_transactions);
        assertEquals(2, rows(((TransactionsRecyclerViewFragment) page(activity)).recyclerView).size());

        // On the visible transactions screen: the Tokyo page is emptied, and the screen is
        // detached and attached again, so its view is built anew.
        View screen = activity.findViewById(R.id.pager);
        clearTransactions(activity);
        // A different pager view object shows the screen was built anew.
        assertNotSame(screen, activity.findViewById(R.id.pager));
        assertEquals(Arrays.asList(), descriptions(tokyo));
        assertEquals(Arrays.asList("Flight"), descriptions(paris));
        TransactionsRecyclerViewFragment page = page(activity);
        assertEquals(0, rows(page.recyclerView).size());
        assertEquals("$ 0.00", summary(page));

        // Paris becomes ongoing by turning the pager; cleared from another screen, the
        // transactions screen comes back on the Paris page, emptied.
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        // Turning to page 1 made Paris ongoing; its single Flight row is still there.
        assertEquals(1, rows(((TransactionsRecyclerViewFragment) page(activity)).recyclerView).size());
        // Switches to another screen, so the clear below happens away from the transactions
        // screen.
        drawer(activity, R.id.account_list);
        clearTransactions(activity);
        assertEquals(Arrays.asList(), descriptions(paris));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TravelTransactionsViewPagerFragment);
        assertEquals(activity.getString(R.string.transactions_list), title(activity));
        page = page(activity);
        // The page shown is Paris's, the travel that was ongoing when it was cleared.
        assertEquals(paris, page.travelId.longValue());
        assertEquals(0, rows(page.recyclerView).size());
    }
}
