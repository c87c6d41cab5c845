package com.valroto.funkylights;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/** The application, holding the one analytics tracker. **/
public class FunkyLights extends Application {
	private static Tracker tracker;
	
	/** Override for when the application starts. **/
	@Override
	public void onCreate() {
		super.onCreate();
		tracker = new Tracker();
	}
	
	/** The analytics tracker. **/
	static Tracker getTracker() {
		return tracker;
	}
}
