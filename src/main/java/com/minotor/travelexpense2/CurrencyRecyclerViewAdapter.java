/*
 * Binds a list of CurrencyItem to rows inflated from currency_recyclerview_row, each row showing a
 * country name and a currency code. onCreateViewHolder inflates a row and looks up its two text
 * views once, and onBindViewHolder fills a recycled holder with the item at that position. A tap
 * anywhere on the row hands that row's item to the listener given to the constructor.
 */
package com.minotor.travelexpense2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CurrencyRecyclerViewAdapter extends RecyclerView.Adapter<CurrencyRecyclerViewAdapter.CurrencyViewHolder> {
    /**
     * The caller's list is kept by reference; getItemCount reads its current size.
     */
    public final List<CurrencyItem> items;
    public final CurrencyRecyclerViewAdapter.OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        void onItemClick(CurrencyItem item);
    }

    public static class CurrencyViewHolder extends RecyclerView.ViewHolder {
        public final TextView countryNameView;
        public final TextView currencyCodeView;

        public CurrencyViewHolder(View v) {
            super(v);
            countryNameView = (TextView) v.findViewById(R.id.country_name);
            currencyCodeView = (TextView) v.findViewById(R.id.currency_code);
        }

        public void bind(final CurrencyItem selectedItem, final CurrencyRecyclerViewAdapter.OnItemClickListener listener) {
            countryNameView.setText(selectedItem.getCountryName());
            currencyCodeView.setText(selectedItem.getCurrencyCode());
            // Each bind replaces the click listener, so a recycled row always reports the item it
            // currently shows rather than an earlier one.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(selectedItem);
                }
            });
        }
    }

    public CurrencyRecyclerViewAdapter(List<CurrencyItem> items, CurrencyRecyclerViewAdapter.OnItemClickListener itemClickListener) {
        this.items = items;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(CurrencyViewHolder holder, int position) {
        holder.bind(items.get(position), itemClickListener);
    }

    @Override
    public CurrencyRecyclerViewAdapter.CurrencyViewHolder onCreateViewHolder(
            ViewGroup parent,int ViewType) {

        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row's layout parameters are resolved against it.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.currency_recyclerview_row, parent, false);

        return new CurrencyRecyclerViewAdapter.CurrencyViewHolder(v);
    }
}
