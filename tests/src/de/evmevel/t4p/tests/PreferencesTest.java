/*
 * Drives the plug-in's real preference page from the test thread. Three programs are added, one is
 * edited field by field, another is switched off and removed, and after OK the store and the
 * regenerated plugin.xml are checked. Other tests export and import the whole store, and load
 * defaults from a rewritten default.prefs. Each test records what it changes (plugin.xml bytes,
 * the program list, default.prefs, ALL_LOADED_KEYS) and puts it back in finally. Widgets are found
 * by walking the widget tree by type or text. Buttons that open modal dialogs are clicked
 * asynchronously, and the dialog is then polled for by its title.
 */
package de.evmevel.t4p.tests;

import static de.evmevel.t4p.tests.Workbench.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.evmevel.t4p.T4pActivator;
import de.evmevel.t4p.preferences.T4pPreferences;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

/**
 * The preference page's program list, the edit dialog, import/export and the
 * defaults from default.prefs.
 */
public class PreferencesTest {

	private static final String LIST = "de.evmevel.t4p.ProgrammList";
	/**
	 * Same order as the edit dialog's inputs that fields returns: five checkboxes (0–4), eleven
	 * texts (5–15), then the mode and loglvl combos (16, 17).
	 */
	private static final String[] KEYS = {"active", "toolbar", "menu", "newwiz", "restore", "tooltip",
			"icon", "runtime", "path", "file", "param", "host", "port", "fileext", "obsext", "logfile",
			"mode", "loglvl"};

	private final IPreferenceStore store = T4pActivator.getDefault().getPreferenceStore();
	private final Display display = Display.getDefault();

	@Test
	public void pageAddsEditsRemovesAndWritesPluginXml() throws Exception {
		File xmlFile = new File(T4pActivator.getDefault().getPluginDirectory(), "plugin.xml");
		byte[] xmlBefore = Files.readAllBytes(xmlFile.toPath());
		// Null when the list is at its default, so finally resets it to the default instead of
		// storing a copy.
		String listBefore = store.isDefault(LIST) ? null : store.getString(LIST);
		// Not blocking on open, so open returns and the shell can be handed back to the test
		// thread.
		Shell page = ui(() -> {
			PreferenceDialog d = PreferencesUtil.createPreferenceDialogOn(null,
					"de.evmevel.t4p.T4pPreferencePage", null, null);
			d.setBlockOnOpen(false);
			d.open();
			return d.getShell();
		});
		try {
			List list = ui(() -> (List) widgets(page, List.class).get(0));
			String[] items = ui(() -> list.getItems());
			for (String name : new String[] {"T4pTestA", "T4pTestB", "T4pTestC"}) {
				// Each Add opens the "Add Program" dialog; the name goes into its first text
				// field.
				Shell input = open(page, "Add...", "Add Program");
				display.syncExec(() -> ((Text) widgets(input, Text.class).get(0)).setText(name));
				press(input, IDialogConstants.OK_ID);
			}
			assertEquals(items.length + 3, ui(() -> list.getItemCount()).intValue());
			// A newly added program starts in mode "Direct".
			assertEquals("Direct", store.getString("de.evmevel.t4p.T4pTestA.mode"));

			// B: enabled states by mode, then every field set and saved on OK
			select(list, "T4pTestB");
			Shell edit = open(page, "Edit...", "Edit T4pTestB...");
			ArrayList<Control> f = ui(() -> fields(edit));
			assertEquals(18, f.size());
			// runtime, path, file, param, host, port, fileext
			assertEquals("1111011", mode(f, "Direct"));
			assertEquals("0000111", mode(f, "Broker"));
			assertEquals("0000101", mode(f, "Servlet"));
			// the start file's "..." with neither working dir nor start file opens the file dialog
			assertEquals("1111011", mode(f, "Direct"));
			// The start file's "..." is the button on the same row as text field 9; path (8) and
			// file (9) are emptied first.
			Button browse = ui(() -> {
				((Text) f.get(8)).setText("");
				((Text) f.get(9)).setText("");
				for (Control c : widgets(edit, Button.class))
					if (c.getBounds().y == f.get(9).getBounds().y)
						return (Button) c;
				return null;
			});
			// Queued, because the file dialog blocks the UI thread until it closes.
			display.asyncExec(() -> click(browse));
			Workbench.waitFor("file dialog", () -> fileDialogOpen());
			// Posts Escape down and up up to 100 times, 200 ms apart, until the file dialog is
			// gone.
			for (int i = 0; i < 100 && fileDialogOpen(); i++) {
				// Escape closes it
				Event key = new Event();
				key.type = SWT.KeyDown;
				key.keyCode = SWT.ESC;
				key.character = SWT.ESC;
				display.post(key);
				key.type = SWT.KeyUp;
				display.post(key);
				Thread.sleep(200);
			}
			assertFalse(fileDialogOpen());
			// One value per KEYS entry, in the same order as f.
			String[] values = {"true", "false", "false", "false", "false", "tip", "b.png", "/rt", "/wd",
					"b.p", "-q", "host", "4711", "tpx", "obx", "b.log", "Broker", "INFO"};
			display.syncExec(() -> {
				for (int i = 0; i < 18; i++) {
					if (f.get(i) instanceof Button)
						((Button) f.get(i)).setSelection(values[i].equals("true"));
					else if (f.get(i) instanceof Text)
						((Text) f.get(i)).setText(values[i]);
					else
						((Combo) f.get(i)).setText(values[i]);
				}
			});
			press(edit, IDialogConstants.OK_ID);
			for (int i = 0; i < 18; i++) {
				String key = "de.evmevel.t4p.T4pTestB." + KEYS[i];
				// The first five keys are checkboxes, read as booleans and written as "true" or
				// "false" to compare.
				assertEquals(KEYS[i], values[i], i < 5 ? "" + store.getBoolean(key) : store.getString(key));
			}

			// C: Active off leaves only active, toolbar, menu, wizard and tooltip enabled; C removed
			select(list, "T4pTestC");
			Shell editC = open(page, "Edit...", "Edit T4pTestC...");
			ArrayList<Control> c = ui(() -> fields(editC));
			// Switches Active off and fires its selection listener.
			display.syncExec(() -> click((Button) c.get(0)));
			assertEquals("111101000000000000", enabled(c));
			press(editC, IDialogConstants.OK_ID);
			assertFalse(store.getBoolean("de.evmevel.t4p.T4pTestC.active"));
			select(list, "T4pTestC");
			display.syncExec(() -> click((Button) find(page, "Remove")));
			assertFalse(ui(() -> list.indexOf("T4pTestC")) >= 0);

			press(page, IDialogConstants.OK_ID);
			ArrayList<String> names = new ArrayList<String>(Arrays.asList(items));
			names.addAll(Arrays.asList("T4pTestA", "T4pTestB"));
			// The list keeps its earlier names, then A and B in the order they were added; C is
			// gone.
			assertEquals(String.join(",", names), store.getString(LIST));
			String xml = new String(Files.readAllBytes(xmlFile.toPath()));
			String a = action(xml, "T4pTestA");
			// A was never edited, so its defaults give both a menu and a toolbar path and the
			// tooltip "(Re)Start T4pTestA".
			assertTrue(a.contains("menubarPath=") && a.contains("toolbarPath="));
			assertTrue(a.contains("tooltip=\"(Re)Start T4pTestA\""));
			String b = action(xml, "T4pTestB");
			assertTrue(!b.contains("menubarPath=") && !b.contains("toolbarPath=") && b.contains("b.png"));
			assertFalse(xml.contains("T4pTestC"));
			// "tpx" is B's extension. A has a wizard entry and B, whose wizard flag was set to
			// false, has none.
			assertTrue(xml.contains("extensions=\"tpx\""));
			assertTrue(xml.contains("id=\"de.evmevel.t4p.wizards.T4pTestA\""));
			assertFalse(xml.contains("id=\"de.evmevel.t4p.wizards.T4pTestB\""));
		} finally {
			// Closes any dialog left on the page, then the page itself, so later tests start with
			// no dialog open.
			display.syncExec(() -> {
				for (Shell s : display.getShells())
					if (s.getParent() == page)
						s.close();
				if (!page.isDisposed())
					page.close();
			});
			for (String name : new String[] {"T4pTestA", "T4pTestB", "T4pTestC"})
				for (String key : KEYS)
					store.setToDefault("de.evmevel.t4p." + name + "." + key);
			if (listBefore == null)
				store.setToDefault(LIST);
			else
				store.setValue(LIST, listBefore);
			((IPersistentPreferenceStore) store).save();
			Files.write(xmlFile.toPath(), xmlBefore);
		}
	}

	@Test
	public void exportThenImport() throws Exception {
		File file = File.createTempFile("t4p", ".prefs");
		String listBefore = store.isDefault(LIST) ? null : store.getString(LIST);
		try {
			T4pPreferences.addNewProgEntry("T4pTestX");
			store.setValue("de.evmevel.t4p.T4pTestX.port", "4711");
			store.setValue(LIST, "T4pTestX");
			// Set so the export can be checked for leaving it out: the saved file holds no value
			// for it.
			store.setValue("de.evmevel.t4p.LastStarted", "T4pTestX,");
			T4pPreferences.saveCompletePreferenceStore(store, file);
			Properties saved = new Properties();
			saved.load(Files.newInputStream(file.toPath()));
			assertEquals("", saved.getProperty("de.evmevel.t4p.LastStarted", ""));
			assertEquals("4711", saved.getProperty("de.evmevel.t4p.T4pTestX.port"));

			store.setValue("de.evmevel.t4p.T4pTestX.port", "1");
			store.setValue(LIST, "");
			T4pPreferences.loadCompletePreferenceStore(store, file);
			assertEquals("T4pTestX", store.getString(LIST));
			assertEquals("4711", store.getString("de.evmevel.t4p.T4pTestX.port"));
			// The default from addNewProgEntry comes back in after the import.
			assertTrue(store.getBoolean("de.evmevel.t4p.T4pTestX.toolbar"));
			// Reads empty after loading, though it was "T4pTestX," before the export.
			assertEquals("", store.getString("de.evmevel.t4p.LastStarted"));
		} finally {
			for (String key : KEYS)
				store.setToDefault("de.evmevel.t4p.T4pTestX." + key);
			store.setToDefault("de.evmevel.t4p.LastStarted");
			if (listBefore == null)
				store.setToDefault(LIST);
			else
				store.setValue(LIST, listBefore);
			file.delete();
		}
	}

	@Test
	public void defaultsFromDefaultPrefs() throws Exception {
		// the workbench has run initializeDefaultPreferences for the plug-in's store
		assertNotNull(DefaultScope.INSTANCE.getNode(T4pActivator.PLUGIN_ID).get(LIST, null));

		File prefs = new File(T4pActivator.getDefault().getPluginDirectory(), "default.prefs");
		byte[] before = Files.readAllBytes(prefs.toPath());
		// The reference is kept so finally can put back the field that loadDefaults replaces.
		Vector<String> keysBefore = T4pPreferences.ALL_LOADED_KEYS;
		try {
			FileWriter w = new FileWriter(prefs);
			w.write("de.evmevel.t4p.ProgrammList=T4pDefA\nde.evmevel.t4p.T4pDefA.active=true\n"
					+ "de.evmevel.t4p.T4pDefA.port=3333\n");
			w.close();
			PreferenceStore fresh = new PreferenceStore();
			T4pPreferences.loadDefaults(T4pActivator.getDefault(), fresh);
			assertEquals("T4pDefA", fresh.getString(LIST));
			assertTrue(fresh.getBoolean("de.evmevel.t4p.T4pDefA.active"));
			assertEquals("3333", fresh.getString("de.evmevel.t4p.T4pDefA.port"));
			// Loading the three-line file still records 18 keys, as many as KEYS.
			assertEquals(18, T4pPreferences.ALL_LOADED_KEYS.size());
		} finally {
			Files.write(prefs.toPath(), before);
			T4pPreferences.ALL_LOADED_KEYS = keysBefore;
		}
	}

	/** Enabled flags of runtime, path, file, param, host, port and fileext after choosing a mode. */
	private String mode(ArrayList<Control> f, String mode) throws Exception {
		// Index 16 is the mode combo.
		Combo combo = (Combo) f.get(16);
		display.syncExec(() -> {
			combo.setText(mode);
			// Firing selection makes the dialog update its enabled states as it does for a user's
			// choice.
			combo.notifyListeners(SWT.Selection, null);
		});
		// Characters 7 to 13: runtime through fileext.
		return enabled(f).substring(7, 14);
	}

	private boolean fileDialogOpen() {
		// The file dialog counts as open while its class is on the UI thread's stack, which the
		// test thread can read while the UI thread is blocked in it.
		for (StackTraceElement call : display.getThread().getStackTrace())
			if (call.getClassName().equals(FileDialog.class.getName()))
				return true;
		return false;
	}

	private String enabled(ArrayList<Control> f) throws Exception {
		return ui(() -> {
			String s = "";
			for (Control c : f)
				s += c.getEnabled() ? "1" : "0";
			return s;
		});
	}

	/** The edit dialog's 18 inputs in the order of KEYS: checks, texts, then the two combos. */
	private static ArrayList<Control> fields(Shell shell) {
		// Checkboxes, then texts, then combos, each in tree order; this gives the KEYS order that
		// the tests index by.
		ArrayList<Control> f = new ArrayList<Control>();
		for (Control c : widgets(shell, Button.class))
			if ((c.getStyle() & SWT.CHECK) != 0)
				f.add(c);
		f.addAll(widgets(shell, Text.class));
		f.addAll(widgets(shell, Combo.class));
		// the texts come in the dialog's order: tooltip, icon, runtime, path, file, param, ...
		return f;
	}

	/**
	 * Depth first, adding a match and still descending into it when it is a Composite.
	 */
	private static ArrayList<Control> widgets(Composite parent, Class<?> type) {
		ArrayList<Control> found = new ArrayList<Control>();
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c))
				found.add(c);
			if (c instanceof Composite)
				found.addAll(widgets((Composite) c, type));
		}
		return found;
	}

	/**
	 * Returns the first button with exactly this text, or null if none has it.
	 */
	private static Control find(Composite parent, String text) {
		for (Control c : widgets(parent, Button.class))
			if (text.equals(((Button) c).getText()))
				return c;
		return null;
	}

	private static void click(Button button) {
		// notifyListeners alone does not change a checkbox's state, so the state is toggled first,
		// as a real click would.
		if ((button.getStyle() & SWT.CHECK) != 0)
			button.setSelection(!button.getSelection());
		button.notifyListeners(SWT.Selection, null);
	}

	private void select(List list, String name) {
		display.syncExec(() -> {
			// Fires selection after setting it, so the page's listeners see the choice.
			list.setSelection(list.indexOf(name));
			list.notifyListeners(SWT.Selection, null);
		});
	}

	/** Presses a button that opens a modal dialog and waits for the dialog's shell. */
	private Shell open(Shell shell, String button, String title) throws Exception {
		// Queued, because the click opens a modal dialog that blocks the UI thread. The visible
		// shell with the title is then polled for, 100 times 50 ms apart, and an AssertionError is
		// thrown if it never appears.
		display.asyncExec(() -> click((Button) find(shell, button)));
		for (int i = 0; i < 100; i++) {
			Shell found = ui(() -> {
				for (Shell s : display.getShells())
					if (s.isVisible() && title.equals(s.getText()))
						return s;
				return null;
			});
			if (found != null)
				return found;
			Thread.sleep(50);
		}
		throw new AssertionError(title + " not opened");
	}

	private void press(Shell shell, int id) {
		display.syncExec(() -> {
			for (Control c : widgets(shell, Button.class))
				if (Integer.valueOf(id).equals(c.getData()))
					click((Button) c);
		});
	}

	private static String action(String xml, String label) {
		int at = xml.indexOf("label=\"" + label + "\"");
		assertTrue(label, at >= 0);
		// Runs from the last "<action" before the label to the next "/>": that action's whole
		// element.
		return xml.substring(xml.lastIndexOf("<action", at), xml.indexOf("/>", at));
	}

}
