/*
 * Sends one HTTP request per call through Apache HttpClient and returns the body as a string, as a
 * stream passed to a listener, or as an HttpResponseModel. Each public method builds its request
 * (a query string for GET, a URL-encoded form for POST and PUT, plain text for LTSV and logs) and
 * passes it with a ResponseReader to send. send applies the shared headers, optionally prints a
 * curl line, and opens a fresh client with 30-second timeouts and optional Basic credentials. It
 * then rejects non-2xx statuses and always shuts the client down. An instance holds only its
 * constructor settings and the verbose flag.
 */
package com.quanovo.libv2.net;

import com.quanovo.libv2.model.HttpResponseModel;
import com.quanovo.libv2.util.CurlUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Apache HttpClient による REST クライアント（1リクエストごとに生成して使う）
 * <p />
 * 2xx 以外の応答は HttpResponseException になる。メッセージは
 * "&lt;METHOD&gt; &lt;URL&gt; status: &lt;code&gt;, body: &lt;応答本文&gt;" の形で、"body: " 以降が応答本文。
 */
public class RestfulClient {

	private static final String CHARSET = "UTF-8";
	/**
	 * Used for both the connect timeout and the socket read timeout, so a request can wait up to
	 * 30000 ms at each stage.
	 */
	private static final int TIMEOUT_MILLIS = 30000;

	private final String mUser;
	private final String mPassword;
	private final HashMap<String, String> mHeaders;
	/**
	 * Off by default; when true, send passes each request to CurlUtil before executing it.
	 */
	private boolean mVerbose;

	public interface OnAccessListener {
		public void onAccess(BufferedInputStream is, String url);
	}

	public RestfulClient() {
		// An empty user makes send skip credentials, and null headers make it add none.
		this("", "", null);
	}

	/**
	 * @param user Basic 認証のユーザ名（空なら認証なし）
	 * @param password Basic 認証のパスワード
	 * @param headers 全リクエストに付けるヘッダ
	 */
	public RestfulClient(String user, String password, HashMap<String, String> headers) {
		mUser = user;
		mPassword = password;
		mHeaders = headers;
	}

	public void setVerboseMode(boolean verbose) {
		mVerbose = verbose;
	}

	public String get(String uri, HashMap<String, String> params) throws ClientProtocolException, IOException {
		return send(new HttpGet(withQuery(uri, params)), BODY);
	}

	/**
	 * 応答本文をストリームのままリスナに渡す（リスナは呼び出し元のスレッドで、要求した URL 文字列と共に呼ばれる）
	 */
	public void get(final String uri, HashMap<String, String> params, final OnAccessListener listener)
			throws ClientProtocolException, IOException {
		// The reader runs inside send's try block, so the listener gets the stream while the
		// connection is still open, and the stream is closed even if the listener throws.
		send(new HttpGet(withQuery(uri, params)), new ResponseReader<Void>() {
			public Void read(HttpResponse response) throws IOException {
				HttpEntity entity = response.getEntity();
				// A response without an entity never calls the listener.
				if (entity != null) {
					BufferedInputStream is = new BufferedInputStream(entity.getContent());
					try {
						listener.onAccess(is, uri);
					} finally {
						is.close();
					}
				}
				return null;
			}
		});
	}

	public HttpResponseModel getResponse(String uri, HashMap<String, String> params)
			throws ClientProtocolException, IOException {
		return send(new HttpGet(withQuery(uri, params)), new ResponseReader<HttpResponseModel>() {
			public HttpResponseModel read(HttpResponse response) throws IOException {
				// The model is built from the live response; send shuts the client down right
				// after this returns.
				return new HttpResponseModel(response);
			}
		});
	}

	public String post(String uri, HashMap<String, String> map) throws ClientProtocolException, IOException {
		HttpPost post = new HttpPost(uri);
		// Pairs are form-encoded in UTF-8; a null map sends an empty form.
		post.setEntity(new UrlEncodedFormEntity(toPairs(map), CHARSET));
		return send(post, BODY);
	}

	public String put(String uri, HashMap<String, String> map) throws ClientProtocolException, IOException {
		HttpPut put = new HttpPut(uri);
		put.setEntity(new UrlEncodedFormEntity(toPairs(map), CHARSET));
		return send(put, BODY);
	}

	/**
	 * パラメータを LTSV（label:value をタブ区切り）の text/plain で POST する
	 */
	public String postLTSV(String uri, HashMap<String, String> map) throws ClientProtocolException, IOException {
		// Entries come in HashMap order, so field order in the body is not fixed. {a=1, b=2} gives
		// a:1 and b:2 joined by one tab, with keys and values written unescaped.
		StringBuilder ltsv = new StringBuilder();
		if (map != null) {
			for (Map.Entry<String, String> e : map.entrySet()) {
				if (ltsv.length() > 0) {
					ltsv.append('\t');
				}
				ltsv.append(e.getKey()).append(':').append(e.getValue());
			}
		}
		// A null or empty map posts an empty body.
		return postText(uri, ltsv.toString());
	}

	public String postLog(String uri, String payload) throws ClientProtocolException, IOException {
		return postText(uri, payload);
	}

	private String postText(String uri, String text) throws ClientProtocolException, IOException {
		HttpPost post = new HttpPost(uri);
		StringEntity entity = new StringEntity(text, CHARSET);
		// The content type is set explicitly so the server sees text/plain with the UTF-8 charset.
		entity.setContentType("text/plain; charset=" + CHARSET);
		post.setEntity(entity);
		return send(post, BODY);
	}

	private interface ResponseReader<T> {
		T read(HttpResponse response) throws IOException;
	}

	/**
	 * Shared, stateless reader that send also uses to capture the body of error responses; a
	 * missing entity reads as "".
	 */
	private static final ResponseReader<String> BODY = new ResponseReader<String>() {
		public String read(HttpResponse response) throws IOException {
			HttpEntity entity = response.getEntity();
			return (entity == null) ? "" : EntityUtils.toString(entity, CHARSET);
		}
	};

	private <T> T send(HttpUriRequest request, ResponseReader<T> reader) throws ClientProtocolException, IOException {
		// Headers are set before the curl dump so the printed command matches what is sent;
		// setHeader replaces any header of the same name already on the request.
		if (mHeaders != null) {
			for (Map.Entry<String, String> h : mHeaders.entrySet()) {
				request.setHeader(h.getKey(), h.getValue());
			}
		}
		if (mVerbose) {
			CurlUtil.curl(request, mHeaders, mVerbose);
		}
		// A new client for every call means no connection reuse between requests; the finally
		// block releases it on every path.
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT_MILLIS);
		HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT_MILLIS);
		// Credentials apply to any host and realm, and are offered only when user is non-null and
		// non-empty.
		if (mUser != null && !"".equals(mUser)) {
			client.getCredentialsProvider().setCredentials(AuthScope.ANY,
					new UsernamePasswordCredentials(mUser, mPassword));
		}
		try {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			// Any status outside 200 to 299 fails before the reader runs; a 404 on GET, for
			// example, throws HttpResponseException(404, "GET <url> status: 404, body: <text>"),
			// reading the body first for the message.
			if (status < 200 || status >= 300) {
				throw new HttpResponseException(status, request.getMethod() + " " + request.getURI()
						+ " status: " + status + ", body: " + BODY.read(response));
			}
			return reader.read(response);
		} finally {
			// Runs on success, on an error status and on exceptions alike, closing the connection
			// the response came from.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Null or empty params leave the URI unchanged.
	 */
	private static String withQuery(String uri, HashMap<String, String> params) {
		if (params == null || params.isEmpty()) {
			return uri;
		}
		return uri + (uri.indexOf('?') < 0 ? "?" : "&") + URLEncodedUtils.format(toPairs(params), CHARSET);
	}

	/**
	 * A null map gives an empty list; the pair order follows HashMap iteration.
	 */
	private static List<NameValuePair> toPairs(HashMap<String, String> map) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if (map != null) {
			for (Map.Entry<String, String> e : map.entrySet()) {
				pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
			}
		}
		return pairs;
	}
}
