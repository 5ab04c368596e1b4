/*
 * Builds and sends form-encoded POST requests for login, serial registration, password reminders
 * and reading or changing account mail settings. Each public method fills a list of name/value
 * pairs, passes it with a fixed endpoint to getDefaulltHttpPost, which encodes the pairs as a
 * UTF-8 form body, and hands the request to the inherited getResponse. That call creates the
 * shared client on first use and applies the timeouts from NetConstants. Callers get the raw
 * HttpResponse, or null after a protocol or I/O error, while connect and socket timeouts are
 * thrown to them. Every request here carries the field invoker with the value "02".
 */
package com.aldatix.android.manager.net;

import com.aldatix.android.manager.entity.AccountInfo;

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
 * @description Class of access login and account API.
 */
public class LoginConnection extends Connection {

	private static final boolean DEBUG_MODE = false;

	/**
	 * @param loginId
	 * @param pass
	 * @return
	 * @throws SocketTimeoutException
	 * @throws ConnectTimeoutException
	 */
	public HttpResponse getLoginResponse(String loginId, String pass)
			throws SocketTimeoutException, ConnectTimeoutException {
		List<BasicNameValuePair> bnvps = new ArrayList<BasicNameValuePair>();
		bnvps.add(new BasicNameValuePair("login_id", loginId));
		bnvps.add(new BasicNameValuePair("password", pass));
		bnvps.add(new BasicNameValuePair("invoker", "02"));
		HttpPost httpPost = 
			getDefaulltHttpPost("https://www.appvendor.example/sc/module/login_chk.aspx", bnvps);
		// May return null; the caller must check before reading the status line or the body.
		return getResponse(httpPost);
	}

	/**
	 * @param loginId
	 * @param serialKey
	 * @return
	 * @throws SocketTimeoutException
	 * @throws ConnectTimeoutException
	 */
	public HttpResponse getAddSerialResponse(String loginId, String serialKey)
			throws SocketTimeoutException, ConnectTimeoutException {
		List<BasicNameValuePair> bnvps = new ArrayList<BasicNameValuePair>();
		// The loginId argument goes out under the field name email here, not login_id as in the
		// login request.
		bnvps.add(new BasicNameValuePair("email", loginId));
		bnvps.add(new BasicNameValuePair("serialnumber", serialKey));
		bnvps.add(new BasicNameValuePair("invoker", "02"));
		HttpPost httpPost = 
			getDefaulltHttpPost("https://www.appvendor.example/sc/module/serial_reg.aspx", bnvps);
		return getResponse(httpPost);
	}

	/**
	 * @param loginId
	 * @return
	 * @throws SocketTimeoutException
	 * @throws ConnectTimeoutException
	 */
	public HttpResponse postRemindRequest(String loginId)
			throws SocketTimeoutException, ConnectTimeoutException {
		List<BasicNameValuePair> bnvps = new ArrayList<BasicNameValuePair>();
		// Only the login id is sent; no password or cert key is needed for the reminder.
		bnvps.add(new BasicNameValuePair("login_id", loginId));
		bnvps.add(new BasicNameValuePair("invoker", "02"));
		HttpPost httpPost = 
			getDefaulltHttpPost("https://www.appvendor.example/sc/module/pwd_remaind.aspx", bnvps);
		return getResponse(httpPost);

	}

	/**
	 * @param certKey
	 * @return
	 * @throws SocketTimeoutException
	 * @throws ConnectTimeoutException
	 */
	public HttpResponse getAccountResponse(String certKey)
			throws SocketTimeoutException, ConnectTimeoutException {
		List<BasicNameValuePair> bnvps = new ArrayList<BasicNameValuePair>();
		// The cert key is the same certkey value that LoginTags.CERT_KEY names in the login
		// response.
		bnvps.add(new BasicNameValuePair("certkey", certKey));
		bnvps.add(new BasicNameValuePair("info_kbn", "02"));
		bnvps.add(new BasicNameValuePair("invoker", "02"));
		HttpPost httpPost = 
			getDefaulltHttpPost("https://www.appvendor.example/sc/module/get_account_info.aspx", bnvps);
		return getResponse(httpPost);
	}

	/**
	 * @param certKey
	 * @param data
	 * @return
	 * @throws SocketTimeoutException
	 * @throws ConnectTimeoutException
	 */
	public HttpResponse postAccountResponse(String certKey, AccountInfo data)
			throws SocketTimeoutException, ConnectTimeoutException {
		List<BasicNameValuePair> bnvps = new ArrayList<BasicNameValuePair>();
		bnvps.add(new BasicNameValuePair("certkey", certKey));
		// data must not be null, or a NullPointerException is thrown before any request is built;
		// the five mn_kind field names match the AccountInfoTags.MAIL_NEWS keys used when reading
		// the same settings.
		bnvps.add(new BasicNameValuePair("mn_kind_1", data.getMailKind1()));
		bnvps.add(new BasicNameValuePair("mn_kind_2", data.getMailKind2()));
		bnvps.add(new BasicNameValuePair("mn_kind_3", data.getMailKind3()));
		bnvps.add(new BasicNameValuePair("mn_kind_4", data.getMailKind4()));
		bnvps.add(new BasicNameValuePair("mn_kind_5", data.getMailKind5()));
		bnvps.add(new BasicNameValuePair("mn_format", "0"));
		bnvps.add(new BasicNameValuePair("chg_kbn", "02"));
		bnvps.add(new BasicNameValuePair("invoker", "02"));
		HttpPost httpPost = 
			getDefaulltHttpPost("https://www.appvendor.example/sc/module/chg_account_info.aspx", bnvps);
		return getResponse(httpPost);
	}

	/**
	 * @param url
	 * @param bnvps
	 * @return
	 */
	protected static HttpPost getDefaulltHttpPost(String url,
			List<BasicNameValuePair> bnvps) {
		// With a null list the POST is sent with no body. No Content-Type header is set here, so
		// the form entity's own content type is used, unlike the RMSConnection version.
		HttpPost httpPost = new HttpPost(url);
		if (bnvps != null) {
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(bnvps, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support, so this branch is not
				// expected to run; it is rethrown unchecked so callers see only the timeout
				// exceptions.
				throw new RuntimeException(e);
			}
		}
		return httpPost;
	}
}
