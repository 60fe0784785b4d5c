package com.bea.workshop.common.usagetrack.startup.prefs;

import com.bea.workshop.common.usagetrack.startup.UsageTrackStartupPlugin;
import com.bea.workshop.common.usagetrack.startup.UsageTrackStartupPlugin.TrackingState;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

/**
 * The class for the usage tracker opt in/out Dialog, extending the Dialog
 * and displays a confirmation dialog to the user, with an opt in/out check
 * box and the following buttons:</br>
 * 
 * <ul> 
 * 	 <li>OK</li>
 * 	 <li>Cancel, labelled "Ask me later" if the user has not yet been asked</li>
 * </ul>
 */
public class EnableDisableDialog extends Dialog {

	private final static String HELP_CONTEXT_ID = "com.bea.workshop.common.usagetrack.startup.usage_tracker_dialog_context";

	/**
	 * Resolved once when the class loads, so the plugin and its workbench must already be
	 * available before this dialog is first used.
	 */
	private final static IWorkbenchHelpSystem helpSystem = UsageTrackStartupPlugin
			.getDefault().getWorkbench().getHelpSystem();

	final IWorkbenchBrowserSupport browserSupport = UsageTrackStartupPlugin
			.getDefault().getWorkbench().getBrowserSupport();

	/**
	 * Holds the check box value so it can still be read after the dialog closes and its widgets
	 * are disposed.
	 */
	private boolean buttonState;

	/**
	 * Creates the dialog; the check box starts selected unless usage tracking
	 * is turned off.
	 * 
	 * @param shell
	 *            the parent shell for the Dialog
	 */
	public EnableDisableDialog(Shell shell, String markerId) {
		super(shell);
		// Any state other than OFF, including UNSET, starts the box checked.
		buttonState = UsageTrackStartupPlugin.getDefault().getTrackingState() != TrackingState.OFF;

	}

	/**
	 * Creates the dialog; the check box starts selected unless usage tracking
	 * is turned off.
	 * 
	 * @param parentShell
	 *            the IShellProvider to use to find the parent shell
	 */
	public EnableDisableDialog(IShellProvider parentShell) {
		super(parentShell);
		// Same rule as the Shell constructor: only OFF starts the box unchecked.
		buttonState = UsageTrackStartupPlugin.getDefault().getTrackingState() != TrackingState.OFF;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages
				.getString("EnableDisableDialog.usageTracking"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		Listener listener;
		// Display the faq link
		final Link faqLink = new Link(composite, SWT.NONE);
		// Display the faq page in the help system
		listener = new Listener() {
			@SuppressWarnings("synthetic-access")
			public void handleEvent(Event event) {
				// A selection from any other widget is only logged, and no help page opens.
				if (event.widget == faqLink) {
					helpSystem
							.displayHelpResource("/com.bea.workshop.product.wl.doc/ideuserguide/faqUsageTracking.html");
				} else {
					UsageTrackStartupPlugin.log(null,
							"Unknown widget passed to link handler");
				}
			}
		};

		FormLayout layout = new FormLayout();
		layout.marginWidth = 15;
		layout.marginHeight = 15;
		composite.setLayout(layout);

		faqLink.setText(Messages.getString("EnableDisableDialog.faqLinkText"));
		faqLink.addListener(SWT.Selection, listener);
		faqLink.setData("name", "com.bea.usagetrack.faqlink");

		// Display check box to opt in or out
		final Button choiceButton = new Button(composite, SWT.CHECK);

		// set the selection of the button
		choiceButton.setSelection(buttonState);

		// listen for check box status changes
		choiceButton.addSelectionListener(new SelectionAdapter() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void widgetSelected(SelectionEvent se) {
				// Copied on every toggle because getDialogTrackingState is called after the check
				// box is gone.
				buttonState = choiceButton.getSelection();
			}
		});

		choiceButton.setText(Messages
				.getString("EnableDisableDialog.enableDisable"));
		choiceButton.setData("name", "com.bea.usagetrack.optinoutcheckbox");
		FormData data = new FormData();
		// The link has no layout data, so it sits at the top-left margin and the check box goes 15
		// pixels below it.
		data.top = new FormAttachment(faqLink, 15);
		data.left = new FormAttachment(0, 15);
		choiceButton.setLayoutData(data);
		choiceButton.setFocus();
		// Links the shell to the usage tracker help context, so context help shows this topic.
		helpSystem.setHelp(this.getShell(), HELP_CONTEXT_ID);
		return composite;
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Control buttonBar = super.createButtonBar(parent);
		// The buttons exist only after super.createButtonBar, so CANCEL is relabelled here. This
		// happens only while the user has not yet chosen.
		if (UsageTrackStartupPlugin.getDefault().getTrackingState() == TrackingState.UNSET) {
			getButton(CANCEL)
					.setText(
							Messages.getString("EnableDisableDialog.askMeLater"));
		}
		return buttonBar;
	}

	/**
	 * Returns the tracking state from the dialog
	 * 
	 * @return ON if enabled, OFF if disabled
	 */
	protected TrackingState getDialogTrackingState() {
		// Never returns UNSET, so saving this always records an explicit choice.
		return buttonState ? TrackingState.ON : TrackingState.OFF;
	}

}
