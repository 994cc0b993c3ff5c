/*
 * Keeps the running Application in a static field so static code can read the saved skin name,
 * falling back to pink; getSkin needs onCreate to have run first.
 */
package com.solberix.tracker;

import android.app.Application;
import android.preference.PreferenceManager;

public class ApplicationPeriodTrackerLite extends Application
{
	private static ApplicationPeriodTrackerLite instance;

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
	}

	public static String getSkin()
	{
		return PreferenceManager.getDefaultSharedPreferences(instance).getString("skin", "pink");
	}
}
