package com.quanovo.staffsnap.model;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.R;

/**
 * Rows of color and size variations. Out-of-stock ones are greyed and show a stock note.
 */
public class VariationAdapter extends ArrayAdapter<Variation> {

	private static final String TAG = "PowerTypesAdapter";

	private final LayoutInflater mInflater;
	private final int mResource;
	private int defaultColor;
	
    public VariationAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        mInflater = LayoutInflater.from(context);
        mResource = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            convertView = mInflater.inflate(mResource, null);

            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.list_row_variation_text_name);
            holder.stock = (TextView) convertView.findViewById(R.id.list_row_variation_text_stock);
            holder.allow = (ImageView) convertView.findViewById(R.id.list_row_variation_allow_icon);
            // Captures the layout's text color from a freshly inflated row before any grey tint is
            // applied, so in-stock rows can restore it on reuse.
            if (holder.title != null) {
            	defaultColor = holder.title.getCurrentTextColor();
            }

            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews
            // and the ImageView.
            holder = (ViewHolder) convertView.getTag();
        }

        Variation item = getItem(position);
        if (item != null) {
        	Log.d(TAG, "set image");
        	try {

        		holder.title.setText(item.getColor() + " - " + item.getSize());

        		// A zero or negative quantity counts as out of stock.
        		if (item.getStock_quantity() > 0) {
        			// A clickable row view takes the touch itself, so the list's item click fires
        			// only for in-stock rows.
        			convertView.setClickable(false);
        			holder.title.setTextColor(defaultColor);
        			holder.stock.setVisibility(View.GONE);
        			holder.allow.setVisibility(View.VISIBLE);
        		} else {
        			convertView.setClickable(true);
        			holder.title.setTextColor(Color.rgb(0xcc, 0xcc, 0xcc));
        			holder.stock.setVisibility(View.VISIBLE);
        			holder.stock.setText(R.string.stock_free);
        			// The resource text is parsed as HTML so any markup in it renders instead of
        			// showing as tags.
        			Spanned spanned = Html.fromHtml(holder.stock.getText().toString());
        			holder.stock.setText(spanned);
        			holder.stock.setTextColor(Color.RED);
        			// INVISIBLE rather than GONE keeps the icon's space in the layout.
        			holder.allow.setVisibility(View.INVISIBLE);
        		}

        	} catch (Exception e) {
        		Log.e(TAG, e.getMessage(), e);
        	}
        }

        return convertView;
    }

    private class ViewHolder {
        public TextView title;
        public TextView stock;
        public ImageView allow;
    }

}
