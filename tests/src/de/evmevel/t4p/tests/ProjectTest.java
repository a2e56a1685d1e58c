/*
 * Tests the project values that ProjectStub reads from a project's oe.properties file, and the
 * project events that the model sends as navigator selections and editors change. It also covers
 * taking the navigator's selected project when the window is activated, and getFreePort. The
 * static helpers create and delete workspace projects, select a project in the navigator, and
 * activate the workbench window afresh. activate returns the ResourceChangeReporter that
 * activation sets in PluginStub. Widget work goes through onUI, and states that change later are
 * polled with waitFor.
 */
package de.evmevel.t4p.tests;

import static de.evmevel.t4p.tests.Workbench.onUI;
import static de.evmevel.t4p.tests.Workbench.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.evmevel.t4p.T4pActivator;
import de.evmevel.t4p.events.IProjectListener;
import de.evmevel.t4p.events.ProjectEvent;
import de.evmevel.t4p.helper.PluginHelper;
import de.evmevel.t4p.oewrapper.OEPlugin;
import de.evmevel.t4p.res.ResourceChangeReporter;
import de.evmevel.t4p.stub.PluginStub;
import de.evmevel.t4p.stub.ProjectStub;
import de.evmevel.t4p.stub.T4pModel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.views.navigator.IResourceNavigator;
import org.junit.Test;

/**
 * ProjectStub's values from a project's settings
 * (oe.properties of the OpenEdge IDE stand-in), project events, the navigator's project taken at
 * activation, getFreePort. Also the helpers that other tests share.
 */
public class ProjectTest {

	/**
	 * The view id of the navigator that select shows and the tests hide afterwards.
	 */
	static final String NAVIGATOR = "org.eclipse.ui.views.ResourceNavigator";
	/** A new open project, with an oe.properties holding the settings unless they are null. */
	static IProject project(String name, String settings) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		if (settings != null)
			project.getFile("oe.properties").create(new ByteArrayInputStream(settings.getBytes()), true, null);
		return project;
	}

	static void delete(IProject project) throws Exception {
		// openProject returns the same stub for a name, so the stub is dropped from the model
		// before the project goes.
		T4pModel.getInstance().removeProject(new ProjectStub(project));
		project.delete(true, null);
	}

	static IWorkbenchPage page() {
		return PluginHelper.getWorkbenchWindow().getActivePage();
	}

	/** Shows the navigator and selects the project in it (the viewer learns of new projects later). */
	static IResourceNavigator select(final IProject project) throws Exception {
		// One-element arrays carry results out of the lambdas.
		final IResourceNavigator[] navigator = new IResourceNavigator[1];
		final boolean[] selected = new boolean[1];
		// Retried until the selection holds the project, because the viewer may not yet list a
		// project just created.
		waitFor(() -> {
			onUI(() -> {
				navigator[0] = (IResourceNavigator) page().showView(NAVIGATOR);
				navigator[0].getViewer().setSelection(new StructuredSelection(project));
				selected[0] = !navigator[0].getViewer().getSelection().isEmpty();
			});
			return selected[0];
		});
		return navigator[0];
	}

	/**
	 * Shows the plug-in's perspective and activates the workbench window (again), so that the
	 * activation, or its window listener once it is done, initializes the window; returns the
	 * reporter that the activation registered.
	 */
	static ResourceChangeReporter activate() throws Exception {
		final Shell[] other = new Shell[1];
		onUI(() -> {
			PlatformUI.getWorkbench().showPerspective("de.evmevel.t4p.Perspective", PluginHelper.getWorkbenchWindow());
			// A second shell takes the focus away, so that giving it back counts as a fresh
			// activation of the workbench window.
			other[0] = new Shell();
			other[0].open();
			other[0].forceActive();
		});
		// Waits until the window has really lost activation before reactivating it.
		waitFor(() -> !((WorkbenchWindow) PluginHelper.getWorkbenchWindow()).getShellActivated());
		onUI(() -> {
			other[0].dispose();
			PluginHelper.getWorkbenchWindow().getShell().forceActive();
		});
		waitFor(() -> ((WorkbenchWindow) PluginHelper.getWorkbenchWindow()).getShellActivated());
		// Read reflectively because the field is private. It is set once activation has run.
		final Field field = PluginStub.class.getDeclaredField("resChangeReporter");
		field.setAccessible(true);
		waitFor(() -> field.get(PluginStub.getInstance()) != null);
		// the window is initialized on the UI thread
		onUI(() -> {});
		return (ResourceChangeReporter) field.get(PluginStub.getInstance());
	}

	@Test
	public void valuesFromTheProjectSettings() throws Exception {
		File work = Files.createTempDirectory("t4pwork").toFile();
		// Two numbered dbconnection entries and a relative pvm_tempdir, checked below.
		IProject project = project("T4pValues", "propath=src,lib\nstartupParameters=-s 100\nworkingDirectory=" + work
				+ "\npvm_tempdir=tmp\nbld_rcodepath=rcode\ndbconnection.1=-db a\ndbconnection.2=-db b -H localhost\n");
		IProject bare = project("T4pBare", null);
		try {
			ProjectStub stub = PluginStub.getInstance().openProject("T4pValues");
			// openProject returns the same stub for the same name.
			assertSame(stub, PluginStub.getInstance().openProject("T4pValues"));
			assertEquals(project.getLocation().toString(), stub.getLocation());
			assertEquals(project.getLocation().toFile().getAbsolutePath(), stub.getRootDirectory());
			assertEquals("src,lib", stub.getPropath());
			assertEquals("-s 100", stub.getStartupParameters());
			assertEquals(work.toString(), stub.getWorkingDirectory());
			// A relative temp dir is appended to the working directory, giving <work>/tmp.
			assertEquals(new Path(work.toString()).append("tmp").toString(), stub.getTempDirectory());
			assertEquals("rcode", stub.getRCodeDirectory());
			// Settings absent from the file give null.
			assertNull(stub.getAppDirectory());
			assertNull(stub.getDbDirectory());
			// Connections are joined with commas in the order of their numbers.
			assertEquals("-db a,-db b -H localhost", stub.getConnections());
			assertNotNull(stub.getDLC());
			assertEquals(System.getenv("DLC"), stub.getDLC());

			// the settings are read again: an absolute temp dir, no connections
			Files.write(new File(project.getLocation().toFile(), "oe.properties").toPath(), "pvm_tempdir=/var/t4ptmp\n".getBytes());
			// An absolute temp dir is used as it is, not appended to the working directory.
			assertEquals("/var/t4ptmp", stub.getTempDirectory());
			assertNull(stub.getConnections());
			assertNull(stub.getPropath());

			// No oe.properties at all: every value read from settings is null.
			ProjectStub bareStub = PluginStub.getInstance().openProject("T4pBare");
			assertNull(bareStub.getPropath());
			assertNull(bareStub.getStartupParameters());
			assertNull(bareStub.getTempDirectory());
			assertNull(bareStub.getRCodeDirectory());
			assertNull(bareStub.getConnections());

			// refresh finds a file written outside the workspace
			Files.write(new File(project.getLocation().toFile(), "new.p").toPath(), "MESSAGE 1.".getBytes());
			assertFalse(project.getFile("new.p").exists());
			// The file only shows in the workspace after refresh.
			stub.refresh();
			assertTrue(project.getFile("new.p").exists());
		} finally {
			delete(project);
			delete(bare);
		}
	}

	@Test
	public void navigatorProjectTakenAtActivation() throws Exception {
		IProject project = project("T4pNav", null);
		try {
			onUI(() -> PlatformUI.getWorkbench().showPerspective("de.evmevel.t4p.Perspective", PluginHelper.getWorkbenchWindow()));
			// the model hears nothing of this selection, as of one made before the activation
			onUI(() -> page().removeSelectionListener(T4pModel.getInstance()));
			select(project);
			// Cleared so that the later wait can only succeed through activation.
			T4pModel.getInstance().setSelectedProject(null);
			activate();
			waitFor(() -> "T4pNav".equals(PluginStub.getInstance().getSelectedProject()));
		} finally {
			onUI(() -> page().hideView(page().findView(NAVIGATOR)));
			T4pModel.getInstance().setSelectedProject(null);
			delete(project);
		}
	}

	@Test
	public void projectEventsFollowSelectionAndEditors() throws Exception {
		// Activated first so that the model hears the selections and editors below.
		activate();
		IProject a = project("T4pA", null);
		IProject b = project("T4pB", null);
		a.getFile("f.txt").create(new ByteArrayInputStream("x".getBytes()), true, null);
		final List heard = new Vector();
		for (String name : new String[] { "T4pA", "T4pB" })
			PluginStub.getInstance().openProject(name).addProjectListener(new IProjectListener() {
				public void projectEntry(ProjectEvent event) {
					heard.add(((ProjectStub) event.getSource()).getName() + " entry");
				}
				public void projectLeave(ProjectEvent event) {
					heard.add(((ProjectStub) event.getSource()).getName() + " leave");
				}
				public void editorOpen(ProjectEvent event) {
					heard.add(((ProjectStub) event.getSource()).getName() + " open " + event.getFile());
				}
			});
		final IEditorPart[] editor = new IEditorPart[1];
		try {
			select(a);
			select(b);
			// Selecting A then B gives A's entry, A's leave and B's entry, in that order.
			waitFor(() -> heard.size() == 3);
			assertEquals("[T4pA entry, T4pA leave, T4pB entry]", heard.toString());
			assertEquals("T4pB", PluginStub.getInstance().getSelectedProject());
			onUI(() -> editor[0] = IDE.openEditor(page(), a.getFile("f.txt")));
			// Opening an editor on A's file sends editorOpen to A, with the file relative to the
			// project.
			assertEquals("T4pA open f.txt", heard.get(3));
			// an editor of a file outside the workspace is no project's
			File outside = File.createTempFile("t4p", ".txt");
			onUI(() -> {
				IEditorPart external = IDE.openEditor(page(), outside.toURI(), "org.eclipse.ui.DefaultTextEditor", true);
				try {
					// partOpened is called by hand for a file outside the workspace, and no event
					// follows, so the count stays at four.
					T4pModel.getInstance().partOpened(page().getReference(external));
				} finally {
					page().closeEditor(external, false);
				}
			});
			assertEquals(4, heard.size());
			String names = PluginStub.getInstance().getProjectNames();
			assertTrue(names, names.contains("T4pA<f.txt>") && names.contains("T4pB<>"));
		} finally {
			onUI(() -> {
				if (editor[0] != null)
					page().closeEditor(editor[0], false);
				page().hideView(page().findView(NAVIGATOR));
			});
			T4pModel.getInstance().setSelectedProject(null);
			delete(a);
			delete(b);
		}
	}

	@Test
	public void freePortBelowABusyTopPort() throws Exception {
		// the range is the OpenEdge IDE's (the stand-in's preferences)
		Preferences oePrefs = OEPlugin.getDefault().getPluginPreferences();
		// The port range comes from the OpenEdge plug-in's preferences.
		int max = oePrefs.getInt("portMaxPreference");
		assertTrue(oePrefs.getInt("portMinPreference") > 0 && oePrefs.getInt("portMinPreference") < max);
		// Holding the top port makes getFreePort skip it, so the next port down is expected.
		ServerSocket busy = new ServerSocket(max);
		try {
			assertEquals(max - 1, T4pActivator.getDefault().getFreePort());
		} finally {
			busy.close();
		}
	}
}
