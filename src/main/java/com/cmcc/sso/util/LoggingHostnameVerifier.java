/*
 * Hostname verifier for HttpsRequestThread that logs the certificate host name and the request
 * URL, then returns whatever the platform default verifier decides.
 */
package com.cmcc.sso.util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class LoggingHostnameVerifier implements HostnameVerifier {
	private String serverUrl = null;

	public LoggingHostnameVerifier(HttpRequest owner, String url) {
		this.serverUrl = url;
	}

	@Override
	public final boolean verify(String hostname, SSLSession session) {
		Logger.logDebug("---certificate host name: " + hostname);
		Logger.logDebug("---server url: " + serverUrl);

		// check the host name against the server certificate
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}
}
