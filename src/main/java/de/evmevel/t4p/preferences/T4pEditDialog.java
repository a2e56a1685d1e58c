/*
 * Edits the stored settings of one program, named by the constructor argument, in a modal JFace
 * dialog. createDialogArea reads every value from the shared plugin preference store into
 * checkboxes, text fields and combos placed at fixed pixel positions, then calls setEnabledStates
 * so that only the fields that matter for the chosen start mode can be edited. Ticking Active or
 * picking a mode from the list reruns setEnabledStates. okPressed writes every widget back under
 * the same keys before the dialog closes, and Cancel writes nothing.
 */
package de.evmevel.t4p.preferences;

import de.evmevel.t4p.T4pActivator;
import de.evmevel.t4p.oewrapper.CorePdtUtil;

import java.io.File;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog zum Bearbeiten der Programm-Einstellungen
 */
public class T4pEditDialog extends Dialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Looked up once, when the class is initialised, and shared by every dialog instance, so all
	 * instances read and write the same preference store.
	 */
	private static final IPreferenceStore store = T4pActivator.getDefault().getPreferenceStore();

	/**
	 * Program name that forms the middle part of every preference key; a null name would turn into
	 * the text "null" inside each key.
	 */
	private String programm;
	/**
	 * Scratch reference, reused for each caption label in turn; only the most recent label is
	 * held.
	 */
	private Label label;
	private Button active;
	private Button toolbar;
	private Button menu;
	private Button newWizard;
	private Text tooltip;
	private Combo mode;
	private Text runtime;
	private Button runtimeBt;
	private Text file;
	private Button fileBt;
	private Text param;
	private Text path;
	private Text host;
	private Text port;
	private Text icon;
	private Button iconBt;
	private Text fileExt;
	private Text obsExt;
	private Text logfile;
	private Button logfileBt;
	private Combo loglvl;
	private Button restore;

	/**
	 * Konstruktor bestimmt das Programm, dessen Einstellungen bearbeitet werden sollen
	 * @param prog
	 * @param parentShell
	 */
	public T4pEditDialog(String prog, Shell parentShell) {
		// The constructor only stores the name; no widget exists until createDialogArea runs.
		super(parentShell);

		programm = prog;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// Title is the program name between "Edit " and "...".
		newShell.setText("Edit " + programm + "...");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The area has no layout, so each child is placed with absolute setBounds calls.
		Composite area = new Composite(parent, SWT.NONE);
		GridData data = new GridData();
		// The size hints stand in for the preferred size, since without a layout the area cannot
		// work it out from its children; 380 by 360 leaves room for the last row at y 330 plus its
		// height of 20.
		data.widthHint = 380;
		data.heightHint = 360;
		area.setLayoutData(data);

		// Active (global / alle Modi)
		active = new Button(area, SWT.CHECK);
		active.setText("Active");
		// Keys follow "de.evmevel.t4p." + programm + "." + suffix, e.g. programm "X" gives
		// "de.evmevel.t4p.X.active". Each suffix must match the one written in okPressed.
		active.setSelection(store.getBoolean("de.evmevel.t4p." + programm + ".active"));
		active.setBounds(5, 5, 60, 20);
		// Unticking Active disables nearly every other field, but the toolbar, menu, wizard and
		// tooltip controls stay enabled.
		active.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setEnabledStates();
			}
		});

		// Toolbar-Button (global / alle Modi)
		toolbar = new Button(area, SWT.CHECK);
		toolbar.setText("Toolbar");
		toolbar.setSelection(store.getBoolean("de.evmevel.t4p." + programm + ".toolbar"));
		toolbar.setBounds(105, 5, 60, 20);
		
		// Menu-Button (global / alle Modi)
		menu = new Button(area, SWT.CHECK);
		menu.setText("Menu");
		menu.setSelection(store.getBoolean("de.evmevel.t4p." + programm + ".menu"));
		menu.setBounds(170, 5, 60, 20);
		
		// New-Wizard (global / alle Modi)
		newWizard = new Button(area, SWT.CHECK);
		newWizard.setText("Wizard");
		newWizard.setSelection(store.getBoolean("de.evmevel.t4p." + programm + ".newwiz"));
		newWizard.setBounds(235, 5, 60, 20);
		
		// Restore-Button (global / alle Modi)
		restore = new Button(area, SWT.CHECK);
		restore.setText("Restore");
		restore.setSelection(store.getBoolean("de.evmevel.t4p." + programm + ".restore"));
		restore.setBounds(305, 5, 60, 20);

		// Tooltip (global / alle Modi)
		tooltip = new Text(area, SWT.SINGLE | SWT.BORDER);
		tooltip.setText(store.getString("de.evmevel.t4p." + programm + ".tooltip"));
		tooltip.setBounds(105, 30, 255, 20);

		label = new Label(area, SWT.NONE);
		// Each caption sits in a 90-pixel column right-aligned against its field, moved 2 pixels
		// down to line up with the field's text.
		label.setBounds(15, tooltip.getBounds().y+2, 90, tooltip.getBounds().height);
		label.setText("Tooltip: ");
		label.setAlignment(SWT.RIGHT);

		// Start-Image (global / alle Modi)
		icon = new Text(area, SWT.SINGLE | SWT.BORDER);
		icon.setText(store.getString("de.evmevel.t4p." + programm + ".icon"));
		icon.setBounds(105, 55, 227, 20);
		
		label = new Label(area, SWT.NONE);
		label.setBounds(15, icon.getBounds().y+2, 90, icon.getBounds().height);
		label.setText("Icon: ");
		label.setAlignment(SWT.RIGHT);
		
		iconBt = new Button(area, SWT.PUSH);
		iconBt.setText("...");
		// Browse buttons sit 3 pixels right of a 227-wide field: 105 + 227 + 3 gives x 335, and
		// 335 + 25 ends at 360, the same right edge as the 255-wide fields.
		iconBt.setBounds(icon.getBounds().x+icon.getBounds().width+3, icon.getBounds().y, 25, 20);
		iconBt.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
		        fd.setFilterExtensions(new String[] {"*.*"}); 
		        fd.setFilterNames(new String[] {"Imagefile"});
		        String filename = fd.open();
		        // A cancelled file dialog returns null, which leaves the field as it was.
		        if (filename != null)
		        	icon.setText(filename);
			}
		});
		
		// Starten/Connecten (global / alle Modi)
		mode = new Combo(area, SWT.DROP_DOWN);
		mode.add("Direct");
		mode.add("Broker");
		mode.add("Servlet");
		// A stored value that is not one of the three entries is still shown as text.
		mode.setText(store.getString("de.evmevel.t4p." + programm + ".mode"));
		mode.setBounds(105, 80, 255, 20);
		mode.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setEnabledStates();
			}
		});

		label = new Label(area, SWT.NONE);
		label.setBounds(15, mode.getBounds().y+2, 90, mode.getBounds().height);
		label.setText("Start Mode: ");
		label.setAlignment(SWT.RIGHT);
		
		// Programm (Progress) (nur bei direktem Start!)
		runtime = new Text(area, SWT.SINGLE | SWT.BORDER);
		runtime.setText(store.getString("de.evmevel.t4p." + programm + ".runtime"));
		runtime.setBounds(105, 105, 227, 20);

		label = new Label(area, SWT.NONE);
		label.setBounds(15, runtime.getBounds().y+2, 90, runtime.getBounds().height);
		label.setText("Progress Runtime: ");
		label.setAlignment(SWT.RIGHT);
		
		runtimeBt = new Button(area, SWT.PUSH);
		runtimeBt.setText("...");
		runtimeBt.setBounds(runtime.getBounds().x+runtime.getBounds().width+3, runtime.getBounds().y, 25, 20);
		runtimeBt.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
				// The file dialog opens in the folder of the current runtime path and preselects
				// its file name; a bare name with no folder part skips the filter path.
				File f = new File(runtime.getText());
				if (f.getParentFile() != null)
					fd.setFilterPath(f.getParentFile().getAbsolutePath());
				fd.setFileName(f.getName());
		        fd.setFilterExtensions(new String[] {"*.exe", "*.*"}); 
		        fd.setFilterNames(new String[] {"Windows Executable", "All files"});
		        String filename = fd.open();
		        if (filename != null) {
		        	f = new File(filename);
		        	// The chosen path is stored as an absolute path.
		        	runtime.setText(f.getAbsolutePath());
		        }
			}
		});
		
		// Startverzeichnis (nur bei direktem Start!)
		path = new Text(area, SWT.SINGLE | SWT.BORDER);
		path.setText(store.getString("de.evmevel.t4p." + programm + ".path"));
		path.setBounds(105, 130, 255, 20);

		label = new Label(area, SWT.NONE);
		label.setBounds(15, path.getBounds().y+2, 90, path.getBounds().height);
		label.setText("Working Dir: ");
		label.setAlignment(SWT.RIGHT);
		
		// Dateipfad (Progress) (nur bei direktem Start!)
		file = new Text(area, SWT.SINGLE | SWT.BORDER);
		file.setText(store.getString("de.evmevel.t4p." + programm + ".file"));
		file.setBounds(105, 155, 227, 20);

		label = new Label(area, SWT.NONE);
		label.setBounds(15, file.getBounds().y+2, 90, file.getBounds().height);
		label.setText("Start File: ");
		label.setAlignment(SWT.RIGHT);
		
		fileBt = new Button(area, SWT.PUSH);
		fileBt.setText("...");
		fileBt.setBounds(file.getBounds().x+file.getBounds().width+3, file.getBounds().y, 25, 20);
		fileBt.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
				// Start file and working dir together make up one path: file holds only the name
				// and path holds its folder, so the dialog opens in that folder.
				File f = new File(path.getText(), file.getText());
				// Both fields empty give the root, which has no parent.
				if (f.getParentFile() != null)
					fd.setFilterPath(f.getParentFile().getAbsolutePath());
				fd.setFileName(f.getName());
		        // The two filters are offered in the same order as the names given on the next
		        // lines.
		        fd.setFilterExtensions(new String[] {"*.p", "*.w"}); 
		        fd.setFilterNames(new String[] {"Progress P-File", "Progress W-File"});
		        String filename = fd.open();
		        if (filename != null) {
		        	f = new File(filename);
		        	// The chosen path is split again, the name going to the start file field and
		        	// the parent folder to the working dir field.
		        	file.setText(f.getName());
		        	path.setText(f.getParentFile().getAbsolutePath());
		        }
			}
		});
		
		// weitere Parameter (Progress) (nur bei direktem Start!)
		param = new Text(area, SWT.SINGLE | SWT.BORDER);
		param.setText(store.getString("de.evmevel.t4p." + programm + ".param"));
		param.setBounds(105, 180, 255, 20);

		label = new Label(area, SWT.NONE);
		label.setBounds(15, param.getBounds().y+2, 90, param.getBounds().height);
		label.setText("Add. Parameter: ");
		label.setAlignment(SWT.RIGHT);
		
		// Host (Broker/Servlet)
		host = new Text(area, SWT.SINGLE | SWT.BORDER);
		host.setText(store.getString("de.evmevel.t4p." + programm + ".host"));
		host.setBounds(105, 205, 255, 20);

		label = new Label(area, SWT.NONE);
		label.setBounds(15, host.getBounds().y+2, 90, host.getBounds().height);
		label.setText("Host / URL: ");
		label.setAlignment(SWT.RIGHT);
		
		// Port (nicht bei Servlet)
		port = new Text(area, SWT.SINGLE | SWT.BORDER);
		port.setText(store.getString("de.evmevel.t4p." + programm + ".port"));
		port.setBounds(105, 230, 255, 20);

		label = new Label(area, SWT.NONE);
		label.setBounds(15, port.getBounds().y+2, 90, port.getBounds().height);
		label.setText("Port: ");
		label.setAlignment(SWT.RIGHT);

		// File-Extensions (global / alle Modi)
		fileExt = new Text(area, SWT.SINGLE | SWT.BORDER);
		fileExt.setText(store.getString("de.evmevel.t4p." + programm + ".fileext"));
		fileExt.setBounds(105, 255, 255, 20);

		label = new Label(area, SWT.NONE);
		label.setBounds(15, fileExt.getBounds().y+2, 90, fileExt.getBounds().height);
		label.setText("Linked File Ext.: ");
		label.setAlignment(SWT.RIGHT);
		
		obsExt = new Text(area, SWT.SINGLE | SWT.BORDER);
		obsExt.setText(store.getString("de.evmevel.t4p." + programm + ".obsext"));
		obsExt.setBounds(105, 280, 255, 20);

		label = new Label(area, SWT.NONE);
		label.setBounds(15, obsExt.getBounds().y+2, 90, obsExt.getBounds().height);
		label.setText("Obs. File Ext.: ");
		label.setAlignment(SWT.RIGHT);

		// Logfile (global / alle Modi)
		logfile = new Text(area, SWT.SINGLE | SWT.BORDER);
		logfile.setText(store.getString("de.evmevel.t4p." + programm + ".logfile"));
		logfile.setBounds(105, 305, 227, 20);

		label = new Label(area, SWT.NONE);
		label.setBounds(15, logfile.getBounds().y+2, 90, logfile.getBounds().height);
		label.setText("Log File: ");
		label.setAlignment(SWT.RIGHT);
		
		logfileBt = new Button(area, SWT.PUSH);
		logfileBt.setText("...");
		logfileBt.setBounds(logfile.getBounds().x+logfile.getBounds().width+3, logfile.getBounds().y, 25, 20);
		logfileBt.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
		        fd.setFilterExtensions(new String[] {"*.log"}); 
		        fd.setFilterNames(new String[] {"Logfile"});
		        String filename = fd.open();
		        if (filename != null)
		        	logfile.setText(filename);
			}
		});
		
		// Loglevel (global / alle Modi)
		loglvl = new Combo(area, SWT.DROP_DOWN);
		loglvl.add("ALL");
		loglvl.add("DEBUG");
		loglvl.add("INFO");
		loglvl.add("WARNING");
		loglvl.add("ERROR");
		// Like the mode combo, this one accepts typed text, so any string can be stored as the
		// level.
		loglvl.setText(store.getString("de.evmevel.t4p." + programm + ".loglvl"));
		loglvl.setBounds(105, 330, 255, 20);
		
		label = new Label(area, SWT.NONE);
		label.setBounds(15, loglvl.getBounds().y+2, 90, loglvl.getBounds().height);
		label.setText("Log Level: ");
		label.setAlignment(SWT.RIGHT);
		
		// Runs after the stored runtime has been loaded. Only an empty value is replaced, by
		// bin/prowin32.exe under the default DLC folder; for a DLC folder D the field shows the
		// absolute form of D/bin/prowin32.exe. The default is written to the store only if OK is
		// pressed.
		if (runtime.getText().equals("")) {
			runtime.setText(new File(CorePdtUtil.getDefaultProgressDLC(), "bin/prowin32.exe").getAbsolutePath());
		}
		
		// Must run after every widget has been created, since setEnabledStates touches nearly all
		// of them.
		setEnabledStates();

		return area;
	}
	
	/**
	 * Sets each field's enabled state from the Active box and the exact mode text. With Active
	 * ticked, Direct enables runtime, file, param, path and port but not host; Broker enables host
	 * and port and not the direct-start fields; Servlet enables host only. Any other mode text,
	 * including an empty one, enables both host and port. Toolbar, menu, wizard and tooltip are
	 * never changed here.
	 */
	private void setEnabledStates() {
		mode.setEnabled(active.getSelection());
		runtime.setEnabled(active.getSelection() && mode.getText().equals("Direct"));
		runtimeBt.setEnabled(active.getSelection() && mode.getText().equals("Direct"));
		file.setEnabled(active.getSelection() && mode.getText().equals("Direct"));
		fileBt.setEnabled(active.getSelection() && mode.getText().equals("Direct"));
		param.setEnabled(active.getSelection() && mode.getText().equals("Direct"));
		path.setEnabled(active.getSelection() && mode.getText().equals("Direct"));
		host.setEnabled(active.getSelection() && !mode.getText().equals("Direct"));
		// Port is tested against Servlet rather than Direct, so it also stays enabled in Direct
		// mode.
		port.setEnabled(active.getSelection() && !mode.getText().equals("Servlet"));
		icon.setEnabled(active.getSelection());
		iconBt.setEnabled(active.getSelection());
		fileExt.setEnabled(active.getSelection());
		obsExt.setEnabled(active.getSelection());
		logfile.setEnabled(active.getSelection());
		logfileBt.setEnabled(active.getSelection());
		loglvl.setEnabled(active.getSelection());
		restore.setEnabled(active.getSelection());
	}

	@Override
	protected void okPressed() {
		// Every value is written whether or not its widget is enabled, so disabled fields keep and
		// save their current text. The keys and suffixes match the ones read in createDialogArea,
		// which includes newwiz for the wizard box.
		store.setValue("de.evmevel.t4p." + programm + ".active", active.getSelection());
		store.setValue("de.evmevel.t4p." + programm + ".toolbar", toolbar.getSelection());
		store.setValue("de.evmevel.t4p." + programm + ".menu", menu.getSelection());
		store.setValue("de.evmevel.t4p." + programm + ".newwiz", newWizard.getSelection());
		store.setValue("de.evmevel.t4p." + programm + ".tooltip", tooltip.getText());
		store.setValue("de.evmevel.t4p." + programm + ".mode", mode.getText());
		store.setValue("de.evmevel.t4p." + programm + ".runtime", runtime.getText());
		store.setValue("de.evmevel.t4p." + programm + ".file", file.getText());
		store.setValue("de.evmevel.t4p." + programm + ".param", param.getText());
		store.setValue("de.evmevel.t4p." + programm + ".path", path.getText());
		store.setValue("de.evmevel.t4p." + programm + ".host", host.getText());
		store.setValue("de.evmevel.t4p." + programm + ".port", port.getText());
		store.setValue("de.evmevel.t4p." + programm + ".icon", icon.getText());
		store.setValue("de.evmevel.t4p." + programm + ".fileext", fileExt.getText());
		store.setValue("de.evmevel.t4p." + programm + ".obsext", obsExt.getText());
		store.setValue("de.evmevel.t4p." + programm + ".logfile", logfile.getText());
		store.setValue("de.evmevel.t4p." + programm + ".loglvl", loglvl.getText());
		store.setValue("de.evmevel.t4p." + programm + ".restore", restore.getSelection());
		
		// The superclass closes the dialog and disposes its widgets, so all reads above must come
		// before this call.
		super.okPressed();
	}

	
}
