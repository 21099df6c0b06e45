/*
 * Reverse-geocodes one location off the main thread and hands the result to its LocationProvider.
 * doInBackground fills countryCode and locality through reverseGeocode, then onPostExecute, on the
 * main thread, copies them, a temperature unit and the location into the provider's fields and
 * posts a LocationUpdate on the app event bus. A null location produces no update at all.
 */
package com.miteno.browser.support;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.miteno.browser.Browser;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

class GeocodeTask extends AsyncTask<Void, Void, Void> {
	final LocationProvider owner;

	String countryCode = "";
	String locality = "";
	Location location;

	public GeocodeTask(LocationProvider provider, Location loc) {
		owner = provider;
		location = loc;
	}

	protected Void doInBackground(Void... params) {
		Address address = reverseGeocode(location);
		if (address != null) {
			countryCode = address.getCountryCode();
			locality = address.getLocality();
			// An empty or null locality falls back to the sub-admin area, then to the admin area.
			if (locality == null || "".equals(locality)) {
				locality = address.getSubAdminArea();
			}
			if (locality == null || "".equals(locality)) {
				locality = address.getAdminArea();
			}
		}
		return null;
	}

	public Address reverseGeocode(Location location) {
		Address addr = null;

		// A null location or a missing Geocoder yields an empty Address rather than null, so
		// doInBackground still reads its fields.
		if (location == null || !Geocoder.isPresent()) {
			addr = new Address(null);
		} else {

			// The fixed en-US locale asks for place names in English whatever the device language.
			Locale locale = new Locale("en", "US");
			Geocoder geoCoder = new Geocoder(Browser.getAppContext(), locale);

			try {
				List<Address> addresses = geoCoder.getFromLocation(location.getLatitude(),
						location.getLongitude(), 1);

				if (addresses.size() > 0) {
					addr = addresses.get(0);
				}
			} catch (IOException e) {
				Log.e("HomeTabLocationProvider", e.getMessage());
			}
			if (addr != null) {
				Log.d("HomeTabLocationProvider", "address: " + addr.toString());
			}
		}

		return addr;
	}

	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (location != null) {
			String temperatureUnit = owner.getTemperatureUnit();
			owner.countryCode = countryCode;
			owner.locality = locality;
			owner.temperatureUnit = temperatureUnit;
			owner.lastLocation = location;
			Browser.getEventBus().post(
					new LocationUpdate(countryCode, locality, temperatureUnit, location
							.getLatitude(), location.getLongitude()));
		}
	}
}
