/*
 * Walks the main activity's navigation drawer: each item's screen and toolbar title, the fallbacks
 * when data a screen needs is missing, the double back press that exits, and the help and privacy
 * policy screens. ITEMS and SCREENS are parallel arrays, with the item at index i expected to show
 * the fragment class at the same index, so both must change together. slide completes the drawer's
 * closing motion by advancing the main looper and running a scroll step.
 */
package com.minotor.travelexpense2;

import android.content.Context;
import android.webkit.WebView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import java.time.Duration;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NavigationTest extends AppTest {

    /**
     * Eleven items, in the same order as SCREENS.
     */
    private static final int[] ITEMS = {R.id.travels, R.id.travel_transactions, R.id.transaction_calendar,
            R.id.account_summary, R.id.category_summary, R.id.timing_summary, R.id.account_list,
            R.id.category_list, R.id.chart, R.id.help, R.id.privacy_policy};
    private static final Class<?>[] SCREENS = {TravelRecyclerViewFragment.class, TravelTransactionsViewPagerFragment.class,
            TravelCalendarTransactionsViewPagerFragment.class, AccountSummaryFragment.class, CategorySummaryFragment.class,
            TimingSummaryFragment.class, AccountsRecyclerViewFragment.class, CategoriesRecyclerViewFragment.class,
            ExpenseChartViewPagerFragment.class, HelpFragment.class, PrivacyPolicyFragment.class};

    /** Two travels; returns the id of "Japan", first by topic in descending order. */
    private long addTravels() {
        travel("Italy");
        return travel("Japan");
    }

    private static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String menuTitle(MainActivity activity, int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        return nav.getMenu().findItem(itemId).getTitle().toString();
    }

    /** Runs the drawer's slide to its end, as the frames drawn meanwhile do. */
    private static void slide(DrawerLayout drawerLayout) {
        // Advancing a second and then running computeScroll lets the drawer settle, so its closed
        // state can be checked.
        shadowOf(drawerLayout.getContext().getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawerLayout.computeScroll();
        idle();
    }

    @Test
    public void eachDrawerItemShowsItsScreenAndTitle() {
        long japan = addTravels();
        MainActivity activity = startApp();
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);

        for (int i = 0; i < ITEMS.length; i++) {
            // Reopened at once, without animation, so every pass starts from an open drawer, as a
            // user's tap would.
            drawerLayout.openDrawer(GravityCompat.START, false);
            drawer(activity, ITEMS[i]);
            slide(drawerLayout);
            assertEquals(SCREENS[i], screen(activity).getClass());
            assertEquals(menuTitle(activity, ITEMS[i]), title(activity));
            assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));
        }
        // With no ongoing travel chosen, the summaries fall back to the first travel.
        assertEquals(japan, app.getSharedPreferences("TRAVELEXPENSE2_INFO", Context.MODE_PRIVATE).getLong("OngoingTravelId", 0));
    }

    @Test
    public void withNoTravelTheTravelScreensSendToTheTravelList() {
        MainActivity activity = startApp();
        NavigationView nav = activity.findViewById(R.id.nav_view);

        for (int itemId : new int[]{R.id.travels, R.id.travel_transactions, R.id.transaction_calendar,
                R.id.account_summary, R.id.category_summary, R.id.timing_summary}) {
            // Going to help first means each pass starts away from the travel list, so the
            // redirect is observed every time.
            drawer(activity, R.id.help);
            drawer(activity, itemId);
            // The drawer marks the tapped item, as it does when the listener returns true.
            nav.setCheckedItem(itemId);
            assertTrue(screen(activity) instanceof TravelRecyclerViewFragment);
            assertEquals(activity.getString(R.string.travel_title), title(activity));
            assertEquals(activity.getString(R.string.no_travel_created), snackbar(activity));
            // After four seconds the snackbar must be gone, and the checked item must be back on
            // travels.
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertTrue(nav.getMenu().findItem(R.id.travels).isChecked());
            assertNull(snackbar(activity));
        }
    }

    @Test
    public void withNoAccountOrCategoryTheSummariesSendToTheirLists() {
        // A start that is not the first one seeds nothing, so there are travels but no accounts and categories.
        app.getSharedPreferences("TRAVELEXPENSE2_INFO", Context.MODE_PRIVATE).edit().putBoolean("FirstTimeFlag", false).commit();
        addTravels();
        MainActivity activity = startApp();

        drawer(activity, R.id.account_summary);
        assertTrue(screen(activity) instanceof AccountsRecyclerViewFragment);
        assertEquals(activity.getString(R.string.accounts_list), title(activity));
        assertEquals(activity.getString(R.string.no_account_created), snackbar(activity));

        drawer(activity, R.id.category_summary);
        assertTrue(screen(activity) instanceof CategoriesRecyclerViewFragment);
        assertEquals(activity.getString(R.string.category_list), title(activity));
        assertEquals(activity.getString(R.string.no_category_created), snackbar(activity));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        MainActivity activity = startApp();
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);

        drawerLayout.openDrawer(GravityCompat.START, false);
        // With the drawer open, the first back press only closes it and shows no snackbar.
        activity.onBackPressed();
        slide(drawerLayout);
        assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));
        assertNull(snackbar(activity));

        activity.onBackPressed();
        idle();
        assertEquals(activity.getString(R.string.confirm_exit), snackbar(activity));
        // A 2.1-second wait passes the two-second window, so the next press counts as a first
        // press again and only the one after it finishes the activity.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpAndPrivacyPolicyScreens() {
        MainActivity activity = startApp();

        drawer(activity, R.id.help);
        assertTrue(texts(screen(activity).getView()).contains(activity.getString(R.string.help_text)));

        drawer(activity, R.id.privacy_policy);
        assertEquals(PrivacyPolicyFragment.englishPolicyUrl, loadedUrl(activity));

        // The fragment reads the display language each time it makes its view.
        Locale english = Locale.getDefault();
        Locale.setDefault(Locale.TRADITIONAL_CHINESE);
        try {
            drawer(activity, R.id.help);
            // Going to help and then back makes the policy fragment build its view again under the
            // new locale.
            drawer(activity, R.id.privacy_policy);
            assertEquals(PrivacyPolicyFragment.chinesePolicyUrl, loadedUrl(activity));
        } finally {
            Locale.setDefault(english);
        }
    }

    private static String loadedUrl(MainActivity activity) {
        WebView webView = screen(activity).getView().findViewById(R.id.privacy_policy_wv);
        // The URL is read from the WebView's shadow, which records the last one loaded.
        return shadowOf(webView).getLastLoadedUrl();
    }
}
