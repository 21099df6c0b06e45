/*
 * Shows short toasts from text or a string resource, but only when called on the main looper.
 * Debug toasts also depend on the fixed build type.
 */
package com.miteno.browser.support;

import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.miteno.browser.Browser;

public class Toaster {
	/**
	 * With "release", isDebugBuild, isDevBuild and isAlphaBuild all return false, so
	 * showDebugToast neither shows nor logs anything.
	 */
	private static final String BUILD_TYPE = "release";

	public static void showDebugToast(String text) {
		if (isDebugBuild() || isDevBuild() || isAlphaBuild()) {
			showToast(text);
			Log.d("TOASTER", text);
		}
	}

	public static void showToast(String text) {
		// Calls from other threads are dropped without notice, not posted to the main thread.
		if(Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(Browser.getAppContext(), text, Toast.LENGTH_SHORT).show();			
		}
	}

	public static void showToastResource(int resID) {
		if(Looper.myLooper() == Looper.getMainLooper()) {
			String text = Browser.getAppContext().getResources().getString(resID);
			Toast.makeText(Browser.getAppContext(), text, Toast.LENGTH_SHORT).show();			
		}
	}

	private static boolean isDebugBuild() {
		return BUILD_TYPE.equals("debug");
	}

	private static boolean isDevBuild() {
		return BUILD_TYPE.equals("dev");
	}

	private static boolean isAlphaBuild() {
		return BUILD_TYPE.equals("alpha");
	}
}
