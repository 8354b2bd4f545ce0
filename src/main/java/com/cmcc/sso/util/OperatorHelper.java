package com.cmcc.sso.util;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.proxy.DeviceUtils;

/**
 * network operator helper for proxy
 */
public final class OperatorHelper {
	private Context context = null;

	public OperatorHelper(Context context) {
		this.context = context;
	}

	public static boolean isUnicomImsi(final String imsi) {
		boolean result = false;

		if (!TextUtils.isEmpty(imsi) && imsi.startsWith("46001")) {
			result = true;
		}

		return result;
	}

	public static boolean isTelecomImsi(final String imsi) {
		boolean result = false;

		if (!TextUtils.isEmpty(imsi) && imsi.startsWith("46003")) {
			result = true;
		}

		return result;
	}

	public static boolean isMobileImsi(final String imsi) {
		boolean result = false;

		if (!TextUtils.isEmpty(imsi) && (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007"))) {
			result = true;
		}

		return result;
	}

	/*
	 * check whether the current SIM is mobile
	 */
	public final boolean isMobileSim() {
		boolean result = false;

		String imsi = DeviceUtils.getImsi(this.context);
		Logger.logInfo("mobile network imsi : " + imsi);
		if (!TextUtils.isEmpty(imsi)) {
			result = OperatorHelper.isMobileImsi(imsi);
		}

		return result;
	}

	/*
	 * check which SIMs are mobile
	 * return 	-1: none, or the imsis can't be read;
	 * 			0: the single SIM is mobile;
	 * 			1: only the first of two SIMs is mobile;
	 * 			2: only the second of two SIMs is mobile;
	 * 			3: both SIMs are mobile;
	 */
	public final int getOperatorType() {
		int result = -1;

		String imsis = null;
		try {
			imsis = DeviceUtils.getImsis(this.context);
		}
		catch (Exception e) {
			Logger.logInfo("WARN: read phone state privilidge not granted...");
			return result;
		}
		Logger.logInfo("" + imsis);
		
		if (!TextUtils.isEmpty(imsis)) {
			if (imsis.contains(",")) {
				String[] value = imsis.split(",");
				if (OperatorHelper.isMobileImsi(value[0]) && OperatorHelper.isMobileImsi(value[1])) {
					result = 3;
				}
				else if (OperatorHelper.isMobileImsi(value[0])) {
					result = 1;
				}
				else if (OperatorHelper.isMobileImsi(value[1])) {
					result = 2;
				}
			}
			else {
				if (OperatorHelper.isMobileImsi(imsis))
					result = 0;
			}
		}

		return result;
	}
}
