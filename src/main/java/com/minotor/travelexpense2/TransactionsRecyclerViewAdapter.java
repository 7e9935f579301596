/*
 * Shows a list of TransactionItem objects as rows in a RecyclerView and tracks which row positions
 * the user has selected. Each bind loads the category's icon from the icons_array resource, tints
 * it with a color stored in shared preferences, and fills the description, amount, currency,
 * category and date views. Selections live in a static SparseBooleanArray keyed by adapter
 * position. toggleSelection and clearSelections change it and then notify the adapter, so the
 * affected rows rebind and update their activated state.
 */
package com.minotor.travelexpense2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.util.ArrayList;
import java.util.List;

public class TransactionsRecyclerViewAdapter extends RecyclerView.Adapter<TransactionsRecyclerViewAdapter.TransactionListRowHolder> {

    /**
     * Static, so every adapter instance shares it. Each constructor replaces it, which drops any
     * selections made through an earlier adapter.
     */
    public static SparseBooleanArray selections;
    public TypedArray iconTypedArray;
    public List<TransactionItem> items = new ArrayList<>();
    public Context context;

    public TransactionsRecyclerViewAdapter(Context context, List<TransactionItem> modelData) {
        if (null == modelData) {
            throw new IllegalArgumentException("modelData must not be null");
        }
        // The caller's list is kept by reference, not copied, so changes the caller makes to it
        // show up here after the next notify.
        this.items = modelData;
        this.context = context;
        selections = new SparseBooleanArray();
    }

    @Override
    public TransactionListRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.transactions_recyclerview_row, parent, false);
        return new TransactionListRowHolder(view);
    }

    /**
     * Notifies the whole data set because any number of rows may have been activated.
     */
    public void clearSelections() {
        selections.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * This equals the number of selected rows because toggleSelection deletes a deselected key
     * instead of storing false.
     */
    public int getSelectedItemCount() {
        return selections.size();
    }

    /**
     * SparseBooleanArray keeps its keys sorted, so the positions come back in ascending order. The
     * local list hides the items field.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(selections.size());
        for (int i = 0; i < selections.size(); ++i) {
            items.add(selections.keyAt(i));
        }
        return items;
    }

    public TransactionItem getTransactionItem(int position) {
        return items.get(position);
    }

    public void toggleSelection(int pos) {
        if (selections.get(pos, false)) {
            selections.delete(pos);
        } else {
            selections.put(pos, true);
        }
        notifyItemChanged(pos);
    }

    @Override
    public void onBindViewHolder(TransactionListRowHolder holder, final int position) {


        TransactionItem item = items.get(position);

        // icon_id is an index into icons_array, not a resource id. getResourceId returns 0 when
        // that index holds no resource.
        final int icon_id = item.getCategoryItem().getIcon_id();
        final String description = item.getDescription();
        final String currency = item.getAccountItem().getCurrency();
        final String category = item.getCategoryItem().getCategory();
        final String dated = item.getDated();
        double dAmount = item.getAmount();
        // String.valueOf prints the double as is, e.g. 10.0 becomes "10.0", with no currency
        // formatting.
        final String amount = String.valueOf(dAmount);

        // Get the icon for the category
        //noinspection ResourceType
        iconTypedArray = context.getResources().obtainTypedArray(R.array.icons_array);
        // Before API M, vector drawables are inflated through VectorDrawableCompat. The typed
        // array is obtained on every bind, so each branch recycles it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            holder.iconView.setImageDrawable(VectorDrawableCompat.create(context.getResources(),
                    iconTypedArray.getResourceId(icon_id, 0), context.getTheme()));
            iconTypedArray.recycle();
        } else {
            holder.iconView.setImageDrawable(context.getResources().getDrawable(iconTypedArray.getResourceId(icon_id, 0), context.getTheme()));
            iconTypedArray.recycle();
        }
        int iconColor;
        SharedPreferences sp = context.getSharedPreferences("PREFERICONCOLOR", Context.MODE_PRIVATE);
        // If no color has been saved, the icon falls back to an opaque gray.
        iconColor = sp.getInt("ICONCOLOR", 0xFF777777);
        DrawableCompat.setTint(holder.iconView.getDrawable(), iconColor);

        holder.descriptionView.setText(description);

        holder.amountView.setText(amount);
        holder.currencyView.setText(currency);

        holder.categoryView.setText(category);
        holder.datedView.setText(dated);

        // Set on every bind because row holders are reused. Otherwise a recycled row would keep
        // the previous row's selection highlight.
        holder.itemView.setActivated(selections.get(position, false));

    }

    /**
     * ViewHolder for a single transaction row
     */
    public static class TransactionListRowHolder extends RecyclerView.ViewHolder {
        public final ImageView iconView;
        public final TextView descriptionView;
        public final TextView datedView;
        public final TextView categoryView;
        public final TextView amountView;
        public final TextView currencyView;

        /**
         * The child views are looked up once per holder, so binding does not repeat the
         * findViewById calls.
         */
        public TransactionListRowHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.header_image);
            descriptionView = itemView.findViewById(R.id.description);
            datedView = itemView.findViewById(R.id.dated);
            categoryView = itemView.findViewById(R.id.category);
            amountView = itemView.findViewById(R.id.amount);
            currencyView = itemView.findViewById(R.id.currency);
        }
    }
}
