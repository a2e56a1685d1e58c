package de.evmevel.t4p.actions;

import de.evmevel.t4p.T4pActivator;
import de.evmevel.t4p.stub.PluginStub;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class DefaultAction implements IWorkbenchWindowActionDelegate {

	final static Logger logger = Logger.getLogger("de.evmevel.t4p");

	static {
		// FINEST lets the fine() call below through, as far as the attached handlers allow it.
		logger.setLevel(Level.FINEST);
	}

	public void run(IAction action) {
		logger.fine(action.getText() + "Action was been activated.");
		T4pActivator plugin = T4pActivator.getDefault();
		String progname = action.getText();
		// The action text is both the program name and part of the preference key, e.g. "Foo"
		// reads "de.evmevel.t4p.Foo.active". A started or inactive program gets the action forwarded
		// instead.
		if (!plugin.isProgramStarted(progname) && plugin.getPluginPreferences().
			getBoolean("de.evmevel.t4p." + progname + ".active")) {
			plugin.startProgram(progname);
		} else {
			PluginStub.getInstance().fireActionPerformed(progname);
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
	}
}
