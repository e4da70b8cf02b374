/*
 * Lets the user type an item number by hand, checks its length, and asks the server for the
 * matching item before opening its detail screen. onCreate builds the JSON client and reads the
 * title option. onCreateView builds the input field and calls setListener, which wires the buttons
 * and creates mItemListListener; requestData must run only after that, since it hands that
 * listener to the client. Pressing next disables the button and shows a blocking progress dialog.
 * The listener closes the dialog and either opens ItemPagingDetailFragment with the first found
 * item or re-enables the button and shows a not-found message.
 */
package com.quanovo.staffsnap;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.ItemListModel;
import com.quanovo.staffsnap.util.ActivityBridgeData;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.quanovo.staffsnap.util.ScanLogManager;

import java.util.ArrayList;

/**
 * カメラからの読み込みではなく手動で番号を入力するタブ部分のcontent.
 *
 */
public class ScanInputCodeFragment extends EFBaseFragment {

	private final String TAG = "ScanNumberViewFragment";
	/**
	 * Used both as the input length limit and as the minimum length checked on next, so an
	 * accepted number has exactly 11 characters; longer input is cut to 11 by the LengthFilter.
	 */
	private final int BARCODE_CUT_SIZE = 11;

	/**通信のレスポンスを戻すハンドラ */
	private final Handler mHandler = new Handler();

	/** 入力中文字サイズ */
	private float mInputRealSize;
	/** 入力がない場合のHINTの文字サイズ */
	private float mInputHintSize;

	//画面表示関連
	private EditText mInputNumberEdit;
	private ImageButton mNextBtn;
	private InputMethodManager mInputMethodManager;

	//通信関連
	private JsonCacheManager mClient;
	/**
	 * Set by requestData and dismissed and cleared by either listener callback.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Read from EXTRAS_SHOW_TITLE in onCreate; stays false when the fragment has no arguments or
	 * the key is missing.
	 */
	private boolean mEnableTitle = false;

	/** タイトル表示のオプションキー */
	public static final String EXTRAS_SHOW_TITLE = "extra_show_title";

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		mClient = JsonCacheManagerBuilder.build( getActivity() );
		Bundle args = getArguments();
		if (args != null ) {
			mEnableTitle = args.getBoolean(EXTRAS_SHOW_TITLE, false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInputMethodManager = (InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE);
		View view = inflater.inflate(R.layout.fragment_scan_number, container, false);

		// With the title enabled, the header with its back button is shown and the camera-button
		// spacer hidden; otherwise the reverse.
		if(mEnableTitle) {
			view.findViewById(R.id.group_headcap).setVisibility(View.VISIBLE);
			view.findViewById(R.id.scan_cameraView_btn_space).setVisibility(View.GONE);
			view.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					//何もせずに閉じる
					getFragmentManager().popBackStack();
				}
			});
		}
		else {
			view.findViewById(R.id.group_headcap).setVisibility(View.GONE);
			view.findViewById(R.id.scan_cameraView_btn_space).setVisibility(View.VISIBLE);
		}

		InputFilter[] inputFilter = new InputFilter[] { new InputFilter.LengthFilter(BARCODE_CUT_SIZE) };
		mInputNumberEdit = (EditText) view.findViewById(R.id.scan_number_input_text);
		mInputNumberEdit.setFilters(inputFilter);

		mInputRealSize = 18;
		mInputHintSize = 12;
		// Starts at the hint size because the field is empty; the watcher below switches to 18sp
		// as soon as one character is typed and back to 12sp when the field is cleared again, for
		// example after deleting the last digit.
		mInputNumberEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, mInputHintSize);
		mInputNumberEdit.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3 ) {
				if ( 0 == arg0.length() ) {
					mInputNumberEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, mInputHintSize);
				} else {
					mInputNumberEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, mInputRealSize);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {}
			@Override
			public void afterTextChanged(Editable arg0) {}
		});
		mInputMethodManager.showSoftInput( mInputNumberEdit, 0);
		// Gaining focus, as requested from onResume, forces the soft keyboard open; losing focus
		// hides it.
		mInputNumberEdit.setOnFocusChangeListener( new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange( View v, boolean hasFocus ) {
				if(hasFocus) mInputMethodManager.showSoftInput( v, InputMethodManager.SHOW_FORCED );
				else mInputMethodManager.hideSoftInputFromWindow( v.getWindowToken(), 0 );
			}
		} );

		mNextBtn = (ImageButton) view.findViewById(R.id.scan_number_next_btn);
		setListener(view);
		return view;
	}

	private void setListener( View view ) {
		// Replaces any back listener set in onCreateView on the same view, so this one runs in
		// both title modes; it pops the activity's back stack.
		view.findViewById(R.id.header_button_back).setOnClickListener( new View.OnClickListener() {
					@Override
				public void onClick( View v ) {
					getActivity().getSupportFragmentManager().popBackStack();
				}
			});

		mNextBtn.setOnClickListener( new View.OnClickListener() {
					@Override
			public void onClick( View v ) {
						// The cast relies on the EditText returning a SpannableStringBuilder as
						// its Editable.
						SpannableStringBuilder sp = (SpannableStringBuilder) mInputNumberEdit.getText();
						Log.d(TAG, "text length : " + sp.length());
				// 桁チェック
				if ( BARCODE_CUT_SIZE > sp.length() ) {
					// Fewer than 11 characters shows the input error and leaves the button
					// enabled; since the filter caps length at 11, the else branch sees exactly
					// 11.
					MessageDialog.showMessage( getFragmentManager(), getString(R.string.error_scan_imput) );
				} else {
					//通信結果が帰ってくるまで変更ができないようにする
					mNextBtn.setEnabled(false);
					// The button stays disabled until one of mItemListListener's callbacks
					// re-enables it, so repeated taps cannot send duplicate requests.
					requestData(sp.toString());
				}
			}
		});

		// Built here rather than at its declaration because it needs getActivity() and mClient,
		// which exist only after onCreate.
		mItemListListener = new FailOverOnLoadListener<ItemListModel>( getActivity(), mClient ) {
			@Override
			public void onFailAccess( String url, String httpResult, int httpStatus, boolean addCache ) {
				// The superclass handling runs first; then the dialog is closed on the calling
				// thread, and the button and not-found message are posted through mHandler.
				super.onFailAccess( url, httpResult, httpStatus, addCache );
				if(mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				mHandler.post( new Runnable() {
					public void run() {
						mNextBtn.setEnabled(true);
						MessageDialog.showMessage( getFragmentManager(), getString(R.string.error_scan_notfound) );
					}
				});
			}
			@Override
			public void onLoad( String url, ItemListModel itemListModel ) {
				if(mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}

				// Only the first result is used: its id goes to the scan log under the given
				// preference name, and a one-item list is handed to the detail screen through the
				// static ActivityBridgeData.items.
				if(itemListModel.getData() != null && itemListModel.getData().size() > 0) {

					ScanLogManager mng = new ScanLogManager(getActivity(), "pref_scan_item_manager");
					mng.addScanId(itemListModel.getData().get(0).getId());
					mNextBtn.setEnabled(true);
					ArrayList<ItemListModel.ItemData> items = new ArrayList<ItemListModel.ItemData>();
					items.add(itemListModel.getData().get(0));
					ActivityBridgeData.items = items;
					//次ページへgo
					Bundle bundle = new Bundle();
					bundle.putString("extra_mode", "extras_mode_like");
					Fragment f = new ItemPagingDetailFragment();
					f.setArguments(bundle);
					((EFBaseActivity)getActivity()).showFragment(f);
				}
				else {
					// A null or empty result list gets the same not-found message as a failed
					// request.
					mHandler.post( new Runnable() {
						public void run() {
							mNextBtn.setEnabled(true);
							MessageDialog.showMessage( getFragmentManager(), getString(R.string.error_scan_notfound) );
						}
					});
				}
			}
		};
	}

	private FailOverOnLoadListener<ItemListModel> mItemListListener;

	/**
	 * アイテム番号からプロダクトが存在するかをAPIに問い合わせる
	 * @param number
	 */
	private void requestData(String number) {
		// リクエストURLの組み立て
		RequestUrlUtil util = new RequestUrlUtil();
		// Builds a GET URL with the typed number as product_number, a fixed company_id, and the
		// with list of related data to include.
		util.setUrl(AppConfig.getURLItemsForGET()); // ResourceUrl
		util.putParam("product_number", number); // Query Parameta
		util.putParam("company_id", Integer.valueOf(4)); // Query Parameta
		util.putParam("with", "product,powertypeinstance,content,like"); // Query Parameta
		// The request is sent before the progress dialog is created; any dialog left from an
		// earlier request is dismissed first so two are not stacked.
		mClient.requestFastGet( util.getGetUrl(), ItemListModel.class, mItemListListener );

		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(getString(R.string.loading_label));
		mProgressDialog.show();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// 少し遅らせて入力欄にフォーカスを当てる
		new Handler().postDelayed( new Runnable() {
			@Override
			public void run() { mInputNumberEdit.requestFocus(); }
		}, 500 );
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the keyboard when the fragment pauses, pairing with the delayed focus in onResume.
		mInputMethodManager.hideSoftInputFromWindow( mInputNumberEdit.getWindowToken(), 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key, handling none.
		return false;
	}

}
