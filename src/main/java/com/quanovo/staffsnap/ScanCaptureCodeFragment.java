/*
 * Reads barcodes from the camera preview and looks each one up as a product. onResume opens the
 * camera and onPause releases it, while the surface callbacks track mHasSurface; both sides call
 * startPreview, which starts only once both are ready. Every preview frame is decoded with ZXing.
 * A hit of at least BARCODE_CUT_SIZE characters sets mRequesting, which blocks further frames
 * until the lookup fails or finds nothing. A found item opens ItemPagingDetailFragment through
 * ActivityBridgeData.items.
 */
package com.quanovo.staffsnap;

import android.app.ProgressDialog;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.ItemListModel;
import com.quanovo.staffsnap.util.ActivityBridgeData;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.quanovo.staffsnap.util.ScanLogManager;

import java.io.IOException;
import java.util.ArrayList;

/**
 * カメラのプレビューからバーコードを読み取るタブ部分のcontent.
 * 読み取った番号で、番号入力(ScanInputCodeFragment)と同じ商品検索をする。
 */
public class ScanCaptureCodeFragment extends EFBaseFragment implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private final String TAG = "ScanCaptureCodeFragment";
	/** 商品番号の桁数。読み取ったコードの先頭をこの桁数で切り出す */
	private final int BARCODE_CUT_SIZE = 11;

	/**通信のレスポンスを戻すハンドラ */
	private final Handler mHandler = new Handler();

	private Camera mCamera;
	private SurfaceHolder mHolder;
	/**
	 * Set by the surface callbacks, because the camera may open either before or after the surface
	 * exists.
	 */
	private boolean mHasSurface;
	/** 問い合わせ中は次のフレームを読まない */
	private boolean mRequesting;
	/**
	 * One reader serves every frame, and decode resets it after each attempt.
	 */
	private final MultiFormatReader mReader = new MultiFormatReader();

	//通信関連
	private JsonCacheManager mClient;
	private ProgressDialog mProgressDialog;
	private FailOverOnLoadListener<ItemListModel> mItemListListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be created in onCreate because setListener, called from onCreateView, hands this
		// client to the listener.
		mClient = JsonCacheManagerBuilder.build(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_scan_capture, container, false);
		mHolder = ((SurfaceView) view.findViewById(R.id.scan_capture_preview)).getHolder();
		mHolder.addCallback(this);
		setListener();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared on every resume. Scanning therefore starts again after returning from the detail
		// screen, where a successful lookup had left it set.
		mRequesting = false;
		try {
			// If opening throws, the method returns with mCamera still null, so startPreview and
			// onPause skip the camera.
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			Log.e(TAG, "camera not available", e);
			return;
		}
		// 縦画面
		mCamera.setDisplayOrientation(90);
		mCamera.setPreviewCallback(this);
		startPreview();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mCamera != null) {
			// The callback is removed first, so no frame is delivered while the camera is stopped
			// and released.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			// Null tells startPreview and the next onPause that there is no camera.
			mCamera = null;
		}
	}

	/** カメラとプレビュー面の両方が揃ったらプレビューを始める */
	private void startPreview() {
		if (mCamera != null && mHasSurface) {
			try {
				// setPreviewDisplay needs a live surface, which is why mHasSurface is checked
				// first.
				mCamera.setPreviewDisplay(mHolder);
				mCamera.startPreview();
			} catch (IOException e) {
				Log.e(TAG, "preview not started", e);
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHasSurface = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag is cleared here; the camera itself is stopped in onPause.
		mHasSurface = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames are dropped while a lookup is pending, so one barcode sends one request.
		if (mRequesting || data == null) {
			return;
		}
		// The size is read for each frame from the preview parameters so that it matches the byte
		// layout passed to decode.
		Camera.Size size = camera.getParameters().getPreviewSize();
		String code = decode(data, size.width, size.height);
		// Only the leading 11 characters are used: a code 4901234567894 looks up 49012345678, and
		// codes shorter than 11 characters are ignored.
		if (code != null && code.length() >= BARCODE_CUT_SIZE) {
			mRequesting = true;
			requestData(code.substring(0, BARCODE_CUT_SIZE));
		}
	}

	/**
	 * プレビュー1フレーム(NV21、先頭が輝度)からコードを読む。見つからなければ90度回して(縦持ち)もう一度。
	 */
	private String decode(byte[] data, int width, int height) {
		try {
			// Only the first width*height bytes, the luminance plane, are read; the chroma bytes
			// after them are ignored.
			return mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)))).getText();
		} catch (NotFoundException e) {
			// Rotates the luminance plane a quarter turn into an image height pixels wide: pixel
			// (x, y) goes to row x, column height-1-y. In a 4x2 frame, (0,0) lands at index 1 and
			// (3,1) at index 6.
			byte[] rotated = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					rotated[x * height + height - 1 - y] = data[y * width + x];
				}
			}
			try {
				return mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
						new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false)))).getText();
			} catch (NotFoundException e2) {
				// null makes onPreviewFrame wait for the next frame.
				return null;
			}
		} finally {
			// Runs on every path, including a successful return, so no reader state carries over
			// into the next frame.
			mReader.reset();
		}
	}

	private void setListener() {
		mItemListListener = new FailOverOnLoadListener<ItemListModel>(getActivity(), mClient) {
			@Override
			public void onFailAccess(String url, String httpResult, int httpStatus, boolean addCache) {
				// On failure the progress dialog is dismissed, then the not-found message and the
				// clearing of mRequesting are posted to mHandler. Frame decoding resumes only
				// through that posted step.
				super.onFailAccess(url, httpResult, httpStatus, addCache);
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				mHandler.post(new Runnable() {
					public void run() {
						MessageDialog.showMessage(getFragmentManager(), getString(R.string.error_scan_notfound));
						mRequesting = false;
					}
				});
			}

			@Override
			public void onLoad(String url, ItemListModel itemListModel) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				// Only the first match is used. It is recorded in the scan history under
				// pref_scan_item_manager and passed alone in ActivityBridgeData.items. mRequesting
				// stays set until onResume.
				if (itemListModel.getData() != null && itemListModel.getData().size() > 0) {
					ScanLogManager mng = new ScanLogManager(getActivity(), "pref_scan_item_manager");
					mng.addScanId(itemListModel.getData().get(0).getId());
					ArrayList<ItemListModel.ItemData> items = new ArrayList<ItemListModel.ItemData>();
					items.add(itemListModel.getData().get(0));
					ActivityBridgeData.items = items;
					//次ページへgo
					Bundle bundle = new Bundle();
					bundle.putString("extra_mode", "extras_mode_like");
					Fragment f = new ItemPagingDetailFragment();
					f.setArguments(bundle);
					((EFBaseActivity) getActivity()).showFragment(f);
				} else {
					// An empty result is handled like a failed request: message, then scanning
					// re-enabled.
					mHandler.post(new Runnable() {
						public void run() {
							MessageDialog.showMessage(getFragmentManager(), getString(R.string.error_scan_notfound));
							mRequesting = false;
						}
					});
				}
			}
		};
	}

	/**
	 * アイテム番号からプロダクトが存在するかをAPIに問い合わせる(ScanInputCodeFragment と同じ)
	 */
	private void requestData(String number) {
		// Builds a GET for the item list filtered by product_number, asking for the related
		// product, powertypeinstance, content and like data. The reply goes to mItemListListener.
		RequestUrlUtil util = new RequestUrlUtil();
		util.setUrl(AppConfig.getURLItemsForGET());
		util.putParam("product_number", number);
		util.putParam("company_id", 4);
		util.putParam("with", "product,powertypeinstance,content,like");
		mClient.requestFastGet(util.getGetUrl(), ItemListModel.class, mItemListListener);

		// The dialog is shown after the request is issued and cannot be cancelled. Both listener
		// callbacks dismiss it and set the field back to null.
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(getString(R.string.loading_label));
		mProgressDialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Always returns false, so this screen never claims a key event.
		return false;
	}
}
