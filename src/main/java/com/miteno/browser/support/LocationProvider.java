/*
 * Tracks the device's coarse location and keeps the last geocoded country, locality and
 * temperature unit. refreshLocation seeds lastLocation from a recent passive fix and registers
 * this listener with the best enabled provider. Every location callback starts a GeocodeTask,
 * which writes the public fields and lastLocation when it finishes. The shared instance is built
 * when the class loads, so the app context must already be available then.
 */
package com.miteno.browser.support;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.miteno.browser.Browser;

import java.util.List;
import java.util.Locale;

public class LocationProvider implements LocationListener {

	private static LocationProvider instance = new LocationProvider();

	private String activeProvider;
	Location lastLocation;

	private long baseIntervalMillis = 60000L;
	/**
	 * With the 60000 ms base, a fix counts as recent for 60 minutes (3,600,000 ms), and updates
	 * are requested at most every 10 minutes (600,000 ms) and 10 km.
	 */
	private long maxLocationAgeMillis = baseIntervalMillis * 60;
	private long minUpdateIntervalMillis = baseIntervalMillis * 10;
	private float minDistanceMeters = 10000f;

	public String countryCode;
	public String locality;
	public String temperatureUnit;

	public static LocationProvider getInstance() {
		return instance;
	}

	public LocationProvider() {
		refreshLocation();
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getLocality() {
		return locality;
	}

	public Location getLastLocation() {
		return lastLocation;
	}

	public void refreshLocation() {
		long currentTime;

		LocationManager locMgr = (LocationManager) Browser.getAppContext().getSystemService(
				Context.LOCATION_SERVICE);

		List<String> providerList = locMgr.getProviders(true);

		// Seeding runs only while no fix has been accepted yet.
		if (lastLocation == null) {
			// Populate the current best location information
			if (providerList.contains(LocationManager.PASSIVE_PROVIDER)) {
				Location lastLoc = locMgr.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				currentTime = System.currentTimeMillis();
				// For example, at time T a fix taken before T minus 3,600,000 ms is ignored and
				// lastLocation stays null. The geocode below then runs with null, which
				// GeocodeTask turns into no update.
				if (lastLoc == null || lastLoc.getTime() <= currentTime - maxLocationAgeMillis) {
					// Stored location wasn't recorded recently enough.
				} else {
					lastLocation = lastLoc;
				}
				// Anyway, kick off a geocoding task
				onLocationChanged(lastLocation);
			}
		}

		// Set up the location listener

		if (providerList.contains(LocationManager.NETWORK_PROVIDER)) {
			// Prefer network location data if available
			activeProvider = LocationManager.NETWORK_PROVIDER;
		} else if (providerList.contains(LocationManager.GPS_PROVIDER)) {
			// As a fallback, prefer GPS location data
			activeProvider = LocationManager.GPS_PROVIDER;
		} else if (providerList.contains(LocationManager.PASSIVE_PROVIDER)) {
			// As a last resort, use the passive location data obtained
			// opportunistically
			activeProvider = LocationManager.PASSIVE_PROVIDER;
		} else {
			activeProvider = null;
		}

		if (activeProvider != null) {
			Log.d("HomeTabLocationProvider", "Requesting location from " + activeProvider);
			// Each refresh registers this listener again on the chosen provider. When no provider
			// is enabled, nothing is registered.
			locMgr.requestLocationUpdates(activeProvider, minUpdateIntervalMillis,
					minDistanceMeters, this);
		} else {
			Log.d("HomeTabLocationProvider", "No location provider available");
		}
	}
	
	public boolean hasRecentLocation() {
		long currentTime = System.currentTimeMillis();
		return ((lastLocation != null) && (lastLocation.getTime() > currentTime - maxLocationAgeMillis));
	}

	@Override
	public void onLocationChanged(Location location) {
		// Each callback, including the seeding call with a possibly null location, starts its own
		// task.
		new GeocodeTask(this, location).execute();
		// We won't set the members here. The task will do that for the current
		// location only when it finishes.
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Only a newly enabled network provider triggers a refresh, since it is the preferred
		// source. Enabling GPS or passive does not.
		if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
			refreshLocation();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Losing the provider in use reruns the selection so that the next enabled provider takes
		// over.
		if (provider.equals(activeProvider)) {
			refreshLocation();
		}
	}

	public String getTemperatureUnit() {
		String country = Locale.getDefault().getCountry();
		String dateFormat =
				android.provider.Settings.System.getString(
						Browser.getAppContext()
								.getContentResolver(),
						android.provider.Settings.System.DATE_FORMAT);
		// Fahrenheit only when the default locale's country is US and the system date format is
		// unset, empty or "EE-MMM-d-yyyy". For example, a US locale with format "dd-MM-yyyy" gives
		// "C".
		return "US".equals(country) && (dateFormat == null || "".equals(dateFormat) || "EE-MMM-d-yyyy".equals(dateFormat)) ? "F" : "C";
	}
}
