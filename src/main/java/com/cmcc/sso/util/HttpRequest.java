/*
 * Holds the state of one GET request and hands it to a worker thread. requestHttp starts
 * PlainHttpThread and requestHttps starts HttpsRequestThread, and both return at once. The worker
 * reads url and headers, stores its connection here, schedules a timeout on timer and ends by
 * calling deliverResult.
 */
package com.cmcc.sso.util;

import android.net.Network;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Timer;

import javax.net.ssl.HttpsURLConnection;

/**
 * Simple wrapper class for GET request over http or https.
 *
 * There is a connect timeout and read timeout limit, and it will return immediately if failed.
 */
public final class HttpRequest {
	private HttpCallback callback = null;
	String url = null;
	Map headers = null;
	Timer timer = null;
	HttpURLConnection httpConnection = null;
	HttpsURLConnection httpsConnection = null;

	public HttpRequest(String url, Map headers, HttpCallback callback) {
		timer = new Timer();

		this.callback = callback;
		this.url = url;
		this.headers = headers;
	}

	/**
	 * Synchronized, and callback is cleared after the first call, so only the first result reaches
	 * the callback and disconnects the connection. Later calls only cancel the timer again. A
	 * failure passes a null map.
	 */
	final synchronized void deliverResult(boolean success, Map result) {
		Logger.logDebug("http util starting callback ...");

		try {
			timer.cancel();
		} catch (Exception e) {}
		
		if (this.callback != null) {
			callback.onResult(result);
			callback = null;
			
			if (null != httpsConnection) {
				Logger.logDebug("https request " + success + ", disconnecting");
				httpsConnection.disconnect();
			}
			
			if (null != httpConnection) {
				Logger.logDebug("http request " + success + ", disconnecting");
				httpConnection.disconnect();
			}
		}
	}

	public final void requestHttp(Network network) {
		new PlainHttpThread(this, network).start();
	}

	public final void requestHttps(Network network) {
		new HttpsRequestThread(this, network).start();

	}
}
