/*
 * Signs a user in to Twitter through OAuth and reports the result to subclass callbacks along with
 * a ready Twitter client. openSession reuses a saved token pair if there is one. Without one, it
 * opens a full-screen dialog whose WebView shows the authorisation page and watches for the
 * callback URL. The verifier is then exchanged for a token pair on a background thread, the pair
 * is stored, and onSuccess or onFail runs on the UI thread.
 */
package com.quanovo.libv2.sns;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quanovo.libv2.R;
import com.quanovo.libv2.util.Log;

import java.net.URI;

import winterwell.jtwitter.OAuthSignpostClient;
import winterwell.jtwitter.Twitter;

/**
 * Twitter OAuth manager
 * <p />
 */
public abstract class EverforthAndroidTwitterLogin extends TwitterAccessTokenManager {

    private static final String TAG = "EverforthAndroidTwitterLogin";

	private final Activity mContext;
	private final String mConsumerKey;
	private final String mConsumerSecret;
	private final String mCallbackUrl;

	/**
	 * A separate manager over the same preferences file as the inherited one; every token read and
	 * write in this class goes through it.
	 */
	private final TwitterAccessTokenManager mManager;
	private OAuthSignpostClient mClient;

	private String mAuthoriseMessage = "";

	public EverforthAndroidTwitterLogin(Activity myActivity, String oauthAppKey, String oauthAppSecret, String _calbackUrl) {
		super(myActivity);
		mContext = myActivity;

		mConsumerKey = oauthAppKey;
		mConsumerSecret = oauthAppSecret;
		mCallbackUrl = _calbackUrl;
		mManager = new TwitterAccessTokenManager(myActivity);
	}

	protected abstract void onSuccess(Twitter jtwitter);

	protected abstract void onFail(Exception e);


	/**
	 * 認証画面の表示時に出すMessage
	 * <p />
	 * @param _authoriseMessage
	 */
	public void setAuthoriseMessage(String _authoriseMessage) {
		mAuthoriseMessage = _authoriseMessage;
	}

	/**
	 * 保存済みのアクセストークンを使うか、なければ新規に認証する
	 */
	public void openSession() {
		Log.i("jtwitter", "TwitterAuth run!");

		// With a saved pair, onSuccess runs synchronously inside openSession and no dialog is
		// shown.
		if (mManager.hasAccessToken()) {
		    String accessToken = mManager.getAccessToken();
		    String accessSecret = mManager.getAccessSecret();

	    	// すでに認証し、アクセストークンを取得したことがある
	    	mClient = new OAuthSignpostClient(mConsumerKey, mConsumerSecret, accessToken, accessSecret);
	    	final Twitter jtwitter = new Twitter(null, mClient);

	    	onSuccess(jtwitter);

		} else {
			// 初回起動
			getNewAccessTokenPair();
		}
	}

	/**
	 * WebViewで認証画面を開き、コールバックURLからアクセストークンを取得する
	 * <p />
	 */
	private void getNewAccessTokenPair() {
		// The same client instance builds the authorisation URL and, after the callback, exchanges
		// the verifier, so mClient must not be replaced in between.
		mClient = new OAuthSignpostClient(mConsumerKey, mConsumerSecret, mCallbackUrl);
		final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		dialog.setContentView(R.layout.dialog_twitter_login);
		final ProgressBar progress = (ProgressBar) dialog.findViewById(R.id.dialog_twitter_login_progressbar);
		progress.setVisibility(View.VISIBLE);
		final WebView webview = (WebView) dialog.findViewById(R.id.dialog_twitter_login_webview);
		webview.setBackgroundColor(Color.BLACK);
		// The WebView stays hidden behind the progress bar until the authorisation URL has been
		// loaded into it.
		webview.setVisibility(View.GONE);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d("jtwitter", "url: " + url);
				progress.setVisibility(View.VISIBLE);
				//認証後のコールバックURL
				if (url.contains(mCallbackUrl)){
					final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
					if (verifier == null) {
						Log.i("jtwitter", "Auth-fail: "+url);
						dialog.dismiss();

						onFail(new Exception(url));
					} else {
						// Exchanging the verifier is a network call, so it runs off the UI thread;
						// only dismissing the dialog and the callbacks are posted back to the UI
						// thread.
						new Thread(new Runnable() {
							public void run() {
								try {
									mClient.setAuthorizationCode(verifier);
									final String[] tokens = mClient.getAccessToken();
									// The two returned values are stored as token and secret, in
									// the order updateAccessTokenPair takes them and openSession
									// reads them back.
									mManager.updateAccessTokenPair(tokens[0], tokens[1]);
									final Twitter jtwitter = new Twitter(null, mClient);
									Log.i("jtwitter", "Authorised :)");
									mContext.runOnUiThread(new Runnable() {
										public void run() {
											dialog.dismiss();

											onSuccess(jtwitter);
										}
									});
								} catch (final Exception e) {
									mContext.runOnUiThread(new Runnable() {
										public void run() {
											dialog.dismiss();

											onFail(e);
										}
									});
								}
							}
						}).start();
					}
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i("jtwitter", "url finished: "+url);
				progress.setVisibility(View.INVISIBLE);
			}
		});
		webview.requestFocus(View.FOCUS_DOWN);
		webview.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Requesting focus on touch lets fields in the page take keyboard input. Returning
				// false leaves the touch to the WebView's own handling.
				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
					if (!v.hasFocus()) {
						v.requestFocus();
					}
				}
				return false;
			}
		});

		// Action スタート ------------
		// ----------------------------

		final Handler handler = new Handler();
		// Posted with a 10 ms delay, so it runs after dialog.show below. It shows the optional
		// toast, then fetches the authorisation URL on a worker thread because that needs the
		// network.
		handler.postDelayed(new Runnable() {
			public void run() {
				try {
					if (! "".equals(mAuthoriseMessage)) {
						Toast.makeText(mContext, mAuthoriseMessage, Toast.LENGTH_LONG).show();
					}
					new Thread(new Runnable() {
						public void run() {
							try {
								final URI authUrl = mClient.authorizeUrl();
								Log.d(TAG, "authUrl: " + authUrl.toString());
								handler.post(new Runnable() {
									public void run() {
										webview.loadUrl(authUrl.toString());
										webview.setVisibility(View.VISIBLE);
									}
								});
							} catch (final Exception e) {
								handler.post(new Runnable() {
									public void run() {
										onFail(e);
									}
								});
							}
						}
					}).start();
				} catch (Exception e) {
					onFail(e);
				}
			}
		}, 10);

		dialog.show();
	}
}
