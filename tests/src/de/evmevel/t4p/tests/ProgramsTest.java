package de.evmevel.t4p.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.evmevel.t4p.T4pActivator;
import de.evmevel.t4p.T4pPerspective;
import de.evmevel.t4p.actions.DefaultAction;
import de.evmevel.t4p.actions.TasksDialogAction;
import de.evmevel.t4p.stub.PluginStub;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 2 (restart), 5, 6, 7 and 14: programs started by the plug-in's own paths against the
 * runtime stand-in ($DLC/bin/prowin32.exe), stopped and killed from the Running Programs dialog,
 * restored, and exchanging messages.
 */
public class ProgramsTest {

	/** A program as a skin client program starts: its first call registers its listener. */
	private static final String PROGRAM = "new l de.evmevel.t4p.events.T4pEventListener\n"
			+ "static ps de.evmevel.t4p.stub.PluginStub getInstance\n"
			+ "call - ps addPluginListener $l\n"
			+ "call - ps addActionListener $actionListener\n"
			+ "wait pluginClose\n"
			+ "call - ps removeActionListener $actionListener\n";
	private static final String LISTENING = "addActionListener vactionListener -> OK";

	private T4pActivator plugin = T4pActivator.getDefault();
	private Display display = Display.getDefault();
	private File dir;
	private List<String> keys = new ArrayList<String>();
	private List<String> names = new ArrayList<String>();

	@Before
	public void writePrograms() throws Exception {
		dir = Files.createTempDirectory("t4p").toFile();
		Files.write(new File(dir, "prog.p").toPath(), PROGRAM.getBytes());
		Files.write(new File(dir, "stubborn.p").toPath(), PROGRAM.replace("pluginClose", "never").getBytes());
	}

	@After
	public void endPrograms() throws Exception {
		for (String name : names)
			if (plugin.isProgramStarted(name))
				plugin.killProgram(name);
		ProcessHandle.current().children().filter(p -> args(p).contains(dir.getPath())).forEach(ProcessHandle::destroy);
		for (String name : names)
			waitFor(name + " ends", () -> !plugin.isProgramStarted(name));
		for (String key : keys)
			plugin.getPreferenceStore().setToDefault(key);
		display.syncExec(() -> {
			for (Shell shell : display.getShells())
				if (shell.getText().equals("Running Programs"))
					shell.close();
		});
	}

	@Test
	public void directProgramStartsTalksAndHearsItsAction() throws Exception {
		int port = freePort();
		configure("T4pDirect", "Direct", "", port, "prog.p");
		run("T4pDirect");
		assertTrue(plugin.isProgramStarted("T4pDirect"));
		// the runtime got ProgressStarter's command line
		ProcessHandle runtime = runtime();
		assertEquals(new File(System.getenv("DLC"), "bin/prowin32.exe").getPath() + " -p " + new File(dir, "prog.p")
				+ " -d dmy -inp 32000 -icfparam mode=java,sport=" + port + ",logfile=" + logFile("T4pDirect")
				+ ",loglevel=2 -extra x", args(runtime));
		// its first call found it registered: a message to it by name reaches it
		waitLog("T4pDirect", LISTENING);
		assertTrue(log("T4pDirect").contains("HELLO direct T4pDirect"));
		PluginStub.getInstance().sendMessage("T4pDirect", "hello");
		waitLog("T4pDirect", "EVENT pluginMessage hello");
		// the action of a running program goes to its ActionListener
		run("T4pDirect");
		waitLog("T4pDirect", "EVENT actionPerformed T4pDirect");
		assertTrue(runtime.isAlive());
	}

	@Test
	public void unreadableStartFileStartsNothing() throws Exception {
		configure("T4pMissing", "Direct", "", freePort(), "missing.p");
		run("T4pMissing");
		assertFalse(plugin.isProgramStarted("T4pMissing"));
		assertEquals(0, ProcessHandle.current().children().filter(p -> args(p).contains(dir.getPath())).count());
	}

	@Test
	public void stopAndKillFromRunningProgramsDialog() throws Exception {
		configure("T4pDirect", "Direct", "", freePort(), "prog.p");
		run("T4pDirect");
		waitLog("T4pDirect", LISTENING);
		ProcessHandle runtime = runtime();
		// Stop asks the program to close: it hears pluginClose, ends and leaves the list
		answer(openDialog(), "T4pDirect", "Stop Selected Program", "Really Stop?");
		waitFor("stopped", () -> !plugin.isProgramStarted("T4pDirect") && !runtime.isAlive());
		assertTrue(log("T4pDirect").contains("EVENT pluginClose"));
		// Kill destroys the runtime of a program that would not end by itself
		configure("T4pDirect", "Direct", "", freePort(), "stubborn.p");
		run("T4pDirect");
		waitFor("second start", () -> log("T4pDirect").split(LISTENING).length == 3);
		ProcessHandle stubborn = runtime();
		answer(openDialog(), "T4pDirect", "Kill Selected Progress-Process", "Really Kill?");
		waitFor("killed", () -> !plugin.isProgramStarted("T4pDirect") && !stubborn.isAlive());
	}

	@Test
	public void brokerAndServletProgramsExchangeMessages() throws Exception {
		int brokerPort = freePort();
		int servletPort = freePort();
		handStarted("T4pBroker", brokerPort);
		handStarted("T4pServlet", servletPort);
		configure("T4pBroker", "Broker", "localhost", brokerPort, "prog.p");
		configure("T4pServlet", "Servlet", "http://localhost:" + servletPort + "/cgi-bin/t4p", 0, "prog.p");
		run("T4pBroker");
		run("T4pServlet");
		waitLog("T4pBroker", "HELLO broker T4pBroker");
		waitLog("T4pServlet", "HELLO servlet T4pServlet");
		waitLog("T4pBroker", LISTENING);
		waitLog("T4pServlet", LISTENING);
		assertEquals(new HashSet<String>(Arrays.asList("T4pBroker", "T4pServlet")),
				new HashSet<String>(Arrays.asList(PluginStub.getInstance().getRunningPrograms().split(","))));
		PluginStub.getInstance().sendMessage("T4pServlet", "one");
		PluginStub.getInstance().sendMessage(" ", "all");
		waitLog("T4pServlet", "EVENT pluginMessage one");
		waitLog("T4pServlet", "EVENT pluginMessage all");
		waitLog("T4pBroker", "EVENT pluginMessage all");
		assertFalse(log("T4pBroker").contains("pluginMessage one"));
	}

	@Test
	public void restoreRemembersRestoreProgramsAndRestartsActiveOnes() throws Exception {
		String lastStarted = plugin.getPreferenceStore().getString("de.evmevel.t4p.LastStarted");
		int[] ports = { freePort(), freePort(), freePort() };
		String[] progs = { "T4pRestore", "T4pNoRestore", "T4pInactive" };
		for (int i = 0; i < 3; i++) {
			handStarted(progs[i], ports[i]);
			configure(progs[i], "Broker", "localhost", ports[i], "prog.p");
		}
		set("T4pNoRestore", "restore", "false");
		set("T4pInactive", "active", "false");
		for (int i = 0; i < 3; i++)
			plugin.startProgram(progs[i]);
		try {
			plugin.stop(plugin.getBundle().getBundleContext());
			assertEquals(0, plugin.getStartedPrograms().length);
			assertEquals(new HashSet<String>(Arrays.asList("T4pRestore", "T4pInactive")), new HashSet<String>(
					Arrays.asList(plugin.getPreferenceStore().getString("de.evmevel.t4p.LastStarted").split(","))));
			for (int i = 0; i < 3; i++)
				handStarted(progs[i], ports[i]);
			// opening the perspective restarts them
			InvocationHandler layout = new InvocationHandler() {
				public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) {
					return method.getReturnType().isInterface() ? Proxy.newProxyInstance(getClass().getClassLoader(),
							new Class[] { method.getReturnType() }, this) : null;
				}
			};
			new T4pPerspective().createInitialLayout((IPageLayout) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class[] { IPageLayout.class }, layout));
			assertEquals(Arrays.asList("T4pRestore"), Arrays.asList(plugin.getStartedPrograms()));
		} finally {
			plugin.getPreferenceStore().setValue("de.evmevel.t4p.LastStarted", lastStarted);
		}
	}

	private void configure(String name, String mode, String host, int port, String file) {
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

	private void set(String name, String setting, String value) {
		String key = "de.evmevel.t4p." + name + "." + setting;
		keys.add(key);
		plugin.getPreferenceStore().setValue(key, value);
	}

	private void run(String name) {
		new DefaultAction().run(new Action(name) {
		});
	}

	/** Starts the runtime stand-in by hand, as a broker or servlet. */
	private void handStarted(String name, int port) throws Exception {
		new ProcessBuilder(new File(System.getenv("DLC"), "bin/prowin32.exe").getPath(), "-p",
				new File(dir, "prog.p").getPath(), "-icfparam", "sport=" + port + ",logfile=" + logFile(name))
				.start();
	}

	private File logFile(String name) {
		return new File(dir, "log/" + name + ".log");
	}

	private String log(String name) throws Exception {
		return logFile(name).exists() ? new String(Files.readAllBytes(logFile(name).toPath())) : "";
	}

	private static String args(ProcessHandle process) {
		return String.join(" ", process.info().arguments().orElse(new String[0]));
	}

	private ProcessHandle runtime() {
		return ProcessHandle.current().children().filter(p -> p.isAlive() && args(p).contains(dir.getPath())).findFirst().get();
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private void waitLog(String name, String text) throws Exception {
		waitFor(name + " logs " + text, () -> log(name).contains(text));
	}

	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++)
			Thread.sleep(100);
		assertTrue(what, condition.call());
	}

	/** Opens the Running Programs dialog through its action. */
	private Shell openDialog() throws Exception {
		TasksDialogAction action = new TasksDialogAction();
		display.syncExec(() -> action.init(PlatformUI.getWorkbench().getWorkbenchWindows()[0]));
		display.asyncExec(() -> action.run(null));
		return shell("Running Programs");
	}

	/** Selects the program in the dialog, presses the button and answers Yes. */
	private void answer(Shell dialog, String name, String button, String question) throws Exception {
		waitFor("listed", () -> syncCall(() -> {
			org.eclipse.swt.widgets.List list = find(dialog, org.eclipse.swt.widgets.List.class, null);
			int index = Arrays.asList(list.getItems()).indexOf("Tip (" + name + ")");
			if (index >= 0) {
				list.select(index);
				list.notifyListeners(SWT.Selection, new Event());
			}
			return index >= 0;
		}));
		display.asyncExec(() -> find(dialog, Button.class, button).notifyListeners(SWT.Selection, new Event()));
		Shell yesNo = shell(question);
		display.syncExec(() -> find(yesNo, Button.class, "Yes").notifyListeners(SWT.Selection, new Event()));
		display.syncExec(() -> find(dialog, Button.class, "OK").notifyListeners(SWT.Selection, new Event()));
	}

	private Shell shell(String text) throws Exception {
		waitFor("shell " + text, () -> syncCall(() -> {
			for (Shell shell : display.getShells())
				if (shell.getText().equals(text))
					return true;
			return false;
		}));
		return syncCall(() -> Arrays.stream(display.getShells()).filter(s -> s.getText().equals(text)).findFirst().get());
	}

	private <T> T syncCall(Callable<T> callable) {
		AtomicReference<T> result = new AtomicReference<T>();
		display.syncExec(() -> {
			try {
				result.set(callable.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	/** Finds a control of the class (with the text, if given) under the composite. */
	private static <T extends Control> T find(Composite parent, Class<T> type, String text) {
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
