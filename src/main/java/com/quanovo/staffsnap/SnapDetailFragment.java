/*
 * Shows a list of snaps one per page in a pull-to-refresh ViewPager, with like toggling, a sliding
 * detail overlay and image thumbnails on each page. onCreate takes the first batch of snaps from
 * ActivityBridgeData and the paging settings from the arguments. onCreateView wires the pager, and
 * onResume or a pull-up request further pages, which mSnapPagerListener appends to the adapter.
 * Each page built by SwipePhotoAdapter registers a ViewHolder in mViewHolders under its position.
 * onPageSelected and switchDetailOverlay use these holders, with mCurrentSnapData and mSlideOpen,
 * to keep the like state, title and overlay consistent as the user swipes.
 */
package com.quanovo.staffsnap;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quanovo.libv2.model.BaseCacheModel;
import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.libv2.util.S3ImageUrl;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.dialog.SnapLikedDialog;
import com.quanovo.staffsnap.model.BrandData;
import com.quanovo.staffsnap.model.ImageData;
import com.quanovo.staffsnap.model.SnapDetailModel;
import com.quanovo.staffsnap.model.SnapListModel;
import com.quanovo.staffsnap.model.SnapListModel.SnapData;
import com.quanovo.staffsnap.util.ActivityBridgeData;
import com.quanovo.staffsnap.util.EverforthSendLog;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.quanovo.staffsnap.util.SLConst;
import com.quanovo.staffsnap.util.SendLogModelBuilder;
import com.handmark.pulltorefresh.extras.viewpager.PullToRefreshViewPager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * スナップの詳細情報 Fragment
 */
public class SnapDetailFragment extends EFBaseFragment {

	/**
	 * Set to this fragment in onCreate so the adapter can pass it to every SnapOverlay through
	 * setDetailFragment.
	 */
	private SnapDetailFragment mFragment;

	/**
	 * Returns false for every key, so this fragment never consumes a key event.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * GET するURLを格納する為のキー
	 */
	public static final String EXTRAS_GET_URL = "extras_get_url";
	/**
	 * GET するURLの時に指定する "limit" パラメータ。
	 */
	public static final String EXTRAS_LIMIT_REQUEST = "extras_limit_request";
	/**
	 * GET の結果が終端に達しているかどうかを格納する為のキー
	 */
	public static final String EXTRAS_END_OF_FILE = "extras_end_of_file";
	/**
	 * スナップのデータを拾ってくる為のモード指定のキー。
	 * 「フォロー中のスナップ」「すべてのスナップ」「いいねしていたスナップ」
	 * 「検索したスナップ」のいずれかが来る。
	 */
	public static final String EXTRA_MODE = "extra_mode";
	/**
	 * 検索キーワードを格納する為のキー。
	 * EXTRA_MODE が MODE_SEARCH だった場合のみ使われる。
	 * EXTRA_MODE がMODE_SEARCHだった場合はこのEXTRA_SEARCHがキーワードになる。
	 */
	public static final String EXTRA_SEARCH = "extra_search";
	/**
	 * 現在表示中のスナップのポジション。
	 */
	public static final String EXTRAS_CURRENT_POSITION = "extras_current_position";

	public static final String EXTRAS_USE_BRIDGE_DATA_FOR_SNAPS
			= "extras_use_bridge_data_for_snap";
	/**
	 * 最初から持っているデータの一番最初のポジションをあらわすパラメータ。
	 */
	public static final String EXTRAS_POSITION_OF_START_OF_HAVING_DATA = "extras_position_of_start_of_having_data";
	/**
	 * フォロー中のスナップ一覧をとってくるMODE
	 */
	public static final String MODE_FOLLOW = "mode_follow";
	/**
	 * すべてのスナップ一覧をとってくるMODE
	 */
	public static final String MODE_ALL = "mode_all";
	/**
	 * いいねしたスナップ一覧をとってくるMODE
	 */
	public static final String MODE_LIKE = "mode_like";
	/**
	 * 検索したスナップ一覧をとってくるMODE
	 */
	public static final String MODE_SEARCH = "mode_search";

	/**
	 * Only filled when EXTRA_MODE is MODE_SEARCH, from EXTRA_SEARCH; in every other mode it stays
	 * null.
	 */
	public String mSearchCriteria;

	/**
	 * Created once in onCreate; the same instance is handed to the adapter, whose own field of
	 * this name shadows this one inside the adapter.
	 */
	private HttpImageCacheManager mHICM;

	/**
	 * The three groups are switched together: loading is hidden and body shown once a list request
	 * ends, and empty is shown only when the adapter has no items.
	 */
	private ViewGroup mGroupLoading;
	private ViewGroup mGroupEmpty;
	private ViewGroup mGroupBody;

	/**
	 * Written after a successful like update, which sets need_to_refresh_styling_like to true.
	 */
	private AppSettingManager mSetting;

	/**
	 * SwipePager 側からダウンロード・取得してきた情報を基にして実際にリストを
	 * 描画するAdapter.
	 */
	private SwipePhotoAdapter<SnapData> mAdapter;
	/**
	 * スナップソースデータ
	 */
	private ArrayList<SnapListModel.SnapData> mSnaps;

	/**
	 * Pattern comes from R.string.format_date; each page shows the formatted publish date followed
	 * by " UP".
	 */
	private SimpleDateFormat mFormat;

	/**
	 * Serves the list paging requests, the like PUT and the cacheless like-info GET.
	 */
	private JsonCacheManager mClient;

	/**
	 * Header text: the first brand name of the selected snap, or R.string.title_styling when it
	 * has no brands.
	 */
	public TextView mTitle;
	/**
	 * MODEを取得してきてそのenumを格納するためのメンバー.
	 */
	private SnapDetailFragment.Mode mMode;
	/**
	 * Raw EXTRA_MODE value; a null or unknown string leaves mMode null, which onResume treats as
	 * any mode other than LIKE.
	 */
	private String mModeString;
	/**
	 * フォロー中・すべてのスナップ・いいねしたスナップ・検索したスナップなどの
	 * どのモードでスナップのデータを取ってきたかの列挙型。
	 *
	 */
	public enum Mode {
		FOLLOW, ALL, LIKE, SEARCH
	}

	/**
	 * Index of the selected page, read from EXTRAS_CURRENT_POSITION and updated in onPageSelected;
	 * instantiateItem lets only the page at this index set the title and reopen the overlay.
	 */
	private int mPosition = 0;

	/**
	 * Position of the previously selected page, kept so onPageSelected can close the overlay on
	 * the page being left; starts at 0.
	 */
	public int mOffSetPosition;

	/**
	 * Slot i of these main views, slot i of THUMBNAIL_IMAGE_IDS and image i of the snap belong
	 * together; instantiateItem sizes its view arrays to 3 to match.
	 */
	public static final int[] MAIN_IMAGE_IDS = {
			R.id.pager_simple_photo_image1,
			R.id.pager_simple_photo_image2,
			R.id.pager_simple_photo_image3, };

	public static final int[] THUMBNAIL_IMAGE_IDS = {
			R.id.pager_simple_photo_thumbnail1,
			R.id.pager_simple_photo_thumbnail2,
			R.id.pager_simple_photo_thumbnail3, };

	/**
	 * SnapListModel.SnapDataにしか対応していない、Pagerの Adapter 宣言。
	 */
	public class SwipePhotoAdapter<T> extends PagerAdapter {
		private Context mContext;
		private ArrayList<T> mList;
		private int mLayoutResource;
		private LayoutInflater mInflater;
		private HttpImageCacheManager mHICM;

		/**
		 * The list starts empty; items arrive through add or addAll.
		 */
		public SwipePhotoAdapter(Context context, int layoutResource, HttpImageCacheManager hicm){
			this.mContext = context;
			this.mList = new ArrayList<T>();
			this.mLayoutResource = layoutResource;
			this.mHICM = hicm;
			this.mInflater = LayoutInflater.from(context);
		}

		/**
		 * Appends without notifying the pager, so callers must call notifyDataSetChanged
		 * afterwards, as onLoad does after its loop.
		 */
		public void add(T item) {
			this.mList.add(item);
		}

		/**
		 * Replaces the backing list with the given one instead of appending, so earlier items are
		 * dropped and later add calls write into that list; onCreate passes a fresh copy.
		 */
		public void addAll(ArrayList<T> list) {
			this.mList = list;
		}

		/**
		 * Returns null only when the list is null; an index outside the list throws
		 * IndexOutOfBoundsException from ArrayList.
		 */
		public T getItemAtPosition(int position) {
			return mList != null ? mList.get(position) : null;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Items are expected to be SnapData; the lines below read modeldata directly.
			final T item = mList.get(position);
			SnapListModel.SnapData modeldata = null;
			if (item instanceof SnapListModel.SnapData) {
				modeldata = (SnapListModel.SnapData) item;
			}
			ViewPager pager = (ViewPager) container;
			// Inflated without attaching; the finished page is added to the pager near the end of
			// this method.
			View root = (View) mInflater.inflate(mLayoutResource, pager, false);

			final TextView likeCountText = (TextView) root
					.findViewById(R.id.detail_like_count);
			final TextView pvCountText = (TextView) root
					.findViewById(R.id.detail_pv_count);

			/*
			 * 「Likeした」ボタンを設定
			 */
			final ToggleButton buttonLike = (ToggleButton) root.findViewById(R.id.detail_detail_button_like);
			final SnapData data = modeldata;
			final ToggleButton buttonSlide = (ToggleButton) root.findViewById(R.id.pager_detail_button_slide);
			// isLike() is a Boolean and may be null before the like state has been fetched; null
			// shows the button unchecked.
			buttonLike.setChecked(modeldata.isLike() != null ? modeldata.isLike()
					: false);
			// The click updates the model and counts at once, then sends a PUT; the listener below
			// sets the button, model and counts back if the request fails.
			buttonLike.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final ToggleButton b = (ToggleButton) v;
					final boolean isChecked = b.isChecked();
					// The dialog appears only when the like is being turned on, not when it is
					// removed.
					if (isChecked) {
						SnapLikedDialog d = new SnapLikedDialog();
						d.show(mTopActivity.getSupportFragmentManager(),
								d.getClass().getSimpleName());
					}
					String id = data.getId();

					// 送信ログ
					EverforthSendLog.getInstance().sendAction(getActivity(),
							SendLogModelBuilder.getActionLogModel(
									isChecked ? SLConst.UAConst.Kind.LIKE : SLConst.UAConst.Kind.UNLIKE,
									SLConst.UAConst.MediaContext.SNAP_DETAIL,
									SLConst.UAConst.Resouce.SNAP, id));

					// The local model is updated before the server replies so the counts below can
					// be redrawn immediately.
					data.setLike(isChecked);
					mTopActivity.updateLikeDataUpdateTimestamp();

					long likeCount = data.getCount_like_total();
					long pvCount = data.getCount_pageview_total();

					// A liked snap shows one more than its stored total: with a total of 10,
					// liking shows 11 and unliking shows 10.
					if (data.isLike()) {
						likeCountText.setText(String.valueOf(1 + likeCount));
					} else {
						likeCountText.setText(String.valueOf(likeCount));
					}
					pvCountText.setText(String.valueOf(pvCount));

					final SnapData snapData = data;

					String url = null;
					// The target is the like base URL followed by the snap id.
					url = AppConfig.getURLSnapLikeBaseForPOST();

					url += id;
					HashMap<String, String> params = new HashMap<String, String>();

					// The server receives the new state as the string "true" or "false" under the
					// key "like".
					if (isChecked) {
						Log.d(TAG, "checked");
						params.put("like", "true");
					} else {
						Log.d(TAG, "unchecked");
						params.put("like", "false");

					}
					mClient.requestPut(url, BaseCacheModel.class, params,
							new FailOverOnLoadListener<BaseCacheModel>(
									getActivity(), mClient) {
								@Override
								public void onFailAccess(String url, String message,
										int httpResponseCode, boolean isPostAccess) {
									super.onFailAccess(url, message, httpResponseCode,
											isPostAccess);
									// On a failed request the button and both like flags return to
									// their state before the click, and the count shows the raw
									// total without the extra one.
									b.setChecked(!isChecked);
									if (snapData != null) {
										snapData.setLike(!isChecked);
										snapData.setLiked(isChecked ? false
												: true);
										long likeCount = snapData
												.getCount_like_total();
										long pvCount = snapData
												.getCount_pageview_total();
										likeCountText.setText(String
												.valueOf(likeCount));
										pvCountText.setText(String
												.valueOf(pvCount));
									}
								}
								@Override
								public void onLoad(String url, BaseCacheModel model) {
									// Only a non-null model with status "OK" counts as success; it
									// raises the need_to_refresh_styling_like setting and redraws
									// the counts from the model.
									if (model != null && "OK".equals(model.getStatus())){
										Log.d(TAG, "like updated");
										mSetting.setBoolean(
												"need_to_refresh_styling_like",
												true);
										long likeCount = snapData.getCount_like_total();
										long pvCount = snapData.getCount_pageview_total();
										if (snapData.isLike()) {
											likeCountText.setText(String
													.valueOf(1 + likeCount));
										} else {
											likeCountText.setText(String
													.valueOf(likeCount));
										}
										pvCountText.setText(String
												.valueOf(pvCount));
									} else {
										// Any other reply turns the model's like flag back and
										// shows the raw stored total.
										snapData.setLike(isChecked ? false
												: true);
										long likeCount = snapData.getCount_like_total();
										long pvCount = snapData.getCount_pageview_total();
										likeCountText.setText(String
												.valueOf(likeCount));
										pvCountText.setText(String
												.valueOf(pvCount));
									}
								}

							});

				}
			});

			/*
			 * Like数・PV数を設定
			 */
			long likeCount = modeldata.getCount_like_total();
			long pvCount = modeldata.getCount_pageview_total();

			// Boolean.TRUE.equals treats a null like state as not liked, so a total of 5 with
			// unknown state shows 5.
			if (Boolean.TRUE.equals(modeldata.isLike())) {
				likeCountText.setText(String.valueOf(1 + likeCount));
			} else {
				likeCountText.setText(String.valueOf(likeCount));
			}
			pvCountText.setText(String.valueOf(pvCount));


			/*
			 * 「スライド」ボタンを設定
			 */
			buttonSlide.setOnClickListener(mDetailOnClickListener);

			// Shared by the main images and the overlay: a non-null view forwards the click to the
			// slide button's handler, which finds this page's ViewHolder through the button's tag;
			// a null view only marks the slide as open.
			final View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v != null) {
						mDetailOnClickListener.onClick(buttonSlide);
					} else {
						mSlideOpen = true;
					}
				}
			};

			SlidingDrawer slidingDrawer = (SlidingDrawer) root.findViewById(R.id.slidingdrawer);
			// The overlay receives the page root and the listener above; its bitmap is supplied
			// later by the image load for slot 0.
			final SnapOverlay stylingOverlay = new SnapOverlay(getActivity(), root, listener);
			stylingOverlay.setDetailFragment(mFragment);
			ViewGroup groupSlidingHandle = (ViewGroup) root.findViewById(R.id.handle);
			/*
			 * メインビューの設定
			 */
			final ImageView[] imageViews = new ImageView[3];
			// Every main image opens or closes the detail overlay through the shared listener.
			for (int i = 0; i < MAIN_IMAGE_IDS.length; i++) {
				imageViews[i] = (ImageView) root.findViewById(MAIN_IMAGE_IDS[i]);
				imageViews[i].setOnClickListener(listener);
			}

			/*
			 * サムネイルの設定
			 */
			final ImageView[] thumbnailViews = new ImageView[3];
			for (int i = 0; i < THUMBNAIL_IMAGE_IDS.length; i++) {
				thumbnailViews[i] = (ImageView) root.findViewById(THUMBNAIL_IMAGE_IDS[i]);
				final int index = i;
				// A thumbnail click shows only the main image with the same index and sets the
				// other two to GONE.
				thumbnailViews[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						for (int j = 0; j < imageViews.length; j++) {
							imageViews[j].setVisibility(j == index ? View.VISIBLE : View.GONE);
						}
					}
				});
			}


            // Requested for image slots beyond the number of images the snap has.
            final String[] placeholderImageURLS = new String[]{
                    "http://img2.example/img/post/fa0a0540-237e-48ab-a05f-d7268bf6701a/c124a6480ab3ca72167f8902bc3a0bc0.jpg",
                    "http://img2.example/img/post/fa0a0540-237e-48ab-a05f-d7268bf6701a/c124a6480ab3ca72167f8902bc3a0bc0.jpg",
                    "http://img2.example/img/post/59a5b889-d87a-4fbc-8f13-12bd58a9996b/35e7877767a913a57c213569cfd8d81f.jpg"
            };


            /*
             * 画像設定ループ
             */
			try {
				// Any exception in this loop, for example from a null image list, is logged and
				// stops the remaining slots from being requested.
				ArrayList<ImageData> imageDataList = modeldata.getImages();
				for (int i = 0; i < imageViews.length; i++) {
					String baseimage;
					// With two images, slots 0 and 1 use the snap's URLs, while slot 2 hides its
					// thumbnail and loads the fixed address for that slot.
					if (imageDataList.size() > i){
						baseimage = modeldata.getImages().get(i).getUrl();
					} else{
						thumbnailViews[i].setVisibility(View.GONE);
						baseimage = placeholderImageURLS[i];
					}
					final String requestimage;
					// Devices below Honeycomb request the thumbnail-size image; newer ones request
					// the default size.
					if (Build.VERSION_CODES.HONEYCOMB > Build.VERSION.SDK_INT){
						requestimage = S3ImageUrl.changeToThumbImage(baseimage);
					} else{
						requestimage = S3ImageUrl.changeToDefaultImage(baseimage);
					}
					// Both views show the nonimage drawable until the download arrives.
					imageViews[i].setImageResource(R.drawable.nonimage);
					thumbnailViews[i].setImageResource(R.drawable.nonimage);
					final int index = i;
					// No target view is passed; the listener puts the bitmap into both the main
					// view and the thumbnail of the same slot itself.
					mHICM.request(
							requestimage,
							null,
							R.anim.image_faidin,
							new HttpImageCacheManager.OnLoadImageListener() {
								@Override
								public boolean onLoadImage(Bitmap bitmap, boolean cache,
										String url, ImageView vi, View progress,
										Animation animation) {
									Log.d("Images", "loading image into view '" + imageViews[index].getTag() + "': " +
											url);
									// Only the first image becomes the overlay's snap bitmap.
									if (index == 0){
										stylingOverlay.setSnapBitmap(bitmap);
									}
									imageViews[index].setImageBitmap(bitmap);
									thumbnailViews[index].setImageBitmap(bitmap);

									return false;
								}

								@Override
								public boolean onFailDownload(String url, ImageView vi,
										View progress, Animation animation) {
									return false;
								}
							});
				}
			}catch (Exception e) {
				Log.e(TAG, "項目がありません。", e);
			}

			/*
			 * ブランドロゴファイルを設置
			 */
			ImageView lg = (ImageView) root.findViewById(R.id.detail_brand_image_logo);
			// Only the first brand is used for the logo and, below, for the title.
			BrandData brandData = null;
			if (modeldata.getBrands() != null && modeldata.getBrands().size() > 0){
				brandData = modeldata.getBrands().get(0);
			}
			try {
				lg.setImageResource(R.drawable.nonimage);
				// The logo is requested only when the first brand returns image data for index 3;
				// otherwise the nonimage drawable stays.
				if (brandData != null && brandData.getImageData(3) != null) {
					final String url = S3ImageUrl.changeToThumbImage(
							brandData.getImageData(3).getUrl());
					mHICM.request(url, lg, R.anim.image_faidin);
				}
			} catch (Exception e) {
				Log.e(TAG, "項目がありません。", e);
			}

			TextView dt = (TextView) root.findViewById(R.id.detail_update_text);
			TextView sn = (TextView) root.findViewById(R.id.detail_shop_name);
			// Without a publish date the date text keeps its layout value; the shop name shows the
			// snap title.
			if (modeldata != null) {
				Date date = modeldata.getPublicAtInDate();
				if (date != null) {
					String f = mFormat.format(date) + " UP";
					dt.setText(f);
				}
				sn.setText(modeldata.getTitle());
			}

			// The holder is tagged on the slide button so mDetailOnClickListener can reach the
			// page's views from the clicked view alone.
			ViewHolder viewHolder = new ViewHolder(buttonSlide, slidingDrawer, stylingOverlay,
					groupSlidingHandle, buttonLike, likeCountText, lg, imageViews, thumbnailViews);
			buttonSlide.setTag(viewHolder);

			// mViewHolders is null after onDestroyView, so pages built then are not registered.
			if (mViewHolders != null){
				mViewHolders.put(position, viewHolder);
			}

			// Only the selected page restores an open overlay and writes the header title.
			if (mPosition == position){
				if (mSlideOpen){
					switchDetailOverlay(viewHolder);
				}
				if (modeldata.getBrands() != null && modeldata.getBrands().size() > 0){
					mTitle.setText(modeldata.getBrands().get(0).getName());
				}else{
					mTitle.setText(getString(R.string.title_styling));
				}
			}
			// The page is attached before the like-info request so the views it updates are in the
			// pager.
			pager.addView(root, 0);
			// Fetches the like state only when the snap does not have one yet.
			requestLikeInfo(buttonLike, likeCountText, modeldata);
			return root;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page and clears its holder, dropping listeners and image drawables for
			// that position.
			container.removeView((View) object);
			if (mViewHolders != null){
				ViewHolder viewHolder = mViewHolders.remove(position);
				if (viewHolder != null){
					viewHolder.clear();
				}
			}
		}

		@Override
		public int getCount() {
			// Zero when the list is null, so the pager shows no pages.
			return mList != null ? mList.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page root as its key object, so equality with the view
			// identifies the page.
			return view.equals((View) object);
		}
	}


	/**
	 * Holds the views of one page so code outside instantiateItem can switch its overlay and
	 * refresh its like state by position.
	 */
	public class ViewHolder {
		public ToggleButton button;
		public SlidingDrawer slidingDrawer;
		public SnapOverlay stylingOverlay;
		public ViewGroup groupSlidingHandle;
		public ToggleButton buttonLike;
		public TextView countLikeView;
		public ImageView brandLogo;
		public ImageView[] imageViews;
		public ImageView[] thumbnailViews;

		public ViewHolder(ToggleButton button, SlidingDrawer slidingDrawer,
						  SnapOverlay stylingOverlay, ViewGroup groupSlidingHandle,
						  ToggleButton buttonLike, TextView countLikeView,
						  ImageView brandLogo,
						  ImageView[] imageViews, ImageView[] thumbnailViews){
			this.button = button;
			this.slidingDrawer = slidingDrawer;
			this.stylingOverlay = stylingOverlay;
			this.groupSlidingHandle = groupSlidingHandle;
			this.buttonLike = buttonLike;
			this.countLikeView = countLikeView;
			this.brandLogo = brandLogo;
			this.imageViews = imageViews;
			this.thumbnailViews = thumbnailViews;
		}

		/**
		 * Only called after the holder has left mViewHolders, so holders still in the map keep all
		 * their fields; the image arrays are assumed non-null, as instantiateItem always supplies
		 * them.
		 */
		public void clear(){
			if (button != null){
				button.setOnClickListener(null);
				button = null;
			}
			if (buttonLike != null){
				buttonLike.setOnCheckedChangeListener(null);
				buttonLike = null;
			}
			if (countLikeView != null){
				countLikeView = null;
			}
			groupSlidingHandle = null;
			slidingDrawer = null;
			stylingOverlay = null;
			if (brandLogo != null){
				brandLogo.setImageDrawable(null);
				brandLogo = null;
			}
			for (ImageView imageView : this.imageViews){
				imageView.setImageDrawable(null);
			}
			for (ImageView thumbnailView : this.thumbnailViews){
				thumbnailView.setImageDrawable(null);
			}

		}
	}

	/**
	 * スナップデータとのバインディングを格納するHashMap。
	 */
	private HashMap<Integer, ViewHolder> mViewHolders;

	/**
	 * スナップデータ再取得の先 URL を格納する為のメンバー
	 */
	private RequestUrlUtil mRequestURL;

	/**
	 * Page size for pull-up loading, read from EXTRAS_LIMIT_REQUEST with a default of 20.
	 */
	private int mLimitRquest;
	/**
	 * GETした結果が終端に達しているかどうかを格納するメンバー。
	 * この変数が true ならば、これ以上画面下までスワイプしてもデータ取得は行われない。
	 */
	private boolean mEndOfFile;

	/**
	 * Snap on the selected page; requestLikeInfo updates the views only while its snap is still
	 * this one.
	 */
	private SnapData mCurrentSnapData;

	/**
	 * Null after onDestroyView; the list listeners check it so a late response skips the UI
	 * updates.
	 */
	private PullToRefreshViewPager mViewPager;
	/**
	 * リストの最初にデータがないかもしれない為その記録。
	 */
	private int mPositionOfStartOfHavingData;

	/**
	 * Built in setupListeners at the end of onCreateView and used by onResume and the pull-up
	 * handler, which both run after that.
	 */
	private FailOverOnLoadListener<SnapListModel> mSnapPagerListener;

	private void setupListeners() {
		mSnapPagerListener = new FailOverOnLoadListener<SnapListModel>(
				getActivity(), mClient) {
			@Override
			public void onFailAccess(String url, String message,
					int httpResponseCode, boolean isPostAccess) {
				super.onFailAccess(url, message, httpResponseCode,
						isPostAccess);
				// Even on failure the loading view is hidden and the empty view reflects the
				// current adapter contents.
				if (mViewPager != null) {
					mGroupLoading.setVisibility(View.GONE);
					mGroupBody.setVisibility(View.VISIBLE);
					if (adapterIsEmpty()) {
						mGroupEmpty.setVisibility(View.VISIBLE);
					} else {
						mGroupEmpty.setVisibility(View.GONE);
					}
					mViewPager.onRefreshComplete();
				}
			}

			@Override
			public void onLoad(String url, SnapListModel model) {
				Log.d(TAG, "onLoad()");
				// Items are appended in server order after those already held.
				ArrayList<SnapData> list = model.getData();

				for (SnapData s : list) {
					mAdapter.add(s);
				}
				// A first page loaded into an empty adapter gets no onPageSelected.
				if (mCurrentSnapData == null && mViewPager != null && !adapterIsEmpty()) {
					mPosition = mViewPager.getRefreshableView().getCurrentItem();
					mCurrentSnapData = mAdapter.getItemAtPosition(mPosition);
				}
				mAdapter.notifyDataSetChanged();
				if (mViewPager != null) {
					mGroupLoading.setVisibility(View.GONE);
					mGroupBody.setVisibility(View.VISIBLE);

					if (adapterIsEmpty()) {
						mGroupEmpty.setVisibility(View.VISIBLE);
					} else {
						mGroupEmpty.setVisibility(View.GONE);
					}
					mViewPager.onRefreshComplete();
				}
			}
		};
	}

	/**
	 * Adpaterが空か確認。
	 */
	private boolean adapterIsEmpty() {
		return mAdapter.getCount() == 0;
	}

	/**
	 * Does nothing while the drawer is moving. An open drawer has its overlay hidden and is closed
	 * by a click on its handle; a closed one shows the overlay for mCurrentSnapData and is opened
	 * the same way. mSlideOpen records the result so pages built later reopen it.
	 */
	private void switchDetailOverlay(ViewHolder vh){
		if (!vh.slidingDrawer.isMoving()){
			if (vh.slidingDrawer.isOpened()){
				vh.stylingOverlay.hide();
				vh.groupSlidingHandle.performClick();
				vh.button.setVisibility(View.VISIBLE);
				mSlideOpen = false;
			} else{
				vh.stylingOverlay.show(mCurrentSnapData);
				vh.groupSlidingHandle.performClick();
				vh.button.setVisibility(View.VISIBLE);
				mSlideOpen = true;
			}
		}
	}

	/**
	 * Expects a ViewHolder as the clicked view's tag; only the slide buttons get one.
	 */
	private View.OnClickListener mDetailOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ViewHolder viewHolder = (ViewHolder)v.getTag();
			switchDetailOverlay(viewHolder);
		}
	};

	/**
	 * 現在の次の読み込み時のstartの場所をとってくる.
	 */
	private int getCurrentStart() {
		// Start index in the full list for the next page: with an offset of 40 and 20 loaded items
		// the next request starts at 60.
		return mPositionOfStartOfHavingData + mAdapter.getCount();
	}

	private void requestLikeInfo(final ToggleButton buttonLike, final TextView likeCountText,
								 final SnapListModel.SnapData currentSnapData) {
		// The button stays disabled until the reply arrives, or until onPageSelected enables it
		// for the selected page.
		if (currentSnapData.isLike() == null){
			buttonLike.setEnabled(false);
			String url = AppConfig.getURLSnapDetailBaseForGET();
			url += currentSnapData.getId();
			url += "?with=like";
			// Asks for the snap detail with its like state; the GET bypasses the cache so the
			// state is current.
			mClient.requestCachelessGet(url, SnapDetailModel.class,
					new FailOverOnLoadListener<SnapDetailModel>(getActivity(),
							mClient) {
						@Override
						public void onLoad(String url, SnapDetailModel model) {
							Log.d(TAG, "onLoad()");
							SnapData s = model.getData();
							// The result is copied into the shared snap object, so later redraws
							// from the model see it.
							currentSnapData.setLike(s.isLike());
							currentSnapData.setCount_like_total(s.getCount_like_total());
							// Views are updated only if this snap is still the selected one; other
							// pages pick up the copied state in onPageSelected.
							if (currentSnapData == mCurrentSnapData){
								buttonLike.setEnabled(true);
								buttonLike.setChecked((s.isLike()!=null)?s.isLike():false);
								if(Boolean.TRUE.equals(s.isLike())) {
									likeCountText.setText(String.valueOf(s.getCount_like_total() + 1));
								} else {
									likeCountText.setText(String.valueOf(s.getCount_like_total()));
								}
							}
						}
					});
		}
	}

	private static final String TAG = "SnapDetailFragment";

	/**
	 * Whether the detail overlay is open; it carries across pages through instantiateItem and is
	 * cleared when the user swipes away.
	 */
	private boolean mSlideOpen;

	public SnapListModel.SnapData getCurrentSnapData(){
		return mCurrentSnapData;
	}

	/**
	 * The host activity is cast to TopActivity, so another host would throw ClassCastException in
	 * onCreate.
	 */
	private TopActivity mTopActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPositionOfStartOfHavingData = 0;

		mFragment = this;

		mTopActivity = (TopActivity) getActivity();
		mClient = JsonCacheManagerBuilder.build(getActivity());
		mHICM = new HttpImageCacheManager(getActivity());
		mSetting = new AppSettingManager(getActivity());
		mAdapter = new SwipePhotoAdapter<SnapData>(
				getActivity(), R.layout.pager_styling_photo, mHICM);
		// The format uses the device's default locale.
		mFormat = new SimpleDateFormat(getActivity().getResources().getString(
				R.string.format_date));

		Bundle bundle = getArguments();
		if (bundle != null) {
			Log.d(TAG, "has list");
			Log.d(TAG, "snaps:" + (ActivityBridgeData.snaps != null));
			// The list handed over through ActivityBridgeData is copied into the adapter and then
			// cleared, so it is consumed once only. A null list there leaves the adapter
			// empty.
			mSnaps = ActivityBridgeData.snaps;
			// The bridge list is copied into the adapter and then cleared, so it is consumed once;
			// a null list leaves the adapter empty.
			if (mSnaps != null) {
				ArrayList<SnapData> snaps =
						new ArrayList<SnapData>(mSnaps);
				mAdapter.addAll(snaps);
				mAdapter.notifyDataSetChanged();
			}
			ActivityBridgeData.snaps = null;

			// Offset of the adapter's first item within the full list; getCurrentStart adds it to
			// the adapter count.
			mPositionOfStartOfHavingData = bundle
					.getInt(EXTRAS_POSITION_OF_START_OF_HAVING_DATA, 0);
			mPosition = bundle.getInt(EXTRAS_CURRENT_POSITION, 0);

			mModeString = bundle.getString(EXTRA_MODE);
			if (MODE_FOLLOW.equals(mModeString)) {
				mMode = Mode.FOLLOW;
			} else if (MODE_ALL.equals(mModeString)) {
				mMode = Mode.ALL;
			} else if (MODE_LIKE.equals(mModeString)) {
				mMode = Mode.LIKE;
			} else if (MODE_SEARCH.equals(mModeString)) {
				mMode = Mode.SEARCH;
				mSearchCriteria = bundle.getString(EXTRA_SEARCH);
			}

			mRequestURL = new RequestUrlUtil();
			mRequestURL.setGetUrl(bundle.getString(EXTRAS_GET_URL));
			// Without the argument the page size is 20.
			mLimitRquest = bundle.getInt(EXTRAS_LIMIT_REQUEST, 20);
			// Without the argument the list counts as ended, so pull-up never loads more.
			mEndOfFile = bundle.getBoolean(EXTRAS_END_OF_FILE, true);
		} else {
			Log.d(TAG, "no list");
			// With no arguments mRequestURL stays null, so pull-up loads nothing and onResume
			// fetches the first page.
			mPositionOfStartOfHavingData = 0;

			mCurrentSnapData = null;
		}

		// Replaces the calling thread's StrictMode policy with one that permits every operation,
		// so no thread policy violation is reported on it afterwards.
		final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_snap_detail, container, false);

		// The menu button asks the host, cast to EFBaseActivity, to open the side menu.
		View titlebutton = view.findViewById(R.id.header_button_menu);
		titlebutton.setVisibility(View.VISIBLE);
		titlebutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EFBaseActivity act = (EFBaseActivity) getActivity();
				act.sideMenuOpen(v);
			}
		});


        mGroupLoading = (ViewGroup) view.findViewById(R.id.group_loading);
        mGroupBody = (ViewGroup) view.findViewById(R.id.group_body);
        mGroupEmpty = (ViewGroup) view.findViewById(R.id.body_empty);
        mTitle = (TextView) view.findViewById(R.id.header_text_title);
        mTitle.setVisibility(View.VISIBLE);
        View button = view.findViewById(R.id.header_button_back);
        button.setVisibility(View.VISIBLE);
        // Back pops the fragment back stack.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager manager = getActivity().getSupportFragmentManager();
                manager.popBackStack();
            }
        });


		// A new map is made for each view, so holders from a destroyed view are never reused.
		mViewHolders = new HashMap<Integer, ViewHolder>();

		mViewPager = (PullToRefreshViewPager) view.findViewById(R.id.fragment_snap_detail_viewpager);
		mViewPager.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ViewPager>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ViewPager> refreshView) {
				Log.d(TAG, "onPullDownToRefresh()");
				// Pull-down only ends the refresh at once; it loads nothing.
				mViewPager.onRefreshComplete();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ViewPager> refreshView) {
				Log.d(TAG, "onPullUpToRefresh");
				//スナップ一覧がEOFではない場合のみ追加読み込み
				if (mRequestURL == null || mEndOfFile){
					mGroupLoading.setVisibility(View.GONE);
					mGroupBody.setVisibility(View.VISIBLE);
					mViewPager.onRefreshComplete();
					return;
				}
				// With an offset of 0, 20 loaded items and a limit of 20, the request asks for
				// start 20 and limit 20.
				mRequestURL.putParam("start", getCurrentStart());
				mRequestURL.putParam("limit", mLimitRquest);
				mClient.requestGet(mRequestURL.getGetUrl(),
						SnapListModel.class, mSnapPagerListener);
			}
		});

		mViewPager.getRefreshableView().setAdapter(mAdapter);
		mViewPager.getRefreshableView().setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
			@Override
			public void onPageSelected(int position) {
				// The selected snap is set first because both log calls below read its id.
				mCurrentSnapData = mAdapter.getItemAtPosition(position);
				mPosition = position;

				// 送信ログ
				EverforthSendLog.getInstance().sendView(getActivity(),
                        	SendLogModelBuilder.getPageViewLogModel(
                        	SLConst.UAConst.Kind.PAGEVIEW,
                        	SLConst.UAConst.MediaContext.SNAP_DETAIL,
                        	SLConst.UAConst.TriggerOperation.SLIDE,
                        	SLConst.UAConst.Resouce.SNAP, mCurrentSnapData.getId()));

				// GoogleAnalyticsイベントログ
				EverforthSendLog.getInstance().sendGoogleAnalyticsEvent(
						SendLogModelBuilder.getActionLogModel(SLConst.UAConst.Kind.SWIPE,
								SLConst.UAConst.MediaContext.SNAP_DETAIL,
								SLConst.UAConst.Resouce.SNAP, mCurrentSnapData.getId()));

				if (mViewPager != null){
					// Leaving a page with its drawer open hides the overlay and closes the drawer
					// there; every change of page also resets mSlideOpen.
					ViewHolder vh = mViewHolders.get(mOffSetPosition);
					if (mOffSetPosition != position){
						if (vh != null){
							if (vh.slidingDrawer != null && vh.slidingDrawer.isOpened()){
								if (vh.stylingOverlay != null) {
									vh.stylingOverlay.hide();
								}
								if (vh.groupSlidingHandle != null) {
									vh.groupSlidingHandle.performClick();
								}
								if (vh.button != null) {
									vh.button.setVisibility(View.VISIBLE);
								}
							}
						}
						mSlideOpen = false;
					}
					mOffSetPosition = position;

					// The new page's like button and count are redrawn from the model, and the
					// button is enabled again after a pending requestLikeInfo disabled it.
					vh = mViewHolders.get(position);
					if (vh != null){
						vh.buttonLike.setChecked((mCurrentSnapData.isLike()!=null)?
								mCurrentSnapData.isLike():false);
						vh.buttonLike.setEnabled(true);
						if(Boolean.TRUE.equals(mCurrentSnapData.isLike())) {
							vh.countLikeView.setText(String.valueOf(mCurrentSnapData.getCount_like_total() + 1));
						} else {
							vh.countLikeView.setText(String.valueOf(mCurrentSnapData.getCount_like_total()));
						}
					}

					if (mCurrentSnapData.getBrands() != null
							&& mCurrentSnapData.getBrands().size() > 0){
						mTitle.setText(mCurrentSnapData.getBrands().get(0).getName());
					}else{
						mTitle.setText(getString(R.string.title_styling));
					}
				}
			}
		});
		// No current snap is chosen when the position lies beyond the loaded items; onLoad fills
		// it once data arrives.
		mCurrentSnapData = mPosition < mAdapter.getCount()
				? mAdapter.getItemAtPosition(mPosition) : null;
		mViewPager.getRefreshableView().setCurrentItem(mPosition);
		// Created last because it needs mClient from onCreate and the views found above.
		setupListeners();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mViewPager != null){
			// The adapter is detached but kept with the fragment, so a recreated view shows the
			// same items again.
			mViewPager.getRefreshableView().setAdapter(null);
			mViewPager = null;
		}
		mGroupBody = null;
		mGroupEmpty = null;
		mGroupLoading = null;
		// onCreateView recomputes the current snap from mPosition when the view is recreated.
		mCurrentSnapData = null;
		if (mViewHolders != null){
			mViewHolders.clear();
			mViewHolders = null;
		}

	}

	@Override
	public void onStart(){
		// The tab menu is hidden while this fragment is started and shown again in onStop.
		super.onStart();
        ((EFBaseActivity)getActivity()).setVisibleTabMenuWithAnim(false);
	}

	@Override
	public void onStop(){
		super.onStop();
        ((EFBaseActivity)getActivity()).setVisibleTabMenuWithAnim(true);
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d(TAG, "onResume()");

		// 送信ログ
		if (mCurrentSnapData != null) {
			EverforthSendLog.getInstance().sendView(getActivity(),
					SendLogModelBuilder.getPageViewLogModel(
							SLConst.UAConst.Kind.PAGEVIEW,
							SLConst.UAConst.MediaContext.SNAP_DETAIL,
							SLConst.UAConst.TriggerOperation.SELECTION,
							SLConst.UAConst.Resouce.SNAP, mCurrentSnapData.getId()));
		}


		// An empty adapter in any mode except LIKE fetches the all-snaps list from
		// getCurrentStart() with a fixed limit of 20; otherwise the body is shown without a
		// request.
		if (adapterIsEmpty() && Mode.LIKE != mMode) {
			String url = AppConfig.getURLSnapsForGET();
			url+="?start=" + getCurrentStart() + "&limit=20";
			mClient.requestGet(url, SnapListModel.class, mSnapPagerListener);
		}else {
			mGroupLoading.setVisibility(View.GONE);
			mGroupBody.setVisibility(View.VISIBLE);
		}
	}
}
