package com.cmcc.sso.util;

import java.util.TimerTask;

/**
 * ends a request that took too long
 */
final class TimeoutTask extends TimerTask {
	private HttpRequest owner = null;

	TimeoutTask(HttpRequest owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		Logger.logWarn("http request timeout");
		// Passes null, the result HttpCallback documents for a timeout.
		owner.deliverResult(false, null);
	}
}
