package com.cmcc.sso.util;

import java.util.Map;

/**
 * Gets the response headers of an HttpRequest, or null on failure or timeout.
 */
public interface HttpCallback {
	/**
	 * BaseRequest turns a null result into an empty map.
	 */
	void onResult(Map result);
}
