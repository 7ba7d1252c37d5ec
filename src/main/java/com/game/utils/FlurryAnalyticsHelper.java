/*
 * Keeps one lazily created instance with entry points for events, timed events, errors, locations
 * and page views. Each entry point checks m_bInitialized first and returns at once when it is
 * false, so calls made before setup are dropped.
 */
package com.game.utils;

import android.app.Activity;

import java.util.Map;

public class FlurryAnalyticsHelper {
	
	/**
	 * getHelper creates this on first use without locking, and every caller shares its state.
	 */
	private static FlurryAnalyticsHelper helper = null;
	
	private boolean m_bInitialized = false;
	
	private Activity m_mainActivity = null;
	
	private String FLURRY_APIKEY = null;
	
	public static FlurryAnalyticsHelper getHelper() {
		if (helper == null) {
			helper = new FlurryAnalyticsHelper();
		}
		
		return helper;
	}
	
	public void initialize(Activity activity) {
		if (m_bInitialized) {
			return;
		}

	}
	
	public void logEvent(final String eventId, final Map<String, String> params, final boolean timed) {
		if (!m_bInitialized) {
			return;
		}
		
	}
	
	public void endTimedEvent(final String eventId, final Map<String, String> params) {
		if (!m_bInitialized) {
			return;
		}
		

	}
	
	public void endTimedEvent(final String eventId) {
		if (!m_bInitialized) {
			return;
		}
	}
	
	public void logError(String errorId, String message, Throwable exception) {
		if (!m_bInitialized) {
			return;
		}

	}
	
	public void logLocation(double lat, double lng) {
		if (!m_bInitialized) {
			return;
		}
	}
	
	public void logPageViews() {
		if (!m_bInitialized) {
			return;
		}
	}
}
