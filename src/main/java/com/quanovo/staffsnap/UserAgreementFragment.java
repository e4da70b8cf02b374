/*
 * Shows the user agreement page in a WebView and opens the registration input screen once the user
 * ticks the agree checkbox and presses send. A loading panel covers the screen until the WebView
 * reports that the page has finished. Links tapped inside the page open in an in-app browser
 * fragment rather than in the WebView. Pressing send sets mPopbackSoon, so this screen removes
 * itself from the back stack the next time it resumes. While mEnableMenu is false, onStart hides
 * the tab menu and onStop shows it again.
 */
package com.quanovo.staffsnap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.UserLoginManager;

public class UserAgreementFragment extends EFBaseFragment {
	
	private final String TAG = "UserAgreementFragment";
	
	private UserLoginManager mULM;
	private JsonCacheManager mClient;
	
	private ViewGroup mGroupLoading;
	private ViewGroup mGroupBody;
	
	private WebView mWebView;
	private boolean mEnableTitle = true;
	private boolean mEnableMenu = false;
	/**
	 * Set only by the send button and read in onResume. It is reset in onCreate so that a newly
	 * created fragment does not pop itself on its first resume.
	 */
	private boolean mPopbackSoon;
	
	/** 次画面へ渡すモード指定のキー */
	public final static String EXTRA_MODE = "extra_mode";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mClient = JsonCacheManagerBuilder.build(this.getActivity().getApplicationContext());
		mULM = UserLoginManager.getInstance(this.getActivity().getApplicationContext());
		mPopbackSoon = false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_agreement, container, false);
		
		// 戻るボタン
		view.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		
		mGroupLoading = (ViewGroup)view.findViewById(R.id.group_loading);
    	// The body stays hidden and the loading group stays visible until onPageFinished swaps
    	// them, so the user never sees a half-loaded page.
    	mGroupLoading.setVisibility(View.VISIBLE);
    	mGroupBody = (ViewGroup)view.findViewById(R.id.group_body);
    	mGroupBody.setVisibility(View.GONE);
		mWebView = (WebView)view.findViewById(R.id.fragment_user_agreement_webview);
		mWebView.setVerticalScrollbarOverlay(true);
		WebSettings ws = mWebView.getSettings();
		ws.setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	// Returning true keeps the agreement page in place. Each tapped URL opens in a new
	        	// InAppBrowzerFragment with an empty title.
	        	Fragment fragment = new InAppBrowzerFragment();
	        	Bundle bundle = new Bundle();
	        	bundle.putString("title", "");
	        	bundle.putString("url", url);
	        	fragment.setArguments(bundle);
	        	((EFBaseActivity)getActivity()).showFragment(fragment);
	            return true;
	        }
	        
	        @Override
	        public void onPageFinished(WebView view,String url) {
		    	super.onPageFinished(view,url);
		    	mGroupLoading.setVisibility(View.GONE);
		    	mGroupBody.setVisibility(View.VISIBLE);
		    }
		});
		mWebView.loadUrl(AppCostomizedConfig.EULA_URL);
		
		// 同意チェックボックスのリスナー登録
		view.findViewById(R.id.fragment_useragreement_checkbox_agree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox)v;
				// The send button follows the checkbox on every click: it is enabled while the box
				// is checked and disabled again when it is unchecked.
				if (cb.isChecked()) {
					view.findViewById(R.id.fragment_useragreement_button_send).setEnabled(true);
				} else {
					view.findViewById(R.id.fragment_useragreement_button_send).setEnabled(false);
				}
			}
		});
		
		// 確認ボタンのリスナー登録
		view.findViewById(R.id.fragment_useragreement_button_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// 次に表示された時点でこの画面を閉じる
				mPopbackSoon = true;
				
				Fragment fragment = new UserRegistInputFragment();
				Bundle bundle = new Bundle();
				// A logged-out user gets registration mode; a logged-in user gets renewal mode.
				if(!mULM.isLogin()){
					bundle.putString(EXTRA_MODE, "mode_user_regist");
				}else{
					bundle.putString(EXTRA_MODE, "mode_user_renewal");
				}
				fragment.setArguments(bundle);
				((EFBaseActivity)getActivity()).showFragment(fragment);
			}
		});
		
		setListener();
		
		return view;
	}
	
	private void setListener() {
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!mEnableMenu && getActivity() != null) {
			((EFBaseActivity)getActivity()).setVisibleTabMenuWithAnim(false);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (!mEnableMenu && getActivity() != null) {
			((EFBaseActivity)getActivity()).setVisibleTabMenuWithAnim(true);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Runs after a return from the registration screen because send set the flag; on a normal
		// first resume the flag is false.
		if(mPopbackSoon) getFragmentManager().popBackStack();
	}
}
