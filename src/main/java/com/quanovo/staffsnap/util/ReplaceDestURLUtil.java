/*
 * Parses the img tags of an HTML string as soon as it is constructed and resolves each relative
 * src against baseURL. Unless replacement is turned off, it rewrites afterContent with the
 * absolute URLs, and it collects the .jpg URLs into images. If baseURL is malformed, the exception
 * is caught, afterContent stays equal to the input and images stays null.
 */
package com.quanovo.staffsnap.util;

import com.quanovo.staffsnap.model.ImageData;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplaceDestURLUtil {

	private String baseURL;
	private String beforeContent;
	private String afterContent;
	private ArrayList<ImageData> images;
	private boolean replace;
	
	public ReplaceDestURLUtil(String html, String baseURL) {
		this(html, baseURL, true);
	}
	
	public ReplaceDestURLUtil(String html, String baseURL, boolean isReplace) {
		this.baseURL = baseURL;
		beforeContent = html;
		afterContent = beforeContent;
		replace = isReplace;
		replaceDestURL();
	}
	
	public void replaceDestURL() {
		try {
			URL base = new URL(baseURL);
			// The greedy ".*" runs from "<img src=" to the last ">" on the same line, since dot
			// does not cross newlines, so several tags on one line form one match; splitting on
			// spaces then finds each src= token.
			Pattern pat = Pattern.compile("<img src=.*>");
			Matcher mat = pat.matcher(beforeContent);
			ArrayList<String> befores = new ArrayList<String>();
			ArrayList<String> afters = new ArrayList<String>();
			while(mat.find()){
		        String[] src = mat.group(0).split(" ");
		        // A match with no space in it yields a single piece and is skipped.
		        if (src == null || !(src.length > 1)) {
		        	continue;
		        }
		        for (String before: src) {
		        	if (before == null) {
		        		break;
		        	}
		        	if (before.startsWith("src=")) {
		        		// A trailing ">" of the tag is dropped first.
		        		if (before.length() > 6 && before.endsWith(">")) {
		        			before = before.substring(0, before.length()-1);
		        		}
		        		// Removes "src=" and the opening quote, then the closing quote: the token
		        		// src="a.jpg"> loses ">" above and becomes a.jpg here. This assumes the
		        		// value is quoted.
		        		before = before.substring(5, before.length()-1);
		        		String after;
		        		// The "http" prefix also covers https, so absolute URLs are kept
		        		// unchanged.
		        		if (before.startsWith("http")) {
		        			after = before;
		        		} else {
		        			// Resolves the path relative to base by the URL rules, so forms such
		        			// as "../" or a leading "/" are handled too.
		        			URL dest = new URL(base, before);
		        			after = dest.toString();
		        		}

		        		// 重複は無視
		        		if (!befores.contains(before)) {
		        			// Both lists are added together, so an index in befores always refers
		        			// to the same image in afters.
		        			befores.add(before);
		        			afters.add(after);
		        		}
		        	}
		        }
		    }

			// 現状のhtmlと異なるときのみ置換
			if (replace) {
				for(int i=0; i < befores.size(); i++) {
					if (!befores.get(i).equals(afters.get(i))) {
						// String.replace swaps every occurrence of the relative text anywhere in
						// the content, not only inside img tags.
						afterContent = afterContent.replace(befores.get(i), afters.get(i));
					}
				}
			}

			// 画像URLを格納したDataModelを作成
			for(int i=0; i < afters.size(); i++) {
				String imageURL = afters.get(i);
				if (imageURL == null) {
					continue;
				}
	        	// The check ignores case, so ".JPG" counts, but other extensions such as ".jpeg"
	        	// or ".png" are left out.
	        	if(!imageURL.toLowerCase().endsWith(".jpg")) {
	        		continue;
	        	}
	        	// The list is created only when the first .jpg is found, so getImages returns null
	        	// rather than an empty list when there are none.
	        	if (images == null) {
	        		images = new ArrayList<ImageData>();
	        	}
	        	ImageData image = new ImageData();
	        	image.setUrl(afters.get(i));
	        	images.add(image);
			}
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
	}

	public String getBaseURL() {
		return baseURL;
	}

	public void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}

	public String getBeforeContent() {
		return beforeContent;
	}

	public void setBeforeContent(String beforeContent) {
		this.beforeContent = beforeContent;
	}

	public String getAfterContent() {
		return afterContent;
	}

	public void setAfterContent(String afterContent) {
		this.afterContent = afterContent;
	}

	public ArrayList<ImageData> getImages() {
		return images;
	}

	public void setImages(ArrayList<ImageData> images) {
		this.images = images;
	}

	/**
	 * Returns the original content with all HTML tags stripped.
	 */
	public String getAfterContentHTMLTagRemover() {
		return beforeContent.replaceAll("<.+?>", "");
	}
}
