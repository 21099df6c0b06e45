package com.miteno.browser.support;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.miteno.browser.Browser;

/**
 * Utility for creating and managing device identifiers.
 */
public class DeviceIdentifier {
	/**
	 * Get a constant unique identifier for the phone. This is a hash and
	 * identifier type from IMEI, ANDROID_ID, or MAC ADDRESS.
	 * 
	 * @return String representing a unique identifier for the device
	 */
	public static String getDeviceKey() {
		// Sources are tried in the order IMEI, ANDROID_ID, MAC. The "aid_" and "mac_" prefixes
		// mark the source, and IMEI hashes carry no prefix. The result is never null.
		String uid = getImeiHash();
		if (uid == null) {
			// No imei; use the android id
			uid = getAndroidIdHash();
			if (uid != null) {
				uid = "aid_" + uid;
			} else {
				// No android id; use the wifi mac address
				uid = getMacAddressHash();
				if (uid != null) {
					uid = "mac_" + uid;
				} else {
					uid = "unknown";
				}
			}
		}
		return uid;
	}

	/**
	 * Get the IMEI-hashed identifier for the phone.
	 * 
	 * @return String representing the identifier for the phone
	 */
	public static String getImeiHash() {
		TelephonyManager tm = (TelephonyManager) Browser.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return null;
		}
		String imei = tm.getDeviceId();
		if (!isValidImei(imei)) {
			return null;
		}
		return Hasher.hash(imei + "xie xie hao!");
	}

	/**
	 * Checks whether an IMEI string is valid. Uses the Luhn algorithm.
	 * 
	 * @param imei
	 *            A string representing the IMEI
	 * @return Whether the IMEI was valid
	 */
	public static boolean isValidImei(String imei) {
		if (imei == null) {
			return false;
		}
		// First, remove any dashes, slashes or spaces
		imei = imei.replaceAll("-", "");
		imei = imei.replaceAll("/", "");
		imei = imei.replaceAll(" ", "");
		// The IMEI must be 15 characters long
		if (imei.length() != 15) {
			return false;
		}
		// Use the Luhn formula to validate the right-most digit as a checksum
		long number;
		try {
			// Fifteen digits fit easily in a long, because 999,999,999,999,999 is below
			// Long.MAX_VALUE.
			number = Long.parseLong(imei);
		} catch (Exception e) {
			return false;
		}
		if (number == 0) {
			// The all-0's IMEI is bogus
			return false;
		}
		int checksum = 0;
		// i counts from 15 at the rightmost digit, so the second, fourth and following digits from
		// the right are doubled. For example, "490154203237518" gives undoubled 30 plus doubled
		// 30, which is 60, so it is valid.
		for (int i = 15; i >= 1; i--) {
			int iDigit = (int) (number % 10);
			if (i % 2 == 0) {
				iDigit = iDigit * 2;
			}
			// A doubled digit is at most 18, and digitSum reduces it to 1 + 8 = 9.
			iDigit = digitSum(iDigit);
			checksum += iDigit;
			number = number / 10;
		}
		return (checksum % 10 == 0);
	}

	/**
	 * 
	 * @param n
	 *            The numeric value of a decimal digit
	 * @return The sum of the digits in its decimal representation
	 */
	static int digitSum(int n) {
		int sum = 0;
		while (n > 0) {
			sum = sum + n % 10;
			n = n / 10;
		}
		return sum;
	}

	/**
	 * Get the ANDROID_ID hash. This may be null.
	 * 
	 * @return Hash representing the ANDROID_ID; null if the ANDROID_ID is
	 *         not available.
	 */
	public static String getAndroidIdHash() {
		String id = Settings.Secure.getString(Browser.getAppContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null) {
			return null;
		}
		// ANDROID_ID and MAC use the same suffix. IMEI uses a different one.
		return Hasher.hash(id + "d41d8cd98f00b204");
	}

	/**
	 * Get the MAC Address hash.
	 * 
	 * @return String representing the MAC Address as a hash, or null if no MAC
	 *         address is available.
	 */
	public static String getMacAddressHash() {

		WifiManager wifiMan = (WifiManager) Browser.getAppContext().getSystemService(
				Context.WIFI_SERVICE);
		if (wifiMan == null) {
			return null;
		}
		// Returns null when there is no Wi-Fi service, no connection info or no MAC.
		WifiInfo wifiInfo = wifiMan.getConnectionInfo();
		if (wifiInfo == null) {
			// MAC address not available
			return null;
		}
		String macAddress = wifiInfo.getMacAddress();
		if (macAddress == null) {
			// MAC address not available
			return null;
		}
		return Hasher.hash(macAddress + "d41d8cd98f00b204");
	}
}
