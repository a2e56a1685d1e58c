/*
 * Preference page with a single field editor that edits the program list stored under the key
 * "de.evmevel.t4p.ProgrammList" in the activator's preference store.
 */
package de.evmevel.t4p;

import de.evmevel.t4p.preferences.T4pProgrammList;

import javax.swing.UIManager;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class T4pPreferencePage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {

	public T4pPreferencePage() {
		super(GRID);
		IPreferenceStore store = T4pActivator.getDefault()
				.getPreferenceStore();
		setPreferenceStore(store);
		// Switches the Swing look and feel for the whole JVM to the system one; a failure is only
		// printed, and the page is still built.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void createFieldEditors() {
		T4pProgrammList pl = new T4pProgrammList(
				"de.evmevel.t4p.ProgrammList", "", getFieldEditorParent());
		addField(pl);
	}
		
	public void init(IWorkbench workbench) {
	}
}
