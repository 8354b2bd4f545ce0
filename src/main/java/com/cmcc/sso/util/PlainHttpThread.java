/*
 * Performs the plain HTTP GET for an HttpRequest, following the same flow as HttpsRequestThread
 * without URL rewriting or certificate setup. It opens on the given Network or the default route,
 * sets timeouts and headers, waits for the status, then calls deliverResult.
 */
package com.cmcc.sso.util;

import android.net.Network;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * http plain text request thread
 */
final class PlainHttpThread extends Thread {
	private HttpRequest owner = null;
	private Network network = null;

	PlainHttpThread(HttpRequest owner, Network network) {
		this.owner = owner;
		this.network = network;
	}

	@Override
	public final void run() {
		int code = -1;
		
		try {
			// owner.url is used as given; unlike the HTTPS path, it is not passed through
			// UrlRewriter.
			Logger.logErrorMessage("http reqeust, url: " + owner.url);
			
			if (network != null) {
				owner.httpConnection = (HttpURLConnection)network.openConnection(new URL(owner.url));
			} else {
				owner.httpConnection = (HttpURLConnection)(new URL(owner.url)).openConnection();
			}

			owner.httpConnection.setConnectTimeout(15 * 1000);
			owner.httpConnection.setReadTimeout(19 * 1000);
			owner.httpConnection.setDoOutput(false);
			owner.httpConnection.setRequestMethod("GET");

			Object [] key = owner.headers.keySet().toArray();
			// A 20 s TimeoutTask runs alongside the 15 s connect and 19 s read limits, and it
			// starts before the headers are applied.
			owner.timer.schedule(new TimeoutTask(owner), 20 * 1000);

			for (Object o : key) {
				owner.httpConnection.setRequestProperty(o.toString(), (String)owner.headers.get(o));
			}
			
			code = owner.httpConnection.getResponseCode();
		}
		catch (Exception e) {
			Logger.logWarn(e.getClass().getName());
			owner.deliverResult(false, null);
			return;
		}

		// Any status other than 200 is a failure, and its headers are only logged. On 200 the
		// headers are collected by index until the first empty value, with later duplicates
		// overwriting earlier ones.
		if (HttpURLConnection.HTTP_OK != code) {
			Logger.logErrorMessage("http response code is not 200 ---" + code);

			int index = 0;
			String value;

			while (true) {
				value = owner.httpConnection.getHeaderField(index);
				if (TextUtils.isEmpty(value)) break;

				Logger.logDebug("[KEY]" + owner.httpConnection.getHeaderFieldKey(index)+ "" + value);
				++index;
			}

			owner.deliverResult(false, null);
		}
		else {
			Map map = new HashMap();
			int index = 0;
			String value;

			while (true) {
				value = owner.httpConnection.getHeaderField(index);
				if (TextUtils.isEmpty(value))
					break;

				map.put(owner.httpConnection.getHeaderFieldKey(index), value);
				Logger.logDebug("[KEY]" + owner.httpConnection.getHeaderFieldKey(index) + "" + value);
				++index;
			}

			owner.deliverResult(true, map);
		}
	}
}
