/*
 * Pages through travels, one expense chart page per travel. onCreateView loads all travels into
 * the shared travels list, which the inner TravelPagerAdapter reads for its count, titles and
 * pages. Each page is an ExpenseBarPieChartFragment given the travel id under the OngoingTravelId
 * key. The first page shown is the travel from the arguments or, without arguments, the one stored
 * in shared preferences, and each page selection stores the new id there. Because getItemPosition
 * returns POSITION_NONE, every notifyDataSetChanged, including the one in onResume, rebuilds all
 * pages.
 */
package com.minotor.travelexpense2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class ExpenseChartViewPagerFragment extends Fragment {
    public TravelPagerAdapter adapter;
    public ViewPager viewPager;
    public Long selectedTravelId = null;
    public List<TravelItem> travels;

    public ExpenseChartViewPagerFragment() {
        travels = new ArrayList<TravelItem>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.travel_transactions_main, container, false);

        adapter = new TravelPagerAdapter(getChildFragmentManager());

        // Loaded after the adapter is made but before it is attached, since the adapter reads
        // travels through the outer field when asked.
        travels = loadTravels();

        viewPager = (ViewPager) v.findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        viewPager.getAdapter().notifyDataSetChanged();

        // An argument wins over the stored id; getLong gives 0 if the key is absent.
        if (getArguments() != null) {
            selectedTravelId = getArguments().getLong("OngoingTravelId");
        } else {
            selectedTravelId = getOngoingTravelId();
        }
        // An id not found among the travels opens the first page.
        viewPager.setCurrentItem(adapter.findPagePosition(selectedTravelId));


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageSelected(int index) {
                // Persisting the selection lets getOngoingTravelId reopen the same travel later.
                saveOngoingTravelId(travels.get(index).getTravelId());
            }
        });

        return v;
    }

    /**
     * Returns 0 when no travel id was ever saved.
     */
    public final long getOngoingTravelId() {
        SharedPreferences settings = getActivity().getSharedPreferences("TRAVELEXPENSE2_INFO",
                Context.MODE_MULTI_PROCESS);
        return settings.getLong("OngoingTravelId", 0);
    }

    public final void saveOngoingTravelId(Long travelId) {
        SharedPreferences prefs = getActivity().getSharedPreferences("TRAVELEXPENSE2_INFO",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("OngoingTravelId", travelId);
        editor.apply();
    }

    /**
     * Opens its own TravelDBAdapter and closes it in finally; on SQLException the travels read so
     * far are returned.
     */
    public final List<TravelItem> loadTravels() {
        List<TravelItem> items = new ArrayList<TravelItem>();

        TravelDBAdapter mDbAdapter = new TravelDBAdapter(getActivity());
        mDbAdapter.open();

        Cursor cursor = null;
        try {
            cursor = mDbAdapter.getAllTravel();
            if (cursor != null && cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    long id = cursor.getLong(cursor
                            .getColumnIndexOrThrow("_id"));
                    String name = cursor.getString(cursor
                            .getColumnIndexOrThrow("topic"));
                    String imagePath = cursor.getString(cursor
                            .getColumnIndexOrThrow("image_path"));

                    items.add(new TravelItem(id, imagePath, name));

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
            mDbAdapter.close();
        }

        return items;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rereads the stored id and rebuilds the pages; viewPager must already exist, which
        // onCreateView ensures before the fragment resumes.
        selectedTravelId = getOngoingTravelId();
        viewPager.getAdapter().notifyDataSetChanged();
    }

    public class TravelPagerAdapter extends FragmentStatePagerAdapter {

        public TravelPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // Recreate all pages whenever the data set changes
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Overridden with an empty body, so saved page state is not restored and pages are created
         * anew.
         */
        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        public int findPagePosition(long travelId) {
            // Scans all travels without stopping, so with duplicate ids the last match wins; no
            // match returns 0.
            int pos = 0;
            for (int i = 0; i < travels.size(); i++) {
                if (travels.get(i).getTravelId() == travelId) {
                    pos = i;
                }
            }
            return pos;
        }

        @Override
        public int getCount() {
            if (travels != null) {
                return travels.size();
            } else {
                return 0;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return travels.get(position).getTopic();
        }

        @Override
        public Fragment getItem(int i) {
            // The key matches the one ExpenseBarPieChartFragment.onCreate reads.
            Fragment fragment = new ExpenseBarPieChartFragment();
            Bundle args = new Bundle();
            args.putLong("OngoingTravelId", travels.get(i).getTravelId());
            fragment.setArguments(args);
            return fragment;
        }
    }
}
