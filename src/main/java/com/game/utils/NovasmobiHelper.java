/*
 * Holds one lazily created instance that records the activity in init and sends named events to
 * AppsFlyer. The ad, payment and event hooks are empty, and the ready checks always return false.
 */
package com.game.utils;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;

public class NovasmobiHelper extends SNSPluginBase {
	private static final String TAG = "Novasmobi";
	private static NovasmobiHelper helper = null;
	private Activity mainActivity = null;
	private Boolean m_bInitialized = false;

	public static NovasmobiHelper getHelper() {
		if (helper == null) {
			helper = new NovasmobiHelper();
		}

		return helper;
	}

	public void init(Activity activity) {
		if (m_bInitialized) {
			return;
		}

		mainActivity = activity;
		
		
		m_bInitialized = true;
	}
	
	public void logEvent(String event) {
		
	}
	
	/**
	 * init must run first, since the application context comes from mainActivity. The event goes
	 * out with no values.
	 */
	public void logAppsflyerEvent(String eventName){
		AppsFlyerLib.getInstance().trackEvent(mainActivity.getApplicationContext(), eventName, null);
	}
	

	public boolean isInterstitialReady() {
		return false;
	}

	public void showInterstitialAd() {
	
	}

	public void pay(String payInfo) {
		
	}

	public boolean isVedioAdReady() {
		return false;
	}

	public void showVedioAd() {
		
	}

}
