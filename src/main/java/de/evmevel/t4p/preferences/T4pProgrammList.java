package de.evmevel.t4p.preferences;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

/**
 * Feldeditor fuer die Programmliste ('de.evmevel.t4p.ProgrammList'). Die Namen werden als
 * Komma-Liste ohne Leerzeichen gespeichert, so wie alle Leser sie wieder aufteilen. Beim
 * Speichern wird die plugin.xml im Plugin-Verzeichnis neu erzeugt.
 */
public class T4pProgrammList extends FieldEditor {

	private List list;
	private Button addButton;
	private Button editButton;
	private Button removeButton;
	private Button importButton;
	private Button exportButton;

	/**
	 * @param name Key der Programmliste im PreferenceStore
	 * @param labelText Text ueber der Liste
	 * @param parent
	 */
	public T4pProgrammList(String name, String labelText, Composite parent) {
		init(name, labelText);
		createControl(parent);
	}

	protected void adjustForNumColumns(int numColumns) {
		((GridData) getLabelControl().getLayoutData()).horizontalSpan = numColumns;
		((GridData) list.getLayoutData()).horizontalSpan = numColumns - 1;
	}

	protected void doFillIntoGrid(Composite parent, int numColumns) {
		Label label = getLabelControl(parent);
		GridData data = new GridData();
		data.horizontalSpan = numColumns;
		label.setLayoutData(data);

		list = new List(parent, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = numColumns - 1;
		list.setLayoutData(data);
		list.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setButtonStates();
			}
		});

		// Buttons rechts neben der Liste, untereinander
		Composite buttonBox = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		buttonBox.setLayout(layout);
		buttonBox.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		addButton = createButton(buttonBox, "Add...");
		editButton = createButton(buttonBox, "Edit...");
		removeButton = createButton(buttonBox, "Remove");
		importButton = createButton(buttonBox, "Import...");
		exportButton = createButton(buttonBox, "Export...");
		setButtonStates();
	}

	/**
	 * Erzeugt einen Button der Button-Leiste; alle Buttons teilen sich einen Listener.
	 */
	private Button createButton(Composite box, String text) {
		Button button = new Button(box, SWT.PUSH);
		button.setText(text);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = Math.max(convertHorizontalDLUsToPixels(button,
				IDialogConstants.BUTTON_WIDTH), button.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		button.setLayoutData(data);
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (e.widget == addButton)
					addPressed();
				else if (e.widget == editButton)
					editPressed();
				else if (e.widget == removeButton)
					removePressed();
				else if (e.widget == importButton)
					importPressed();
				else if (e.widget == exportButton)
					exportPressed();
				setButtonStates();
			}
		});
		return button;
	}

	/**
	 * Edit und Remove brauchen ein ausgewaehltes Programm.
	 */
	private void setButtonStates() {
		editButton.setEnabled(list.getSelectionIndex() >= 0);
		removeButton.setEnabled(list.getSelectionIndex() >= 0);
	}

	/**
	 * Fragt nach dem Namen eines neuen Programms und legt dessen Einstellungen mit den
	 * Default-Werten an. Der Name darf weder Komma noch Leerzeichen enthalten und noch nicht
	 * in der Liste stehen.
	 */
	private void addPressed() {
		InputDialog dialog = new InputDialog(list.getShell(), "Add Program",
				"Name of the new program:", "", new IInputValidator() {
					public String isValid(String name) {
						if (name.length() == 0)
							return "";
						if (!name.matches("[^,\\s]+"))
							return "No commas or spaces, please.";
						if (list.indexOf(name) >= 0)
							return name + " is already in the list.";
						return null;
					}
				});
		if (dialog.open() == Window.OK) {
			T4pPreferences.addNewProgEntry(dialog.getValue());
			list.add(dialog.getValue());
			list.select(list.getItemCount() - 1);
			setPresentsDefaultValue(false);
		}
	}

	/**
	 * Oeffnet den Bearbeiten-Dialog fuer das ausgewaehlte Programm; dieser speichert bei OK
	 * direkt in den PreferenceStore.
	 */
	private void editPressed() {
		int index = list.getSelectionIndex();
		if (index >= 0
				&& new T4pEditDialog(list.getItem(index), list.getShell()).open() == Window.OK) {
			// damit beim Speichern die plugin.xml neu erzeugt wird
			setPresentsDefaultValue(false);
		}
	}

	/**
	 * Nimmt das ausgewaehlte Programm aus der Liste; seine Einstellungen bleiben im Store.
	 */
	private void removePressed() {
		int index = list.getSelectionIndex();
		if (index >= 0) {
			list.remove(index);
			list.select(Math.min(index, list.getItemCount() - 1));
			setPresentsDefaultValue(false);
		}
	}

	/**
	 * Laedt eine exportierte Konfiguration in den PreferenceStore und zeigt deren Programme.
	 */
	private void importPressed() {
		String filename = openFileDialog(SWT.OPEN);
		if (filename != null) {
			T4pPreferences.loadCompletePreferenceStore(getPreferenceStore(), new File(filename));
			doLoad();
			setPresentsDefaultValue(false);
		}
	}

	/**
	 * Speichert zuerst die angezeigte Liste (wie beim Uebernehmen), damit die Datei genau
	 * die angezeigten Programme enthaelt, und exportiert dann die gesamte Konfiguration.
	 */
	private void exportPressed() {
		String filename = openFileDialog(SWT.SAVE);
		if (filename != null) {
			store();
			if (!T4pPreferences.saveCompletePreferenceStore(getPreferenceStore(), new File(filename)))
				MessageDialog.openError(list.getShell(), "Export", "Could not write " + filename);
		}
	}

	private String openFileDialog(int style) {
		FileDialog fd = new FileDialog(list.getShell(), style);
		fd.setFilterExtensions(new String[] {"*.prefs", "*.*"});
		fd.setFilterNames(new String[] {"Preferences", "All files"});
		return fd.open();
	}

	/**
	 * Zeigt die Namen einer Komma-Liste; leere Eintraege werden uebergangen.
	 */
	private void fillList(String programs) {
		list.removeAll();
		String[] names = programs.split(",");
		for (int i = 0; i < names.length; i++) {
			if (names[i].length() > 0)
				list.add(names[i]);
		}
		setButtonStates();
	}

	protected void doLoad() {
		fillList(getPreferenceStore().getString(getPreferenceName()));
	}

	protected void doLoadDefault() {
		fillList(getPreferenceStore().getDefaultString(getPreferenceName()));
	}

	/**
	 * Schreibt die Liste (oder setzt sie auf den Default zurueck) und erzeugt die plugin.xml im
	 * Plugin-Verzeichnis neu, damit Aktionen, Editoren und Wizards nach einem Neustart der Liste
	 * folgen.
	 */
	public void store() {
		super.store();
		try {
			T4pPreferences.recreatePluginXml();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void doStore() {
		getPreferenceStore().setValue(getPreferenceName(), String.join(",", list.getItems()));
	}

	public int getNumberOfControls() {
		return 2;
	}
}
