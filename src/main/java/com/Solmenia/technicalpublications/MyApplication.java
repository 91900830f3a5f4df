/*
 * Saves the application context in a static field when the process starts. It also copies the
 * service URL and namespace from string resources into ServerRequests' static fields, so both are
 * set before any activity runs.
 */
package com.Solmenia.technicalpublications;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that has no activity at hand, and points
 * ServerRequests at the publications service named in the app's settings.
 */
public class MyApplication extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		ServerRequests.URL = getString(R.string.service_url);
		ServerRequests.NAMESPACE = getString(R.string.service_namespace);
	}

	public static Context getAppContext() {
		return context;
	}
}
