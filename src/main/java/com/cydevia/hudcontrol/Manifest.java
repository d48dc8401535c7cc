/*
 * Holds permission name strings as constants, so code can refer to them by field name.
 */
package com.cydevia.hudcontrol;

public final class Manifest {
	public static final class permission {
		public static final String NOTIFICATIONS = "com.cydevia.permission.NOTIFICATIONS";
		public static final String STATUS_BAR_SERVICE = "android.permission.STATUS_BAR_SERVICE";
	}
}
