/*
 * Turns an HTTP request and a header map into a curl command line and writes it to the debug log
 * with "| jq ." appended, so the call can be replayed by hand. The header, method and URL parts
 * each sit in their own try, so one failing part is logged and the rest are still printed.
 */
package com.quanovo.libv2.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * CurlUtil Class
 */
public class CurlUtil {
	private static final String TAG = "CurlUtil";
	
	/**
	 * CURLを出力
	 * @param method method
	 * @param headers headers
	 */
	public static void curl(HttpUriRequest method, HashMap<String, String> headers, boolean isDebug) {
		String headerStr = "";
		String methodStr = "";
		String paramStr = "";
		//
		//ヘッダー情報
		//
		try {
			// Each header is written as -H "key : value". A null or empty map adds nothing.
			if (headers != null && headers.size()>0) {
				Set<String> h_key = headers.keySet();
				Iterator<String> iterator = h_key.iterator();
				try {
					while (iterator.hasNext()) {
						String key = iterator.next();
						headerStr += " -H " + "\"" + key + " : " + headers.get(key) + "\"";
					}
				}
				catch (Exception e) {
					Log.d(TAG + "_CURL", "[Bearer] Output failed");
				}
			}
			//
			//Method
			//
			if (method != null && isDebug) {
				try {
					methodStr = " -X " + method.getMethod();
				}
				catch (Exception e) {
					Log.d(TAG + "_CURL", "[Method] Output failed");
				}
			}
			//
			//URL
			//
			if (method != null) {
				try {
					// The += keeps the -X part, when there is one, in front of the quoted URL.
					methodStr += " \"" + method.getURI().toASCIIString() + "\"";
				}
				catch (Exception e) {
					Log.d(TAG + "_CURL", "[URL] Output failed");
				}
			}
			Log.d(TAG + "_CURL","HTTP Curl : " + "curl" + methodStr + headerStr + paramStr + " | jq .");

		} catch (Exception e) {
			Log.d(TAG + "_CURL", "Curl Output failed");
		}
	}
}
