/*
 * Shows the licenses HTML from a string resource in a WebView, wrapped in header and footer HTML
 * read from app settings, and sends any tapped link to an in-app browser fragment shown by the
 * hosting activity. The settings manager is created in onCreate, the WebView in onCreateView, and
 * the page is loaded in onResume, so both exist before showDetail runs. While the fragment is
 * started, the activity's tab menu is hidden, and it is shown again on stop.
 */
package com.quanovo.staffsnap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;

public class LicensesFragment extends EFBaseFragment {

	public static final String EXTRAS_ID = "extras_id";
	private static final String TAG = "LicensesFragment";
	private WebView mWebView;
	private AppSettingManager mSetting;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// showDetail reads this on every onResume, and onCreate always runs before that, so it
		// must be set here.
		mSetting = new AppSettingManager(this.getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_licenses, container,
				false);

		View btn_back = root.findViewById(R.id.header_button_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		mWebView = (WebView) root.findViewById(R.id.fragment_licenses_webview);
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Open links in the in-app browser instead of this WebView
				Fragment fm = new InAppBrowzerFragment();
				Bundle args = new Bundle();
				// The title is empty because the tapped link's URL is the only thing the browser
				// fragment is given here.
				args.putString("title", "");
				args.putString("url", url);
				fm.setArguments(args);
				((EFBaseActivity) LicensesFragment.this.getActivity())
						.showFragment(fm);
				// Returning true keeps the WebView from loading the link itself, so the license
				// page stays in place under the browser fragment.
				return true;
			}
		});

		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The activity can be detached, and the cast needs the host to be an EFBaseActivity.
		if (getActivity() != null) {
			((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(false);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (getActivity() != null) {
			((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");

		// The page is rebuilt on every resume, so changed wrapper settings show up the next time
		// the screen returns.
		showDetail();
	}

	private void showDetail() {
		String content = getString(R.string.html_licenses);
		String pref_wrapper_header = mSetting
				.getString("pref_wrapper_header");
		String pref_wrapper_footer = mSetting
				.getString("pref_wrapper_footer");

		// An empty or null resource loads nothing, and the WebView keeps whatever it showed
		// before.
		if (content != null && !"".equals(content)) {

			// Each wrapper is optional on its own; for example header "<html><body>", content "X"
			// and footer "</body></html>" give one full document.
			if (pref_wrapper_header != null) {
				content = pref_wrapper_header + content;
			}

			if (pref_wrapper_footer != null) {
				content += pref_wrapper_footer;
			}

			// With a null base URL and null history URL, relative links in the content have no
			// base to resolve against.
			mWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8",
					null);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key events are never consumed by this screen.
		return false;
	}
}
