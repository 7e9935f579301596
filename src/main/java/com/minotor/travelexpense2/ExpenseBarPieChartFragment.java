/*
 * Shows a travel's expenses per category as a bar chart and a pie chart, with a button that
 * switches the pie between amounts and percentages. onCreate opens three database adapters and
 * reads the travel id from the arguments. It then loads every category and the base currency code,
 * and fills the parallel arrays amounts and categoryNames by summing each category's transactions
 * converted to the base currency. onCreateView builds both charts from those arrays, so onCreate
 * must finish first. Each chart keeps only categories whose amount is above zero, in the same
 * order, so bar positions line up with buildVisibleCategoryNames. onDestroy closes the adapters.
 */
package com.minotor.travelexpense2;

import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.MPPointF;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import unnamed.AccountDbAdapter;
import unnamed.CategoriesDBAdapter;

public class ExpenseBarPieChartFragment extends Fragment {
    public long travelId;
    public TransactionsDBAdapter transactionsAdapter;
    public AccountDbAdapter currencyAdapter;
    public String currencyCode;
    public CategoriesDBAdapter categoryAdapter;

    /**
     * Parallel to categories: index i holds the converted total of categories.get(i), and
     * categoryNames holds its name; both arrays have length count.
     */
    public double[] amounts;
    public String[] categoryNames;

    public BarChart barChart;
    public PieChart pieChart;
    public ImageView labelButton;
    /**
     * True while the pie shows percentages; read by buildCenterText and buildPieData, and flipped
     * by the label button.
     */
    public boolean usePercent = false;
    public List<CategoryItem> categories = new ArrayList<>();
    /**
     * Number of loaded categories, fixed in onCreate and used as the loop bound for every scan of
     * the two arrays.
     */
    public int count;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager.getDefaultSharedPreferences(this.getActivity());

        // The adapters stay open for the fragment's life because loadCategories,
        // sumCategoryAmount, loadAccount and loadCurrencyCode query them; onDestroy closes them.
        transactionsAdapter = new TransactionsDBAdapter(getActivity());
        transactionsAdapter.open();

        currencyAdapter = new AccountDbAdapter(getActivity());
        currencyAdapter.open();

        categoryAdapter = new CategoriesDBAdapter(getActivity());
        categoryAdapter.open();

        Bundle args = getArguments();
        // Without arguments travelId keeps its default 0, and the sums query transactions for
        // travel id 0.
        if (args != null) {
            this.travelId = args.getLong("OngoingTravelId");
        }

        categories = loadCategories();
        count = categories.size();
        currencyCode = loadCurrencyCode();

        // Arrays are sized after categories are loaded; if loading failed the list is empty, count
        // is 0 and both charts get no entries.
        amounts = new double[count];
        categoryNames = new String[count];
        for (int i = 0; i < count; i++) {
            amounts[i] = 0;
            categoryNames[i] = "";
        }

        for (int i = 0; i < count; i++) {
            // Runs one transaction query per category, plus one account query per transaction
            // inside sumCategoryAmount.
            amounts[i] = sumCategoryAmount(travelId, categories.get(i).getCategoryId());
            categoryNames[i] = categories.get(i).getCategory();
        }

        ((MainActivity) getActivity()).setTitle(getString(R.string.chart));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(
                R.layout.fragment_bar_pie_chart, container, false);

        barChart = rootView.findViewById(R.id.chart_bar);
        pieChart = rootView.findViewById(R.id.chart_pie);
        labelButton = rootView.findViewById(R.id.label_button);

        // Data is set before styling. Both build methods show the no-data snackbar when no
        // category is above zero, so an empty travel shows it once for each chart.
        barChart.setData(buildBarData());
        styleBarChart(barChart);

        pieChart.setData(buildPieData());
        stylePieChart(pieChart);

        // Toggles the pie chart between amounts and percentages
        labelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped before restyling and rebuilding so that buildCenterText and
                // buildPieData pick up the new mode, making the dataset label end in % or the
                // currency code.
                if (!usePercent) {
                    usePercent = true;
                    stylePieChart(pieChart);
                    pieChart.setDrawEntryLabels(false);
                    pieChart.setData(buildPieData());
                    // The chart itself turns slice values into percentages of the total; the
                    // entries still hold the raw amounts.
                    pieChart.setUsePercentValues(true);
                    pieChart.invalidate();
                    // The button shows the mode a tap would switch to, a dollar sign while
                    // percentages are shown; below Android M the vector drawable is loaded through
                    // VectorDrawableCompat.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        labelButton.setImageDrawable(VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ic_dollarsign_black, getActivity().getTheme()));
                    } else {
                        labelButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_dollarsign_black, getActivity().getTheme()));
                    }
                }
                else {
                    usePercent = false;
                    stylePieChart(pieChart);
                    pieChart.setDrawEntryLabels(false);
                    pieChart.setData(buildPieData());
                    pieChart.setUsePercentValues(false);
                    pieChart.invalidate();
                    // Back in amount mode the button offers the percent icon again.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        labelButton.setImageDrawable(VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ic_percent_black, getActivity().getTheme()));
                    } else {
                        labelButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_percent_black, getActivity().getTheme()));
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each adapter is closed only if it was created.
        if(transactionsAdapter != null) {
            transactionsAdapter.close();
        }
        if(currencyAdapter != null) {
            currencyAdapter.close();
        }
        if(categoryAdapter != null) {
            categoryAdapter.close();
        }
    }

    /**
     * Labels bar chart x positions with category names. Example: amounts {0, 12.5, 3} for names
     * {A, B, C} give bars at x 0 and 1, and the formatter maps 0 to B and 1 to C.
     */
    public class XAxisValueFormatter extends IndexAxisValueFormatter {

        public BarLineChartBase<?> chart;

        public XAxisValueFormatter(BarLineChartBase<?> chart) {
            this.chart = chart;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // Only whole axis values map to a category label
            if (value == Math.floor(value)) {
                int v = (int) value;
                // The name list is rebuilt on every call from amounts with the same filter as the
                // bar entries; value must lie between 0 and the number of visible categories minus
                // one.
                return buildVisibleCategoryNames().get(v);
            } else {
                return "";
            }
        }
    }

    /**
     * Keeps categories with a positive total. j numbers the kept entries consecutively, so skipped
     * categories leave no gaps on the x axis and each x equals the index in
     * buildVisibleCategoryNames.
     */
    public final List<BarEntry> buildBarEntries() {
        List<BarEntry> entries = new ArrayList<>();
        int j = 0;
        for (int i = 0; i < count; i++) {
            if (amounts[i] > 0) {
                float val = (float) amounts[i];
                entries.add(new BarEntry(j++, val, categoryNames[i]));
            }
        }
        // j stays 0 when every total is zero or less; the snackbar tells the user there is no
        // data, and the empty list is still returned.
        if (j == 0) {
            Snackbar.make(getActivity().findViewById(android.R.id.content), getActivity().getString(R.string.no_expense_data),
                    Snackbar.LENGTH_LONG).show();
        }
        return entries;
    }

    public final BarData buildBarData() {
        // The dataset label is the localized title, two spaces and the base currency code, which
        // is empty if no account has rate 1.
        BarDataSet dataSet = new BarDataSet(buildBarEntries(), getString(R.string.expense_by_category) + "  " + currencyCode);
        dataSet.setDrawIcons(true);
        dataSet.setValueTextSize(15f);

        List<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);

        BarData data = new BarData(dataSets);
        data.setDrawValues(true);
        return data;
    }

    /**
     * Reads every category row into CategoryItem objects in cursor order. On SQLException the
     * trace is printed and the rows read so far are returned; the cursor is closed either way.
     */
    public final List<CategoryItem> loadCategories() {
        List<CategoryItem> items = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = categoryAdapter.getAllCategories();
            if (cursor != null && cursor.moveToFirst()) {
                // The loop runs getCount times and advances only when not on the last row, so each
                // row is read once.
                for (int i = 0; i < cursor.getCount(); i++) {
                    long categoryId = cursor.getLong(cursor
                            .getColumnIndexOrThrow("_id"));
                    int iconId = cursor.getInt(cursor
                            .getColumnIndexOrThrow("icon_id"));
                    String category = cursor.getString(cursor
                            .getColumnIndexOrThrow("category"));

                    items.add(new CategoryItem(categoryId, iconId, category));

                    if (!cursor.isLast()) {
                        cursor.moveToNext();
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return items;
    }

    /**
     * Concatenates the library's palettes in a fixed order, ending with holo blue; pie slices take
     * their colors from this list in order.
     */
    public final ArrayList<Integer> buildColors() {
        ArrayList<Integer> colors = new ArrayList<Integer>();

        for (int c : ColorTemplate.VORDIPLOM_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.JOYFUL_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.COLORFUL_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.LIBERTY_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.PASTEL_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.MATERIAL_COLORS)
            colors.add(c);

        colors.add(ColorTemplate.getHoloBlue());

        return colors;
    }

    // Sums a travel's expenses in one category, converted by each account's exchange rate
    public final double sumCategoryAmount(long travelId, long categoryId) {
        Cursor cursor = null;
        double amountSum = 0;
        try {
            cursor = transactionsAdapter.getCategoryTravelTransactions(travelId, categoryId);

            // A category with no matching transactions keeps a sum of 0, which hides it from both
            // charts.
            if (cursor != null && cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    double amount = cursor.getDouble(cursor
                            .getColumnIndexOrThrow("amount"));
                    int accountId = cursor.getInt(cursor
                            .getColumnIndexOrThrow("account_id"));
                    AccountItem c = loadAccount(accountId);
                    // Exchange rates are units of the account currency per base unit, matching
                    // loadCurrencyCode's rule that the base has rate 1. Example: 100 in an account
                    // with rate 4 adds 25 to the sum.
                    amount = amount / c.getExchangerate();
                    amountSum += amount;

                    if (!cursor.isLast()) {
                        cursor.moveToNext();
                    }
                }
            }
        } catch (SQLException e) {
            // On SQLException the sum of the rows read so far is returned.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return amountSum;
    }

    // The base currency is the one whose exchange rate is 1
    public final String loadCurrencyCode() {
        String currencyCode = "";

        Cursor cursor = null;
        try {
            cursor = currencyAdapter.getAllAccounts();
            if (cursor != null && cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    String currency = cursor.getString(cursor
                            .getColumnIndexOrThrow("currency"));
                    double exchangerate = cursor
                            .getDouble(cursor
                                    .getColumnIndexOrThrow("exchangerate"));

                    // Exact comparison: the first account whose rate equals 1 sets the code and
                    // ends the search, and with none the code stays empty.
                    if(exchangerate == 1) {
                        currencyCode = currency;
                        break;
                    }

                    if(!cursor.isAfterLast()) {
                        cursor.moveToNext();
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return currencyCode;
    }

    /**
     * Returns the account's currency and rate, or null when the cursor is null or has no row.
     */
    public final AccountItem loadAccount(long accountId) {
        AccountItem account = null;

        Cursor cursor = null;
        try {
            cursor = currencyAdapter.getAccount(accountId);
            if (cursor != null && cursor.moveToFirst()) {
                String currency = cursor.getString(cursor
                        .getColumnIndexOrThrow("currency"));
                double exchangerate = cursor.getDouble(cursor
                        .getColumnIndexOrThrow("exchangerate"));

                account = new AccountItem(accountId, currency, exchangerate);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return account;
    }

    /**
     * The first line names the unit of the slice values, % or the base currency code, followed by
     * three localized text lines; stylePieChart reads this, so usePercent must be set first.
     */
    public final SpannableString buildCenterText() {
        SpannableString s;
        if (usePercent) {
            s = new SpannableString("% \n\n" + getString(R.string.pie_center_text1) + " \n" +
                    getString(R.string.my_url) + " \n" + getString(R.string.pie_center_text3));
        }
        else {
            s = new SpannableString(currencyCode + " \n\n" + getString(R.string.pie_center_text1) + " \n" +
                    getString(R.string.my_url) + " \n" + getString(R.string.pie_center_text3));
        }
        return s;
    }

    /**
     * Same filter and order as buildBarEntries, so slices and bars cover the same categories; each
     * entry also carries a star drawable, loaded the same way as the button icons.
     */
    public final List<PieEntry> buildPieEntries() {
        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();
        int j = 0;
        for (int i = 0; i < count; i++) {
            if (amounts[i] > 0) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    entries.add(new PieEntry((float) amounts[i],
                                categoryNames[i],
                                VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ic_star_black_24dp, getActivity().getTheme())));
                } else {
                    entries.add(new PieEntry((float) amounts[i],
                                categoryNames[i],
                                getActivity().getResources().getDrawable(R.drawable.ic_star_black_24dp, getActivity().getTheme())));
                }
                j++;
            }
        }
        if (j == 0) {
            Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.no_expense_data),
                    Snackbar.LENGTH_LONG).show();
        }
        return entries;
    }

    /**
     * The dataset label ends in % or the currency code depending on usePercent. Slices are
     * separated by 3, a tapped slice moves out by 15, and values are drawn at text size 15 in a
     * dark color.
     */
    public final PieData buildPieData() {
        PieDataSet dataSet;
        if (usePercent) {
            dataSet = new PieDataSet(buildPieEntries(), getString(R.string.expense_by_category) + "  %");
        }
        else {
            dataSet = new PieDataSet(buildPieEntries(), getString(R.string.expense_by_category) + "  " + currencyCode);
        }
        dataSet.setDrawIcons(false);

        dataSet.setSliceSpace(3f);
        dataSet.setIconsOffset(new MPPointF(0, 40));
        dataSet.setSelectionShift(15f);
        dataSet.setColors(buildColors());
        dataSet.setValueTextSize(15f);
        dataSet.setValueTextColor(Color.rgb(20,10,20));
        dataSet.setXValuePosition(PieDataSet.ValuePosition.INSIDE_SLICE);

        PieData data = new PieData(dataSet);
        data.setDrawValues(true);
        return data;
    }

    public final List<String> buildVisibleCategoryNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if (amounts[i] > 0) {
                names.add(categoryNames[i]);
            }
        }
        return names;
    }

    /**
     * Granularity 1 keeps x axis labels at whole steps, so XAxisValueFormatter receives integer
     * positions it can map to names.
     */
    public final void styleBarChart(BarChart chart) {
        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        xAxis.setGranularityEnabled(true);
        xAxis.setGranularity(1f);

        chart.getAxisLeft().setDrawGridLines(false);
        chart.getAxisRight().setEnabled(false);
        chart.getDescription().setEnabled(false);

        chart.getXAxis().setValueFormatter(new XAxisValueFormatter(chart));
    }

    /**
     * Called at setup and again on each toggle, which refreshes the center text for the current
     * mode; entry labels are turned off, so the legend names the categories.
     */
    public final void stylePieChart(PieChart chart) {
        chart.getDescription().setEnabled(false);
        chart.getLegend().setEnabled(true);
        chart.getLegend().setWordWrapEnabled(true);
        chart.setEntryLabelColor(Color.rgb(0,0,0));
        chart.setCenterText(buildCenterText());
        chart.setCenterTextColor(getResources().getColor(R.color.primary_dark));
        chart.setCenterTextSize(12f);
        chart.setDrawEntryLabels(false);
    }
}
