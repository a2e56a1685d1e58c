/*
 * Hooks into the workbench's early-startup call but does no work there.
 */
package de.evmevel.t4p;

import org.eclipse.ui.IStartup;

public class T4pStartup implements IStartup {

	public T4pStartup() {
	}
	
	public void earlyStartup() {
	}
}
