/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.alnolia.wordroyale;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.alnolia.wordroyale.permission.C2D_MESSAGE";
	}
}
