/*
 * Captures the application context when the app starts and then starts the location provider.
 * Other classes reach that context, the default shared preferences and the default EventBus
 * through static getters. The context getter and the preferences getter depend on onCreate having
 * run first.
 */
package com.miteno.browser;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.miteno.browser.support.LocationProvider;

import org.greenrobot.eventbus.EventBus;

/**
 * The application, named in the manifest. It keeps what the support classes reach through it
 * and sets the location provider going.
 */
public class Browser extends Application {
	/**
	 * Assigned only in onCreate, so it is null until the application has been created.
	 */
	private static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		// LocationProvider builds its instance when the class loads and needs the context then.
		appContext = getApplicationContext();
		LocationProvider.getInstance();
	}

	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * @return The app's default shared preferences
	 */
	public static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(appContext);
	}

	/**
	 * @return The app's event bus, on which location updates are posted
	 */
	public static EventBus getEventBus() {
		return EventBus.getDefault();
	}
}
