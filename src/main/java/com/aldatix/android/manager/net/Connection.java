package com.aldatix.android.manager.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * @description Parent class to start a connection with target server to be used.
 */
public class Connection {

	/**
	 * Created on first use by getResponse and discarded by shutdown, so one client and its
	 * connections serve every request made through this object in between.
	 */
	protected HttpClient mClient = null;

	public Connection() {
	}

	/**
	 * Shuts down the client's connection manager and discards the client.
	 */
	public void shutdown() {
		if (mClient != null) {
			// Closes the client's connections. Clearing the field makes the next getResponse build
			// a new client instead of reusing a closed one.
			mClient.getConnectionManager().shutdown();
			mClient = null;
		}
	}

	/**
	 * Executes the request, creating the client if needed.
	 * 
	 * @param request
	 *            HttpUriRequest
	 * @return HttpResponse, or null on a protocol or I/O error
	 */
	public HttpResponse getResponse(HttpUriRequest request) throws SocketTimeoutException,
			ConnectTimeoutException {
		try {
			if (mClient == null) {
				mClient = new DefaultHttpClient();
			}
			// Applied again on every call: 3000 ms to connect, 60000 ms to wait for data.
			HttpConnectionParams.setConnectionTimeout(mClient.getParams(),
					NetConstants.TIMEOUT);
			HttpConnectionParams.setSoTimeout(mClient.getParams(),
					NetConstants.SOCKET_TIMEOUT);
			return mClient.execute(request);
	    }catch (ClientProtocolException e) {
	    	if (request != null) {
	    		request.abort();
	    	}
	    	e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			if(request != null){
				request.abort();
			}
			throw e;
		} catch (SocketTimeoutException e) {
			if(request != null){
				request.abort();
			}
			throw e;
		} catch (IOException e) {
			if (request != null) {
	    		request.abort();
	    	}
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Make image data corresponds to imgUrl.
	 * @param imgUrl
	 * @return Bitmap if can make, else null.
	 */
	public final  Bitmap loadImage(String imgUrl) 
	        throws SocketTimeoutException, ConnectTimeoutException {
		// A null response, from an empty URL or a failed request, counts as 404, so one status
		// check covers both.
		HttpResponse response = getFile(imgUrl);
		int status = (response != null) ? response.getStatusLine().getStatusCode() :
			HttpStatus.SC_NOT_FOUND;

		if ((status == HttpStatus.SC_OK) && (response != null)) {
			HttpEntity entity = response.getEntity();
			Bitmap bitmap = null;
			try {
				// Decode.
				bitmap = BitmapFactory.decodeStream(entity.getContent()); 

			}catch (IllegalStateException e) {
				;
			}catch (IOException e) {
				;
			} finally {
				if (entity != null) {
					try {
						// Runs whether or not decoding worked, which releases the connection for
						// the next request.
						entity.consumeContent();
					} catch (IOException e) {
						;
					}
				}
			}
			return bitmap;
		}
		return null;
	}

	/**
	 * Gets a response when access to the URL .
	 * @param url full URL
	 * @return HttpResponse if success connecting server, else null.
	 * @exception SocketTimeoutException
	 * @exception ConnectTimeoutException
	 */
	public final HttpResponse getFile(String url) 
	        throws SocketTimeoutException, ConnectTimeoutException {
		if (url == null || "".equals(url)) {
			return null;
		}

		return getResponse(new HttpGet(url));
	}
}
