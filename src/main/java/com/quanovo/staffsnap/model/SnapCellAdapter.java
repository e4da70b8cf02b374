/*
 * Renders a list row that holds several snap thumbnails side by side, with the number of slots set
 * by the image id array given to the constructor. getView inflates the row once, caches the slot
 * views in a ViewHolder stored as the view tag, then for each slot either loads the first image's
 * thumbnail through the image cache manager or hides the slot. Whole rows are disabled, so a tap
 * on a thumbnail is forwarded to the ListView as an item click carrying that snap's index, which
 * lets one row report several different items.
 */
package com.quanovo.staffsnap.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.libv2.util.S3ImageUrl;
import com.quanovo.staffsnap.R;
import com.quanovo.staffsnap.base.EFCellAdapter;

public class SnapCellAdapter extends EFCellAdapter<SnapListModel.SnapData> {

    /**
     * Forwards a thumbnail tap to the owning list. position is rewritten on every bind, so a
     * recycled listener reports the item currently shown, and -1 marks an empty slot whose taps
     * are dropped.
     */
    public static class AdapterOnClickListener implements View.OnClickListener {

        private ViewGroup parent;

        public int position;

        public AdapterOnClickListener(ViewGroup parent) {
            this.parent = parent;
        }

        @Override
        public void onClick(View v) {
            // The cast assumes the adapter is attached to a ListView, and the item id passed along
            // is the tapped view's id.
            if (position >= 0) {
                ((ListView) parent).performItemClick(v, position, v.getId());
            }
        }
    }

    private static final String TAG = "SnapArrayAdapter";

    private LayoutInflater mInflater;
    private int mResource;
    private int[] mImageResId;
    private int[] mImageLayerResId;
    private HttpImageCacheManager mHICM;

    /**
     * image_ids and imageLayer_ids are parallel: slot i uses image_ids[i] for its ImageView and
     * imageLayer_ids[i] for its surrounding layer, so the second array needs at least as many
     * entries as the first.
     */
    public SnapCellAdapter(Context context, int resource, int[] image_ids, int[] imageLayer_ids, HttpImageCacheManager HICM) {
        super(context, resource, image_ids);
        mInflater = LayoutInflater.from(context);
        mResource = resource;
        mHICM = HICM;
        mImageResId = image_ids;
        mImageLayerResId = imageLayer_ids;
    }

    // 1行分
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        ViewHolder vh;
        // A new row is inflated only when there is no view to recycle; the holder and its
        // listeners are built once here and reused on later binds.
        if (view == null) {
            view = mInflater.inflate(mResource, null);
            vh = new ViewHolder();
            for (int i = 0; i < mImageResId.length; i++) {
                vh.imageView[i] = (ImageView) view.findViewById(mImageResId[i]);
                vh.imageLayer[i] = (ViewGroup) view.findViewById(mImageLayerResId[i]);
                vh.listener[i] = new AdapterOnClickListener(parent);
                vh.imageView[i].setOnClickListener(vh.listener[i]);
            }
            view.setTag(vh);
        } else {
            vh = (ViewHolder)view.getTag();
        }

        // Each adapter position is a whole row, so getItem returns a cell group whose slots are
        // read one by one with getCellData.
        CellDatas<SnapListModel.SnapData> items = (CellDatas<SnapListModel.SnapData>) getItem(position);
        if (items != null) {
            for (int i = 0; i < mImageResId.length; i++) {
                SnapListModel.SnapData item = items.getCellData(i);
                if (item != null) {
                    Log.d(TAG, "set image");
                    try {
                        // The placeholder is set before loading so a recycled row does not keep
                        // showing the previous snap's picture while the new one loads.
                        vh.imageView[i].setImageResource(R.drawable.nonimage);

                        // The stored index comes from indexOf on the item rather than from the row
                        // position, since a row with three slots covers three items.
                        vh.listener[i].position = indexOf(item);
                        vh.imageView[i].setVisibility(View.VISIBLE);
                        vh.imageLayer[i].setVisibility(View.VISIBLE);
                        // A snap without images keeps the placeholder.
                        if (item.getImages() != null && item.getImages().size() > 0) {
                            String src = S3ImageUrl.changeToThumbImage(item.getImages().get(0).getUrl());
                            mHICM.request(src, vh.imageView[i], R.anim.image_faidin);
                        }
                    }catch(Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                } else {
                    vh.imageView[i].setImageResource(R.drawable.nonimage);

                    // The image leaves the layout while its layer only turns invisible, so the
                    // empty slot keeps its place and the row's other slots do not shift.
                    vh.imageView[i].setVisibility(View.GONE);
                    vh.imageLayer[i].setVisibility(View.INVISIBLE);
                    vh.listener[i].position = -1;
                }
            }
        }

        return view;
    }

    /**
     * Returning false keeps whole rows from being selectable; taps reach the list only through the
     * thumbnail listeners.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }


    /**
     * Array sizes are fixed from mImageResId when the holder is created, which needs access to the
     * adapter instance, hence a non-static inner class.
     */
    public class ViewHolder {
        public int position;
        public ViewGroup[] cell = new ViewGroup[mImageResId.length];
        public ImageView[] imageView = new ImageView[mImageResId.length];
        public ViewGroup[] imageLayer = new ViewGroup[mImageResId.length];
        public AdapterOnClickListener[] listener = new AdapterOnClickListener[mImageResId.length];
    }

}
