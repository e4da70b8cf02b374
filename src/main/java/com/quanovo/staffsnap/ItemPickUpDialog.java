/*
 * Shows a full-screen, transparent dialog for one ContentData item, with its title, its first
 * image and its HTML body in a WebView. showMessage passes the item through the static
 * contentData. onCreateDialog moves it into the instance and clears the static. The image stays
 * hidden until both the bitmap has loaded and the WebView has finished its page, and whichever
 * event comes second reveals it. A link tapped in the HTML opens in an InAppBrowzerFragment
 * through the host TopActivity and closes the dialog.
 */
package com.quanovo.staffsnap;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.HttpImageCacheManager.OnLoadImageListener;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.S3ImageUrl;
import com.quanovo.libv2.view.InBoxImageView;
import com.quanovo.staffsnap.model.ContentData;
import com.quanovo.staffsnap.model.ImageData;

import java.util.ArrayList;

public class ItemPickUpDialog extends DialogFragment {

	/**
	 * Static hand-off slot between showMessage and onCreateDialog; a second showMessage call
	 * before the first dialog is built overwrites the pending item.
	 */
	public static ContentData contentData = null; 
	private ContentData mPickUpData ;

	/**
	 * Set by the image callback and by onPageFinished; the image is shown only once both flags are
	 * true, in either order.
	 */
	private boolean mLoadImageView;
	private boolean mLoadWebView;
	private AppSettingManager mSetting;
	private ImageView mImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system after the static was taken, the dialog has no data to show, so
        // it closes instead of showing.
        if (contentData == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		mSetting = new AppSettingManager(getActivity());
        // Taking the item and clearing the static here is what makes onCreate see null when the
        // system later recreates the fragment.
        mPickUpData = contentData;
        contentData = null;
        Dialog dialog = new Dialog(getActivity());
        // requestFeature has to run before setContentView below, or the window throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // Clearing the dim-behind bit keeps the screen behind the transparent dialog from being
        // darkened.
        dialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		dialog.setContentView(R.layout.dialog_item_pickup);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        ImageButton mBtBack = (ImageButton) dialog.findViewById(R.id.dialog_button_back);
        mBtBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

        setData(dialog);

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void setData(Dialog view){
    	// With a null title the layout's own text is left in place.
    	if (mPickUpData.getTitle() != null){
    		((TextView) view.findViewById(R.id.dialog_item_pickup_title)).setText(mPickUpData.getTitle());
    	}

		mImageView = (ImageView) view.findViewById(R.id.dialog_item_pickup_image_thrumb);
		// Kept hidden until both the image and the page have loaded; a missing or failed image
		// leaves it hidden for good.
		mImageView.setVisibility(View.GONE);
		setImage(mImageView);
        setDetailWebView((WebView)view.findViewById(R.id.dialog_item_pickup_webview));
    }

	private void setImage(ImageView image) {
		HttpImageCacheManager httpICM = new HttpImageCacheManager(getActivity());
		ArrayList<ImageData> images = mPickUpData.getImages();
		// A request is made only for a first image with a non-null URL; otherwise nothing loads.
		if (images != null && images!=null && images.size()>0 && images.get(0).getUrl() != null){
			
			String url = images.get(0).getUrl();
			url = S3ImageUrl.changeToDefaultImage(url);
			httpICM.request(url, image, R.anim.image_faidin, new OnLoadImageListener() {
				@Override
				public boolean onLoadImage(Bitmap bitmap, boolean cache, String url, ImageView vi, View progress, Animation animation) {

					if (bitmap != null){
						int width = bitmap.getWidth();
						int height = bitmap.getHeight();
						// Aspect ratio for the InBoxImageView, e.g. 800x600 gives 1.333; the cast
						// requires the layout's image view to be that type.
						float ratio = (float)width / (float)height;
						if (vi!=null){
							((InBoxImageView) vi).setWidthDivHeightRatio(ratio);
							vi.setImageBitmap(bitmap);
						}
						mLoadImageView = true;
						// If the page has not finished yet, onPageFinished reveals the image
						// instead.
						if (mLoadWebView){
							vi.setVisibility(View.VISIBLE);
						}
					}
					return true;
				}
				@Override
				public boolean onFailDownload(String url, ImageView vi, View progress, Animation animation) {
					return false;
				}});
		}
	}

	private void setDetailWebView(WebView webView) {
		
		webView.setVerticalScrollbarOverlay(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Link navigations inside the HTML are not loaded here but handed to an in-app
                // browser fragment; the host activity has to be a TopActivity.
                Fragment fragment = new InAppBrowzerFragment();
                Bundle bundle = new Bundle();
                bundle.putString("title", "");
                bundle.putString("url",url);
                fragment.setArguments(bundle);
                ((TopActivity) getActivity()). showFragment(fragment);
                dismiss();
                // オーバーライドする場合trueを返す
                return true;
            }
			
			@Override
			public void onPageFinished(WebView view, String url) {
				mLoadWebView = true;
				// Counterpart to the check in the image callback, covering the case where the
				// image arrived first.
				if (mLoadImageView){
					mImageView.setVisibility(View.VISIBLE);
				}
			}
        });
        String html = mPickUpData.getContent();
        
        // html取得できなければ処理しない
        if (html != null){
        	mSetting.getString("pref_wrapper_header");
        	mSetting.getString("pref_wrapper_footer");
            // The HTML is loaded with no base URL, as UTF-8 text/html.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            // A transparent page background lets the dialog's transparent window show through.
            webView.setBackgroundColor(Color.TRANSPARENT);
        }
	}

	/**
	 * Pick Up 表示
	 */
	public static void showMessage(FragmentManager manager, ContentData data){
		// A null item shows nothing and leaves the static slot unchanged.
		if (data != null){
			contentData = data;
			ItemPickUpDialog pickUpDialog = new ItemPickUpDialog();
			pickUpDialog.show(manager, "");
		}
	}
}
