/*
 * Checks the calendar page and the timing summary, whose pages each list the ongoing travel's
 * transactions that fall in one date window. seed writes a fixed set of rows dated relative to
 * today for Berlin and Tokyo and makes Berlin ongoing, so every expected row, total and percentage
 * can be worked out from it. assertDay checks a calendar page's date, descriptions and total in
 * one call. The window test instead builds a row on and just before every boundary date and
 * computes each page's expected rows from half-open ranges.
 */
package com.minotor.travelexpense2;

import android.view.View;
import android.widget.CalendarView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import static com.minotor.travelexpense2.SummaryTest.descriptions;
import static com.minotor.travelexpense2.SummaryTest.page;
import static com.minotor.travelexpense2.SummaryTest.text;
import static org.junit.Assert.assertEquals;

/** Jobs 24 and 25: the calendar view and the timing summary, and the timing windows. */
public class CalendarTimingTest extends AppTest {

    /**
     * The form in which transactions are stored and the date row is shown, e.g. 2024/05/01.
     */
    private static final DateTimeFormatter DATED = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    /**
     * Fixed when the test object is made; every seeded and expected date is an offset from it.
     */
    private final LocalDate today = LocalDate.now();
    /**
     * Set by seed and kept for tests that need Berlin's id.
     */
    private long berlin;

    @Test
    public void calendarShowsTheChosenDaysRowsAndTotal() {
        MainActivity activity = startApp();
        seed();

        drawer(activity, R.id.transaction_calendar);

        assertEquals(activity.getString(R.string.calendar_transactions), title(activity));
        // The calendar screen opens on page 1 of its pager.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        View page = page(activity, 1);
        // Today's Berlin rows are Dinner, 319 TWD / 31.9 = 10, and Lunch, 5 USD, giving $ 15.00.
        // Tokyo's Museum is also dated today but belongs to another travel, so it is not listed.
        assertDay(page, 0, "$ 15.00", "Dinner", "Lunch");

        CalendarView calendar = page.findViewById(R.id.calendar_view);
        LocalDate picked = today.minusDays(3);
        // The listener the page registered is pulled from the calendar's delegate and called
        // directly, standing in for a tap on a day. The callback takes a zero-based month, hence
        // the minus one.
        CalendarView.OnDateChangeListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
        listener.onSelectedDayChange(calendar, picked.getYear(), picked.getMonthValue() - 1, picked.getDayOfMonth());
        // 957 TWD / 31.9 = 30 USD for the hotel three days ago.
        assertDay(page, 3, "$ 30.00", "Hotel");

        page.findViewById(R.id.next_day_button).performClick();
        assertDay(page, 2, "$ 10.00", "Taxi");
        // The day buttons must move the calendar's own date as well as the listed rows.
        assertEquals(today.minusDays(2), Instant.ofEpochMilli(calendar.getDate()).atZone(ZoneId.systemDefault()).toLocalDate());
        page.findViewById(R.id.previous_day_button).performClick();
        assertDay(page, 3, "$ 30.00", "Hotel");
    }

    @Test
    public void aReloadAfterTheDayButtonsStaysOnTheNewDay() {
        ActivityController<MainActivity> controller = seededOn(R.id.transaction_calendar);
        View page = page(controller.get(), 1);
        // Back twice and forward once lands one day ago: Coffee, 63.8 TWD / 31.9 = $ 2.00.
        page.findViewById(R.id.previous_day_button).performClick();
        page.findViewById(R.id.previous_day_button).performClick();
        page.findViewById(R.id.next_day_button).performClick();
        assertDay(page, 1, "$ 2.00", "Coffee");

        // As on return from the editor: the page reloads in onResume.
        controller.pause().resume();
        idle();

        // The reload in onResume must show the day the buttons reached, not the day first shown.
        assertDay(page, 1, "$ 2.00", "Coffee");
    }

    @Test
    public void timingSummaryOpensOnTodayWithRowsTotalAndShareOfEachWindow() {
        MainActivity activity = startApp();
        seed();

        drawer(activity, R.id.timing_summary);

        assertEquals(activity.getString(R.string.time_serial), title(activity));
        ViewPager pager = activity.findViewById(R.id.pager);
        // There are ten windows, laid out as in the windows table of the boundary test, with today
        // at page 6.
        assertEquals(10, pager.getAdapter().getCount());
        assertEquals(6, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.today), pager.getAdapter().getPageTitle(6));
        // Of Berlin's 57 (Tokyo's row today is left out): today 319 TWD / 31.9 + 5 USD, yesterday 63.8 TWD / 31.9.
        View page = page(activity, 6);
        assertEquals("Berlin", text(page, R.id.travel_title));
        assertEquals(Arrays.asList("Dinner", "Lunch"), descriptions(page));
        assertEquals("$ 15.00", text(page, R.id.summaryRow));
        // Berlin's total is 15 + 2 + 10 + 30 = 57, so today's share is 15 / 57 ≈ 26.32% and
        // yesterday's is 2 / 57 ≈ 3.51%.
        assertEquals("26.32%", text(page, R.id.percentRow));
        page = page(activity, 5);
        assertEquals(Collections.singletonList("Coffee"), descriptions(page));
        assertEquals("$ 2.00", text(page, R.id.summaryRow));
        assertEquals("3.51%", text(page, R.id.percentRow));

        // Once a page has been chosen, the summary reopens on it.
        drawer(activity, R.id.travel_transactions);
        drawer(activity, R.id.timing_summary);
        // The page last shown, 5, is remembered across leaving and reopening the summary.
        assertEquals(5, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void theTimingSummaryResumesWhenNoTravelIsOngoing() {
        ActivityController<MainActivity> controller = seededOn(R.id.timing_summary);

        // Setting 0 leaves no travel ongoing. The resume must still succeed, and today's page must
        // list nothing.
        ongoing(0);
        controller.pause().resume();
        idle();

        assertEquals(Collections.emptyList(), descriptions(page(controller.get(), 6)));
    }

    @Test
    public void timingWindowsKeepTheBoundariesTheQueriesDefine() {
        MainActivity activity = startApp();
        long travel = travel("Rome");
        ongoing(travel);
        // S: the coming Sunday, or today on a Sunday; weeks run [S-7, S) and [S-14, S-7).
        LocalDate sunday = today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
        LocalDate month = today.withDayOfMonth(1), year = today.withDayOfYear(1);
        TreeSet<LocalDate> days = new TreeSet<>();
        // Each boundary and the day before it get one row, so an off-by-one error at any edge
        // changes some page. The set drops dates that coincide, for example when today is Sunday
        // or the first of the month.
        for (LocalDate edge : Arrays.asList(today.plusDays(1), today, today.minusDays(1), today.minusDays(6), today.minusDays(29),
                sunday, sunday.minusDays(7), sunday.minusDays(14), month, month.minusMonths(1), month.plusMonths(1), year, year.plusYears(1))) {
            days.add(edge);
            days.add(edge.minusDays(1));
        }
        for (LocalDate day : days) {
            // Each row's description is its own date, so a page's description list reads as the
            // dates it holds.
            transaction(travel, 1, 1, day.format(DATED), 1.0, day.format(DATED));
        }
        // Each window as [from, to), pages 0 to 9.
        LocalDate[][] windows = {
                {LocalDate.MIN, month.minusMonths(1)}, {month.minusMonths(1), month}, {today.minusDays(29), today.plusDays(1)},
                {sunday.minusDays(14), sunday.minusDays(7)}, {today.minusDays(6), today.plusDays(1)}, {today.minusDays(1), today},
                {today, today.plusDays(1)}, {sunday.minusDays(7), sunday}, {month, month.plusMonths(1)}, {year, year.plusYears(1)}};

        drawer(activity, R.id.timing_summary);

        for (int i = 0; i < windows.length; i++) {
            List<String> expected = new ArrayList<>();
            for (LocalDate day : days) {
                // A day belongs to a page when from <= day < to. LocalDate.MIN as the lower bound
                // makes page 0 take every day before the previous month. The TreeSet gives
                // ascending order, so each page is expected to list its dates ascending.
                if (!day.isBefore(windows[i][0]) && day.isBefore(windows[i][1])) {
                    expected.add(day.format(DATED));
                }
            }
            // The message names the page that failed.
            assertEquals("page " + i, expected, descriptions(page(activity, i)));
        }
    }

    private void assertDay(View page, int daysAgo, String total, String... descriptions) {
        assertEquals(today.minusDays(daysAgo).format(DATED), text(page, R.id.dateRow));
        assertEquals(Arrays.asList(descriptions), descriptions(page));
        assertEquals(total, text(page, R.id.summaryRow));
    }

    /** Starts the app, seeds it and opens that screen; the controller pauses and resumes it. */
    private ActivityController<MainActivity> seededOn(int screen) {
        // Unlike startApp, this keeps the controller, so callers can pause, resume or recreate the
        // activity afterwards.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        seed();
        drawer(controller.get(), screen);
        return controller;
    }

    private void seed() {
        berlin = travel("Berlin");
        long tokyo = travel("Tokyo");
        // Accounts 1 USD (1.0) and 2 TWD (31.9); categories 2 Transportation, 3 Hotel, 4 Food, 5 Entrance Fee.
        transaction(berlin, 2, 4, today.format(DATED), 319.0, "Dinner");
        transaction(berlin, 1, 4, today.format(DATED), 5.0, "Lunch");
        transaction(berlin, 2, 4, today.minusDays(1).format(DATED), 63.8, "Coffee");
        transaction(berlin, 1, 2, today.minusDays(2).format(DATED), 10.0, "Taxi");
        transaction(berlin, 2, 3, today.minusDays(3).format(DATED), 957.0, "Hotel");
        // Tokyo's row shares today's date with Berlin's but must never show on Berlin's pages or
        // count in its total.
        transaction(tokyo, 2, 5, today.format(DATED), 63.8, "Museum");
        // Berlin is made ongoing last, so every Berlin row already exists when it is chosen.
        ongoing(berlin);
    }
}
