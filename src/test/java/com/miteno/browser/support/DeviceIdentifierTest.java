/*
 * Tests the order in which getDeviceKey tries its sources. A Luhn-valid IMEI is hashed with a
 * fixed suffix and gets no prefix; failing that, the Android ID is hashed with another suffix
 * under "aid_"; failing that, the Wi-Fi MAC is used under "mac_". Also checks IMEI validation
 * directly.
 */
package com.miteno.browser.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.miteno.browser.Browser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentifierTest {
	private static final String IMEI = "490154203237518";

	private Context context;

	@Before
	public void setUp() {
		context = Browser.getAppContext();
		// Cleared before every test, so a test that sets no Android ID falls through to the MAC
		// source.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
	}

	private void setImei(String imei) {
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
	}

	@Test
	public void validImeiGivesItsHashWithoutPrefix() {
		setImei(IMEI);
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		assertEquals(Hasher.hash(IMEI + "xie xie hao!"), DeviceIdentifier.getDeviceKey());
	}

	@Test
	public void withoutValidImeiAndroidIdGivesAidKey() {
		// Differs from IMEI only in its last digit, so it fails the Luhn check and the Android ID
		// is used.
		setImei("490154203237517");
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		assertEquals("aid_" + Hasher.hash("a1b2d41d8cd98f00b204"), DeviceIdentifier.getDeviceKey());
	}

	@Test
	public void withNeitherWifiMacGivesMacKey() {
		// With no IMEI and the Android ID cleared in setUp, only the connection info set below can
		// supply the key.
		setImei(null);
		WifiInfo info = Shadow.newInstanceOf(WifiInfo.class);
		shadowOf(info).setMacAddress("00:11:22:33:44:55");
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		assertEquals("mac_" + Hasher.hash("00:11:22:33:44:55d41d8cd98f00b204"),
				DeviceIdentifier.getDeviceKey());
	}

	@Test
	public void imeiMustPassLuhnWithFifteenDigits() {
		assertTrue(DeviceIdentifier.isValidImei(IMEI));
		// Dashes and a space inside an otherwise valid number do not make it fail.
		assertTrue(DeviceIdentifier.isValidImei("49-015420-323751-8"));
		assertTrue(DeviceIdentifier.isValidImei("490154 203237518"));
		assertFalse(DeviceIdentifier.isValidImei("490154203237519"));
		assertFalse(DeviceIdentifier.isValidImei("4901542032375180"));
		assertFalse(DeviceIdentifier.isValidImei("49015420323751A"));
		// Fifteen zeros give a Luhn sum of 0, which is divisible by ten, so this shows a further
		// rule rejects it.
		assertFalse(DeviceIdentifier.isValidImei("000000000000000"));
		assertFalse(DeviceIdentifier.isValidImei(null));
	}
}
