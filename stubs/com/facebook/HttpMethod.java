// Stand-in for the Facebook SDK's HttpMethod (sign-in and ad service).
package com.facebook;

public enum HttpMethod {
	GET
}
