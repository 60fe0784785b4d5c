/*
 * Test helpers meant to be called off the UI thread. Every widget lookup and event is wrapped in
 * syncCall or syncExec on the default display. waitFor is the common polling loop, and find is a
 * depth-first search that the button lookups share. storedProps reads the plug-in's settings file
 * straight from disk.
 */
package com.bea.workshop.common.usagetrack.startup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import com.bea.workshop.common.usagetrack.startup.prefs.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * Test helpers: they find and select the opt-in dialog's widgets from the test thread, and read
 * the stored settings file.
 */
class Ui {
	/**
	 * The title comes from the same message bundle the dialog uses, so matching by title follows
	 * the translated text.
	 */
	static final String TITLE = Messages.getString("EnableDisableDialog.usageTracking"); //$NON-NLS-1$

	/**
	 * Polls up to 300 times, 100 ms apart, for about 30 seconds in all, then fails with an
	 * AssertionError, as a JUnit assertion would.
	 */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out waiting for " + what); //$NON-NLS-1$
	}

	static Shell waitForDialog() throws InterruptedException {
		Shell[] dialog = new Shell[1];
		// The shell list is read on the display thread on every poll; the one-slot array keeps the
		// last match for the return.
		waitFor("the dialog", () -> null != (dialog[0] = Display.getDefault().syncCall(() -> { //$NON-NLS-1$
			for (Shell shell : Display.getDefault().getShells()) {
				// Only visible shells count, so a created but unopened dialog is not returned.
				if (shell.isVisible() && TITLE.equals(shell.getText())) {
					return shell;
				}
			}
			return null;
		})));
		return dialog[0];
	}

	/**
	 * A pre-order, depth-first search that returns the first match, the control itself included,
	 * or null. It must run on the display thread.
	 */
	static Control find(Control control, Predicate<Control> wanted) {
		if (wanted.test(control)) {
			return control;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				Control found = find(child, wanted);
				if (null != found) {
					return found;
				}
			}
		}
		return null;
	}

	static Button button(Shell shell, String text) {
		// Labels must match exactly, mnemonic '&' included; null comes back when no such button
		// exists.
		return Display.getDefault().syncCall(() -> (Button) find(shell, c -> c instanceof Button && text.equals(((Button) c).getText())));
	}

	static Button checkBox(Shell shell) {
		return Display.getDefault().syncCall(() -> (Button) find(shell, c -> c instanceof Button && (c.getStyle() & SWT.CHECK) != 0));
	}

	static void select(Widget widget) {
		// Sends a bare selection event without changing a check box's own selection.
		Display.getDefault().syncExec(() -> widget.notifyListeners(SWT.Selection, new Event()));
	}

	static Properties storedProps() throws IOException {
		Properties props = new Properties();
		// Throws if the settings file doesn't exist yet; try-with-resources closes the stream.
		try (FileInputStream in = new FileInputStream(new File(UsageTrackStartupPlugin.getPluginConfiguration(), UsageTrackStartupPlugin.PROPERTY_FILENAME))) {
			props.load(in);
		}
		return props;
	}
}
