/*
 * Builds the slide-in panel for one snap inside a page's SlidingDrawer and fills it each time show
 * is called. The constructor inflates snap_overlay into the drawer content and routes the body,
 * the close button and link taps to the caller's listener. show stores the snap in mSnap and fills
 * in the brand, author, worn items and HTML body; hide collapses the body. The share buttons use
 * mSnap and mSnapBitmap, so they do nothing useful until show and setSnapBitmap have run. A
 * Twitter client kept in ActivityBridgeData.twitter is shared across overlays.
 */
package com.quanovo.staffsnap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.sns.EverforthAndroidTwitterLogin;
import com.quanovo.libv2.sns.TwitterPostDialog;
import com.quanovo.libv2.util.Log;
import com.quanovo.libv2.util.S3ImageUrl;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.model.ProductData;
import com.quanovo.staffsnap.model.SnapListModel;
import com.quanovo.staffsnap.util.ActivityBridgeData;

import java.io.File;
import java.io.FileOutputStream;

import winterwell.jtwitter.Twitter;

/**
 * スナップ詳細のスライド表示(ItemOverlay のスナップ版)。ページの SlidingDrawer の中身に snap_overlay を置き、
 * 本文・ブランド/ショップ・着用アイテムを表示し、Facebook/Twitter へスナップ画像付きでシェアする。
 */
public class SnapOverlay {

	private static final String TAG = "SnapOverlay";

	/** Twitter アプリのキー (プレースホルダ) */
	private static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	private static final String TWITTER_CALLBACK_URL = "ac-staffsnap://twitter";

	private final Activity mActivity;
	/**
	 * Receives body and close-button clicks. It is also called with a null view before a link
	 * opens, so it must accept null.
	 */
	private final View.OnClickListener mListener;
	/**
	 * Source of the HTML header and footer wrapped around the body.
	 */
	private final AppSettingManager mSetting;

	private SnapDetailFragment mDetailFragment;
	private Bitmap mSnapBitmap;
	private SnapListModel.SnapData mSnap;

	private View mGroupBody;
	private TextView mTextBrand;
	private TextView mTextAuthor;
	private ViewGroup mGroupItems;
	private WebView mWebContent;

	/**
	 * detailView はスナップ詳細の1ページ(slidingdrawer を持つ)。
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public SnapOverlay(Activity activity, View detailView, View.OnClickListener listener) {
		mActivity = activity;
		mListener = listener;
		mSetting = new AppSettingManager(activity.getApplicationContext());

		// detailView must hold a SlidingDrawer with id slidingdrawer whose content is a ViewGroup.
		// The overlay is inflated unattached and then added, so it comes after any existing
		// children.
		ViewGroup content = (ViewGroup) ((SlidingDrawer) detailView.findViewById(R.id.slidingdrawer)).getContent();
		View view = LayoutInflater.from(activity).inflate(R.layout.snap_overlay, content, false);
		content.addView(view);

		// ボディ領域と閉じるボタンはドロワーの開閉
		mGroupBody = view.findViewById(R.id.group_detail_body);
		mGroupBody.setClickable(true);
		mGroupBody.setOnClickListener(mListener);
		view.findViewById(R.id.detail_item_button_close).setOnClickListener(mListener);

		mTextBrand = (TextView) view.findViewById(R.id.snap_overlay_text_brand);
		mTextAuthor = (TextView) view.findViewById(R.id.snap_overlay_text_author);
		mGroupItems = (ViewGroup) view.findViewById(R.id.snap_overlay_group_items);

		mWebContent = (WebView) view.findViewById(R.id.detail_item_webview_content);
		mWebContent.setVerticalScrollbarOverlay(true);
		// A fully transparent ARGB value, so whatever is behind the WebView shows through the
		// HTML.
		mWebContent.setBackgroundColor(0x00000000);
		WebSettings ws = mWebContent.getSettings();
		ws.setJavaScriptEnabled(true);
		mWebContent.setWebViewClient(new WebViewClient() {
			// Every link is intercepted: the listener is called, the URL opens in the in-app
			// browser with an empty title, and returning true keeps the WebView from loading the
			// link itself.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 戻った時にスライドを開いたままにする
				mListener.onClick(null);

				Fragment fragment = new InAppBrowzerFragment();
				Bundle bundle = new Bundle();
				bundle.putString("title", "");
				bundle.putString("url", url);
				fragment.setArguments(bundle);
				((EFBaseActivity) mActivity).showFragment(fragment);
				return true;
			}
		});

		view.findViewById(R.id.snap_overlay_button_facebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareFacebook();
			}
		});
		view.findViewById(R.id.snap_overlay_button_twitter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareTwitter();
			}
		});
	}

	public void setDetailFragment(SnapDetailFragment fragment) {
		mDetailFragment = fragment;
	}

	/** シェアする画像(スナップの1枚目) */
	public void setSnapBitmap(Bitmap bitmap) {
		mSnapBitmap = bitmap;
	}

	public void show(SnapListModel.SnapData s) {
		mSnap = s;

		// The first brand name heads the panel; without one, the styling title is shown.
		String brand = s.getBrands() != null && s.getBrands().size() > 0 ? s.getBrands().get(0).getName() : null;
		mTextBrand.setText(brand != null ? brand : mActivity.getString(R.string.title_styling));
		// Shop A and author B give A / B. No shop gives B. No author leaves the shop name, or an
		// empty line if there is no shop either.
		String author = s.getShops() != null && s.getShops().size() > 0 ? s.getShops().get(0).getName() : "";
		if (s.getAuthor_name() != null && !"".equals(s.getAuthor_name())) {
			author = "".equals(author) ? s.getAuthor_name() : author + " / " + s.getAuthor_name();
		}
		mTextAuthor.setText(author);

		// 着用アイテム
		mGroupItems.removeAllViews();
		if (s.getUsing_to() != null) {
			for (ProductData product : s.getUsing_to()) {
				TextView row = new TextView(mActivity);
				// A null name falls back to the title. With brand X, a product Y reads X  Y, with
				// two spaces between.
				String name = product.getName() != null ? product.getName() : product.getTitle();
				if (product.getBrands() != null && product.getBrands().size() > 0) {
					name = product.getBrands().get(0).getName() + "  " + name;
				}
				row.setText(name);
				row.setTextAppearance(mActivity, R.style.ListRowText);
				mGroupItems.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}

		// 本文がなければ概要。ヘッダ・フッタで包む
		String html = s.getContent();
		// Only a null content falls back to the summary. An empty string is kept, then fails the
		// check below, so nothing is loaded.
		if (html == null) {
			html = s.getContent_summary();
		}
		if (html != null && !"".equals(html)) {
			final String header = mSetting.getString("pref_wrapper_header");
			final String footer = mSetting.getString("pref_wrapper_footer");
			// Each side is wrapped only when a value is stored; a null leaves that side as it is.
			if (header != null) {
				html = header + html;
			}
			if (footer != null) {
				html = html + footer;
			}
			// With a null base URL the markup is loaded as data, and any links in it go through
			// shouldOverrideUrlLoading above.
			mWebContent.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		}

		mGroupBody.setVisibility(View.VISIBLE);
	}

	public void hide() {
		mGroupBody.setVisibility(View.GONE);
	}

	/** シェアの初期文言: ブランド名とタイトル */
	private String shareText() {
		// Brand X with title Y gives X Y, and with no title just X. The brand is read from the
		// label, so this depends on show having run.
		return mTextBrand.getText() + (mSnap.getTitle() != null ? " " + mSnap.getTitle() : "");
	}

	private void shareFacebook() {
		if (mSnap == null) {
			return;
		}
		// The dialog is built on the snap share layout's ids, and its image is given as a URL from
		// the snap's first image, not taken from mSnapBitmap.
		FacebookPostDialog dialog = new FacebookPostDialog(mActivity, FacebookPostDialog.Mode.PHOTO)
				.setDialogIds(R.layout.dialog_snap_share, R.id.dialog_snap_share_title, R.id.dialog_snap_share_edit,
						R.id.dialog_snap_share_back, R.id.dialog_snap_share_submit, R.id.dialog_snap_share_link,
						R.id.dialog_snap_share_photo, R.id.dialog_snap_share_progress)
				.setInitialText(shareText());
		// 画像はスナップの1枚目(詳細で読み込み済みのもの)
		if (mSnap.getImages() != null && mSnap.getImages().size() > 0) {
			dialog.setImage(S3ImageUrl.changeToDefaultImage(mSnap.getImages().get(0).getUrl()));
		}
		dialog.show();
	}

	private void shareTwitter() {
		if (mSnap == null) {
			return;
		}
		// A client from an earlier login in any overlay is reused without logging in again.
		if (ActivityBridgeData.twitter != null) {
			showTwitterDialog();
			return;
		}
		// 保存済みのトークンがあればそのまま、なければ認証画面を開く
		new EverforthAndroidTwitterLogin(mActivity, TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET, TWITTER_CALLBACK_URL) {
			@Override
			protected void onSuccess(Twitter jtwitter) {
				// Stored in the shared slot before the dialog opens, so showTwitterDialog and
				// later shares find it there.
				ActivityBridgeData.twitter = jtwitter;
				showTwitterDialog();
			}

			@Override
			protected void onFail(Exception e) {
				// A failed login is only logged; no dialog appears.
				Log.e(TAG, "twitter login failed", e);
			}
		}.openSession();
	}

	private void showTwitterDialog() {
		TwitterPostDialog dialog = new TwitterPostDialog(mActivity)
				.setDialogIds(R.layout.dialog_snap_share, R.id.dialog_snap_share_title, R.id.dialog_snap_share_edit,
						R.id.dialog_snap_share_counter, R.id.dialog_snap_share_back, R.id.dialog_snap_share_submit)
				.setInitialText(shareText())
				.setTwitterClient(ActivityBridgeData.twitter);
		// スナップ画像をファイルにして添付
		if (mSnapBitmap != null) {
			// Every share overwrites the same cache file, written as a JPEG at quality 90.
			File file = new File(mActivity.getCacheDir(), "snap_share.jpg");
			try {
				FileOutputStream out = new FileOutputStream(file);
				mSnapBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				dialog.setFile(file);
			} catch (Exception e) {
				Log.e(TAG, "snap image not saved", e);
			}
		}
		dialog.show();
	}
}
