/*
 * Event raised by a T4pWizard that can carry a string key; getKey returns null when the
 * one-argument constructor was used.
 */
package de.evmevel.t4p.events;

import de.evmevel.t4p.wizards.T4pWizard;

import java.util.EventObject;

public class WizardEvent extends EventObject {
	
	private String key;

	public WizardEvent(T4pWizard source) {
		super(source);
	}
	
	public WizardEvent(T4pWizard source, String key) {
		super(source);
		this.key = key;
	}
	
	public String getKey() {
		return key;
	}
}
