/*
 * Drives an item detail overlay made of a loading area, a body, a dummy body, a close button and a
 * web view that shows the item's HTML. All clickable parts report taps to the one listener passed
 * in. A link tapped in the web view also calls that listener, with a null view, and then opens the
 * link in an in-app browser fragment. show, showLoading, showDetail and hide switch which area is
 * visible; the root view must contain every view that init looks up.
 */
package com.quanovo.staffsnap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.view.ObservableWebView;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.model.ItemListModel;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;

import java.text.SimpleDateFormat;

public class ItemOverlay {

  private static final String TAG = "MemuDialog";

  private ViewGroup mGroupBody;
  private ViewGroup mGroupBody_d;
  private ViewGroup mGroupLoading;

  private JsonCacheManager mClient;

  private HttpImageCacheManager mHICM;

  private AppSettingManager mSetting;

  private ImageButton mImageButton;

  private ObservableWebView mWebContent;
  
  private View.OnClickListener mListener;

  private SimpleDateFormat simpleDateFormat;

  private View mView;

  /**
   * Views are looked up in the activity's window decor view.
   */
  public ItemOverlay(Activity activity, View.OnClickListener listener) {
    mView = activity.getWindow().getDecorView();
    this.mListener = listener;

    init(activity);
  }
  
  /**
   * Views are looked up in detailView instead of the window.
   */
  public ItemOverlay(Activity activity, View detailView, View.OnClickListener listener) {
    mView = detailView;
    this.mListener = listener;

    init(activity);
  }

  /**
   * 初期化.
   * 
   * @param activity
   */
  @SuppressLint("SetJavaScriptEnabled")
  private void init(final Activity activity) {
    // The clients and settings are built from the application context rather than the activity.
    mClient = JsonCacheManagerBuilder.build(activity.getApplicationContext());
    mHICM = new HttpImageCacheManager(activity.getApplicationContext());
    mSetting = new AppSettingManager(activity.getApplicationContext());

    simpleDateFormat = new SimpleDateFormat(activity.getResources().getString(R.string.format_datetime));

    // ローディング表示
    mGroupLoading = (ViewGroup) mView.findViewById(R.id.group_detail_loading);
    // ボディ領域
    mGroupBody = (ViewGroup) mView.findViewById(R.id.group_detail_body);
    mGroupBody.setClickable(true);
    mGroupBody.setOnClickListener(mListener);

    // ダミーボディ領域
    mGroupBody_d = (ViewGroup) mView.findViewById(R.id.group_detail_body_dummy);
    // The dummy body sends its taps to the same listener as the body and the close button.
    mGroupBody_d.setOnClickListener(mListener);

    mImageButton = (ImageButton) mView.findViewById(R.id.detail_item_button_close);
    mImageButton.setOnClickListener(mListener);

    mWebContent = (ObservableWebView) mView.findViewById(R.id.detail_item_webview_content);
    mWebContent.setVerticalScrollbarOverlay(true);
    WebSettings ws = mWebContent.getSettings();
    // JavaScript
    ws.setJavaScriptEnabled(true);
    mWebContent.setOnClickListener(mListener);
    mWebContent.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView mView, String url) {
        // The listener receives null as its view here, so it must not rely on its argument.
        mListener.onClick(null);

        Fragment fragment = new InAppBrowzerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", "");
        bundle.putString("url", url);
        fragment.setArguments(bundle);
        ((EFBaseActivity) activity).showFragment(fragment);
        // Returning true stops the web view from loading the link itself.
        return true;
      }
    });
  }

  public void show(ItemListModel.ItemData s) {    
    String html = s.getContent();
    // The summary is used only when the content is null; empty content is kept and then skipped
    // below.
    if (html == null) {
      html = s.getContent_summary();
    }

    // For empty HTML the web view keeps whatever it showed before, yet the body is still made
    // visible.
    if (html != null && !"".equals(html)) {
      final String header = mSetting.getString("pref_wrapper_header");
      final String footer = mSetting.getString("pref_wrapper_footer");
      // The header and footer wrappers come from settings, and either one is skipped when it is
      // absent.
      if (header != null) {
        html = header + html;
      }
      if (footer != null) {
        html = html + footer;
      }
      mWebContent.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
    // A fully transparent background lets the overlay behind show through the web view.
    mWebContent.setBackgroundColor(0x00000000);

    showDetail();
  }

  public void showLoading() {
    mGroupBody.setVisibility(View.GONE);
    mGroupLoading.setVisibility(View.VISIBLE);
  }

  public void showDetail() {
    mGroupBody.setVisibility(View.VISIBLE);
    mGroupLoading.setVisibility(View.GONE);
  }

  public void hide() {
    mGroupBody.setVisibility(View.GONE);
    mGroupLoading.setVisibility(View.GONE);
  }
}
