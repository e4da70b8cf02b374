/*
 * Base HTTP helper for the beacon API. It prefixes each relative path with a configurable host,
 * applies connect and read timeouts, and runs a GET or a JSON POST on a new Apache
 * DefaultHttpClient per call. The String variants read the whole body as UTF-8 without checking
 * the status, so subclasses receive error bodies as ordinary content.
 */
package io.tangerine.beaconreceiver.android.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class BeaconReceiverApi {

	/**
	 * Every path is appended directly to this value. Paths must therefore begin with a slash, and
	 * the host must not end with one.
	 */
	private String host = "http://203.0.113.10:8080";
	/**
	 * Both timeouts are in milliseconds, 10 * 1000 = 10000. The first bounds connecting, and the
	 * second bounds waiting on the socket for data.
	 */
	private int connectionTimeout = 10 * 1000;
	private int soTimeout = 10 * 1000;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getSoTimeout() {
		return soTimeout;
	}

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	public HttpResponse requestGet(String http) throws IOException {
		// A new client is created per request, so no connection state is shared between calls.
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(host + http);
		HttpParams httpParams = httpGet.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, soTimeout);
		httpGet.setParams(httpParams);

		HttpResponse httpResponse = httpClient.execute(httpGet);
		return httpResponse;
	}

	public String requestGetString(String http) throws IOException {
		HttpResponse response = requestGet(http);
		// The entity is read fully as UTF-8 text. The status line is not examined here.
		String content = EntityUtils.toString(response.getEntity(), "UTF8");
		return content;
	}

	public HttpResponse requestPost(String http, String postData)
			throws IOException {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(host + http);
		HttpParams httpParams = httpPost.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, soTimeout);
		httpPost.setParams(httpParams);
		// The body is encoded as UTF-8 and labelled application/json.
		httpPost.setEntity(new StringEntity(postData, "UTF8"));
		httpPost.setHeader("Content-Type", "application/json");
		HttpResponse httpResponse = httpClient.execute(httpPost);
		return httpResponse;
	}

	public String requestPostString(String http, String postData)
			throws IOException {
		HttpResponse response = requestPost(http, postData);
		String content = EntityUtils.toString(response.getEntity(), "UTF8");
		return content;
	}

	protected Gson getGson() {

		// Returns a new Gson on every call. Its date pattern applies to Date fields in both
		// directions.
		return new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	}

}
