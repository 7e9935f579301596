package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.minotor.travelexpense2.CategoryItem;
import com.minotor.travelexpense2.R;

import java.util.List;

/**
 * Adapter for the category spinner. Item i is the i-th CategoryItem of the caller's list, shown
 * as its tinted icon and its name, in the closed spinner and in the drop-down alike.
 */
public class CategoryAdapter extends ArrayAdapter<CategoryItem> {

    public CategoryAdapter(Context context, List<CategoryItem> categoryItems) {
        // The list is kept by reference and never sorted or filtered, so positions stay list
        // indexes.
        super(context, R.layout.category_recyclerview_row, categoryItems);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return bindRow(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return bindRow(position, convertView, parent);
    }

    private View bindRow(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.category_recyclerview_row, parent, false);
        CategoryItem item = getItem(position);
        ((TextView) row.findViewById(R.id.category)).setText(item.getCategory());

        // Same icon rule as the category grid: icon_id indexes icons_array, an index past its end
        // falls back to the money icon, and the tint comes from ICONCOLOR.
        Resources resources = getContext().getResources();
        TypedArray iconsArray = resources.obtainTypedArray(R.array.icons_array);
        int iconResId = item.getIcon_id() < iconsArray.length()
                ? iconsArray.getResourceId(item.getIcon_id(), 0) : R.drawable.ic_attach_money_black_24dp;
        iconsArray.recycle();
        Drawable icon = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                ? VectorDrawableCompat.create(resources, iconResId, getContext().getTheme())
                : resources.getDrawable(iconResId, getContext().getTheme());
        int iconColor = getContext().getSharedPreferences("PREFERICONCOLOR", Context.MODE_PRIVATE)
                .getInt("ICONCOLOR", 0xFF777777);
        DrawableCompat.setTint(icon, iconColor);
        ((ImageView) row.findViewById(R.id.header_image)).setImageDrawable(icon);
        return row;
    }
}
