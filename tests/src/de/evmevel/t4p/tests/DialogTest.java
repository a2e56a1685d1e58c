/*
 * Checks that a button pressed in a program's dialog comes back to the program as its answer.
 * press queues a runnable on the UI thread before the test thread makes the call that opens the
 * dialog. The runnable looks for a visible shell with the given title, collects its buttons depth
 * first, strips the mnemonic "&" from their labels and fires a selection on the button whose label
 * matches. The label list it returns is filled on the UI thread, so it is read only after the
 * dialog call has returned.
 */
package de.evmevel.t4p.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.evmevel.t4p.helper.MessageHelper;
import de.evmevel.t4p.stub.PluginStub;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * A program's dialogs, opened from the test thread as a program opens them and answered
 * by pressing a button of the dialog.
 */
public class DialogTest {

	private static PluginStub plugin = PluginStub.getInstance();

	@Test
	public void pressedButtonGoesBackToTheProgram() {
		// The answer is queued before the call that opens the dialog; "Three" is the third of
		// "One,Two,Three", so index 2 comes back.
		press("Pick", "Three");
		assertEquals(2, plugin.showMessage("Pick", null, "Which one?", MessageDialog.QUESTION, "One,Two,Three", 0));
		press("Sure?", "OK");
		assertTrue(plugin.showConfirm("Sure?", "Go on?"));
		press("Really?", "No");
		assertFalse(plugin.showQuestion("Really?", "Go on?"));
	}

	@Test
	public void messageHelperMapsButtonsToOptionPaneOptions() {
		// The labels are collected while the dialog is open, so they are complete once
		// showConfirmDialog returns. Sorting them checks the YES_NO_CANCEL set whatever order the
		// dialog lays its buttons out in.
		List<String> labels = press("Map", "No");
		assertEquals(JOptionPane.NO_OPTION, MessageHelper.showConfirmDialog("Save?", "Map",
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE));
		Collections.sort(labels);
		assertEquals(Arrays.asList("Cancel", "No", "Yes"), labels);
		press("Map", "Ok");
		assertEquals(JOptionPane.OK_OPTION, MessageHelper.showConfirmDialog("Save?", "Map",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE));
	}

	/**
	 * Presses the button of the dialog with the title as soon as it is open, on the UI thread, and
	 * gives the labels of the dialog's buttons.
	 */
	static List<String> press(String title, String label) {
		// A Vector, since the UI thread adds to it and the test thread reads it.
		List<String> labels = new Vector<String>();
		Display display = Display.getDefault();
		display.asyncExec(new Runnable() {
			public void run() {
				// If no visible shell has the title yet, the runnable puts itself back on the
				// queue 50 ms later and keeps polling with no limit, until the dialog opens.
				for (Shell shell : display.getShells())
					if (title.equals(shell.getText()) && shell.isVisible()) {
						List<Button> buttons = new Vector<Button>();
						buttons(shell, buttons);
						for (Button button : buttons)
							labels.add(button.getText().replace("&", ""));
						buttons.get(labels.indexOf(label)).notifyListeners(SWT.Selection, new Event());
						return;
					}
				display.timerExec(50, this);
			}
		});
		return labels;
	}

	/**
	 * Depth first, in child order, so the buttons appear in their layout order.
	 */
	private static void buttons(Composite composite, List<Button> buttons) {
		for (Control control : composite.getChildren())
			if (control instanceof Button)
				buttons.add((Button) control);
			else if (control instanceof Composite)
				buttons((Composite) control, buttons);
	}
}
