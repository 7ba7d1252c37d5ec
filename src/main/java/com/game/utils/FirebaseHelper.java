/*
 * Forwards game events to Firebase Analytics through one lazily created instance, once initialize
 * has stored the activity and the analytics handle. firebaseLogEvent parses a JSON parameter
 * string into a Bundle. When the keys novas or appsflyer appear, it also passes the event name to
 * NovasmobiHelper.
 */
package com.game.utils;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseHelper extends SNSPluginBase {
	
	private static FirebaseHelper helper = null;
	private boolean m_bInitialized = false;
	private Activity m_mainActivity = null;
	private FirebaseAnalytics m_firebaseAnalytics = null;
	
	public static FirebaseHelper getHelper() {
		if (helper == null) {
			helper = new FirebaseHelper();
		}
		
		return helper;
	}
	
	public void initialize(Activity activity) {
		if (m_bInitialized) {
			return;
		}
		
		m_mainActivity = activity;
		m_firebaseAnalytics = FirebaseAnalytics.getInstance(m_mainActivity);
		m_bInitialized = true;
	}
	
	public void firebaseLogEvent(String eventName, String paramsStr) {
		if (!m_bInitialized) {
			return;
		}
		Bundle params = new Bundle();

		boolean bNovas = false;
		boolean bApps = false;

		// Strings of five characters or fewer, such as "{}", are sent with an empty Bundle.
		// {"appsflyer":"1"} is 17 characters long, so it is parsed, put into the Bundle and sets
		// bApps. Invalid JSON is ignored, and the event still goes out with whatever keys were
		// added before the error.
		if (paramsStr.length() > 5) {
			// means it has params 
			try {
				JSONObject jsonParams = new JSONObject(paramsStr);

				Iterator<String> keys = jsonParams.keys();
				while (keys.hasNext()) {
					String key =keys.next();
					String value = jsonParams.optString(key);
					params.putString(key, value);

					if (key.equals("novas")) {
						bNovas = true;
					} else if (key.equals("appsflyer")) {
						bApps = true;
					}
				}

			} catch (JSONException e) {

			}
		}

		m_firebaseAnalytics.logEvent(eventName, params);

		//send to novas
		if (bNovas) {
			NovasmobiHelper.getHelper().logEvent(eventName);
		}

		//send to appsflyer
		if (bApps) {
			NovasmobiHelper.getHelper().logAppsflyerEvent(eventName);
		}
	}

}
