package com.minotor.travelexpense2;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts one page of transactions per travel. The ongoing travel id is kept in the shared
 * preferences file TRAVELEXPENSE2_INFO under OngoingTravelId.
 */
public class TravelTransactionsViewPagerFragment extends Fragment {
    public SectionsPagerAdapter sectionsPagerAdapter;
    public Long ongoingTravelId;
    public List<TravelItem> travelItems = new ArrayList<>();

    public ViewPager viewPager;

    public TravelTransactionsViewPagerFragment() {
    }

    /**
     * Returns 0 when no travel has been stored yet; getTargetPosition then falls back to the first
     * page.
     */
    public final long getOngoingTravelId() {
        return getActivity().getSharedPreferences("TRAVELEXPENSE2_INFO", Context.MODE_PRIVATE).getLong("OngoingTravelId", 0);
    }

    public final void saveOngoingTravelId(Long travelId) {
        getActivity().getSharedPreferences("TRAVELEXPENSE2_INFO", Context.MODE_PRIVATE).edit().putLong("OngoingTravelId", travelId).apply();
    }

    /**
     * Travels come in getAllTravel order (topic descending), and page i shows list item i. An
     * empty table or an SQLException gives an empty list, so the pager has no pages.
     */
    public final List<TravelItem> loadTravelItems() {
        TravelDBAdapter dbAdapter = new TravelDBAdapter(getActivity());
        dbAdapter.open();
        Cursor travelcursor = null;
        List<TravelItem> travelItems = new ArrayList<>();
        try {
            travelcursor = dbAdapter.getAllTravel();
            if (travelcursor != null && travelcursor.moveToFirst()) {
                for (int i = 0; i < travelcursor.getCount(); i++) {
                    long travelId = travelcursor.getLong(travelcursor.getColumnIndexOrThrow(TravelDBAdapter.KEY_ROWID));
                    String travelTopic = travelcursor.getString(travelcursor.getColumnIndexOrThrow(TravelDBAdapter.KEY_TOPIC));
                    String travelImagePath = travelcursor.getString(travelcursor.getColumnIndexOrThrow(TravelDBAdapter.KEY_IMAGEPATH));
                    travelItems.add(new TravelItem(travelId, travelImagePath, travelTopic));
                    if (!travelcursor.isLast())
                        travelcursor.moveToNext();
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            if (travelcursor != null)
                travelcursor.close();
            dbAdapter.close();
        }
        return travelItems;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainview = inflater.inflate(R.layout.travel_transactions_main, container, false);
        sectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        // Filled before setAdapter and getTargetPosition, because both read travelItems.
        travelItems = loadTravelItems();

        viewPager = (ViewPager) mainview.findViewById(R.id.pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        viewPager.getAdapter().notifyDataSetChanged();

        // Start with the ongoing travel
        ongoingTravelId = getOngoingTravelId();
        viewPager.setCurrentItem(sectionsPagerAdapter.getTargetPosition(ongoingTravelId));

        //Save the selected travel as ongoing travel in shared preferences
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                saveOngoingTravelId(travelItems.get(i).getTravelId());
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        return mainview;
    }

    /**
     * MainActivity also calls this directly after clearing transactions. Because getItemPosition
     * returns POSITION_NONE, notifyDataSetChanged rebuilds every page, which reloads its rows.
     */
    @Override
    public void onResume() {
        super.onResume();
        ongoingTravelId = getOngoingTravelId();
        sectionsPagerAdapter.notifyDataSetChanged();
    }

    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        public SectionsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            if (travelItems != null)
                return travelItems.size();
            return 0;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new TransactionsRecyclerViewFragment();
            Bundle args = new Bundle();
            args.putLong("OngoingTravelId", travelItems.get(position).getTravelId());
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            //Recreate all pages when the data set changes
            return POSITION_NONE;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            //Saved pager state is not restored
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return travelItems.get(position).getTopic();
        }

        /**
         * Returns the index of the last matching id, or 0 when nothing matches.
         */
        public int getTargetPosition(long ongoingTravelId) {
            int position = 0;
            for (int i = 0; i < travelItems.size(); i++) {
                if (travelItems.get(i).getTravelId() == ongoingTravelId)
                    position = i;
            }
            return position;
        }
    } // end class SectionsPagerAdapter
}
