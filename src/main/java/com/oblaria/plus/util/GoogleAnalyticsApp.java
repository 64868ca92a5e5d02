/*
 * Application subclass that makes each analytics tracker lazily and keeps it in a map for later
 * calls.
 */
package com.oblaria.plus.util;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.oblaria.plus.R;

import java.util.HashMap;

/**
 * The application: makes each analytics tracker once, on first use, and keeps it.
 */
public class GoogleAnalyticsApp extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * synchronized so that two threads asking at the same time cannot each build a tracker. Every
	 * TrackerName gets a tracker for the same ga_trackingId string.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId)));
		}
		return mTrackers.get(trackerId);
	}

}
