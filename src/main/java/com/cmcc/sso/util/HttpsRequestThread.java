/*
 * Performs the HTTPS GET for an HttpRequest. It rewrites the URL, opens the connection on the
 * given Network or the default route, and trusts only one bundled certificate. It then sends the
 * headers and reports the response headers through deliverResult.
 */
package com.cmcc.sso.util;

import android.net.Network;
import android.text.TextUtils;

import com.cmcc.sso.config.UrlRewriter;
import com.cmcc.sso.resource.ResourceOpener;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * https request thread
 */
final class HttpsRequestThread extends Thread {
	private HttpRequest owner = null;
	private Network network = null;

	HttpsRequestThread(HttpRequest owner, Network network) {
		this.owner = owner;
		this.network = network;
	}

	@Override
	public final void run() {
		int code = -1;
		try {
			// The rewritten URL is stored back into the owner, so the hostname verifier and the
			// logs see the rewritten form.
			owner.url = UrlRewriter.rewrite(owner.url);

			Logger.logErrorMessage("https reqeust, url: " + owner.url);
			if (network != null) {
				owner.httpsConnection = (HttpsURLConnection)network.openConnection(new URL(owner.url));
			} else {
				owner.httpsConnection = (HttpsURLConnection)(new URL(owner.url)).openConnection();
			}

			// trust only the certificate shipped as a resource
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			InputStream cert = new BufferedInputStream(ResourceOpener.open("sso_server.pem"));
			Certificate ca = null;
			
			try {
				ca = certificateFactory.generateCertificate(cert);
			} finally {
				cert.close();
			}
			
			// After load(null, null) the keystore is empty and gets only the bundled certificate.
			// A server whose chain doesn't lead to it fails the handshake, and the request reports
			// failure.
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, null);
            keyStore.setCertificateEntry("", ca);
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, tmf.getTrustManagers(), null);
			
			owner.httpsConnection.setSSLSocketFactory(sc.getSocketFactory());
			owner.httpsConnection.setHostnameVerifier(new LoggingHostnameVerifier(owner, owner.url));

			// These 15 s connect and 19 s read limits sit under the 20 s TimeoutTask scheduled
			// below.
			owner.httpsConnection.setConnectTimeout(15 * 1000);
			owner.httpsConnection.setReadTimeout(19 * 1000);
			owner.httpsConnection.setDoOutput(false);
			owner.httpsConnection.setRequestMethod("GET");

			Object [] key = owner.headers.keySet().toArray();
			// The timer starts before the headers are set and before the response is awaited, so
			// its 20 s covers the whole exchange.
			owner.timer.schedule(new TimeoutTask(owner), 20 * 1000);
			
			for (Object o : key) {
				// Header values are cast to String; any other type throws and ends the request as
				// a failure.
				owner.httpsConnection.setRequestProperty(o.toString(), (String)owner.headers.get(o));
			}
			
			code = owner.httpsConnection.getResponseCode();
		}
		catch (Exception e) {
			Logger.logWarn(e.getClass().getName());
			// Any exception, from URL parsing through certificate loading to the response, ends in
			// deliverResult(false, null).
			owner.deliverResult(false, null);
			return;
		}

		// Only exactly 200 counts as success, so a 204 or a redirect status is a failure whose
		// headers are only logged.
		if (HttpsURLConnection.HTTP_OK != code) {
			Logger.logErrorMessage("http response code is not 200 ---" + code);
			
			int index = 0;
			String value;
			
			while (true) {
				value = owner.httpsConnection.getHeaderField(index);
				if (TextUtils.isEmpty(value)) break;

				Logger.logDebug("[KEY]" + owner.httpsConnection.getHeaderFieldKey(index)+ "" + value);
				++index;
			}
			
			owner.deliverResult(false, null);
		}
		else {
			Map map = new HashMap();
			int index = 0;
			String value;
			
			// Headers are read by index until the first null or empty value, so an empty-valued
			// header stops the walk early. Repeated names keep only the last value in the HashMap.
			while (true) {
				value = owner.httpsConnection.getHeaderField(index);
				if (TextUtils.isEmpty(value))
					break;
				
				map.put(owner.httpsConnection.getHeaderFieldKey(index), value);
				Logger.logDebug("[KEY]" + owner.httpsConnection.getHeaderFieldKey(index) + "" + value);
				++index;
			}
			
			owner.deliverResult(true, map);
		}
	}
}
