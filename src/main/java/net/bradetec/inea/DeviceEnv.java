/*
 * Classifies the active network and reads its name and operator code from the platform's
 * connectivity, Wi-Fi and telephony services, keeping no state between calls. The network queries
 * all start from activeNetwork. A missing ConnectivityManager, no active network and a network
 * that is not yet connected therefore all give the same disconnected answer, -1 or false.
 * getNetworkName builds on getNetworkType to choose between the Wi-Fi SSID and the carrier name.
 */
package net.bradetec.inea;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/** The device's network state as the app classifies it. */
public class DeviceEnv {

	/**
	 * Returns null both when the service is absent and when no network is active, and callers
	 * treat the two alike.
	 */
	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm != null ? cm.getActiveNetworkInfo() : null;
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/** ConnectivityManager's type of the active network (1 is Wi-Fi), -1 with none. */
	public static int getConnectionType(Context context) {
		NetworkInfo info = activeNetwork(context);
		// A network that exists but is still connecting counts as none here.
		return info != null && info.isConnected() ? info.getType() : -1;
	}

	/** 1 Wi-Fi, 2 fast mobile, 3 slow (2G) mobile, 0 any other network, -1 no network. */
	public static int getNetworkType(Context context) {
		NetworkInfo info = activeNetwork(context);
		if (info == null || !info.isConnected()) return -1;
		if (info.getType() == ConnectivityManager.TYPE_WIFI) return 1;
		// Any connected type other than Wi-Fi or mobile gives 0 before the subtype is read, so
		// subtypes are only looked at for mobile networks.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) return 0;
		// Only the listed 2G subtypes give 3, and every other subtype gives 2, including unknown
		// ones. For example, subtype 13 (LTE) gives 2 and subtype 2 (EDGE) gives 3.
		switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return 3;
			default:
				return 2;
		}
	}

	/** The Wi-Fi SSID on Wi-Fi, else the mobile operator's name; "" when unknown. */
	public static String getNetworkName(Context context) {
		if (getNetworkType(context) == 1) {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
			// The platform reports the SSID wrapped in double quotes, so they are stripped. A null
			// service, connection info or SSID gives the empty string.
			return info != null && info.getSSID() != null ? info.getSSID().replace("\"", "") : "";
		}
		// Every result other than Wi-Fi, including no network (-1), falls through to the carrier
		// name.
		return getCarrierName(context);
	}

	/** The numeric MCC+MNC of the network operator, 0 when there is none. */
	public static int getOperatorCode(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String code = tm != null ? tm.getNetworkOperator() : null;
		// A code that SpeedTestApi.isNumeric rejects gives 0 instead of reaching Integer.parseInt.
		return SpeedTestApi.isNumeric(code) ? Integer.parseInt(code) : 0;
	}

	public static String getCarrierName(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String name = tm != null ? tm.getNetworkOperatorName() : null;
		// Null and empty names both become "", so callers never receive null.
		return TextUtils.isEmpty(name) ? "" : name;
	}

	/** The key stored from the last init answer. */
	public static String getAppKey(Context context) {
		return Preferences.getKey(context);
	}
}
