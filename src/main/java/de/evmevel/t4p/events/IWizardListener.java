/*
 * Callbacks for a wizard being canceled, finished or disposed, and for each page it creates.
 */
package de.evmevel.t4p.events;

import java.util.EventListener;

public interface IWizardListener extends EventListener {

	void wizardCanceled(WizardEvent event);
	void wizardFinished(WizardEvent event);
	void wizardDisposed(WizardEvent event);
	void wizardPageCreated(WizardEvent event);
}
