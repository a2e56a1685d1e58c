/*
 * Per-test setup for the program tests. Before each test it writes two scripts into a fresh temp
 * directory. After each test it kills programs the plug-in still has started, destroys child
 * processes whose arguments name that directory, resets every preference key written and closes
 * the Running Programs dialog. configure and set record each program name and key in names and
 * keys, which is how endPrograms knows what to undo, so tests should write settings through them.
 * The other helpers start programs through DefaultAction, read per-program logs, find child
 * processes and drive dialogs. They poll with waitFor and run widget work on the display thread.
 */
package de.evmevel.t4p.tests;

import static de.evmevel.t4p.tests.Workbench.ui;
import static de.evmevel.t4p.tests.Workbench.waitFor;
import static org.junit.Assert.assertTrue;

import de.evmevel.t4p.T4pActivator;
import de.evmevel.t4p.actions.DefaultAction;
import de.evmevel.t4p.actions.TasksDialogAction;
import de.evmevel.t4p.stub.PluginStub;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;

/**
 * Programs configured for the runtime stand-in ($DLC/bin/prowin32.exe) in a temp dir, their logs,
 * and the dialogs they open; what the program tests share. The programs and processes a test
 * starts end after it.
 */
public abstract class ProgramFixture {

	/** A program as a skin client program starts: its first call registers its listener. */
	static final String PROGRAM = "new l de.evmevel.t4p.events.T4pEventListener\n"
			+ "static ps de.evmevel.t4p.stub.PluginStub getInstance\n"
			+ "call - ps addPluginListener $l\n"
			+ "call - ps addActionListener $actionListener\n"
			+ "wait pluginClose\n"
			+ "call - ps removeActionListener $actionListener\n";
	/**
	 * The text that waitLog looks for to learn that a program got through its addActionListener
	 * call. ProgramsTest also counts how often it occurs to tell a second start from the first.
	 */
	static final String LISTENING = "addActionListener vactionListener -> OK";

	protected T4pActivator plugin = T4pActivator.getDefault();
	protected Display display = Display.getDefault();
	/**
	 * A new directory per test, so a test's scripts, logs and processes can be picked out by this
	 * path.
	 */
	protected File dir;
	/**
	 * Every key written through set, reset to its default after the test. A key may appear twice
	 * when a setting is rewritten, which is harmless for setToDefault.
	 */
	protected List<String> keys = new ArrayList<String>();
	/**
	 * Every program name passed to configure. A name configured twice is listed twice, so
	 * endPrograms checks and waits on it twice.
	 */
	protected List<String> names = new ArrayList<String>();

	@Before
	public void writePrograms() throws Exception {
		dir = Files.createTempDirectory("t4p").toFile();
		Files.write(new File(dir, "prog.p").toPath(), PROGRAM.getBytes());
		// Waits for "never" instead of pluginClose, so this program does not end when asked to
		// stop and has to be killed.
		Files.write(new File(dir, "stubborn.p").toPath(), PROGRAM.replace("pluginClose", "never").getBytes());
	}

	@After
	public void endPrograms() throws Exception {
		// Ends what the plug-in tracks first. The sweep below then catches hand-started runtimes
		// that the plug-in never knew of.
		for (String name : names)
			if (plugin.isProgramStarted(name))
				plugin.killProgram(name);
		// Only children of this JVM whose argument string contains dir are destroyed, which spares
		// processes of other tests and of the workbench.
		ProcessHandle.current().children().filter(p -> args(p).contains(dir.getPath())).forEach(ProcessHandle::destroy);
		// Waits until the plug-in no longer reports each program as started, so the next test does
		// not see it.
		for (String name : names)
			waitFor(name + " ends", () -> !plugin.isProgramStarted(name));
		for (String key : keys)
			plugin.getPreferenceStore().setToDefault(key);
		// syncExec so the dialog is closed before the next test begins.
		display.syncExec(() -> {
			for (Shell shell : display.getShells())
				if (shell.getText().equals("Running Programs"))
					shell.close();
		});
	}

	/**
	 * Writes every setting a program needs. The path is dir and the log file is relative to it,
	 * matching where logFile looks (dir/log/<name>.log). The runtime is left empty, and tests that
	 * need another runtime override it with set afterwards.
	 */
	protected void configure(String name, String mode, String host, int port, String file) {
		names.add(name);
		set(name, "active", "true");
		set(name, "restore", "true");
		set(name, "mode", mode);
		set(name, "host", host);
		set(name, "port", Integer.toString(port));
		set(name, "path", dir.getPath());
		set(name, "file", file);
		set(name, "runtime", "");
		set(name, "logfile", "log/" + name + ".log");
		set(name, "loglvl", "2");
		set(name, "param", "-extra x");
		set(name, "tooltip", "Tip");
	}

	protected void set(String name, String setting, String value) {
		// For example, name T4pDirect and setting port give the key de.evmevel.t4p.T4pDirect.port.
		String key = "de.evmevel.t4p." + name + "." + setting;
		keys.add(key);
		plugin.getPreferenceStore().setValue(key, value);
	}

	protected void run(String name) {
		// Action is abstract, hence the empty subclass, whose text is the program name. The tests
		// use this both to start a program and, once it runs, to send it its action.
		new DefaultAction().run(new Action(name) {
		});
	}

	/** Starts the runtime stand-in by hand, as a broker or servlet. */
	protected void handStarted(String name, int port) throws Exception {
		// Runs prog.p with only a port and a log file, outside the plug-in, so the plug-in does
		// not count it as started. Broker and servlet programs configured later on the same port
		// reach it.
		new ProcessBuilder(new File(System.getenv("DLC"), "bin/prowin32.exe").getPath(), "-p",
				new File(dir, "prog.p").getPath(), "-icfparam", "sport=" + port + ",logfile=" + logFile(name))
				.start();
	}

	protected File logFile(String name) {
		return new File(dir, "log/" + name + ".log");
	}

	protected String log(String name) throws Exception {
		// Returns an empty string while no log exists yet, so waitLog keeps polling instead of
		// failing.
		return logFile(name).exists() ? new String(Files.readAllBytes(logFile(name).toPath())) : "";
	}

	protected static String args(ProcessHandle process) {
		// When the arguments cannot be read, the result is an empty string, which matches no dir
		// filter.
		return String.join(" ", process.info().arguments().orElse(new String[0]));
	}

	protected ProcessHandle runtime() {
		// Only live children count, since a destroyed child may still be listed. get throws
		// NoSuchElementException when none matches.
		return ProcessHandle.current().children().filter(p -> p.isAlive() && args(p).contains(dir.getPath())).findFirst().get();
	}

	protected static int freePort() throws Exception {
		// Port 0 makes the OS pick a free port. The socket is closed on return, so the port is
		// free but not reserved.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	protected void waitLog(String name, String text) throws Exception {
		waitFor(name + " logs " + text, () -> log(name).contains(text));
	}

	/** Opens the Running Programs dialog through its action. */
	protected Shell openDialog() throws Exception {
		TasksDialogAction action = new TasksDialogAction();
		// init on the UI thread with the first workbench window. run goes through asyncExec so
		// this thread is not held while the dialog is open; shell then polls for it.
		display.syncExec(() -> action.init(PlatformUI.getWorkbench().getWorkbenchWindows()[0]));
		display.asyncExec(() -> action.run(null));
		return shell("Running Programs");
	}

	/** Selects the program in the dialog, presses the button and answers Yes. */
	protected void answer(Shell dialog, String name, String button, String question) throws Exception {
		// Polled because the list fills in after the dialog opens. Entries read "tooltip (name)",
		// and configure sets the tooltip Tip, giving for example "Tip (T4pDirect)". list.select
		// sends no event, so the Selection event is fired by hand.
		waitFor("listed", () -> ui(() -> {
			org.eclipse.swt.widgets.List list = find(dialog, org.eclipse.swt.widgets.List.class, null);
			int index = Arrays.asList(list.getItems()).indexOf("Tip (" + name + ")");
			if (index >= 0) {
				list.select(index);
				list.notifyListeners(SWT.Selection, new Event());
			}
			return index >= 0;
		}));
		// asyncExec because the button opens a question dialog that would hold this thread.
		display.asyncExec(() -> find(dialog, Button.class, button).notifyListeners(SWT.Selection, new Event()));
		Shell yesNo = shell(question);
		display.syncExec(() -> find(yesNo, Button.class, "Yes").notifyListeners(SWT.Selection, new Event()));
		display.syncExec(() -> find(dialog, Button.class, "OK").notifyListeners(SWT.Selection, new Event()));
	}

	/** Waits for the plug-in's error dialog, checks that it tells the text and closes it. */
	protected void closeError(String text) throws Exception {
		Shell error = shell("T4P");
		// Joins the text of all direct Label children and closes the dialog in the same UI call.
		// The assertion message then shows the whole text when the expected part is missing.
		String message = ui(() -> {
			String texts = "";
			for (Control label : error.getChildren())
				if (label instanceof Label)
					texts += ((Label) label).getText();
			error.close();
			return texts;
		});
		assertTrue(message, message.contains(text));
	}

	protected Shell shell(String text) throws Exception {
		waitFor("shell " + text, () -> ui(() -> {
			for (Shell shell : display.getShells())
				if (shell.getText().equals(text))
					return true;
			return false;
		}));
		// Run only after the wait above has seen the shell, so get finds it.
		return ui(() -> Arrays.stream(display.getShells()).filter(s -> s.getText().equals(text)).findFirst().get());
	}

	/** Finds a control of the class (with the text, if given) under the composite. */
	protected static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		// Depth-first search that returns the first match or null. A text is compared after
		// dropping the & mnemonic marks, so "&Yes" matches "Yes". The text is read as a Button's,
		// so pass a text only when looking for buttons.
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && (text == null || ((Button) child).getText().replace("&", "").equals(text)))
				return type.cast(child);
			if (child instanceof Composite) {
				T found = find((Composite) child, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
