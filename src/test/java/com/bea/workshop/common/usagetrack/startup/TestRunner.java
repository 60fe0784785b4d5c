package com.bea.workshop.common.usagetrack.startup;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the tests inside the IDE, in this order (the first needs the state that nothing was stored
 * yet), prints the closing line and closes the workbench.
 */
public class TestRunner implements IStartup {
	public void earlyStartup() {
		Result result = JUnitCore.runClasses(DialogTest.class, TrackingTest.class, ProductAndSettingsTest.class);
		for (Failure failure : result.getFailures()) {
			System.out.println("FAILED " + failure.getTestHeader() + ": " + failure.getTrace()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		System.out.println((result.getRunCount() - result.getFailureCount()) + " passed, " + result.getFailureCount() + " failed"); //$NON-NLS-1$ //$NON-NLS-2$
		Display.getDefault().asyncExec(() -> PlatformUI.getWorkbench().close());
	}
}
