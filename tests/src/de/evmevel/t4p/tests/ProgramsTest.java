/*
 * Integration tests that start programs through the plug-in against the runtime under $DLC. They
 * check the command line, the start errors and the processes left behind, and drive Stop and Kill
 * in the Running Programs dialog. They also exchange messages through PluginStub and restore
 * remembered programs. A program's log file is the main evidence: each test waits for the lines
 * the program writes when it connects or hears an event. ProgramFixture supplies configuration,
 * free ports and the cleanup after each test.
 */
package de.evmevel.t4p.tests;

import static de.evmevel.t4p.tests.Workbench.onUI;
import static de.evmevel.t4p.tests.Workbench.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.evmevel.t4p.T4pPerspective;
import de.evmevel.t4p.stub.PluginStub;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPageLayout;
import org.junit.Test;

/**
 * Programs started by the plug-in's own paths against the
 * runtime stand-in ($DLC/bin/prowin32.exe), stopped and killed from the Running Programs dialog,
 * restored, and exchanging messages.
 */
public class ProgramsTest extends ProgramFixture {

	@Test
	public void directProgramStartsTalksAndHearsItsAction() throws Exception {
		// The port is taken first because the expected command line below must contain it.
		int port = freePort();
		configure("T4pDirect", "Direct", "", port, "prog.p");
		run("T4pDirect");
		assertTrue(plugin.isProgramStarted("T4pDirect"));
		// the runtime got ProgressStarter's command line
		ProcessHandle runtime = runtime();
		// The loglvl setting 2 becomes loglevel=2, and the param setting "-extra x" is appended
		// after the -icfparam list.
		assertEquals(new File(System.getenv("DLC"), "bin/prowin32.exe").getPath() + " -p " + new File(dir, "prog.p")
				+ " -d dmy -inp 32000 -icfparam mode=java,sport=" + port + ",logfile=" + logFile("T4pDirect")
				+ ",loglevel=2 -extra x", args(runtime));
		// its first call found it registered: a message to it by name reaches it
		waitLog("T4pDirect", LISTENING);
		assertTrue(log("T4pDirect").contains("HELLO direct T4pDirect"));
		// A message addressed by program name reaches only that program's listener.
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
		// No child process names dir, so nothing was spawned for the missing start file.
		assertEquals(0, ProcessHandle.current().children().filter(p -> args(p).contains(dir.getPath())).count());
		closeError("Can't find the start file!");
	}

	@Test
	public void failedStartsAreToldAndLeaveNoRuntime() throws Exception {
		// a runtime that can't be run: told at once, no connection tried
		configure("T4pNoRuntime", "Direct", "", freePort(), "prog.p");
		set("T4pNoRuntime", "runtime", new File(dir, "missing.exe").getPath());
		run("T4pNoRuntime");
		assertFalse(plugin.isProgramStarted("T4pNoRuntime"));
		closeError("Cannot run program");
		// a runtime that runs but never lets the program connect: ended when the connection fails
		File silent = new File(dir, "silent.exe");
		// A runtime script that sleeps for 300 seconds without connecting. It needs python3 and an
		// executable file with a shebang line.
		Files.write(silent.toPath(), "#!/usr/bin/env python3\nimport time\ntime.sleep(300)\n".getBytes());
		silent.setExecutable(true);
		configure("T4pSilent", "Direct", "", freePort(), "prog.p");
		set("T4pSilent", "runtime", silent.getPath());
		run("T4pSilent");
		assertFalse(plugin.isProgramStarted("T4pSilent"));
		closeError("Connection refused");
		// The plug-in must end this runtime after the failed connection; the wait fails if it
		// lingers.
		waitFor("runtime ended", () -> ProcessHandle.current().children().noneMatch(p -> p.isAlive() && args(p).contains(dir.getPath())));
	}

	@Test
	public void stopAndKillFromRunningProgramsDialog() throws Exception {
		configure("T4pDirect", "Direct", "", freePort(), "prog.p");
		run("T4pDirect");
		waitLog("T4pDirect", LISTENING);
		ProcessHandle runtime = runtime();
		// Stop asks the program to close: it hears pluginClose, ends and leaves the list
		answer(openDialog(), "T4pDirect", "Stop Selected Program", "Really Stop?");
		// Both must hold: the plug-in dropped the program and its runtime process exited.
		waitFor("stopped", () -> !plugin.isProgramStarted("T4pDirect") && !runtime.isAlive());
		assertTrue(log("T4pDirect").contains("EVENT pluginClose"));
		// Kill destroys the runtime of a program that would not end by itself
		configure("T4pDirect", "Direct", "", freePort(), "stubborn.p");
		run("T4pDirect");
		// The log of the first start is kept, so the second start's text is the second occurrence.
		// split yields three pieces once both occurrences have text after them.
		waitFor("second start", () -> log("T4pDirect").split(LISTENING).length == 3);
		ProcessHandle stubborn = runtime();
		answer(openDialog(), "T4pDirect", "Kill Selected Progress-Process", "Really Kill?");
		waitFor("killed", () -> !plugin.isProgramStarted("T4pDirect") && !stubborn.isAlive());
	}

	@Test
	public void dialogClosedWithARefreshPending() throws Exception {
		// Vector because log listeners may add from other threads.
		List<Throwable> thrown = new Vector<Throwable>();
		ILogListener listener = (status, plugin) -> thrown.add(status.getException());
		Platform.addLogListener(listener);
		try {
			Shell dialog = openDialog();
			// Blocks the UI thread for 1.5 seconds so a refresh is queued, then closes the dialog
			// before the refresh runs.
			onUI(() -> {
				// the dialog's refresher queues a refresh meanwhile
				Thread.sleep(1500);
				dialog.close();
			});
			// An empty UI call, then a short sleep, give the queued refresh time to run against
			// the closed dialog before the log is checked.
			onUI(() -> {});
			Thread.sleep(500);
			// Any SWTException logged while the refresh ran on the closed dialog fails the test.
			assertFalse(thrown.toString(), thrown.stream().anyMatch(e -> e instanceof SWTException));
		} finally {
			Platform.removeLogListener(listener);
		}
	}

	@Test
	public void brokerAndServletProgramsExchangeMessages() throws Exception {
		int brokerPort = freePort();
		int servletPort = freePort();
		// Hand-started before configuring, because Broker and Servlet programs connect to a
		// runtime that is already running.
		handStarted("T4pBroker", brokerPort);
		handStarted("T4pServlet", servletPort);
		configure("T4pBroker", "Broker", "localhost", brokerPort, "prog.p");
		// For a servlet the host setting holds the whole URL and the port is 0.
		configure("T4pServlet", "Servlet", "http://localhost:" + servletPort + "/cgi-bin/t4p", 0, "prog.p");
		run("T4pBroker");
		run("T4pServlet");
		waitLog("T4pBroker", "HELLO broker T4pBroker");
		waitLog("T4pServlet", "HELLO servlet T4pServlet");
		waitLog("T4pBroker", LISTENING);
		waitLog("T4pServlet", LISTENING);
		// Compared as sets because getRunningPrograms gives comma-separated names in no fixed
		// order.
		assertEquals(new HashSet<String>(Arrays.asList("T4pBroker", "T4pServlet")),
				new HashSet<String>(Arrays.asList(PluginStub.getInstance().getRunningPrograms().split(","))));
		PluginStub.getInstance().sendMessage("T4pServlet", "one");
		// A blank name sends to every program, so both hear "all" while only the servlet hears
		// "one".
		PluginStub.getInstance().sendMessage(" ", "all");
		waitLog("T4pServlet", "EVENT pluginMessage one");
		waitLog("T4pServlet", "EVENT pluginMessage all");
		waitLog("T4pBroker", "EVENT pluginMessage all");
		assertFalse(log("T4pBroker").contains("pluginMessage one"));
	}

	@Test
	public void restoreRemembersRestoreProgramsAndRestartsActiveOnes() throws Exception {
		// Saved because stopping the plug-in rewrites LastStarted; the finally block puts it back.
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
			// Stopping ends every program and records those with restore=true. T4pInactive is kept
			// even though it is inactive, and T4pNoRestore is left out.
			plugin.stop(plugin.getBundle().getBundleContext());
			assertEquals(0, plugin.getStartedPrograms().length);
			assertEquals(new HashSet<String>(Arrays.asList("T4pRestore", "T4pInactive")), new HashSet<String>(
					Arrays.asList(plugin.getPreferenceStore().getString("de.evmevel.t4p.LastStarted").split(","))));
			// Started again so that the restored Broker programs have a runtime to connect to.
			for (int i = 0; i < 3; i++)
				handStarted(progs[i], ports[i]);
			// opening the perspective restarts them
			InvocationHandler layout = new InvocationHandler() {
				// Any method returning an interface gets another proxy built on this handler, and
				// anything else gets null. This lets createInitialLayout run without a real page
				// layout.
				public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) {
					return method.getReturnType().isInterface() ? Proxy.newProxyInstance(getClass().getClassLoader(),
							new Class[] { method.getReturnType() }, this) : null;
				}
			};
			new T4pPerspective().createInitialLayout((IPageLayout) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class[] { IPageLayout.class }, layout));
			// Of the remembered programs, only the active one is restarted.
			assertEquals(Arrays.asList("T4pRestore"), Arrays.asList(plugin.getStartedPrograms()));
		} finally {
			plugin.getPreferenceStore().setValue("de.evmevel.t4p.LastStarted", lastStarted);
		}
	}
}
