/*
 * Sends form-encoded POST requests to the purchase, activation and license check endpoints. Each
 * method fills name/value pairs, with the mail address and password under snid and pass, and
 * builds the request through this class's getDefaulltHttpPost. That helper sets an explicit
 * Content-Type header and a UTF-8 form body. The request then goes through the inherited
 * getResponse, which returns the raw response or null after a protocol or I/O error and throws
 * connect and socket timeouts to the caller.
 */
package com.aldatix.android.manager.net;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

/**
 * @description Class of access purchase API.
 */
public class RMSConnection extends Connection {

	private static final boolean DEBUG_MODE = false;

	/**
	 * @param mail
	 * @param pass
	 * @return
	 * @throws SocketTimeoutException
	 * @throws ConnectTimeoutException
	 */
	public HttpResponse getPurchaseResponse(String mail, String pass)
			throws SocketTimeoutException, ConnectTimeoutException {
		List<BasicNameValuePair> bnvps = new ArrayList<BasicNameValuePair>();
		bnvps.add(new BasicNameValuePair("snid", mail));
		bnvps.add(new BasicNameValuePair("pass", pass));
		// Only the purchase request sends the fixed cat field.
		bnvps.add(new BasicNameValuePair("cat", "android"));
		HttpPost httpPost = getDefaulltHttpPost(
				"https://www2.appvendor.example/snrmcapi/ca/android/purchase",
				bnvps);
		return getResponse(httpPost);
	}

	/**
	 * @return
	 * @throws SocketTimeoutException
	 * @throws ConnectTimeoutException
	 */
	public HttpResponse getActivationResponse(String mail, String pass, String deviceId,
			String serialNumber)
			throws SocketTimeoutException, ConnectTimeoutException {
		List<BasicNameValuePair> bnvps = new ArrayList<BasicNameValuePair>();
		bnvps.add(new BasicNameValuePair("snid", mail));
		bnvps.add(new BasicNameValuePair("pass", pass));
		// Activation and license check send the same four fields and differ only in the endpoint.
		bnvps.add(new BasicNameValuePair("deviceid", deviceId));
		bnvps.add(new BasicNameValuePair("serial", serialNumber));
		HttpPost httpPost = getDefaulltHttpPost(
				"https://www2.appvendor.example/snrmcapi/ca/android/activation",
				bnvps);
		return getResponse(httpPost);
	}

	/**
	 * @param mail
	 * @param pass
	 * @param deviceId
	 * @param serialNumber
	 * @return
	 * @throws SocketTimeoutException
	 * @throws ConnectTimeoutException
	 */
	public HttpResponse getLicenseResponse(String mail, String pass,
			String deviceId, String serialNumber)
			throws SocketTimeoutException, ConnectTimeoutException {
		List<BasicNameValuePair> bnvps = new ArrayList<BasicNameValuePair>();
		bnvps.add(new BasicNameValuePair("snid", mail));
		bnvps.add(new BasicNameValuePair("pass", pass));
		bnvps.add(new BasicNameValuePair("deviceid", deviceId));
		bnvps.add(new BasicNameValuePair("serial", serialNumber));
		HttpPost httpPost = getDefaulltHttpPost(
				"https://www2.appvendor.example/snrmcapi/ca/android/check", bnvps);
		return getResponse(httpPost);
	}

	/**
	 * Delegates with null mail and password, so only the device id and serial are supplied by the
	 * caller.
	 */
	public HttpResponse getLicenseResponse(String deviceId, String serialNumber)
			throws SocketTimeoutException, ConnectTimeoutException {
		return getLicenseResponse(null, null, deviceId, serialNumber);
	}

	/**
	 * @param url
	 * @param bnvps
	 * @return
	 */
	protected static HttpPost getDefaulltHttpPost(String url,
			List<BasicNameValuePair> bnvps) {
		HttpPost httpPost = new HttpPost(url);

		// The header goes on the request itself; the client adds the entity's content type only
		// when no Content-Type header is present, so this value, with its charset parameter, is
		// what gets sent.
		httpPost.setHeader("Content-Type", NetConstants.DEFAULT_CONTENT_TYPE);

		if (bnvps != null) {
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(bnvps, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported on the Java platform, so this is not expected to run;
				// it is wrapped so the methods still declare only timeout exceptions.
				throw new RuntimeException(e);
			}
		}
		return httpPost;
	}
}
