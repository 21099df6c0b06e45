/*
 * Immutable value holding a country code, locality, temperature unit and the coordinates of the
 * fix. Every field is final and set once by the constructor, so subscribers see exactly what was
 * posted.
 */
package com.miteno.browser.support;

/**
 * Posted on the app's event bus by GeocodeTask when a fix has been reverse-geocoded.
 */
public class LocationUpdate {
	public final String countryCode;
	public final String locality;
	public final String temperatureUnit;
	public final double latitude;
	public final double longitude;

	public LocationUpdate(String countryCode, String locality, String temperatureUnit,
			double latitude, double longitude) {
		this.countryCode = countryCode;
		this.locality = locality;
		this.temperatureUnit = temperatureUnit;
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
