/*
 * Stand-in for the IDE's help UI, which this machine does not have. It shows no documentation and
 * holds none: it prints what the workbench asks it to show, one line each.
 */
package product.stub;

import org.eclipse.help.IContext;
import org.eclipse.ui.help.AbstractHelpUI;

public class HelpUI extends AbstractHelpUI {
	public void displayHelp() {
		System.out.println("help: contents"); //$NON-NLS-1$
	}

	public void displayContext(IContext context, int x, int y) {
		System.out.println("help: context " + context.getText()); //$NON-NLS-1$
	}

	public void displayHelpResource(String href) {
		System.out.println("help: resource " + href); //$NON-NLS-1$
	}

	public boolean isContextHelpDisplayed() {
		return false;
	}
}
