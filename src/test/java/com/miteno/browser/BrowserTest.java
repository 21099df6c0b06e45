/*
 * Robolectric test of the app's start. After the Application is created, it checks that the
 * getters return that Application, working default preferences and one shared event bus. It also
 * checks that the location provider registered itself for GPS updates.
 */
package com.miteno.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;

import com.miteno.browser.support.LocationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The app's start: Robolectric creates the Application that the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	@Test
	public void startKeepsContextPreferencesBusAndStartsLocation() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof Browser);
		assertSame(RuntimeEnvironment.getApplication(), Browser.getAppContext());

		// commit() writes synchronously, so the value can be read back on the very next line.
		Browser.getPreferences().edit().putString("k", "v").commit();
		assertEquals("v", Browser.getPreferences().getString("k", null));
		assertSame(Browser.getEventBus(), Browser.getEventBus());

		// Robolectric's device has GPS and passive enabled and network disabled.
		LocationManager locMgr = (LocationManager) Browser.getAppContext().getSystemService(
				Context.LOCATION_SERVICE);
		List<LocationListener> listeners = shadowOf(locMgr).getLocationUpdateListeners(
				LocationManager.GPS_PROVIDER);
		// The provider singleton is itself the listener; with network disabled, GPS is where it
		// registered.
		assertTrue(listeners.contains(LocationProvider.getInstance()));
	}
}
