/*
 * Shows a dialog without a title bar, holding a grid of country and currency pairs, and reports
 * the chosen one to the hosting activity. onCreateView reads two parallel string arrays from
 * resources and finds the RecyclerView. loadCurrencies then rebuilds currencyItems from them, lays
 * out the grid through updateLayoutManager and installs a fresh adapter. A tap passes the item's
 * id, its index in those arrays, to the activity and closes the dialog. The list is rebuilt again
 * on resume and on configuration change, so the column count follows orientation.
 */
package com.minotor.travelexpense2;

import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class CurrencyRecyclerViewDialogFragment extends DialogFragment {
    public final List<CurrencyItem> currencyItems = new ArrayList<>();
    /**
     * Parallel arrays, where entry i of each belongs to the same item; onDestroy recycles them.
     */
    public TypedArray countryCodes;
    public TypedArray currencyCodes;

    public RecyclerView recyclerView;
    public RecyclerView.LayoutManager layoutManager;

    public final void loadCurrencies() {
        // Cleared first because this runs on every resume and configuration change and would
        // otherwise add every entry again.
        currencyItems.clear();

        try {
            // The count comes from countryCodes alone; an exception while reading stops the loop
            // and is logged, and the items read so far are still shown.
            for (int i = 0; i < countryCodes.length(); i++) {
                String countryName = countryCodes.getString(i);
                String currencyCode = currencyCodes.getString(i);
                CurrencyItem ci = new CurrencyItem(i, countryName, currencyCode);

                currencyItems.add(ci);
            }
        }
        catch (Exception e) {
            Log.e("CurrencyPicker", e.toString());
        }

        updateLayoutManager();
        recyclerView.setAdapter(new CurrencyRecyclerViewAdapter(currencyItems, new CurrencyRecyclerViewAdapter.OnItemClickListener() {
            // The cast requires the hosting activity to implement CurrencySelectedListener;
            // otherwise a tap throws ClassCastException.
            public void onItemClick(CurrencyItem currencyItem) {
                ((CurrencyRecyclerViewDialogFragment.CurrencySelectedListener) getActivity()).
                        onCurrencySelected(currencyItem.getCurrencyItemId());
                dismiss();
            }
        }));
    }

    public final int getOrientation() {
        return getActivity().getResources().getConfiguration().orientation;
    }

    public final void updateLayoutManager() {
        int firstVisiblePosition = 0;

        // capture the first completely visible item position before changing layoutManager
        if (recyclerView.getLayoutManager() != null) {
            // The cast holds because this method only ever installs a GridLayoutManager; the
            // position is taken before the new manager replaces the old one.
            firstVisiblePosition = ((GridLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        // actually create and update the layout with the new layoutManager
        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            // Two columns in portrait, three in any other orientation.
            layoutManager = new GridLayoutManager(getActivity(), 2);
        } else {
            layoutManager = new GridLayoutManager(getActivity(), 3);
        }
        recyclerView.setLayoutManager(layoutManager);

        // change scroll position to the previously first completely visible item
        recyclerView.scrollToPosition(firstVisiblePosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        loadCurrencies();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.currency_recyclerview_dialog_fragment,container,false);
        // requestFeature has to run before the window gets its content, so the title is removed
        // here; getDialog() supplies that window, so the fragment has to be shown as a dialog.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Country and currency arrays from resources
        countryCodes = getResources().obtainTypedArray(R.array.country_code);
        currencyCodes = getResources().obtainTypedArray(R.array.currency_code);

        // obtain recyclerView
        recyclerView = (RecyclerView) rootView.findViewById(R.id.country_recycler_view);

        loadCurrencies();

        setHasOptionsMenu(true);
        return(rootView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onCreateView obtains both arrays again on each show.
        if (countryCodes != null) {
            countryCodes.recycle();
            currencyCodes.recycle();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first show this runs after the load in onCreateView, building the list and adapter a
        // second time.
        loadCurrencies();
    }

    public interface CurrencySelectedListener {
        /**
         * Receives the selected CurrencyItem id, which equals its index in the country_code and
         * currency_code arrays.
         */
        void onCurrencySelected(int i);
    }
}
