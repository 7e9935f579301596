package com.minotor.travelexpense2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class TimingSummaryFragment extends Fragment {

    public SectionsPagerAdapter pagerAdapter;
    public ViewPager viewPager;
    public final List<String> pageTitles = new ArrayList<>();

//=============================================================
// LIFE CYCLE METHODS
//=============================================================
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // PageTitles for the fragment
        pageTitles.clear();
        pageTitles.add(0, getString(R.string.earlier));
        pageTitles.add(1, getString(R.string.last_month));
        pageTitles.add(2, getString(R.string.last_30days));
        pageTitles.add(3, getString(R.string.last_week));
        pageTitles.add(4, getString(R.string.last_7days));
        pageTitles.add(5, getString(R.string.yesterday));
        pageTitles.add(6, getString(R.string.today));
        pageTitles.add(7, getString(R.string.this_week));
        pageTitles.add(8, getString(R.string.this_month));
        pageTitles.add(9, getString(R.string.this_year));
    }
//=============================================================
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {

    int currentPosition;

        View rootView = inflater.inflate(R.layout.pager_fragment_main, container, false);

        //The pagerAdapter is initiated by passing the child fragment manager of this fragment
        pagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        //Grab the viewPager from the layout
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        // When the fragment is first created the savedInstanceState bundle is null.
        // We will read the current position of the viewpager from the app preferences here,
        // otherwise we will set the current item to "today"
        if (savedInstanceState != null){
            currentPosition = loadCurrentPosition();
            if (currentPosition >=0){
            viewPager.setCurrentItem(currentPosition);
            }
        }
        else{
            viewPager.setCurrentItem(6);
        }
        viewPager.getAdapter().notifyDataSetChanged();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            // Save the current position for restoration when the fragment is recreated
            saveCurrentPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return rootView;
    }
//=============================================================
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        viewPager.getAdapter().notifyDataSetChanged();
    }
//=============================================================
    @Override
    public void onResume(){
        super.onResume();

        //This will redraw the fragment on restart
        viewPager.setAdapter(pagerAdapter);
        viewPager.getAdapter().notifyDataSetChanged();
        viewPager.setCurrentItem(loadCurrentPosition());
    }
    //=============================================================
    @Override
    public void onPause(){
        super.onPause();
    }
    //=============================================================
    @Override
    public void onDestroy () {
        super.onDestroy();
    }

//=============================================================
// VIEWPAGER FRAGMENT PAGERADAPTER
//=============================================================
   public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
       public SectionsPagerAdapter (FragmentManager fm){
           super(fm);
       }

       @Override
       public int getItemPosition(Object object){
           return POSITION_NONE;
       }

       // Returns total number of pages.
       @Override
       public int getCount() {
           if (pageTitles != null){
               return pageTitles.size();
           }
           return 0;
       }

       // Returns the fragment to display for that page.
       @Override
       public Fragment getItem (int position){

           Fragment f = new TimingTransRecyclerViewFragment();
           Bundle args = new Bundle();
           args.putInt("FragmentPosition", position);
           f.setArguments(args);
           return f;

       }

       // Returns the page title for the top indicator
       @Override
       public CharSequence getPageTitle(int position) {
           return pageTitles.get(position);
       }

       // Saved page state is not restored
       @Override
       public void restoreState (Parcelable state, ClassLoader loader){
       }
   }

    //=============================================================
    //This method is used to save the current position of the viewpager for redrawing the fragment on restart
    public final void saveCurrentPosition (int position) {
        SharedPreferences mSharedPreferences = getActivity().getSharedPreferences("CURRENTPOSITION", Context.MODE_PRIVATE);
        mSharedPreferences.edit().putInt("CURRENTPOSITION", position).apply();
    }
    //=============================================================
    // This method is to load the last viewed page of the viewpager for redrawing the fragment on restart
    public final int loadCurrentPosition () {
        int position;
        SharedPreferences mSharedPreferences = getActivity().getSharedPreferences("CURRENTPOSITION", Context.MODE_PRIVATE);
        position = mSharedPreferences.getInt("CURRENTPOSITION", 6);
        return position;
    }
}
