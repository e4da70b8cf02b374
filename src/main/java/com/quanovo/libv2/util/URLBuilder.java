/*
 * Splits a URL string into directory path, file name, extension and query text. Each part can be
 * replaced through the setters, and toString or toURL joins them back together. The split is
 * purely textual on '/', '?' and '.', not a full URL parse.
 */
package com.quanovo.libv2.util;

import java.net.MalformedURLException;
import java.net.URL;

public class URLBuilder {
	
	private String path = "";
	private String fileName = "";
	private String extension = null;
	private String queries = null;
	
	public URLBuilder(String url) {
		final String URL_SEP = "\\/";
		final String QUERY_SEP = "\\?";
		final String FILENAME_SEP = "\\.";
		
		String originUrl = url;
		String[] urlParts = originUrl.split(URL_SEP);
		String fileNameWithExtAndQuery = urlParts[urlParts.length -1];
		
		for(int i =0;i<urlParts.length-1;i++) {
			path+=urlParts[i] + "/";
		}
		
		//クエリ部分抜き出し
		String[] urlNamePart  = fileNameWithExtAndQuery.split(QUERY_SEP, 2);
		if(urlNamePart.length > 1) {
			queries = urlNamePart[1];
		}
		
		//ファイル名部分抜き出し、切り分け
		String[] filepart = urlNamePart[0].split(FILENAME_SEP);
		
		//ファイル名分解
		if(filepart.length == 1) {
			fileName = filepart[0];
		} else {
			// The last dot-separated piece becomes the extension and the rest are rejoined with
			// dots, so "archive.tar.gz" gives name "archive.tar" and extension "gz".
			extension = filepart[filepart.length -1];
			for(int i = 0; i < filepart.length-1;i++) {
				fileName += filepart[i];
				if(i != filepart.length -2){
					fileName += ".";
				}
			}
		}
	}
	

	public String getPath() {
		return path;
	}


	public void setPath(String path) {
		this.path = path;
	}


	public String getFileName() {
		return fileName;
	}


	public void setFileName(String fileName) {
		this.fileName = fileName;
	}


	public String getExtension() {
		return extension;
	}


	public void setExtension(String extension) {
		this.extension = extension;
	}


	public String getQueries() {
		return queries;
	}


	public void setQueries(String queries) {
		this.queries = queries;
	}


	public URLBuilder(URL url) {
		this(url.toExternalForm());
	}
	
	@Override
	public String toString() {
		String returnString ="";
		returnString = path + fileName;
		// A null or empty extension or query adds no "." or "?", so a URL ending in a bare "?"
		// loses it when rebuilt.
		if(extension != null && extension.length() > 0) {
			returnString += "." + extension;
		}
		if(queries != null && queries.length() > 0) {
			returnString += "?" + queries;
		}
		return returnString;
	}
	
	public URL toURL() throws MalformedURLException {
		return new URL(toString());
	}
}
