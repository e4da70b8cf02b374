/*
 * Shows a web page inside the app, with a header title and optional back, forward, reload and
 * open-in-browser buttons. onCreate reads the title, menu flag and URL from the arguments and
 * appends any extra query parameters to the URL. onCreateView sets up the WebView and its buttons,
 * then either loads the URL (logging a page view) or restores the history that onDestroyView
 * saved. The WebViewClient callbacks keep the title, the browser button and the back/forward
 * buttons in step with page loads.
 */
package com.quanovo.staffsnap;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.util.EverforthSendLog;
import com.quanovo.staffsnap.util.SLConst.UAConst;
import com.quanovo.staffsnap.util.SendLogModelBuilder;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;

public class InAppBrowzerFragment extends EFBaseFragment {

	private static final String TAG = "InAppBrowzerFragment";
	
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_SHOW_MENU = "show_menu";
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_APPEND_URL_PARAMS = "extra_append_url_params";
	
	private Handler mHandler = new Handler();
	private TextView mHedaderTitle;
	private WebView mWebView;
	private ImageButton mPrevIButton;
	private ImageButton mNextIButton;
	private ImageButton mReloadIButton;
	private ImageButton mWebButton;
	private String scanId;
	
	private String mTitle;
	private boolean mShowMenu = false;
	private String mURL;
	
	private String mAppendUrlParams;
	
	private boolean isLoading;

	private Bundle mWebState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments mURL stays null and the title stays unset.
		final Bundle bundle = getArguments();
		if (bundle != null) {
			mTitle = bundle.getString(EXTRA_TITLE);
			mShowMenu = bundle.getBoolean(EXTRA_SHOW_MENU, false);
			mURL = bundle.getString(EXTRA_URL);
			mAppendUrlParams = bundle.getString(EXTRA_APPEND_URL_PARAMS);
        }
		
		// Both branches go through setAppendParams; with an empty string it returns the URL
		// unchanged.
		if(mAppendUrlParams != null && !"".equals(mAppendUrlParams)){
			mURL = setAppendParams(mURL, mAppendUrlParams);
		}else{
			mURL = setAppendParams(mURL, "");
		}
		
		Log.d(TAG, "access url:" + mURL);
	}
	
	private String setAppendParams(final String requestUrl, final String params){
		
		StringBuffer resalutUrl = new StringBuffer(requestUrl);
		
		if(params != null && !"".equals(params.toString())){
			
			try {
				URL url = new URL(requestUrl);
				String query = url.getQuery();
				if(query == null || "".equals(query)){
					resalutUrl.append("?" + params);
				}else{
					resalutUrl.append("&" + params);
				}
				
			} catch (MalformedURLException e){
			} catch (Exception e) {
			}
		}

		Log.d("TEST", "url:" + resalutUrl.toString());
		return resalutUrl.toString();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_inapp_browzer,
				container, false);
		
		mHedaderTitle = (TextView) view.findViewById(R.id.header_text_title);
				
		// In menu mode the header back button is hidden and the footer navigation bar is shown.
		// Otherwise the back button pops this fragment off the activity's back stack.
		if (mShowMenu) {
			view.findViewById(R.id.header_button_back).setVisibility(View.GONE);
			view.findViewById(R.id.footer_bottom).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.header_button_back).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							getActivity().getSupportFragmentManager().popBackStack();
						}
					});
		}
		
		mWebView = (WebView) view
				.findViewById(R.id.activity_inappbrowzer_webview);
		mWebView.setVerticalScrollbarOverlay(true);
		
		// Built-in zoom is enabled twice here and then turned off in the block below.
		WebSettings ws = mWebView.getSettings(); 
		ws.setBuiltInZoomControls(true);
		ws.setLoadWithOverviewMode(true);
		ws.setUseWideViewPort(true);
		ws.setJavaScriptEnabled(true);
		ws.setBuiltInZoomControls(true);
		ws.setSupportZoom(true);
		
		// Sets the settings object's private field mBuiltInZoomControls to false through
		// reflection. If anything in that fails, the fallback calls setBuiltInZoomControls(false)
		// instead.
		try {
			final Field nameField = ws.getClass().getDeclaredField("mBuiltInZoomControls");
			nameField.setAccessible(true);
			nameField.set(ws, false);
		} catch (Exception e) {
			e.printStackTrace();
			ws.setBuiltInZoomControls(false);
		}

		// isLoading is true from onPageStarted until onPageFinished.
		isLoading = false;
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				isLoading = true;
				// The open-in-browser button stays disabled while a page loads, so it can't hand
				// off a half-loaded URL.
				mWebButton.setEnabled(false);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				isLoading = false;
				// The page title replaces the title from the arguments only when it is non-empty.
				if (view.getTitle() != null && !view.getTitle().equals("")) {
					mTitle = view.getTitle();
					mHedaderTitle.setText(mTitle);
				}
				mWebButton.setEnabled(true);
				resetPrevNextButtonStatus();
			}
		});

		mPrevIButton = (ImageButton) view
				.findViewById(R.id.activity_inappbrowzer_button_prev);
		mNextIButton = (ImageButton) view
				.findViewById(R.id.activity_inappbrowzer_button_next);
		mReloadIButton = (ImageButton) view
				.findViewById(R.id.activity_inappbrowzer_button_reload);
		mReloadIButton.setOnClickListener(mReloadListener);
		mWebButton = (ImageButton) view
				.findViewById(R.id.activity_inappbrowzer_button_browzer);
		mWebButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the WebView's current URL, not the starting mURL, to whichever app
				// handles ACTION_VIEW.
				Uri uri = Uri.parse(mWebView.getUrl());
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});
		mPrevIButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.goBack();
			}
		});
		mNextIButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.goForward();
			}
		});

		mHedaderTitle.setText(mTitle);
		resetPrevNextButtonStatus();
		
		// mWebState is null only the first time the view is built. When the view is rebuilt after
		// onDestroyView, the saved history is restored, with no reload and no second page-view
		// log.
		if(mWebState == null){
			EverforthSendLog.getInstance().sendView(getActivity(), SendLogModelBuilder.getPageViewLogModelWithResourceName(UAConst.Kind.BROWSE, UAConst.MediaContext.APPBROWSER, UAConst.TriggerOperation.SELECTION, UAConst.Resouce.URL, "", mURL));
			mWebView.loadUrl(mURL);
		}else {
			mWebView.restoreState(mWebState);
		}

		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Hides the host's tab menu while this page is visible in non-menu mode. onStop shows it
		// again.
		if (!mShowMenu && getActivity() != null) {
			((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(false);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (!mShowMenu && getActivity() != null) {
			((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(true);
		}
	}
	
	@Override
	public void onDestroyView() {
		// The Bundle is created once and reused, so each saveState overwrites the previous
		// snapshot.
		if (mWebState == null) {
			mWebState = new Bundle();
		}
		mWebView.saveState(mWebState);
		super.onDestroyView();
	}

	private OnClickListener mStopLoadingListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mWebView.stopLoading();
			resetPrevNextButtonStatus();
		}
	};

	private OnClickListener mReloadListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mWebView.reload();
		}
	};

	/**
	 * Mirrors the WebView's history into the prev/next buttons. It runs when the view is built and
	 * after every finished page.
	 */
	private void resetPrevNextButtonStatus() {		
		if (mWebView.canGoBack()) {
			mPrevIButton.setEnabled(true);
		} else {
			mPrevIButton.setEnabled(false);
		}
		if (mWebView.canGoForward()) {
			mNextIButton.setEnabled(true);
		} else {
			mNextIButton.setEnabled(false);
		}
	}

	/**
	 * Always returns false, so InfoActivity passes the key on to its default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
