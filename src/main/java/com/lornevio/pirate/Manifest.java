/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.lornevio.pirate;

public final class Manifest {
	public static final class permission { 
		public static final String C2D_MESSAGE	= "com.lornevio.pirate.permission.C2D_MESSAGE";
	}
}
