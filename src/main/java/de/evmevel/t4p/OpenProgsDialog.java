/*
 * Shows the programs the activator reports as started, each labelled with its tooltip preference,
 * and lets the user stop or kill the selected one after a confirmation question. A background
 * thread queues a list rebuild on the UI thread once a second until close() sets stopRefresher.
 * Each rebuild refills the list and progsMap, restores the previous selection index and updates
 * both buttons. While a confirmation question is open, refreshingAllowed is false, so queued
 * rebuilds do nothing.
 */
package de.evmevel.t4p;

import java.util.HashMap;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class OpenProgsDialog extends Dialog {
	private static final long serialVersionUID = 1L;
	private List list;
	private Button stopButton;
	private Button killButton;
	/**
	 * Set only by close(); the refresher reads it between one-second sleeps, so one more refresh
	 * can still be queued after closing, which fillList's isDisposed check covers.
	 */
	private boolean stopRefresher = false;
	/**
	 * Cleared around each confirmation question; fillList does nothing while it is false.
	 */
	private boolean refreshingAllowed = true;
	
	/**
	 * Maps each displayed label back to its program name, since the List widget only holds
	 * strings; labels end in "(name)", so distinct names give distinct keys.
	 */
	private HashMap<String,String> progsMap = new HashMap<String,String>();

	public OpenProgsDialog(Shell parentShell) {
		super(parentShell);
	}
	
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Running Programs");
    }
	   
    protected Control createDialogArea(Composite parent) {
    	// Children use fixed pixel bounds instead of a layout; the 220x230 hints size the area to
    	// hold the 200-wide list and the buttons ending at y=225.
    	Composite area = new Composite(parent , SWT.NONE);
    	
        GridData gd = new GridData();
        gd.widthHint = 220;
        gd.heightHint = 230;
        area.setLayoutData(gd);
        
        list = new List(area, SWT.SINGLE | SWT.BORDER);
        list.setBounds(10, 10, 200, 150);
        list.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		enableButton();
        	}
        });
        
        stopButton = new Button(area, SWT.PUSH);
        stopButton.setText("Stop Selected Program");
        stopButton.setBounds(10, 170, 200, 25);
        // Both buttons start disabled because nothing is selected yet.
        stopButton.setEnabled(false);
        stopButton.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		stopPressed();
        	}
        });

        killButton = new Button(area, SWT.PUSH);
        killButton.setText("Kill Selected Progress-Process");
        killButton.setBounds(10, 200, 200, 25);
        killButton.setEnabled(false);
        killButton.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		killPressed();
        	}
        });

		// the refresher starts itself
		new ListRefresher();
        return area;
    }

	private void fillList() {
		// A refresh queued before close may run after the widgets are gone.
		if (refreshingAllowed && !list.isDisposed()) {
			T4pActivator plugin = T4pActivator.getDefault();
			Preferences prefs = plugin.getPluginPreferences();
			// The selection is restored by position, not by label.
			int selectedIndex = list.getSelectionIndex();
			
			list.removeAll();
			progsMap.clear();
			
			String[] progs = plugin.getStartedPrograms();
			for (int i = 0; i < progs.length; i++) {
				// For example, tooltip "Orders" for program "ord" gives the label "Orders (ord)".
				String progLabel = prefs.getString("de.evmevel.t4p." + progs[i] + ".tooltip") + " (" + progs[i] + ")";
				list.add(progLabel);
				progsMap.put(progLabel, progs[i]);
			}
			if (selectedIndex > -1)
				list.setSelection(selectedIndex);
			// removeAll clears the selection, so the buttons are re-synced after the index is
			// restored.
			enableButton();
		}
	}

	private void enableButton() {
		// getSelectionIndex is -1 when nothing is selected; both buttons are always enabled or
		// disabled together.
		if (list.getSelectionIndex() > -1) {
			stopButton.setEnabled(true);
			killButton.setEnabled(true);
		}
		else {
			stopButton.setEnabled(false);
			killButton.setEnabled(false);
		}
	}

	private void stopPressed() {
		T4pActivator plugin = T4pActivator.getDefault();
		// The list is SWT.SINGLE, so at most one label is selected.
		String progLabel = list.getSelection()[0];
		String prog = progsMap.get(progLabel);
		// Checked again because the program may have stopped since the last refresh.
		if (plugin.isProgramStarted(prog)) {
			// Keeps the list unchanged while the modal question blocks.
			refreshingAllowed = false;
			if (MessageDialog.openQuestion(getShell(), "Really Stop?",
					"Do you really want to stop '" + progLabel + "'?"))
				plugin.stopProgram(prog);
			refreshingAllowed = true;
		}
	}

	private void killPressed() {
		T4pActivator plugin = T4pActivator.getDefault();
		String progLabel = list.getSelection()[0];
		String prog = progsMap.get(progLabel);
		// killProgram first ends the runtime process through ProgressStarter, then stops the
		// program through the stub.
		if (plugin.isProgramStarted(prog)) {
			refreshingAllowed = false;
			if (MessageDialog.openQuestion(getShell(), "Really Kill?",
					"Do you really want to kill the progress-process of '" + progLabel + "'?"))
				plugin.killProgram(prog);
			refreshingAllowed = true;
		}
	}

	public boolean close() {
		// Set before the dialog closes, so the refresher loop ends after its current sleep.
		stopRefresher = true;
		return super.close();
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		// Only an OK button is created, replacing the default OK/Cancel pair.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}
	
	private class ListRefresher extends Thread {
		public ListRefresher() {
			start();
		}
		public void run() {
			while (!stopRefresher) {
				// fillList touches widgets, so it must run on the display thread; asyncExec queues
				// it without waiting.
				Display.getDefault().asyncExec(
						new Runnable() {
							public void run() {
								fillList();
							}
						});
				// Any exception from sleep is ignored, and the loop checks the flag again.
				try {sleep(1000);} catch(Exception e) {}
			}
		}
	}
}
