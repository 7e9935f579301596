package com.minotor.travelexpense2;

import android.content.Context;
import android.content.Intent;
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
 * Hosts one pager page per travel. The ongoing travel id is kept in the shared preferences file
 * TRAVELEXPENSE2_INFO under OngoingTravelId, the same file and key that TravelEditorActivity
 * writes.
 */
public class TravelCalendarTransactionsViewPagerFragment extends Fragment {
	public SectionsPagerAdapter sectionsPagerAdapter;
	public Long ongoingTravelId; //set by ongoing Travel
	public List<TravelItem> travelItems = new ArrayList<TravelItem>();

	public ViewPager viewPager;

	public TravelCalendarTransactionsViewPagerFragment() {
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
	 * empty table or an SQLException gives an empty list. The cursor and the adapter are closed in
	 * every case.
	 */
	public final List<TravelItem> loadTravelItems() { //loading from database
		TravelDBAdapter dbAdapter;
		dbAdapter = new TravelDBAdapter(getActivity());
		dbAdapter.open();
		Cursor travelcursor = null;
		List<TravelItem> travelItems = new ArrayList<>();
		try { //if travel is in database
			travelcursor = dbAdapter.getAllTravel();
			if (travelcursor != null) {
				if (travelcursor.moveToFirst()){
					// This runs getCount times and advances only when not on the last row, so each
					// row is read once.
					for (int i = 0; i < travelcursor.getCount(); i++) { //loop until rows are empty
						long travelId = travelcursor.getLong(travelcursor.getColumnIndexOrThrow(TravelDBAdapter.KEY_ROWID));
						String travelTopic = travelcursor.getString(travelcursor.getColumnIndexOrThrow(TravelDBAdapter.KEY_TOPIC));
						String travelImagePath = travelcursor.getString(travelcursor.getColumnIndexOrThrow(TravelDBAdapter.KEY_IMAGEPATH));
						travelItems.add(new TravelItem(travelId, travelImagePath, travelTopic));
						if (!travelcursor.isLast())
							travelcursor.moveToNext();
					}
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//Update Fragment
		viewPager.getAdapter().notifyDataSetChanged();
		sectionsPagerAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mainview = inflater.inflate(R.layout.travel_transactions_main, container, false);
		// Create and supply adapter for ViewPager
		sectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

		// This must be filled before setAdapter and getTargetPosition, because both read
		// travelItems.
		travelItems = loadTravelItems();


		// Set up the ViewPager with the sections adapter
		viewPager = (ViewPager) mainview.findViewById(R.id.pager);
		viewPager.setAdapter(sectionsPagerAdapter);
		viewPager.getAdapter().notifyDataSetChanged();


		// Start fragment with ongoing travel
		if (getArguments() != null) {
			// getLong gives 0 if the arguments lack the key.
			ongoingTravelId = getArguments().getLong("OngoingTravelId");
		}else {
			ongoingTravelId = getOngoingTravelId();
		}
		viewPager.setCurrentItem(sectionsPagerAdapter.getTargetPosition(ongoingTravelId));


		//Save the selected travel as ongoing travel in shared preferences
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {

			}

			@Override
			public void onPageSelected(int i) {
				// Pages follow travelItems order, so index i names the travel on screen.
				saveOngoingTravelId(travelItems.get(i).getTravelId());
			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});

		return mainview;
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
		//Reload the ongoing travel id from the shared preferences
		ongoingTravelId = getOngoingTravelId();
	}

	public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
		public SectionsPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}
		@Override
		public int getCount() {
			if(travelItems !=null)
				return travelItems.size();
			return 0;
		}
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = new CalendarTransactionsRecyclerViewFragment();
			Bundle args = new Bundle(); //we add the arguments to the ongoingTravelId
			args.putLong("OngoingTravelId", travelItems.get(position).getTravelId());
			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * The default returns POSITION_UNCHANGED, which would keep stale page fragments after
		 * notifyDataSetChanged.
		 */
		@Override
		public int getItemPosition(Object object) {
			//Recreate all pages when the data set changes
			return POSITION_NONE;
		}

		/**
		 * Because super is not called, pages are always built by getItem from the current
		 * travelItems.
		 */
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			//Saved pager state is not restored
		}
		@Override
		public CharSequence getPageTitle(int position) {
			return travelItems.get(position).getTopic();
		}
		/**
		 * Returns the index of the last matching id, or 0 when nothing matches. For example, id 0
		 * from unset preferences opens page 0.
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
