/*
 * Decides at plug-in start what to do from the stored tracking state. When no choice is stored, it
 * queues the preferences prompt on the UI thread. When tracking is ON, it loads the tracking
 * extension and starts its session. When tracking is OFF, it does nothing.
 */
package com.bea.workshop.common.usagetrack.startup;

import com.bea.workshop.common.usagetrack.startup.prefs.ShowPrefs;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * Start plugin, or get the confirmation of its using 
 *
 * 
 */
public class Starter {
	public static ITrackingControl startPlugin(final UsageTrackStartupPlugin pi) {
		ITrackingControl returnCtrl = null;
		
		final UsageTrackStartupPlugin.TrackingState currState = pi.getTrackingState();
		switch (currState) {
			case UNSET:
				// asyncExec returns at once, so this case returns null without waiting for the
				// user's answer.
				Display.getDefault().asyncExec(new Runnable () {
					public void run () {
						new Action("TrackingPromptAction") { //$NON-NLS-1$
							public void run() {
	
								IWorkbenchWindowActionDelegate delegate = new ShowPrefs();
								
								delegate.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
								delegate.selectionChanged(this, StructuredSelection.EMPTY);
								delegate.run(this);
							}
						}.run();
					}
				});
				break;
			case ON:
				// A null result is passed back to the caller unchanged.
				returnCtrl = pi.loadExtension();
				if( null != returnCtrl ) {
					returnCtrl.startTracking();
				}
				break;
			default:
				// TrackingState.OFF
				break;
		}
			
		return returnCtrl;
	}
}
