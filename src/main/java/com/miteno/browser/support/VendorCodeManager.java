package com.miteno.browser.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.miteno.browser.Browser;
import com.miteno.browser.hv02005156.R;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This class manages Miteno vendor codes: ten-character codes starting
 * with "hv". It resolves the vendor code from several sources in order of
 * trust and persists the result.
 */
public class VendorCodeManager {

	/**
	 * The TAG instance field is unrelated to the shared static state.
	 */
	private final String TAG = getClass().getSimpleName();

	/**
	 * Created lazily without synchronization. All vendor state is static, so it is shared
	 * process-wide regardless.
	 */
	private static VendorCodeManager instance;

	private static String vendorCode;
	private static String vendorCodeSource;
	private static long cacheTimestamp = -1;

	private VendorCodeManager() {
	}

	/**
	 * Get the single instance of VendorCodeManager.
	 * 
	 * @return The single VendorCodeManager instance
	 */
	public static VendorCodeManager getInstance() {
		if (instance == null) {
			instance = new VendorCodeManager();
		}
		return instance;
	}

	/**
	 * Get the vendor code, chosen according to the current trust strategy.
	 * If no vendor code is known, use the default vendor code.
	 * 
	 * @return The chosen vendor code for the phone.
	 */
	public String getVendorCode() {
		// A stored code is returned without revalidation. Sources are consulted only when nothing
		// is stored, or through updateVendorCode.
		if (vendorCode == null) {
			// If needed, retrieve the vendor code from persistence
			vendorCode = readStoredVendorCode();
		}
		if (vendorCode == null) {
			// As a last resort, re-resolve the vendor code from its sources,
			// directly.
			resolveVendorCode();
		}
		return vendorCode;
	}

	/**
	 * Get the chosen vendor code's source. Return null if no source has been
	 * stored yet.
	 * 
	 * @return The chosen vendor code's source
	 */
	public String getVendorCodeSource() {
		// If needed, retrieve the vendor code from persistence
		if (vendorCodeSource == null) {
			// This does not trigger resolution. It stays null until something has been persisted.
			vendorCodeSource = readStoredVendorCodeSource();
		}
		return vendorCodeSource;
	}

	/**
	 * Saves the install referrer to shared preferences, without validating it.
	 * 
	 * @param installReferrer
	 *            A string which may contain a vendor code.
	 */
	public void saveInstallReferrer(String installReferrer) {
		// Store the referrer string. No validation, yet.
		SharedPreferences sharedPrefs = Browser.getPreferences();
		if (sharedPrefs != null) {
			SharedPreferences.Editor spEditor = sharedPrefs.edit();
			// Stored even when invalid. readInstallReferrer() returns the raw value, and
			// validation happens in resolveVendorCode().
			spEditor.putString("installReferrer", installReferrer);
			spEditor.apply();
			Log.d(TAG, "Install referrer " + installReferrer + "saved to shared prefs");
		} else {
			Log.e(TAG, "Failed to get shared prefs");
			return;
		}
	}

	/**
	 * Store and enforce a vendor code received from untrusted sources
	 * 
	 * @param sourceString
	 *            String from an unverified provider, which is believed to denote
	 *            a vendor code
	 */
	public void updateVendorCode(String sourceString) {
		// A valid referrer is used only if the build property, the APK resource and the external
		// config all fail first.
		if (isValidVendorCode(sourceString)) {
			// Save the Install Referrer source string
			saveInstallReferrer(sourceString);
			// Enforce it as the trusted vendor code
			resolveVendorCode();
		} else {
			// Not a properly-formatted vendor code
			return;
		}
	}

	/**
	 * Persists the vendor code and its source
	 */
	private void persistVendorCode() {
		// Persist to SharedPreferences
		SharedPreferences sharedPrefs = Browser.getPreferences();
		long time = System.currentTimeMillis();
		if (sharedPrefs != null) {
			SharedPreferences.Editor spEditor = sharedPrefs.edit();
			// Written both to preferences and to a private file. This class reads back only the
			// preference keys.
			spEditor.putString("miteno.vendor", vendorCode);
			spEditor.putString("miteno.vendor.src", vendorCodeSource);
			spEditor.putLong("miteno.vendor.timestamp", time);
			spEditor.apply();
			Log.d(TAG, "Vendor code " + vendorCode + " from source " + vendorCodeSource
					+ " saved to shared prefs");
			Toaster.showDebugToast("vendor code " + vendorCode + " from " + vendorCodeSource);
		} else {
			Log.e(TAG, "Failed to get shared prefs");
		}
		// Persist to standard file
		String persistenceString = "vendorCode=" + vendorCode + "\n"
				+ "vendorCodeSource=" + vendorCodeSource + "\n"
				+ "vendorCodeTimestamp=" + time;
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE without APPEND replaces the file on each write. Write failures are
			// logged and otherwise ignored.
			fos = Browser.getAppContext().openFileOutput("vendorCode.properties",
							Context.MODE_PRIVATE);
			fos.write(persistenceString.getBytes());
		} catch (IOException e) {
			// Something went wrong... just continue
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Read the vendor code from persistence
	 * 
	 * @return A string representing the user's vendor code, or null if not in
	 *         memory
	 */
	private String readStoredVendorCode() {
		String code = null;
		SharedPreferences sharedPrefs = Browser.getPreferences();
		if (sharedPrefs != null) {
			code = sharedPrefs.getString("miteno.vendor", null);
		} else {
			Log.e(TAG, "Failed to get shared prefs");
		}
		return code;
	}

	/**
	 * Read the vendor code source from persistence
	 * 
	 * @return A string representing the user's vendor code's source, or null if
	 *         not in memory
	 */
	private String readStoredVendorCodeSource() {
		String source = null;
		SharedPreferences sharedPrefs = Browser.getPreferences();
		if (sharedPrefs != null) {
			source = sharedPrefs.getString("miteno.vendor.src", null);
		} else {
			Log.e(TAG, "Failed to get shared prefs");
		}
		return source;
	}

	/**
	 * Resolve the vendor code from its sources in order of trust and persist
	 * it.
	 */
	private synchronized void resolveVendorCode() {
		// Trust order is buildProp, apk, extStorageFile, installReferrer, then the default. Every
		// branch sets a non-null code and persists it, so vendorCode is non-null afterwards.
		String code;
		// We'll check for an OEM vendor code first
		code = readBuildPropVendorCode();
		if (isValidVendorCode(code)) {
			// A valid vendor code from OEM; go with it.
			vendorCode = code;
			vendorCodeSource = "buildProp";
			persistVendorCode();
		} else {
			// Try a vendor code from APK conf: next best option
			code = readApkVendorCode();
			if (isValidVendorCode(code)) {
				// A valid vendor code from APK conf; go with it.
				vendorCode = code;
				vendorCodeSource = "apk";
				persistVendorCode();
			} else {
				// Try a vendor code from the config file on ext storage
				code = readExtStorageVendorCode();
				if (isValidVendorCode(code)) {
					// A valid vendor code from ext storage config file
					vendorCode = code;
					vendorCodeSource = "extStorageFile";
					persistVendorCode();
				} else {
					// Try a vendor code from Install Referrer
					code = readInstallReferrer();
					if (isValidVendorCode(code)) {
						// Install Referrer looks good
						vendorCode = code;
						vendorCodeSource = "installReferrer";
						persistVendorCode();
					} else {
						// Default vendor
						vendorCode = "hv02001003";
						vendorCodeSource = "defaultSource";
						persistVendorCode();
					}
				}
			}
		}
	}

	/**
	 * @return The vendor code stored in the miteno.vendor system
	 *         property, or null if not found.
	 */
	public String readBuildPropVendorCode() {
		String result = null;
		Process process = null;
		try {
			// stderr is merged into the output and the last line is kept, so an error line also
			// reaches isValidVendorCode(). An IOException leaves the result null.
			process = new ProcessBuilder("/system/bin/getprop", "miteno.vendor").redirectErrorStream(true).start();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		
			String line = null;
			while ((line = reader.readLine()) != null) {
                result = line;
            }
			reader.close();
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			// Destroying the process also closes its pipes when reading failed.
			if (process != null)
				process.destroy();
		}
		if ("".equals(result)) {
			// If empty, same as null for the purposes of the app.
			result = null;
		}
		return result;
	}

	/**
	 * @return The vendor code stored from the APK conf, or null if not found.
	 */
	public String readApkVendorCode() {
		// A non-empty resource is copied to preferences on every call. An empty resource falls
		// back to the last stored copy.
		String vcode = Browser.getAppContext().getResources().getString(R.string.vendor_code);
		if ("".equals(vcode)) {
			vcode = readStoredApkVendorCode();
		} else {
			saveApkVendorCode(vcode);
		}
		return vcode;
	}

	/**
	 * @return The vendor code stored in a config file on external storage, or
	 *         null if not found.
	 */
	private String readExtStorageVendorCode() {
		return SignedConfigReader.getInstance().getVendor();
	}

	/**
	 * Gets the install referrer stored in shared preferences.
	 * 
	 * @return The value stored from the Install Referrer, or null if not found.
	 */
	public String readInstallReferrer() {
		String referrer = null;
		// If needed, retrieve the referrer string from persistence
		SharedPreferences sharedPrefs = Browser.getPreferences();
		if (sharedPrefs != null) {
			referrer = sharedPrefs.getString("installReferrer", null);
		} else {
			Log.e(TAG, "Failed to get shared prefs");
		}
		return referrer;
	}

	public void saveApkVendorCode(String vcode) {
		// No validation, yet.
		SharedPreferences sharedPrefs = Browser.getPreferences();
		if (sharedPrefs != null) {
			SharedPreferences.Editor spEditor = sharedPrefs.edit();
			spEditor.putString("apkVendorCode", vcode);
			spEditor.apply();
			Log.d(TAG, "Code " + vcode + " from APK conf saved to shared prefs");
		} else {
			Log.e(TAG, "Failed to get shared prefs");
			return;
		}
	}

	/**
	 * Gets the last-known vendor code from the APK conf. This is set into a
	 * shared preference.
	 * 
	 * @return The value stored from the APK conf, or null if not found.
	 */
	public String readStoredApkVendorCode() {
		String vcode = null;
		// If needed, retrieve the string from persistence
		SharedPreferences sharedPrefs = Browser.getPreferences();
		if (sharedPrefs != null) {
			vcode = sharedPrefs.getString("apkVendorCode", null);
		} else {
			Log.e(TAG, "Failed to get shared prefs");
		}
		return vcode;
	}

	/**
	 * Return whether a string represents a valid vendor code
	 * 
	 * @return True if the input String is a valid vendor code
	 */
	private boolean isValidVendorCode(String vendorCodeCandidate) {
		if (vendorCodeCandidate == null) {
			return false;
		} else if (vendorCodeCandidate.length() != 10) {
			return false;
		} else if (!"hv".equals(vendorCodeCandidate.substring(0, 2))) {
			return false;
		} else {
			return true;
		}
	}
}
