/*
 * Drives the travel-transactions, account, category and timing summary screens through the drawer
 * and checks their pagers, rows, totals, daily averages and shares. seed creates Berlin and Tokyo
 * with five transactions dated from today backwards and makes Berlin ongoing. Most tests start the
 * app, seed, open a screen with drawer, then use page to turn the pager and text or descriptions
 * to read the page back. Base totals divide each amount by its account's current rate, while the
 * account summary shows raw amounts.
 */
package com.minotor.travelexpense2;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import unnamed.AccountDbAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 21-23: the per-travel, per-account and per-category summaries, and their currency conversion. */
public class SummaryTest extends AppTest {

    /**
     * Travel ids set by seed; tests that do not call seed leave them at 0.
     */
    private long berlin, tokyo;

    @Test
    public void travelTransactionsShowEachTravelsRowsBaseTotalAndDailyAverage() {
        MainActivity activity = startApp();
        seed();

        drawer(activity, R.id.travel_transactions);

        assertEquals(activity.getString(R.string.transactions_list), title(activity));
        ViewPager pager = activity.findViewById(R.id.pager);
        // The pager lists Tokyo before Berlin, the reverse of the order seed created them in.
        assertEquals(Arrays.asList("Tokyo", "Berlin"), titles(pager));
        // Opens on the ongoing travel: 319 TWD / 31.9 + 5 + 10 USD + 957 TWD / 31.9 = 55 over 4 days.
        assertEquals(1, pager.getCurrentItem());
        View page = page(activity, 1);
        assertEquals(Arrays.asList("Dinner", "Hotel", "Lunch", "Taxi"), descriptions(page));
        assertEquals("$ 55.00", text(page, R.id.summaryRow));
        // The four days run from Hotel's date, three days ago, through today, counting both ends,
        // so 55 / 4 = 13.75.
        assertEquals("$/d 13.75", text(page, R.id.averageRow));

        // Swiping to the other travel makes it the ongoing one; one day divides by 1.
        page = page(activity, 0);
        // The preference is read straight from TRAVELEXPENSE2_INFO, which shows that turning the
        // pager itself stored Tokyo as the ongoing travel.
        assertEquals(tokyo, app.getSharedPreferences("TRAVELEXPENSE2_INFO", Context.MODE_PRIVATE).getLong("OngoingTravelId", 0));
        assertEquals(Collections.singletonList("Museum"), descriptions(page));
        // Museum 63.8 TWD / 31.9 = 2.00 over one day.
        assertEquals("$ 2.00", text(page, R.id.summaryRow));
        assertEquals("$/d 2.00", text(page, R.id.averageRow));
    }

    @Test
    public void theDailyAverageCountsEveryDayAcrossAClockChange() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is changed for this test only and put back in the finally block, so
        // later tests keep the original zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            MainActivity activity = startApp();
            long rome = travel("Rome");
            ongoing(rome);
            // Clocks go forward on 2024/03/31, so 03/30 to 04/02 is four days, one of 23 hours.
            transaction(rome, 1, 4, "2024/03/30", 10.0, "Pizza");
            transaction(rome, 1, 4, "2024/04/02", 30.0, "Pasta");

            drawer(activity, R.id.travel_transactions);

            // Pizza 10 + Pasta 30 = 40 over four days gives 10.00, so the 23-hour day still counts
            // as a whole day.
            assertEquals("$/d 10.00", text(page(activity, 0), R.id.averageRow));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void accountSummaryShowsTheOngoingTravelsRowsPerAccountWithRawTotals() {
        MainActivity activity = startApp();
        seed();

        drawer(activity, R.id.account_summary);

        assertEquals(activity.getString(R.string.account_summary), title(activity));
        // Tabs are the currency names: USD (account 1) first, then TWD (account 2).
        assertEquals(Arrays.asList("USD", "TWD"), titles((ViewPager) activity.findViewById(R.id.pager)));
        View page = page(activity, 0);
        assertEquals("Berlin", text(page, R.id.travel_title));
        assertEquals(Arrays.asList("Lunch", "Taxi"), descriptions(page));
        // Lunch 5 + Taxi 10, both USD.
        assertEquals("$ 15.00", text(page, R.id.summaryRow));
        // Raw TWD amounts, and only the ongoing travel's (Tokyo's 63.8 TWD is left out).
        page = page(activity, 1);
        assertEquals(Arrays.asList("Dinner", "Hotel"), descriptions(page));
        // Dinner 319 + Hotel 957 = 1276, left in TWD rather than converted.
        assertEquals("$ 1276.00", text(page, R.id.summaryRow));
    }

    @Test
    public void categorySummaryShowsRowsPerCategoryWithBaseTotalAndShare() {
        MainActivity activity = startApp();
        seed();

        drawer(activity, R.id.category_summary);

        assertEquals(activity.getString(R.string.category_summary), title(activity));
        ViewPager pager = activity.findViewById(R.id.pager);
        // There are eight category pages; the checks below place Food at position 3 and Entrance
        // Fee at position 4.
        assertEquals(8, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.food), titles(pager).get(3));
        // Food: 319 TWD / 31.9 + 5 USD = 15 of the travel's 55.
        View page = page(activity, 3);
        assertEquals("Berlin", text(page, R.id.travel_title));
        assertEquals(Arrays.asList("Dinner", "Lunch"), descriptions(page));
        assertEquals("$ 15.00", text(page, R.id.summaryRow));
        // 15 / 55 = 0.272727…, shown rounded to two places as 27.27%.
        assertEquals("27.27%", text(page, R.id.percentRow));
        // Entrance Fee has rows in another travel only.
        page = page(activity, 4);
        assertEquals(Collections.emptyList(), descriptions(page));
        assertEquals("$ 0.00", text(page, R.id.summaryRow));
        // A category with no rows in the ongoing travel shows 0 of 55, so 0.00%.
        assertEquals("0.00%", text(page, R.id.percentRow));
    }

    @Test
    public void totalsAndSharesDivideEachAmountByTheCurrentRateOfItsAccount() {
        MainActivity activity = startApp();
        seed();
        // Rates as a refresh could leave them, the base account no longer at 1.0.
        AccountDbAdapter accounts = new AccountDbAdapter(app);
        accounts.open();
        // Ids 1 and 2 are the seeded USD and TWD accounts, so only their rates change and their
        // names stay the same.
        accounts.updateAccount(1, "USD", 0.5);
        accounts.updateAccount(2, "TWD", 29.0);
        accounts.close();
        // Dinner 319 / 29 = 11, Lunch 5 / 0.5 = 10, Taxi 10 / 0.5 = 20, Hotel 957 / 29 = 33: 74 in all.

        drawer(activity, R.id.travel_transactions);
        View page = page(activity, 1);
        assertEquals("$ 74.00", text(page, R.id.summaryRow));
        // 74 over the same four days is 18.50.
        assertEquals("$/d 18.50", text(page, R.id.averageRow));

        drawer(activity, R.id.category_summary);
        page = page(activity, 3);
        // Food is Dinner 11 + Lunch 10 = 21, and 21 / 74 = 28.38%.
        assertEquals("$ 21.00", text(page, R.id.summaryRow));
        assertEquals("28.38%", text(page, R.id.percentRow));

        drawer(activity, R.id.timing_summary);
        // Timing page 6 holds Dinner and Lunch, both dated today, which are also the Food rows, so
        // it shows the same 21 and share.
        page = page(activity, 6);
        assertEquals("$ 21.00", text(page, R.id.summaryRow));
        assertEquals("28.38%", text(page, R.id.percentRow));

        // The account summary stays in each account's own currency.
        drawer(activity, R.id.account_summary);
        // Page 0 is USD, 5 + 10 = 15; page 1 is TWD, 319 + 957 = 1276. Neither is changed by the
        // new rates.
        assertEquals("$ 15.00", text(page(activity, 0), R.id.summaryRow));
        assertEquals("$ 1276.00", text(page(activity, 1), R.id.summaryRow));
    }

    @Test
    public void aPagesShareFollowsTheTravelsTotalAfterADeleteOnIt() {
        MainActivity activity = startApp();
        seed();
        // Snack adds 4 USD to Berlin's Food rows, dated today, which brings the travel to 59.
        transaction(berlin, 1, 4, LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")), 4.0, "Snack");

        // Today: Dinner 10 + Snack 4 of the travel's 59 - 5 once Lunch is gone.
        drawer(activity, R.id.timing_summary);
        // 14 / 54 = 25.93%, so the share is divided by the travel's total after the delete, not
        // the 59 from before it.
        assertEquals("25.93%", text(delete(activity, page(activity, 6), "Lunch"), R.id.percentRow));
        // Food: Dinner 10 of 54 - 4 once Snack is gone.
        drawer(activity, R.id.category_summary);
        // 10 / 50 = 20.00%.
        assertEquals("20.00%", text(delete(activity, page(activity, 3), "Snack"), R.id.percentRow));
    }

    @Test
    public void aLongPressBelowTheLastRowSelectsNothing() {
        MainActivity activity = startApp();
        seed();

        // Each list is long-pressed below its last row. The action bar still showing afterwards is
        // what the test treats as no selection having started.
        longPressBelowRows(accounts(activity).recyclerView);
        assertTrue(activity.getSupportActionBar().isShowing());
        drawer(activity, R.id.account_summary);
        longPressBelowRows(page(activity, 0).findViewById(R.id.recycler_view));
        assertTrue(activity.getSupportActionBar().isShowing());
        drawer(activity, R.id.category_summary);
        longPressBelowRows(page(activity, 3).findViewById(R.id.recycler_view));
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    /** Long-presses the page's row with that description, deletes it and confirms. */
    private static View delete(MainActivity activity, View page, String description) {
        RecyclerView list = page.findViewById(R.id.recycler_view);
        List<View> rows = rows(list);
        // The rows are read once before any press. Every row whose first text equals the
        // description is long-pressed.
        for (int i = 0; i < rows.size(); i++) {
            if (texts(rows.get(i)).get(0).equals(description)) {
                longPress(list, i);
            }
        }
        // action_delete is found in the activity's whole view tree rather than inside the page.
        activity.findViewById(R.id.action_delete).performClick();
        confirm();
        // Returns the same page view, so the caller reads its figures after the delete.
        return page;
    }

    private void seed() {
        berlin = travel("Berlin");
        tokyo = travel("Tokyo");
        LocalDate today = LocalDate.now();
        DateTimeFormatter dated = DateTimeFormatter.ofPattern("yyyy/MM/dd");
        // Accounts 1 USD (1.0) and 2 TWD (31.9); categories 2 Transportation, 3 Hotel, 4 Food, 5 Entrance Fee.
        transaction(berlin, 2, 4, today.format(dated), 319.0, "Dinner");
        transaction(berlin, 1, 4, today.format(dated), 5.0, "Lunch");
        // Taxi two days ago and Hotel three days ago give Berlin a span from three days ago
        // through today.
        transaction(berlin, 1, 2, today.minusDays(2).format(dated), 10.0, "Taxi");
        transaction(berlin, 2, 3, today.minusDays(3).format(dated), 957.0, "Hotel");
        transaction(tokyo, 2, 5, today.format(dated), 63.8, "Museum");
        // Berlin is made ongoing after both travels exist, so screens that open on the ongoing
        // travel show Berlin.
        ongoing(berlin);
    }

    /** Moves the pager on show to a page and returns that page's view. */
    static View page(MainActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Passing false jumps without smooth scrolling, so one idle settles the pager on the new
        // page.
        pager.setCurrentItem(position, false);
        idle();
        // The page's fragment is obtained through instantiateItem, and its view is read after the
        // idle.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    /** The descriptions of a page's rows, sorted. */
    static List<String> descriptions(View page) {
        List<String> descriptions = new ArrayList<>();
        for (View row : rows((RecyclerView) page.findViewById(R.id.recycler_view))) {
            descriptions.add(texts(row).get(0));
        }
        // Sorting makes the checks independent of the order the list shows its rows in.
        Collections.sort(descriptions);
        return descriptions;
    }

    static List<String> titles(ViewPager pager) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // String.valueOf gives "null" for a missing title instead of throwing.
            titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
        }
        return titles;
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
