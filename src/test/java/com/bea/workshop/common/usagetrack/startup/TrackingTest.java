/*
 * Exercises how the plug-in loads and switches the tracking control, and the tracker's event
 * counts and named values. All tests share the plug-in singleton, its settings file and its loaded
 * control, so each one first sets the state it needs. Event counts are read from the EVENT_GROUP
 * longs, which stay null until an event is counted once. The menu test drives the Help menu action
 * on the display thread while the test thread answers the dialog it opens.
 */
package com.bea.workshop.common.usagetrack.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.common.usagetrack.startup.UsageTrackStartupPlugin.TrackingState;
import com.bea.workshop.common.usagetrack.startup.prefs.Messages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * Jobs 3 to 6: the tracking control as the plug-in loads and switches it, and the tracker API.
 */
public class TrackingTest {
	/**
	 * The same singleton the workbench uses, so its state carries over between tests and test
	 * classes.
	 */
	private final UsageTrackStartupPlugin plugin = UsageTrackStartupPlugin.getDefault();

	private static Long count(IUsageTracker tracker, String event) {
		// Null means the event was never counted on this control.
		return tracker.getNamedLong(UsageTracker.EVENT_GROUP, event);
	}

	@Test
	public void storedOnStartsTheContributedControl() {
		plugin.setGlobalProp(UsageTrackStartupPlugin.TRACKING_ENABLED, TrackingState.ON.name());
		// With ON stored, startPlugin is expected to return the loaded control; the cast holds
		// because the contributed UsageTracker implements IUsageTracker.
		IUsageTracker control = (IUsageTracker) Starter.startPlugin(plugin);
		control.track("start", null); //$NON-NLS-1$
		assertEquals(Long.valueOf(1), count(control, "start")); //$NON-NLS-1$
	}

	@Test
	public void switchingStopsAndResumesCounting() {
		plugin.setTrackingState(TrackingState.ON);
		IUsageTracker tracker = plugin.getTracker();
		// Switching OFF drops the plug-in's reference, but the old reference kept here stays
		// usable.
		plugin.setTrackingState(TrackingState.OFF);
		assertNull(plugin.getTracker());
		tracker.track("switch", null); //$NON-NLS-1$
		// While OFF, track still returns normally, but the test expects nothing to be counted, so
		// the count stays null.
		assertNull(count(tracker, "switch")); //$NON-NLS-1$
		plugin.setTrackingState(TrackingState.ON);
		// Switching back ON reuses the same control, so counts held in memory survive the switch.
		assertSame(tracker, plugin.getTracker());
		tracker.track("switch", null); //$NON-NLS-1$
		// Only the call made after resuming counts, so the total is 1, not 2.
		assertEquals(Long.valueOf(1), count(tracker, "switch")); //$NON-NLS-1$
	}

	@Test
	public void trackerKeepsEventsAndNamedValues() {
		plugin.setTrackingState(TrackingState.ON);
		IUsageTracker tracker = plugin.getTracker();
		boolean[] ran = new boolean[1];
		// The action runs inside track before it returns, so the flag can be checked at once.
		tracker.track("api", () -> ran[0] = true); //$NON-NLS-1$
		assertTrue(ran[0]);
		assertEquals(Long.valueOf(1), count(tracker, "api")); //$NON-NLS-1$
		tracker.setNamedString("g1", "name", "one"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Groups are separate maps, so the same name in g1 and g2 holds two values.
		tracker.setNamedString("g2", "name", "two"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("one", tracker.getNamedString("g1", "name")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		tracker.setNamedLong("g1", "n", Long.valueOf(7)); //$NON-NLS-1$ //$NON-NLS-2$
		// "n" was set only in g1, so g2 has no value yet.
		assertNull(tracker.getNamedLong("g2", "n")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Long.valueOf(1), tracker.incrementNamedLong("g2", "n")); //$NON-NLS-1$ //$NON-NLS-2$
		// Incrementing starts from a missing value: null becomes 1, then 1 becomes 2.
		assertEquals(Long.valueOf(2), tracker.incrementNamedLong("g2", "n")); //$NON-NLS-1$ //$NON-NLS-2$
		// The increments in g2 left g1's 7 untouched.
		assertEquals(Long.valueOf(7), tracker.getNamedLong("g1", "n")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void helpMenuActionChangesTheChoice() throws Exception {
		// Starting from OFF makes the dialog open with its box cleared, as checked below.
		plugin.setTrackingState(TrackingState.OFF);
		boolean[] ran = new boolean[1];
		// asyncExec is used because the action opens a modal dialog; a blocking call would wait
		// for a dialog the test thread has yet to answer. The flag is set only once the action has
		// returned.
		Display.getDefault().asyncExec(() -> {
			Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
			for (MenuItem top : window.getMenuBar().getItems()) {
				// Menu labels may carry '&' mnemonics, so they are stripped before comparing.
				if (top.getText().replace("&", "").equals("Help")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					Menu help = top.getMenu();
					// SWT.Show is sent first so that a menu filled when it is shown has its items
					// before they are read.
					help.notifyListeners(SWT.Show, new Event());
					for (MenuItem item : help.getItems()) {
						// startsWith lets the label carry extra text after its name.
						if (item.getText().startsWith("Usage Tracking...")) { //$NON-NLS-1$
							item.notifyListeners(SWT.Selection, new Event());
						}
					}
				}
			}
			ran[0] = true;
		});
		Shell dialog = Ui.waitForDialog();
		Button box = Ui.checkBox(dialog);
		assertFalse(Display.getDefault().syncCall(box::getSelection));
		// Opened from the menu, the dialog has no "ask me later" button but does have Cancel.
		assertNull(Ui.button(dialog, Messages.getString("EnableDisableDialog.askMeLater"))); //$NON-NLS-1$
		assertTrue(null != Ui.button(dialog, IDialogConstants.CANCEL_LABEL));
		Display.getDefault().syncExec(() -> box.setSelection(true));
		// setSelection fires no event, so the box is then selected explicitly to let the dialog's
		// listener see the change.
		Ui.select(box);
		Ui.select(Ui.button(dialog, IDialogConstants.OK_LABEL));
		// Waiting for the action's flag ensures the dialog has closed and the action has returned
		// before the state is read.
		Ui.waitFor("the action to finish", () -> ran[0]); //$NON-NLS-1$
		assertEquals(TrackingState.ON, plugin.getTrackingState());
		IUsageTracker tracker = plugin.getTracker();
		tracker.track("menu", null); //$NON-NLS-1$
		assertEquals(Long.valueOf(1), count(tracker, "menu")); //$NON-NLS-1$
	}
}
