package de.evmevel.t4p.preferences;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.widgets.Composite;

public class T4pProgrammList extends FieldEditor {
	public T4pProgrammList(String name, String labelText, Composite parent) { init(name, labelText); createControl(parent); }
	protected void adjustForNumColumns(int numColumns) {}
	protected void doFillIntoGrid(Composite parent, int numColumns) {}
	protected void doLoad() {}
	protected void doLoadDefault() {}
	protected void doStore() {}
	public int getNumberOfControls() { return 1; }
}
