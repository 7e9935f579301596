package com.minotor.travelexpense2;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Function: To populate data set to AccountsRecyclerViewFragment's recycler view
 */

public class AccountsRecyclerViewAdapter extends RecyclerView.Adapter<AccountsRecyclerViewAdapter
        .AccountListRowHolder> {

    /**
     * The list passed to the constructor is held by reference, not copied.
     */
    private List<AccountItem> items = new ArrayList<>();
    // Preserve selected items by using sparse boolean array
    private SparseBooleanArray selectedItems;

    /**
     * Function: Viewholder to hold the views for each view
     */
    public static class AccountListRowHolder extends RecyclerView.ViewHolder {
        final TextView currencyView;
        final TextView exchangeRateView;

        /**
         * Function: Constructor
         */
        public AccountListRowHolder(View itemView) {
            super(itemView);

            // The holder view includes Currency and Exchange Rate Views.
            currencyView = (TextView) itemView.findViewById(R.id.currency);
            exchangeRateView = (TextView) itemView.findViewById(R.id.exchange_rate);
        }
    }

    /**
     * Function: Constructor
     * @param modelData is a list of AccountItems
     */
    public AccountsRecyclerViewAdapter(Context context, List<AccountItem> modelData) {
        // A null list is rejected here so getItemCount and the binds never hit a null list.
        if (modelData == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }
        items = modelData;
        selectedItems = new SparseBooleanArray();
    }

    @Override
    public AccountListRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.accounts_recyclerview_row, parent, false);

        return new AccountListRowHolder(view);
    }

    @Override
    public void onBindViewHolder(final AccountListRowHolder holder, final int position) {
        // Read and display field data found in selected account
        final AccountItem accountItem = items.get(position);

        // Get and display account currency name
        String accountCurrency = accountItem.getCurrency();
        holder.currencyView.setText(accountCurrency);

        // Get and display account exchange rate
        double accountExchangeRate = accountItem.getExchangerate();
        // The rate is shown with four decimals in the default locale, so 1.25 becomes "1.2500".
        holder.exchangeRateView.setText(String.format(Locale.getDefault(), "%.4f",
                accountExchangeRate));

        // Compare item positions to let activate a selected row and deactivated an unselected one
        holder.itemView.setActivated(selectedItems.get(position, false));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Function: Returns the item at a specific position
     */
    public AccountItem getAccountItem(int position) {
        return items.get(position);
    }

    /**
     * Function: Indicates if a given item's position is set as selected, and deselected otherwise
     * @param pos is an index of item to be set as selected
     */
    public void toggleSelection(int pos) {
        // The entry is deleted rather than set to false, so that size() counts only selected rows.
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        }
        else {
            selectedItems.put(pos, true);
        }
        notifyItemChanged(pos);
    }

    /**
     * Function: Set all items' states to be deselected
     */
    public void clearSelections() {
        selectedItems.clear();
        // A full rebind is needed because any visible row may have been activated.
        notifyDataSetChanged();
    }

    /**
     * Function: Indicates the number of items set as selected
     */
    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * Function: Obtains active row selections and populates the obtained selection to a List
     * @return <code>rowSelection</code> is a list of active rows
     */
    public List<Integer> getSelectedItems() {
        // The keys of a SparseBooleanArray come back in ascending order, so the positions are
        // sorted.
        List<Integer> rowSelection = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            rowSelection.add(selectedItems.keyAt(i));
        }
        return rowSelection;
    }
}
