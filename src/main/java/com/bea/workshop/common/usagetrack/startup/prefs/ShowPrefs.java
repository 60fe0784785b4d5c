package com.bea.workshop.common.usagetrack.startup.prefs;

import com.bea.workshop.common.usagetrack.startup.UsageTrackStartupPlugin;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * The class to show the usage tracker opt in dialog
 */
public class ShowPrefs implements IWorkbenchWindowActionDelegate {
	private IWorkbenchWindow _window;

	/**
	 * The plugin is captured when this delegate is constructed.
	 */
	private UsageTrackStartupPlugin plugin = UsageTrackStartupPlugin.getDefault();

	public ShowPrefs() {

	}

	public void dispose() {
		// this is no-op method
	}

	public void init(IWorkbenchWindow window) {
		_window = window;
	}

	/**
	 * Shows the dialog which informs the user about Usage Tracking
	 * 
	 * The dialog provides the means to change their tracking choice.
	 */
	public void run(IAction action) {
		// Does nothing if run is called before init supplies a window.
		if (_window == null)
			return;
		EnableDisableDialog dialog = new EnableDisableDialog(_window.getShell(),
				UsageTrackStartupPlugin.ID);

		// Only OK stores the choice. Cancel, "Ask me later" or closing the window leaves the
		// tracking state unchanged.
		switch (dialog.open()) {
		case IDialogConstants.OK_ID:
			// copy the state from the dialog
			plugin.setTrackingState(dialog.getDialogTrackingState());
			break;
		default:

		}
	}

	@SuppressWarnings("unused")
	public void selectionChanged(IAction action, ISelection selection) {
		// this is no-op method
	}

}
