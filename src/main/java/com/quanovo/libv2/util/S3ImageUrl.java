/*
 * Rewrites an image URL by inserting a size suffix before the extension of the last path segment.
 * The scheme, host, query and fragment are kept. The three named methods only choose the suffix;
 * for example, .../img/photo.jpg with "_s" becomes .../img/photo_s.jpg.
 */
package com.quanovo.libv2.util;

import android.net.Uri;

import java.util.List;

/**
 * Ｓ３にある画像のURLを加工するツール。
 * 
 */
public class S3ImageUrl {
	
	private static final String TAG = "S3ImageUrl";
	
	public static String changeToThumbImage(String sourceImageUrl) {
		return changeFilenameSuffixInUrl(sourceImageUrl, "_s");
	}
	
	public static String changeToDefaultImage(String sourceImageUrl) {
		return changeFilenameSuffixInUrl(sourceImageUrl, "_m");
	}
	
	public static String changeToHighImage(String sourceImageUrl) {
		return changeFilenameSuffixInUrl(sourceImageUrl, "_l");
	}
	
	public static String changeFilenameSuffixInUrl(String sourceImageUrl, String suffix){
		Log.d(TAG, "base image: "+sourceImageUrl);
		Uri uri = Uri.parse(sourceImageUrl);
		// Uri returns null here when the path is empty, and the lastIndexOf call below would then
		// throw.
		String imageFilename = uri.getLastPathSegment();
		
		// 元画像のpathのファイル名以外を取得する
		List<String> paths = uri.getPathSegments();
		StringBuilder sb = new StringBuilder();
		for (String s : paths) {
			if(!s.equals(imageFilename)) {
				sb.append(s).append("/");
			}
		}
		
		// suffixを画像ファイル名に挿入
		int piriodPoint = imageFilename.lastIndexOf(".");
		// A file name without a dot gives -1 here; the suffix then goes at the end.
		if(piriodPoint < 0) {
			piriodPoint = imageFilename.length();
		}
		// extString keeps its dot, for example ".jpg", so it can be appended directly after the
		// suffix.
		String extString = imageFilename.substring(piriodPoint);
		String fileBase = imageFilename.substring(0,piriodPoint);
		String changedFilename = fileBase+suffix+extString;
		Log.d(TAG, "changedFilename: "+changedFilename);
		sb.append(changedFilename);
		
		// buildUpon starts from the parsed URL, so only the path is replaced.
		Uri.Builder builder = uri.buildUpon();
		builder.path(sb.toString());
		return builder.build().toString();
	}
	
	
}
