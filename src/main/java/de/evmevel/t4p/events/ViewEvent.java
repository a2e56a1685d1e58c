/*
 * Event whose source is either a ViewStub or a wizard page; it carries nothing beyond its source.
 */
package de.evmevel.t4p.events;

import de.evmevel.t4p.stub.ViewStub;
import de.evmevel.t4p.wizards.T4pWizardPage;

import java.util.EventObject;

public class ViewEvent extends EventObject {

	public ViewEvent(ViewStub source) {
		super(source);
	}
	
	public ViewEvent(T4pWizardPage source) {
		super(source);
	}
		
}
