/*
 * Tests SignedConfigReader against a .hsconfig file written to external storage. A missing file, a
 * file without both signature markers, and a signature that fails verification all give no vendor.
 * In that last case VendorCodeManager takes its code from the install referrer instead.
 */
package com.miteno.browser.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SignedConfigReaderTest {
	private final SignedConfigReader reader = SignedConfigReader.getInstance();

	private static void writeConfig(String config) throws Exception {
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		Files.write(new File(dir, ".hsconfig").toPath(), config.getBytes());
	}

	@Test
	public void noConfigFileGivesNoVendor() {
		assertFalse(reader.hasConfigFile());
		assertNull(reader.getVendor());
	}

	@Test
	public void configWithoutSignatureMarkersIsRefused() throws Exception {
		writeConfig("{\"configuration\": {\"miteno.vendor\": \"hv09999999\"}}\n");

		assertFalse(reader.isSignatureValid());
		assertNull(reader.getVendor());
		// A begin marker without the matching end marker is still refused.
		writeConfig("{}\n-----BEGIN SIGNATURE-----\nAAAA\n");
		assertFalse(reader.isSignatureValid());
		assertNull(reader.getVendor());
	}

	@Test
	public void badSignatureIsRefusedAndNextSourceServes() throws Exception {
		// Well-formed Base64 that cannot verify, so the test reaches the signature check instead
		// of failing on the markers.
		byte[] notASignature = new byte[256];
		notASignature[0] = 1;
		String config = "{\"configuration\": {\"miteno.vendor\": \"hv09999999\"}}\n"
				+ "-----BEGIN SIGNATURE-----\n"
				+ Base64.encodeToString(notASignature, Base64.DEFAULT)
				+ "-----END SIGNATURE-----\n";
		writeConfig(config);

		assertTrue(reader.hasConfigFile());
		assertFalse(reader.isSignatureValid());
		assertNull(reader.getVendor());
		// With the file refused, the referrer becomes the source that is used.
		VendorCodeManager.getInstance().updateVendorCode("hv02007777");
		assertEquals("hv02007777", VendorCodeManager.getInstance().getVendorCode());
		assertEquals("installReferrer", VendorCodeManager.getInstance().getVendorCodeSource());
	}
}
