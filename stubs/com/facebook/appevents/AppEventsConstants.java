// Stand-in for the Facebook SDK's AppEventsConstants (sign-in and ad service), with Facebook's documented values.
package com.facebook.appevents;

public class AppEventsConstants {
	public static final String EVENT_NAME_ACHIEVED_LEVEL = "fb_mobile_level_achieved";
	public static final String EVENT_NAME_COMPLETED_TUTORIAL = "fb_mobile_tutorial_completion";
	public static final String EVENT_PARAM_SUCCESS = "fb_success";
}
