/*
 * Binds the snap timeline, where each list row shows one snap with one, two or three photos, its
 * first brand name, its like count and a like toggle. getItemViewType picks the layout from the
 * snap's image count, and getView inflates or recycles the matching layout, whose ViewHolder
 * subclass fixes the number of photo slots. Tapping the like toggle updates the snap and the count
 * at once, then sends a PUT to the like endpoint; a failed request puts the snap's flags and the
 * count back. Photo taps are forwarded to the ListView as item clicks, because whole rows are
 * disabled.
 */
package com.quanovo.staffsnap.model;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quanovo.libv2.model.BaseCacheModel;
import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.libv2.util.S3ImageUrl;
import com.quanovo.staffsnap.AppConfig;
import com.quanovo.staffsnap.R;
import com.quanovo.staffsnap.TopActivity;
import com.quanovo.staffsnap.base.EFCellAdapter;
import com.quanovo.staffsnap.dialog.SnapLikedDialog;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;

import java.util.HashMap;

public class SnapTimeLineAdapter extends EFCellAdapter<SnapListModel.SnapData> {

    /**
     * Forwards a photo tap to the list as an item click; a position of -1 marks an empty slot and
     * its taps are ignored.
     */
    public static class AdapterOnClickListener implements View.OnClickListener {

        private ViewGroup parent;

        public int position;

        public AdapterOnClickListener(ViewGroup parent) {
            this.parent = parent;
        }

        @Override
        public void onClick(View v) {
            if (position >= 0) {
                ((ListView) parent).performItemClick(v, position, v.getId());
            }
        }
    }

    /**
     * Field initializers run before the constructor body and call imageCount, which dispatches to
     * the subclass; the subclasses return constants, so the arrays get their size even though the
     * subclass constructor has not run yet.
     */
    public abstract class ViewHolder {
        public int position;
        public ViewGroup[] cell = new ViewGroup[imageCount()];
        public ImageView[] imageView = new ImageView[imageCount()];
        public ViewGroup[] imageLayer = new ViewGroup[imageCount()];
        public TextView brandName;
        public TextView likeCount;
        public TextView pvCount;
        public ToggleButton likeButton;
        public AdapterOnClickListener[] listener = new AdapterOnClickListener[imageCount()];

        /**
         * Looks up slot i through mImageResId[i] and mImageLayerResId[i], so both arrays need at
         * least imageCount entries, and stores itself as the view's tag so getView can recover it
         * when the row is recycled.
         */
        public ViewHolder(View view, ViewGroup parent) {
            for (int i = 0; i < imageCount(); i++) {
                imageView[i] = (ImageView) view.findViewById(mImageResId[i]);
                imageLayer[i] = (ViewGroup) view.findViewById(mImageLayerResId[i]);
                listener[i] = new AdapterOnClickListener(parent);
                imageView[i].setOnClickListener(listener[i]);
            }
            brandName = (TextView) view.findViewById(R.id.grid_cell_brand_name);
            likeCount = (TextView) view.findViewById(R.id.grid_cell_like_count);
            likeButton = (ToggleButton) view.findViewById(R.id.grid_cell_button_like);
            view.setTag(this);
        }

        /**
         * Number of photo slots in the layout this holder was built for.
         */
        public abstract int imageCount();
    }

    public class OnePhotoViewHolder extends ViewHolder {
        public OnePhotoViewHolder(View view, ViewGroup parent) {
            super(view, parent);
        }

        @Override
        public int imageCount() {
            return 1;
        }
    }

    public class TwoPhotoViewHolder extends ViewHolder {
        public TwoPhotoViewHolder(View view, ViewGroup parent) {
            super(view, parent);
        }

        @Override
        public int imageCount() {
            return 2;
        }
    }

    public class ThreePhotoViewHolder extends ViewHolder {
        public ThreePhotoViewHolder(View view, ViewGroup parent) {
            super(view, parent);
        }

        @Override
        public int imageCount() {
            return 3;
        }
    }

    private static final String TAG = "SnapTimeLineAdapter";

    private LayoutInflater mInflater;
    private int mResource;
    private int[] mImageResId;
    private int[] mImageLayerResId;
    private HttpImageCacheManager mHICM;
    /**
     * Values returned by getItemViewType; they must stay within 0 to getViewTypeCount minus one.
     */
    private final static int TYPE_ONE_PHOTO = 0;
    private final static int TYPE_TWO_PHOTOS = 1;
    private final static int TYPE_THREE_PHOTOS = 2;
    private JsonCacheManager mClient;
    private AppSettingManager mSetting;
    private TopActivity mTopActivity;

    /**
     * The activity must be a TopActivity, since it is cast here and later used to show the liked
     * dialog and to signal refreshes after a like is saved.
     */
    public SnapTimeLineAdapter(Activity activity, int resource, int[] image_ids,
            int[] imageLayer_ids, HttpImageCacheManager HICM) {
        super(activity, resource, image_ids);
        mInflater = LayoutInflater.from(activity);
        mResource = resource;
        mHICM = HICM;
        mImageResId = image_ids;
        mImageLayerResId = imageLayer_ids;
        mTopActivity = (TopActivity)activity;
        // JSON client used by the toggle listener to send like requests.
        mClient = JsonCacheManagerBuilder.build(activity);
        mSetting = new AppSettingManager(activity);
    }

    /**
     * Rows are not selectable; clicks reach the list only through the photo listeners.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The ListView keeps a separate pool of recycled views per view type, so a convertView
        // handed in here was built for the same type, which is what makes the casts of its tag to
        // the matching holder class hold.
        int viewType = getItemViewType(position);
        View view = convertView;
        ViewHolder vh;
        Log.d(TAG, "viewType = " + viewType);
        switch (viewType) {
        case TYPE_TWO_PHOTOS:
            if (view == null) {
                view = mInflater.inflate(R.layout.list_row_cell_snap_timeline2, null);
                vh = new TwoPhotoViewHolder(view, parent);
            } else {
                vh = (TwoPhotoViewHolder) view.getTag();
            }
            break;
        case TYPE_THREE_PHOTOS:
            if (view == null) {
                view = mInflater.inflate(R.layout.list_row_cell_snap_timeline3, null);
                vh = new ThreePhotoViewHolder(view, parent);
            } else {
                vh = (ThreePhotoViewHolder) view.getTag();
            }
            break;
        case TYPE_ONE_PHOTO:
        // Unknown types fall back to the one-photo layout.
        default:
            if (view == null) {
                view = mInflater.inflate(R.layout.list_row_cell_snap_timeline1, null);
                vh = new OnePhotoViewHolder(view, parent);
            } else {
                vh = (OnePhotoViewHolder) view.getTag();
            }
            break;
        }

        CellDatas<SnapListModel.SnapData> items = (CellDatas<SnapListModel.SnapData>) getItem(position);
        if (items != null) {
            // The brand, like count and toggle all come from the first cell; only the photo loop
            // reads further cells.
            final SnapListModel.SnapData snap = items.getCellData(0);
            if (snap.getBrands() != null && snap.getBrands().size() > 0) {
                BrandData brand = snap.getBrands().get(0);
                vh.brandName.setText(brand.getName());
            }else{
                vh.brandName.setText("");
            }
            // ToggleView like
            long count_like = snap.getCount_like_total();
            long count_pageview = snap.getCount_pageview_total();
            final TextView likeCountText= vh.likeCount;
            // isLike is a Boolean that may be null, and Boolean.TRUE.equals treats null as not
            // liked. When liked, the shown count is the stored total plus one, e.g. a total of 12
            // shows 13, and 12 when not liked.
            if(Boolean.TRUE.equals(snap.isLike())){
            	vh.likeCount.setText(String.valueOf(count_like+1));
            	likeCountText.setText(String.valueOf(count_like+1));
            }else{
            	vh.likeCount.setText(String.valueOf(count_like));
            	likeCountText.setText(String.valueOf(count_like));
            }

            // A null isLike leaves the toggle unchecked.
            vh.likeButton.setChecked(items.getCellData(0).isLike()!=null?items.getCellData(0).isLike():false);
            // A new listener is attached on every bind, replacing the one for the snap previously
            // shown in this recycled row, so the closure refers to the current snap and count
            // view.
            vh.likeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    //ON=true OFF=false
                    final boolean isChecked = ((ToggleButton)v).isChecked();

                    // The liked dialog appears only when turning the like on.
                    if(isChecked){
                    	SnapLikedDialog d = new SnapLikedDialog();
                    	d.show(mTopActivity.getSupportFragmentManager(), d.getClass().getSimpleName());
                    }
                    final String id = snap.getId();
                    Log.d("Like", (isChecked?"LIKED":"UNLIKED") + " snap "+id);

                    // The model and count are updated before the request is sent, so the screen
                    // reflects the tap at once; the callbacks below undo this when saving fails.
                    snap.setLike(isChecked);
                    long count_like = snap.getCount_like_total();
                    long count_pageview = snap.getCount_pageview_total();
                    if(snap.isLike()){
                    	likeCountText.setText(String.valueOf(count_like+1));
                    }else{
                    	likeCountText.setText(String.valueOf(count_like));
                    }

                    final SnapListModel.SnapData snapData = snap;

                    //Request like
                    String url = AppConfig.getURLSnapLikeBaseForPOST()+id;
                    HashMap<String, String> params = new HashMap<String, String>();
                    if(isChecked){
                        Log.d(TAG, "checked");
                        params.put("like", "true");
                    }else{
                        Log.d(TAG, "unchecked");
                        params.put("like", "false");
                    }

                    mClient.requestPut(url, BaseCacheModel.class, params,
                            new FailOverOnLoadListener<BaseCacheModel>(mTopActivity, mClient) {

                                // After the parent handling runs, the toggle and the like and
                                // liked flags are set back to the opposite of the chosen state,
                                // and the count shows the stored total without the extra one.
                                @Override
                                public void onFailAccess(String url, String message, int httpResponseCode, boolean isPostAccess) {
                                    super.onFailAccess(url, message, httpResponseCode, isPostAccess);
                                    //Failed to save
                                    ((ToggleButton) v).setChecked(!isChecked);
                                    if(snapData!=null){
                                    	snapData.setLike(!isChecked);
                                    	snapData.setLiked(isChecked?false:true);
                                        long count_like = snap.getCount_like_total();
                                        long count_pageview = snap.getCount_pageview_total();
                                    	likeCountText.setText(String.valueOf(count_like));
                                    }
                                }

                                @Override
                                public void onLoad(String url, BaseCacheModel model) {
                                    // Only a model whose status is OK counts as saved; it then
                                    // sets the need_to_refresh_styling_like setting, records a new
                                    // like timestamp on TopActivity and asks it to check whether
                                    // the snap tab needs refreshing.
                                    if(model!=null && "OK".equals(model.getStatus())){
                                        Log.d("Like", (isChecked?"LIKE":"UNLIKE") + "successful");
                                        mSetting.setBoolean("need_to_refresh_styling_like", true);
                                        mTopActivity.updateLikeDataUpdateTimestamp();
                                        mTopActivity.checkSnapTabForRefresh(true);
                                    }else{
                                        //Failed to save
                                        snapData.setLike(!isChecked);
                                        long count_like = snap.getCount_like_total();
                                        long count_pageview = snap.getCount_pageview_total();
                                        if(snap.isLike()){
                                        	likeCountText.setText(String.valueOf(count_like+1));
                                        }else{
                                        	likeCountText.setText(String.valueOf(count_like));
                                        }
                                    }
                                }
                            });
                }
            });

            // image
            for (int i = 0; i < vh.imageCount(); i++) {
                SnapListModel.SnapData item = items.getCellData(i);
                if (item != null) {
                    Log.d(TAG, "set image");
                    try {
                        // Cleared to the placeholder first so a recycled row does not show the
                        // previous snap's photo while the new request is pending.
                        vh.imageView[i].setImageResource(R.drawable.nonimage);
                        // Stores the index from indexOf for this item so the forwarded click names
                        // this snap.
                        vh.listener[i].position = indexOf(item);
                        vh.imageView[i].setVisibility(View.VISIBLE);
                        vh.imageLayer[i].setVisibility(View.VISIBLE);

                        String imageUrl;
                        // One fallback URL per slot, three entries to match the largest
                        // imageCount; it is loaded when the item has no image at index i.
                        String[] placeholderImageURLs = {
                                "http://img.snapcdn.example/img/post/fa0a0540-237e-48ab-a05f-d7268bf6701a/c124a6480ab3ca72167f8902bc3a0bc0.jpg",
                                "http://img.snapcdn.example/img/post/fa0a0540-237e-48ab-a05f-d7268bf6701a/c124a6480ab3ca72167f8902bc3a0bc0.jpg",
                                "http://img.snapcdn.example/img/post/59a5b889-d87a-4fbc-8f13-12bd58a9996b/35e7877767a913a57c213569cfd8d81f.jpg"
                        };
                        imageUrl = placeholderImageURLs[i];
                        // The item needs more than i images, e.g. slot 2 needs at least three;
                        // otherwise the fallback URL stays.
                        if (item.getImages() != null && item.getImages().size() > i) {
                            imageUrl = S3ImageUrl.changeToThumbImage(item.getImages().get(i).getUrl());
                        }
                        mHICM.request(imageUrl, vh.imageView[i], R.anim.image_faidin);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                } else {
                    vh.imageView[i].setImageResource(R.drawable.nonimage);

                    // The photo leaves the layout while its layer only turns invisible and keeps
                    // its space; position -1 makes the listener drop taps.
                    vh.imageView[i].setVisibility(View.GONE);
                    vh.imageLayer[i].setVisibility(View.INVISIBLE);
                    vh.listener[i].position = -1;
                }
            }
        }

        return view;
    }

    /**
     * Three layouts, matching the three TYPE constants.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        CellDatas<SnapListModel.SnapData> items = (CellDatas<SnapListModel.SnapData>) getItem(position);

        // The layout follows the first cell's image count: 0 or 1 images give the one-photo
        // layout, 2 the two-photo layout, and 3 or more, e.g. 5, the three-photo layout.
        int imageCount = items.getCellData(0).images.size();

        int type;
        switch (imageCount) {
        case 0:
        case 1:
            type = TYPE_ONE_PHOTO;
            break;
        case 2:
            type = TYPE_TWO_PHOTOS;
            break;
        default:
            type = TYPE_THREE_PHOTOS;
            break;
        }
        return type;
    }
}
