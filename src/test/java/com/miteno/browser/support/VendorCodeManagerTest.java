/*
 * Tests how VendorCodeManager picks a vendor code. A stored APK code beats a valid install
 * referrer, and a well-formed referrer beats the default. With no source at all, the default is
 * used and persisted both to preferences and to a properties file.
 */
package com.miteno.browser.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miteno.browser.Browser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VendorCodeManagerTest {
	private final VendorCodeManager manager = VendorCodeManager.getInstance();

	/**
	 * The resolved code is kept in static fields; each test starts with none, as a new app does.
	 */
	@Before
	public void forgetResolvedCode() throws Exception {
		for (String name : new String[] { "vendorCode", "vendorCodeSource" }) {
			Field field = VendorCodeManager.class.getDeclaredField(name);
			field.setAccessible(true);
			// The fields are static, so the instance argument is null.
			field.set(null, null);
		}
	}

	@Test
	public void withNoSourceDefaultIsPersisted() throws Exception {
		assertEquals("hv02001003", manager.getVendorCode());
		assertEquals("defaultSource", manager.getVendorCodeSource());
		assertEquals("hv02001003", Browser.getPreferences().getString("miteno.vendor", null));
		File file = new File(Browser.getAppContext().getFilesDir(), "vendorCode.properties");
		String persisted = new String(Files.readAllBytes(file.toPath()));
		// Matching the trailing newline too ensures the stored value is complete and not merely
		// the start of a longer one.
		assertTrue(persisted.contains("vendorCode=hv02001003\n"));
		assertTrue(persisted.contains("vendorCodeSource=defaultSource\n"));
	}

	@Test
	public void validReferrerBecomesTheCode() {
		manager.updateVendorCode("hv02007777");
		assertEquals("hv02007777", manager.getVendorCode());
		assertEquals("installReferrer", manager.getVendorCodeSource());
	}

	@Test
	public void malformedReferrerChangesNothing() {
		// Resolves the default first, so the assertions below show that the bad referrers did not
		// replace it.
		manager.getVendorCode();
		// One referrer is a digit short and the next has the wrong two-letter prefix; neither is
		// kept, and readInstallReferrer then returns null.
		manager.updateVendorCode("hv0200777");
		manager.updateVendorCode("xx02007777");
		assertNull(manager.readInstallReferrer());
		assertEquals("hv02001003", manager.getVendorCode());
		assertEquals("defaultSource", manager.getVendorCodeSource());
	}

	@Test
	public void storedApkCodeComesBeforeReferrer() {
		manager.saveApkVendorCode("hv02005156");
		manager.updateVendorCode("hv02007777");
		assertEquals("hv02005156", manager.getVendorCode());
		assertEquals("apk", manager.getVendorCodeSource());
	}
}
