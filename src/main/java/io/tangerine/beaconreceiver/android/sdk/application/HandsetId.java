/*
 * Produces an identifier for the device: either the telephony device id, or a random UUID kept in
 * the app's private storage and reused on later calls. getGuid(Type, Context) picks one of two
 * private helpers by mode. The file-backed path first looks for the file in the app's file list,
 * then either reads the stored first line or creates the file and writes a new UUID. I/O failures
 * are logged rather than thrown, so callers can receive null.
 */
package io.tangerine.beaconreceiver.android.sdk.application;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * ハンドセットID 取得・生成
 * Androidの場合 IMEI は取得できないことがある。
 * SDKからは IMEIを取得するのは非推奨。
 *
 */
public class HandsetId {
	// TAGの設定
	private static final String TAG = "HandsetId";

	public enum Type {
		Imei, Guid
	};

	private static final String HandsetIdFile = "handsetId";

	/**
	 * Handset ID を IMEI, GUID で取得する
	 *
	 * @param handsetIdMode
	 *            IMEI : 携帯のID Guid : 保存用に生成した ID
	 * @param context
	 * @return ID
	 */
	public static String getGuid(Type handsetIdMode, Context context) {
		// Neither branch matches a null mode, so the method then returns null.
		String id = null;

		// IMEI の場合は、IMEIを取得する。
		if (handsetIdMode == Type.Imei) {
			id = getHandsetId(context);
		}

		// GUIDを生成し保存する場合
		if (handsetIdMode == Type.Guid) {
			// GUIDがすでに存在する場合は、それを取得し、存在しない場合は作成。
			// ファイル保存されたGUIDから読み込み
			id = getGuid(context);
		}
		return id;
	}


	/**
	 * GUID取得・生成
	 *
	 * @param context
	 *            コンテキスト
	 * @return guid
	 */
	private static String getGuid(Context context) {
		String id = null;

		InputStream in = null;
		OutputStream out = null;

		// ローカルファイルから取得
		String[] fileList = context.fileList();
		// Scanning fileList avoids opening a missing file; true means the stored id is read
		// instead of generating a new one.
		boolean fileExist = false;
		for (String fileName : fileList) {
			if (HandsetIdFile.equals(fileName)) {
				fileExist = true;
			}
		}

		try { // guid取得・生成
			if (fileExist) {
				// 存在したらファイルから取得
				in = context.openFileInput(HandsetIdFile);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in, "UTF-8"));
				// Only the first line is read; an empty file yields null here.
				id = reader.readLine();
			} else {


				// 存在しないので作成し保存

				// GUIDの生成
				out = context.openFileOutput(HandsetIdFile, Context.MODE_PRIVATE);
				// The new 36-character UUID string is returned now and written so later calls can
				// read it back.
				id = UUID.randomUUID().toString();
				out.write(id.getBytes());
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			String error = "HandsetId file not found." + e.toString();
			Log.d(TAG, error);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			String error = e.toString();
			Log.d(TAG, error);
		} catch (IOException e) {
			e.printStackTrace();
			String error = e.toString();
			Log.d(TAG, error);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.d(TAG, e.toString());
				}
			}
		}
		return id;
	}

	/**
	 * IMEIのモバイルID取得
	 *
	 * @param context
	 *            コンテキスト
	 * @return モバイル ID
	 */
	private static String getHandsetId(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// May be null on devices that expose no device id; the value is returned unchanged.
		String id = telephonyManager.getDeviceId();
		return id;
	}

}
