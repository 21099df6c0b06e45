/*
 * Robolectric tests of LocationProvider and GeocodeTask. A simulated fix goes from the location
 * manager to the provider, is reverse-geocoded, fills the provider's fields and is posted as a
 * LocationUpdate on the app bus. The task's background step runs inline, and the main looper is
 * idled to deliver results. Each test clears the singleton's last fix and pins the default locale
 * to US, restoring it afterwards.
 */
package com.miteno.browser.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.miteno.browser.Browser;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationProviderTest.ShadowAnyGeocoder.class)
public class LocationProviderTest {
	/**
	 * Robolectric's Geocoder shadow answers only the instance a test configured; GeocodeTask makes
	 * its own, so every Geocoder answers with the addresses set here.
	 */
	@Implements(Geocoder.class)
	public static class ShadowAnyGeocoder {
		/**
		 * Static so a test can set it before the task builds its own Geocoder. It is never reset,
		 * so every test that geocodes sets it first.
		 */
		static List<Address> addresses = Collections.emptyList();

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return addresses;
		}
	}

	/** Subscribes on the app's event bus. */
	public static class Receiver {
		LocationUpdate update;

		@Subscribe
		public void onLocationUpdate(LocationUpdate event) {
			update = event;
		}
	}

	/**
	 * A process-wide singleton, so state left by one test carries into the next unless setUp
	 * clears it.
	 */
	private final LocationProvider provider = LocationProvider.getInstance();
	private final Receiver receiver = new Receiver();
	private final Locale defaultLocale = Locale.getDefault();
	private ShadowLocationManager locMgr;

	@Before
	public void setUp() {
		locMgr = shadowOf((LocationManager) Browser.getAppContext().getSystemService(
				Context.LOCATION_SERVICE));
		// Drops any fix an earlier test left behind, so hasRecentLocation starts out false.
		provider.lastLocation = null;
		// The geocoding task's background step runs as soon as the task is executed.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Browser.getEventBus().register(receiver);
		// The temperature unit depends on the default locale, so it is fixed at US here and
		// restored in tearDown.
		Locale.setDefault(Locale.US);
	}

	@After
	public void tearDown() {
		Browser.getEventBus().unregister(receiver);
		Locale.setDefault(defaultLocale);
	}

	private static Address address(String locality, String subAdminArea, String adminArea) {
		Address address = new Address(Locale.US);
		address.setCountryCode("US");
		address.setLocality(locality);
		address.setSubAdminArea(subAdminArea);
		address.setAdminArea(adminArea);
		return address;
	}

	private static Location fix(String providerName, long ageMillis) {
		Location location = new Location(providerName);
		location.setLatitude(30.25);
		location.setLongitude(-97.75);
		// Age is counted back from now: 0 gives a current fix, and 3600000 gives a fix one hour
		// old.
		location.setTime(System.currentTimeMillis() - ageMillis);
		return location;
	}

	@Test
	public void fixIsGeocodedIntoProviderAndPostedOnEventBus() {
		ShadowAnyGeocoder.addresses = Collections.singletonList(address("Austin", "Travis", "Texas"));
		locMgr.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		provider.refreshLocation();
		assertFalse(provider.hasRecentLocation());

		Location location = fix(LocationManager.NETWORK_PROVIDER, 0);
		locMgr.simulateLocation(location);
		// Runs the main-thread work queued by the simulated fix and the task; only after this are
		// the fields and the event set.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("US", provider.getCountryCode());
		assertEquals("Austin", provider.getLocality());
		// Fahrenheit because the country is US and the system date format is still at its default.
		assertEquals("F", provider.temperatureUnit);
		assertEquals(location.getTime(), provider.getLastLocation().getTime());
		assertTrue(provider.hasRecentLocation());
		assertEquals("US", receiver.update.countryCode);
		assertEquals("Austin", receiver.update.locality);
		assertEquals("F", receiver.update.temperatureUnit);
		assertEquals(30.25, receiver.update.latitude, 0);
		assertEquals(-97.75, receiver.update.longitude, 0);
	}

	@Test
	public void localityFallsBackToSubAdminThenAdminArea() {
		GeocodeTask task = new GeocodeTask(provider, fix(LocationManager.GPS_PROVIDER, 0));
		// An empty locality counts as missing, so the sub-admin area is used.
		ShadowAnyGeocoder.addresses = Collections.singletonList(address("", "Travis", "Texas"));
		task.doInBackground();
		assertEquals("Travis", task.locality);
		// With both locality and sub-admin area null, the admin area is the last fallback.
		ShadowAnyGeocoder.addresses = Collections.singletonList(address(null, null, "Texas"));
		task.doInBackground();
		assertEquals("Texas", task.locality);
	}

	@Test
	public void hourOldFixIsNotRecent() {
		provider.lastLocation = fix(LocationManager.GPS_PROVIDER, 3600000L);
		assertFalse(provider.hasRecentLocation());
	}

	@Test
	public void prefersNetworkThenGpsThenPassiveAndReselectsWhenActiveIsDisabled() {
		locMgr.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		provider.refreshLocation();
		assertTrue(locMgr.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(provider));

		locMgr.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// Provider changes arrive through main-thread callbacks, so the looper is idled before
		// checking the move to GPS.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(locMgr.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(provider));

		locMgr.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(locMgr.getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).contains(provider));
	}

	@Test
	public void temperatureUnitIsFahrenheitOnlyForUsWithDefaultDateFormat() {
		assertEquals("F", provider.getTemperatureUnit());
		Settings.System.putString(Browser.getAppContext().getContentResolver(),
				Settings.System.DATE_FORMAT, "dd-MM-yyyy");
		assertEquals("C", provider.getTemperatureUnit());
		Settings.System.putString(Browser.getAppContext().getContentResolver(),
				Settings.System.DATE_FORMAT, "EE-MMM-d-yyyy");
		// This custom format still gives Fahrenheit, so the rule depends on the format itself and
		// not on whether one is set.
		assertEquals("F", provider.getTemperatureUnit());
		Locale.setDefault(Locale.UK);
		// A non-US locale gives Celsius even with that format.
		assertEquals("C", provider.getTemperatureUnit());
	}
}
