/*
 * Drives the opt-in dialog inside the running workbench from the test thread, reaching every
 * widget through the display thread. The first test answers the dialog shown at start with "ask me
 * later", makes Starter.startPlugin open it again, accepts it, and then checks the stored choice
 * and a working tracker. It only holds when nothing was stored beforehand. The second test builds
 * the dialog without opening it, sends the link two selection events, and checks which help
 * requests were printed and which help context the shell carries.
 */
package com.bea.workshop.common.usagetrack.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.stream.Collectors;

import com.bea.workshop.common.usagetrack.startup.UsageTrackStartupPlugin.TrackingState;
import com.bea.workshop.common.usagetrack.startup.prefs.EnableDisableDialog;
import com.bea.workshop.common.usagetrack.startup.prefs.Messages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * Jobs 1, 2 and 10: the opt-in dialog, first opened when the IDE starts with a product contributed
 * and no stored choice.
 */
public class DialogTest {
	@Test
	public void firstStartPromptsUntilTheUserChooses() throws Exception {
		UsageTrackStartupPlugin plugin = UsageTrackStartupPlugin.getDefault();
		// The dialog opens on its own at start, so the test polls for its visible shell instead of
		// opening it.
		Shell dialog = Ui.waitForDialog();
		// Widget state can only be read on the display thread, hence syncCall; the box is expected
		// to start checked.
		assertTrue(Display.getDefault().syncCall(Ui.checkBox(dialog)::getSelection));
		Ui.select(Ui.button(dialog, Messages.getString("EnableDisableDialog.askMeLater"))); //$NON-NLS-1$
		// Deferring the choice keeps the state UNSET and leaves no tracker loaded.
		assertEquals(TrackingState.UNSET, plugin.getTrackingState());
		assertNull(plugin.getTracker());

		// With the state still UNSET, no control is returned, and the dialog is expected to appear
		// again, as the next line waits for it.
		assertNull(Starter.startPlugin(plugin));
		// OK is pressed with the box left checked, so the stored choice becomes ON.
		Ui.select(Ui.button(Ui.waitForDialog(), IDialogConstants.OK_LABEL));
		// nothing was loaded at start (UNSET), so switching ON loads the control and starts its session
		Ui.waitFor("the tracker", () -> null != plugin.getTracker()); //$NON-NLS-1$
		assertEquals("ON", Ui.storedProps().getProperty(UsageTrackStartupPlugin.TRACKING_ENABLED)); //$NON-NLS-1$
		IUsageTracker tracker = plugin.getTracker();
		// A null action only counts the event, and this is its first count in the new session, so
		// it reads 1.
		tracker.track("prompt", null); //$NON-NLS-1$
		assertEquals(Long.valueOf(1), tracker.getNamedLong(UsageTracker.EVENT_GROUP, "prompt")); //$NON-NLS-1$
	}

	@Test
	public void onlyTheFaqLinkAsksTheHelpSystem() {
		// A one-slot array lets the lambda on the display thread hand its result back to the test
		// thread.
		Object[] contextId = new Object[1];
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The help UI prints its requests to System.out, so output is captured; autoflush pushes
		// each println into the buffer at once.
		System.setOut(new PrintStream(printed, true));
		try {
			Display.getDefault().syncExec(() -> {
				EnableDisableDialog dialog = new EnableDisableDialog(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(), UsageTrackStartupPlugin.ID);
				// create() builds the widgets without open(), so no modal loop blocks this
				// syncExec.
				dialog.create();
				Link link = (Link) Ui.find(dialog.getShell(), c -> c instanceof Link);
				Event other = new Event();
				other.widget = Ui.find(dialog.getShell(), c -> c instanceof Button);
				// The link's first selection listener gets an event whose widget is a button, not
				// the link; the assertion below expects it to print no help request.
				link.getListeners(SWT.Selection)[0].handleEvent(other);
				// Widget.notifyListeners sets the event's widget to the link itself, so this is
				// the one event expected to print a help request.
				link.notifyListeners(SWT.Selection, new Event());
				// The help context is read before close() disposes the shell.
				contextId[0] = dialog.getShell().getData("org.eclipse.ui.help"); //$NON-NLS-1$
				dialog.close();
			});
		} finally {
			// Restored in finally so a failure inside the dialog code still gives later tests the
			// real System.out.
			System.setOut(out);
		}
		// the product stand-in's help UI prints each request on a line of its own
		assertEquals(Arrays.asList("help: resource /com.bea.workshop.product.wl.doc/ideuserguide/faqUsageTracking.html"), //$NON-NLS-1$
				Arrays.stream(printed.toString().split("\\R")).filter(line -> line.startsWith("help: ")).collect(Collectors.toList())); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("com.bea.workshop.common.usagetrack.startup.usage_tracker_dialog_context", contextId[0]); //$NON-NLS-1$
	}
}
