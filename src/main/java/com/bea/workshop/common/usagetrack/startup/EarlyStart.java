package com.bea.workshop.common.usagetrack.startup;

import org.eclipse.ui.IStartup;

/**
 * Init class which is started after WS is initialized.
 */
public class EarlyStart implements IStartup {
	/**
	 * The body is empty. Loading this class activates the bundle, and the bundle's start method
	 * does the setup.
	 */
	public void earlyStartup() {
	}
}
