package com.minotor.travelexpense2;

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

import unnamed.AccountDbAdapter;

/**
 * Hosts one page of the ongoing travel's transactions per account. The pages call onResume and
 * setCurrentPagerItem after their editor returns.
 */
public class AccountSummaryFragment extends Fragment {

    public ViewPager viewPager;
    public SectionsPagerAdapter pagerAdapter;
    public AccountDbAdapter accountDbAdapter;

    public List<AccountItem> accounts = new ArrayList<>();

    /**
     * Reads every account row into a new list, in getAllAccounts order; an empty or failed query
     * yields an empty list, which leaves the pager with no pages.
     */
    public final List<AccountItem> loadAccounts() {
        List<AccountItem> accounts = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = accountDbAdapter.getAllAccounts();
            if (cursor != null && cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    long accountId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    String currency = cursor.getString(cursor.getColumnIndexOrThrow("currency"));
                    double exchangerate = cursor.getDouble(cursor.getColumnIndexOrThrow("exchangerate"));
                    accounts.add(new AccountItem(accountId, currency, exchangerate));
                    if (!cursor.isLast()) {
                        cursor.moveToNext();
                    }
                }
            }
        } catch (SQLException sqlEx) {
            // The error is logged and the rows read so far are still returned.
            sqlEx.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return accounts;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter stays open from here until onDestroy.
        accountDbAdapter = new AccountDbAdapter(getActivity());
        accountDbAdapter.open();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.pager_fragment_main, container, false);

        accounts = loadAccounts();

        pagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.getAdapter().notifyDataSetChanged();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (accountDbAdapter != null) {
            accountDbAdapter.close();
        }
    }

    /**
     * Also called by the pages after their editor returns. The accounts are read again, so an
     * account made in the editor gets its page, and POSITION_NONE makes every page reload. The
     * pager keeps its current index.
     */
    @Override
    public void onResume() {
        super.onResume();
        accounts = loadAccounts();
        pagerAdapter.notifyDataSetChanged();
    }

    public void setCurrentPagerItem(long accountId) {
        viewPager.setCurrentItem(pagerAdapter.getTargetPosition(accountId));
    }

    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new AccountTransRecyclerViewFragment();
            Bundle args = new Bundle();
            args.putLong("OngoingAccountId", accounts.get(position).getAccountId());
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public int getCount() {
            if (accounts != null) {
                return accounts.size();
            } else {
                return 0;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return accounts.get(position).getCurrency();
        }

        /**
         * With duplicate ids the last match wins; no match gives 0.
         */
        public int getTargetPosition(long accountId) {
            int pos = 0;
            for (int i = 0; i < accounts.size(); i++) {
                if (accounts.get(i).getAccountId() == accountId) {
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
