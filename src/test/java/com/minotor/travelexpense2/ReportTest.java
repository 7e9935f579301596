/*
 * Checks the per-category bar and pie charts and the PDF expense report that is shared and opened,
 * including their no-data messages. twoTravels() stores expenses in USD and TWD, and every total
 * is converted over the USD base with TWD at 31.9. The chart tests locate each travel's page in
 * the chart pager and read the chart data through reflection. The report tests wait for the
 * background task to start its intents, then read the written PDF's text and the file provider's
 * metadata for the shared uri.
 */
package com.minotor.travelexpense2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.CategoriesDBAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 26 and 27: the bar and pie charts per category, and the PDF expense report with its share
 * and view intents, each with its "no data" message.
 */
public class ReportTest extends AppTest {

    // Seeded accounts: 1 USD (rate 1.0), 2 TWD (rate 31.9). Seeded categories 1..8 in icon order.
    private static final long USD = 1, TWD = 2;
    /**
     * Hotel is id 3, so category 2, Transportation, appears in the report as a zero row.
     */
    private static final long AIR_TICKET = 1, HOTEL = 3, FOOD = 4;

    /** FileProvider keeps the roots it read in a static: those of an earlier test's folders would refuse this test's files. */
    @Before
    public void forgetFileProviderRoots() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Two travels: Tokyo with 100 USD + 319 TWD air ticket, 638 TWD hotel, 5 USD food; Paris with 50 USD food. */
    private long[] twoTravels() {
        // Tokyo converts to 100 + 319 / 31.9 = 110 for air tickets, 638 / 31.9 = 20 for the hotel
        // and 5 for food, 135 in all.
        long tokyo = travel("Tokyo");
        long paris = travel("Paris");
        transaction(tokyo, USD, AIR_TICKET, "2024/05/01", 100, "spent");
        transaction(tokyo, TWD, AIR_TICKET, "2024/05/01", 319, "spent");
        transaction(tokyo, TWD, HOTEL, "2024/05/01", 638, "spent");
        transaction(tokyo, USD, FOOD, "2024/05/01", 5, "spent");
        transaction(paris, USD, FOOD, "2024/05/01", 50, "spent");
        ongoing(tokyo);
        return new long[]{tokyo, paris};
    }

    @Test
    public void chartShowsEachTravelsCategoryTotalsInBaseCurrencyAndTogglesPercent() {
        MainActivity activity = startApp();
        long[] travels = twoTravels();

        drawer(activity, R.id.chart);

        assertEquals(activity.getString(R.string.chart), title(activity));
        ExpenseBarPieChartFragment tokyo = chartPage(activity, travels[0]);
        // The chart keeps its data in a private field, so it is read by reflection.
        BarData bars = ReflectionHelpers.getField(tokyo.barChart, "data");
        assertEquals(activity.getString(R.string.expense_by_category) + "  USD", bars.getDataSets().get(0).getLabel());
        // Bars follow category id order and carry base-currency totals, so the TWD amounts arrive
        // divided by 31.9.
        assertEquals(Arrays.asList(110f, 20f, 5f), barValues(bars));
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            labels.add(tokyo.barChart.getXAxis().getValueFormatter().getFormattedValue(i, tokyo.barChart.getXAxis()));
        }
        assertEquals(Arrays.asList("Air Ticket", "Hotel", "Food"), labels);
        assertEquals(Arrays.asList("Air Ticket=110.0", "Hotel=20.0", "Food=5.0"), slices(tokyo));
        // Paris has only its 50 USD food expense, so it gets a single slice.
        assertEquals(Arrays.asList("Food=50.0"), slices(chartPage(activity, travels[1])));

        // The first click switches the pie to percentages, and the button then shows the dollar
        // sign that switches it back.
        tokyo.labelButton.performClick();
        PieData pie = ReflectionHelpers.getField(tokyo.pieChart, "data");
        assertEquals(activity.getString(R.string.expense_by_category) + "  %", pie.getDataSet().getLabel());
        assertTrue((Boolean) ReflectionHelpers.getField(tokyo.pieChart, "usePercentValues"));
        assertEquals(R.drawable.ic_dollarsign_black, shadowOf(tokyo.labelButton.getDrawable()).getCreatedFromResId());

        // A second click restores USD values and the percent icon, so the button toggles between
        // the two states.
        tokyo.labelButton.performClick();
        pie = ReflectionHelpers.getField(tokyo.pieChart, "data");
        assertEquals(activity.getString(R.string.expense_by_category) + "  USD", pie.getDataSet().getLabel());
        assertFalse((Boolean) ReflectionHelpers.getField(tokyo.pieChart, "usePercentValues"));
        assertEquals(R.drawable.ic_percent_black, shadowOf(tokyo.labelButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void chartOfATravelWithoutExpensesShowsNoExpenseData() {
        MainActivity activity = startApp();
        // Rome has no expenses and is made the ongoing travel, while Oslo's expense shows that
        // data elsewhere does not hide the message.
        long empty = travel("Rome");
        transaction(travel("Oslo"), USD, FOOD, "2024/05/01", 10, "spent");
        ongoing(empty);

        drawer(activity, R.id.chart);

        assertEquals(activity.getString(R.string.no_expense_data), snackbar(activity));
        BarData bars = ReflectionHelpers.getField(chartPage(activity, empty).barChart, "data");
        // The empty travel's page still exists, but its bar data set has no entries.
        assertTrue(barValues(bars).isEmpty());
    }

    @Test
    public void shareReportWritesTheCategoryCurrencyTableAndSendsAndOpensIt() throws Exception {
        MainActivity activity = startApp();
        twoTravels();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shareSummaryReport));
        // The chooser and the viewer start in no fixed order, so each is picked out by its action.
        Intent first = nextStartedActivity(activity), second = shadowOf(activity).getNextStartedActivity();
        Intent chooser = Intent.ACTION_CHOOSER.equals(first.getAction()) ? first : second;
        Intent view = chooser == first ? second : first;

        // The report is named after today's date in the default locale, matching the file the app
        // writes.
        String name = "ExpenseStatistics_" + new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()) + ".pdf";
        File pdf = new File(activity.getExternalFilesDir(null), "com.minotor.travelexpense2/pdf/" + name);
        assertTrue(pdf.exists());
        String text = PdfTextExtractor.getTextFromPage(new PdfReader(pdf.getPath()), 1);
        List<String> lines = Arrays.asList(text.split("\n"));
        assertTrue(lines.contains("Tokyo"));
        // The four rows after the currency header hold the categories: 110 / 135 = 81.48%, 0%, 20
        // / 135 = 14.81% and 5 / 135 = 3.70%.
        int header = lines.indexOf("USD TWD Total %");
        assertEquals(Arrays.asList("Air Ticket 100.0 319.0 110.0 81.48%", "Transportation 0.0 0.0 0.0 0.00%",
                "Hotel 0.0 638.0 20.0 14.81%", "Food 5.0 0.0 5.0 3.70%"), lines.subList(header + 1, header + 5));
        // The last three lines hold the per-currency sums (105 USD, 957 TWD), those sums in base
        // (105 + 30 = 135) and their shares 105 / 135 = 77.78% and 30 / 135 = 22.22%.
        assertEquals(Arrays.asList("Total 105.0 957.0", "105.0 30.0 135.0", "% 77.78% 22.22% 100%"),
                lines.subList(lines.size() - 3, lines.size()));

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The provider reports the same file name and byte size as the PDF on disk.
        assertEquals(Arrays.asList(name, String.valueOf(pdf.length())), nameAndSize(activity, stream));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer opens the same uri that was sent.
        assertEquals(stream, view.getData());
    }

    @Test
    public void withNoPdfViewerTheReportIsStillSentAndTheUserToldSo() throws Exception {
        MainActivity activity = startApp();
        twoTravels();
        // Only the system's chooser answers an intent; no app views PDF files.
        ComponentName chooser = new ComponentName("android", "ChooserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, filter);
        // With activity checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, and only the chooser is registered, so the view intent fails.
        shadowOf(app).checkActivities(true);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shareSummaryReport));

        assertEquals(Intent.ACTION_CHOOSER, nextStartedActivity(activity).getAction());
        // The share still starts, and the failed view becomes the pdf_reader_installed snackbar.
        assertEquals(activity.getString(R.string.pdf_reader_installed), snackbar(activity));
    }

    @Test
    public void shareReportWithoutCategoriesShowsNoDataDb() {
        MainActivity activity = startApp();
        twoTravels();
        CategoriesDBAdapter categories = new CategoriesDBAdapter(app);
        categories.open();
        // Removes all eight seeded categories so the report has no rows to write.
        for (long id = 1; id <= 8; id++) {
            categories.deleteCategory(id);
        }
        categories.close();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shareSummaryReport));
        idle();

        assertEquals(activity.getString(R.string.no_data_db), snackbar(activity));
        // No PDF is written, and no intent is started.
        assertEquals(0, new File(activity.getExternalFilesDir(null), "com.minotor.travelexpense2/pdf").list().length);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** The chart page of a travel in the chart pager. */
    private static ExpenseBarPieChartFragment chartPage(MainActivity activity, long travelId) {
        // The container holds the pager; its pages are its child fragments, each tied to one
        // travel.
        Fragment pager = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        for (Fragment page : pager.getChildFragmentManager().getFragments()) {
            if (page instanceof ExpenseBarPieChartFragment && ((ExpenseBarPieChartFragment) page).travelId == travelId) {
                return (ExpenseBarPieChartFragment) page;
            }
        }
        throw new AssertionError("no chart page for travel " + travelId);
    }

    private static List<Float> barValues(BarData bars) {
        List<Float> values = new ArrayList<>();
        // The bar chart has a single data set, and its entries give the bar heights in order.
        for (BarEntry entry : bars.getDataSets().get(0).getEntries()) {
            values.add(entry.getY());
        }
        return values;
    }

    private static List<String> slices(ExpenseBarPieChartFragment page) {
        PieData pie = ReflectionHelpers.getField(page.pieChart, "data");
        List<String> slices = new ArrayList<>();
        for (PieEntry entry : pie.getDataSet().getEntries()) {
            slices.add(entry.getLabel() + "=" + entry.getValue());
        }
        return slices;
    }

    /** Waits for the report task, whose result on the main looper starts the share chooser and the viewer. */
    private static Intent nextStartedActivity(MainActivity activity) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        Intent intent;
        // Polls for up to 20 seconds, running the main looper each time so the task's result can
        // start the intents.
        while ((intent = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull(intent);
        return intent;
    }

    /** The file name and size the app's file provider gives for a uri. */
    private static List<String> nameAndSize(Context context, Uri uri) {
        // Querying the provider uri returns one row with the openable name and size columns;
        // try-with-resources closes the cursor.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            return Arrays.asList(cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)),
                    cursor.getString(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }
}
