// Stand-in for the Facebook SDK's AppEventsLogger (sign-in and ad service): events are kept in a list instead of sent.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppEventsLogger {
	private static final List<Bundle> events = Collections.synchronizedList(new ArrayList<Bundle>());

	/** Tests only: every event logged, its parameters plus "_eventName" and, when given, "_valueToSum". */
	public static List<Bundle> getLoggedEvents() {
		return events;
	}

	public static void activateApp(Context context) {
		newLogger(context).logEvent("fb_mobile_activate_app");
	}

	public static void deactivateApp(Context context) {
		newLogger(context).logEvent("fb_mobile_deactivate_app");
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logEvent(String eventName) {
		logEvent(eventName, null);
	}

	public void logEvent(String eventName, double valueToSum) {
		Bundle event = new Bundle();
		event.putDouble("_valueToSum", valueToSum);
		logEvent(eventName, event);
	}

	public void logEvent(String eventName, Bundle parameters) {
		Bundle event = parameters == null ? new Bundle() : new Bundle(parameters);
		event.putString("_eventName", eventName);
		events.add(event);
	}
}
