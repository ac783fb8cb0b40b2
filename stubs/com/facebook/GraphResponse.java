// Stand-in for the Facebook SDK's GraphResponse (sign-in and ad service).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
	private final JSONObject json;

	GraphResponse(JSONObject json) {
		this.json = json;
	}

	/** The answer, or null when the request was refused. */
	public JSONObject getJSONObject() {
		return json;
	}
}
