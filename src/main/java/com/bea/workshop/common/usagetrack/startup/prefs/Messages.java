package com.bea.workshop.common.usagetrack.startup.prefs;

import java.util.ResourceBundle;

/**
 * The texts of the prefs package, read from messages.properties beside this class.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.bea.workshop.common.usagetrack.startup.prefs.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		return RESOURCE_BUNDLE.getString(key);
	}
}
