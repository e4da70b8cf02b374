/*
 * Looks up addresses for a postal code with an HTTP GET and reports the outcome through
 * OnLoadListener. requestAddress checks the input, shows a non-cancelable progress dialog and
 * sends the request. The callback built in the constructor dismisses that dialog, then passes on a
 * single match directly, offers a picker when there are several, or shows a message when there are
 * none. The caller's onFailAccess runs once an invalid-input or no-match dialog is dismissed; a
 * failed access or a null model only dismisses the progress dialog.
 */
package com.quanovo.staffsnap;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.staffsnap.model.ZipcodeAddressModel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ZipcodeRequest {
	
	private JsonCacheManager mClient;
	private FailOverOnLoadListener<ZipcodeAddressModel> mZipcodeAddressListener;
	private FragmentActivity mActivity;
	private OnLoadListener mListener;

	private ProgressDialog mProgressDialog;
	
	private String mZipcode;
	
	public ZipcodeRequest(FragmentActivity activity, JsonCacheManager client, OnLoadListener listner) {
		mActivity = activity;
		mClient = client;
		mListener = listner;
		
		setupListeners();
	}
	
	public void requestAddress(String zipcode) {
		
		// Stored before validation so that the dismiss callbacks report the code that was
		// rejected.
		mZipcode = zipcode;
		
		if (zipcode == null || "".equals(zipcode)) {
			MessageDialog.showMessage(mActivity.getSupportFragmentManager(), "郵便番号を入力して下さい。", new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (mListener != null) {
						mListener.onFailAccess(mZipcode);
					}
				}
			});
			return;
		} else if (zipcode.length() < 7) {
			MessageDialog.showMessage(mActivity.getSupportFragmentManager(), "郵便番号が7桁未満です。", new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (mListener != null) {
						mListener.onFailAccess(mZipcode);
					}
				}
			});
			return;
		}
		
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setMessage("取得中...");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		String encodedZipcode;
		try {
			// Encoding failure falls back to the raw input.
			encodedZipcode = URLEncoder.encode(zipcode, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encodedZipcode = zipcode;
		}
		String url = "http://zipcloud.ibsnet.co.jp/api/search"
				+ "?zipcode=" + encodedZipcode;
		Log.d("TEST", url);
		mClient.requestGetNonToken(url, ZipcodeAddressModel.class, mZipcodeAddressListener);
    }
	
	private void setupListeners() {
		
		// 住所リクエストコールバック
		mZipcodeAddressListener = new FailOverOnLoadListener<ZipcodeAddressModel>(mActivity.getApplicationContext(), mClient) {
			@Override
			public void onLoad(String url, ZipcodeAddressModel model) {

				super.onLoad(url, model);
				
				// The null check and reset let either callback dismiss the dialog, and prevent a
				// second dismiss.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				
				// A null model dismisses the progress dialog but notifies the caller of nothing.
				if (model != null) {
					if (model.getResults() != null && model.getResults().size() > 0) {
						
						if (model.getResults().size() == 1) {
							if (mListener != null) {
								ZipcodeAddressModel.Address result = model.getResults().get(0);
								mListener.onLoad(result.getPrefcodeNo(), result.getZipcode(), result.getAddress1(), result.getAddress2(), result.getAddress3());
							}
						} else {
							
							// Each choice label joins address1, address2 and address3; an initial
							// choice of -1 means nothing is preselected.
							ChoicesDrumPickerDialog choicesDialog = new ChoicesDrumPickerDialog();
							
							ArrayList<String> address = new ArrayList<String>();
							for (ZipcodeAddressModel.Address result : model.getResults()) {
								address.add(result.getAddress1() + result.getAddress2() + result.getAddress3());
							}
							choicesDialog.setChoiceData("住所を選択", address, -1);
							choicesDialog.setOnClickListener(new ChoicesDrumPickerDialog.OnClickListener() {
								
								@Override
								public void onPositiveButtonClick(
										ArrayList<ChoicesDrumPickerDialog.ChoiceData> choiceDatas) {
									ChoicesDrumPickerDialog.ChoiceData choiceData = choiceDatas.get(0);
									int index = choiceData.getChoice();
									// A negative index means no row was chosen, and the caller is
									// not notified.
									if (index >= 0) {
										if (mListener != null) {
											ZipcodeAddressModel.Address result = model.getResults().get(index);
											mListener.onLoad(result.getPrefcodeNo(), result.getZipcode(), result.getAddress1(), result.getAddress2(), result.getAddress3());
										}
									}
								}
								
								@Override
								public void onNegativeButtonClick(
										ArrayList<ChoicesDrumPickerDialog.ChoiceData> choiceDatas) {
								}
							});
							choicesDialog.show(mActivity.getSupportFragmentManager(), null);
							
						}
					} else {
						
						// The server's own message is preferred, with the fixed text used only
						// when it is null.
						String message = model.getMessage();
						if (message == null) {
							message = "該当する郵便番号が見つかりませんでした。";
						}
						
						MessageDialog.showMessage(mActivity.getSupportFragmentManager(), message, new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								if (mListener != null) {
									mListener.onFailAccess(mZipcode);
								}
							}
						});
						
					}
				}
			}
			@Override
			public void onFailAccess(String url, String message, int httpResponseCode, boolean isPostAccess) {
				super.onFailAccess(url, message, httpResponseCode, isPostAccess);
				
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		};
	}
	
	/**
	 * onLoad receives the fields of one chosen address; onFailAccess receives the code that
	 * produced no address.
	 */
	public interface OnLoadListener {
		public void onLoad(int prefNo, String zipcode, String address1, String address2, String address3);
		public void onFailAccess(String zipcode);
	}
	
}
