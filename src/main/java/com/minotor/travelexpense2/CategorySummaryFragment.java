/*
 * Shows one swipeable page per stored category, each page a CategoryTransRecyclerViewFragment
 * given that category's id under the "OngoingCategoryId" argument. The category and transaction
 * database adapters are opened in onCreate, read in onCreateView to fill the categories list, and
 * closed in onDestroy. Selecting a page stores its category id in shared preferences, and onResume
 * reads that id back and moves the pager to the matching page. The inner adapter reads the
 * categories list, so list index and page position always correspond.
 */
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

import unnamed.CategoriesDBAdapter;

public class CategorySummaryFragment extends Fragment {

    public ViewPager viewPager;
    public SectionsPagerAdapter pagerAdapter;
    public CategoriesDBAdapter categoryDbAdapter;
    public TransactionsDBAdapter transactionsDbAdapter;
    public Long ongoingCategoryId;

    /**
     * Shared by the fragment and the inner pager adapter; page count, titles and page arguments
     * all index into it, so replacing it must be followed by notifyDataSetChanged.
     */
    public List<CategoryItem> categories = new ArrayList<>();

    /**
     * Builds items from the _id, icon_id and category columns, moving forward one row per
     * iteration except after the last row. An empty or null cursor gives an empty list; a
     * SQLException is printed and the rows read so far are returned. The cursor is closed in every
     * case.
     */
    public final List<CategoryItem> loadCategories(){
        List<CategoryItem> categories = new ArrayList<>();
        Cursor cursor = null;
        try{
            cursor = categoryDbAdapter.getAllCategories();
            if(cursor != null){
                if(cursor.moveToFirst()){
                    for(int i = 0; i < cursor.getCount();i++){
                        long categoryId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                        int icon_id = cursor.getInt(cursor.getColumnIndexOrThrow("icon_id"));
                        String category = cursor.getString(cursor.getColumnIndexOrThrow("category"));
                        categories.add(new CategoryItem(categoryId, icon_id, category));
                        if(!cursor.isLast()) {
                            cursor.moveToNext();
                        }
                    }
                }
            }
        }catch(SQLException sqlEx){
            sqlEx.printStackTrace();
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }

        return categories;
    }

    /**
     * Yields 0 when nothing has been saved yet; getTargetPosition then falls back to page 0 unless
     * a category really has id 0.
     */
    public final long readOngoingCategoryId(){
        return this.getActivity().getSharedPreferences("TRAVELEXPENSE2_INFO", Context.MODE_MULTI_PROCESS).getLong("OngoingCategoryId", 0);
    }

    public final void saveOngoingCategoryId(long categoryId){
        this.getActivity().getSharedPreferences("TRAVELEXPENSE2_INFO", Context.MODE_MULTI_PROCESS).edit().putLong("OngoingCategoryId",categoryId).apply();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Because getItemPosition returns POSITION_NONE, this rebuilds every page so changes made
        // in the returned activity appear.
        viewPager.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        transactionsDbAdapter = new TransactionsDBAdapter(getActivity());
        transactionsDbAdapter.open();
        categoryDbAdapter = new CategoriesDBAdapter(getActivity());
        // Both adapters must be open before onCreateView calls loadCategories.
        categoryDbAdapter.open();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.pager_fragment_main, container, false);

        // Loaded before the pager adapter is attached so getCount sees the rows at once.
        categories = loadCategories();

        pagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.getAdapter().notifyDataSetChanged();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Persisting the id rather than the position keeps the choice valid if categories
                // are reordered.
                saveOngoingCategoryId(categories.get(position).getCategoryId());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return rootView;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if(categoryDbAdapter != null){
            categoryDbAdapter.close();
        }
        if(transactionsDbAdapter != null){
            transactionsDbAdapter.close();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        pagerAdapter.notifyDataSetChanged();
        ongoingCategoryId = readOngoingCategoryId();
        // For saved id 7 with category ids [3, 7, 9], getTargetPosition returns 1 and the pager
        // opens on the second page.
        viewPager.setCurrentItem(pagerAdapter.getTargetPosition(ongoingCategoryId));
    }

    public void setCurrentPagerItem(long categoryId){
        viewPager.setCurrentItem(pagerAdapter.getTargetPosition(categoryId));
    }

    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new CategoryTransRecyclerViewFragment();
            Bundle args = new Bundle();
            // The key matches the preference key, so each page receives its own category id.
            args.putLong("OngoingCategoryId",categories.get(position).getCategoryId());
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public int getCount() {
            // Guards against a null list by reporting no pages.
            if(categories != null){
                return categories.size();
            }else{
                return 0;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return categories.get(position).getCategory();
        }

        /**
         * Linear scan; the last index whose id matches wins, and 0 is returned when none match, so
         * ids [3, 7, 9] with 5 give page 0. A null argument fails when unboxed for the comparison.
         */
        public int getTargetPosition(Long categoryId){
            int pos = 0;
            for(int i = 0; i < categories.size(); i++){
                if(categories.get(i).getCategoryId() == categoryId){
                    pos = i;
                }
            }
            return pos;
        }

        @Override
        public int getItemPosition(Object object) {
            // Forces pages to be recreated on every data change
            return POSITION_NONE;
        }
    }
}
