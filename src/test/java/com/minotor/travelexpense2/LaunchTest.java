/*
 * Checks what a start of the main activity produces: the seeded accounts with their rates and the
 * eight categories, the travel list as first screen with the app name and version in the drawer
 * header, the timing summary when a travel is already ongoing, and a banner ad request. Data a
 * test needs is written before startApp.
 */
package com.minotor.travelexpense2;

import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTest {

    @Test
    public void firstRunSeedsAccountsAndCategoriesAndShowsTheTravelList() {
        MainActivity activity = startApp();

        // Rows are joined with '|' and read in id order: USD at 1.0 and TWD at 31.9.
        assertEquals(Arrays.asList("USD|1.0", "TWD|31.9"), query("SELECT currency || '|' || exchangerate FROM accountstable ORDER BY _id"));
        assertEquals(Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7"), query("SELECT icon_id FROM categorytable ORDER BY _id"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TravelRecyclerViewFragment);
        assertEquals(activity.getString(R.string.travel_title), title(activity));
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // The header shows the app name and the version joined by " - ".
        assertEquals(activity.getString(R.string.app_name) + " - 3.7.1",
                ((TextView) nav.getHeaderView(0).findViewById(R.id.nav_header_appname)).getText().toString());
    }

    @Test
    public void theOngoingTravelOpensOnTheTimingSummary() {
        travel("Japan");
        // Of two travels, Italy is set ongoing before the start, so the first screen is its timing
        // summary rather than the travel list.
        ongoing(travel("Italy"));

        MainActivity activity = startApp();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TimingSummaryFragment);
        assertEquals(activity.getString(R.string.time_serial), title(activity));
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // The drawer marks the timing summary item to match the screen shown.
        assertTrue(nav.getMenu().findItem(R.id.timing_summary).isChecked());
    }

    @Test
    public void startRequestsTheBannerAd() {
        MainActivity activity = startApp();

        assertTrue(((AdView) activity.findViewById(R.id.adView)).isLoading());
    }
}
