/*
 * Tests the linked-file editor and the new-wizard that the plug-in's generator writes for a
 * program "T4pLinked". Once for the class, the generator runs on a temporary copy of
 * plugin.template. The extension elements after the action set are cut out of its plugin.xml and
 * added to the extension registry as a temporary contribution of the plug-in's bundle. The class
 * then waits until a ".t4plink" file has a default editor. Each test configures the program,
 * triggers it from the workbench, and follows the program's progress by waiting for lines in its
 * log.
 */
package de.evmevel.t4p.tests;

import static de.evmevel.t4p.tests.Workbench.ui;
import static de.evmevel.t4p.tests.Workbench.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.evmevel.t4p.preferences.T4pPreferences;
import de.evmevel.t4p.stub.PluginStub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.internal.registry.ExtensionRegistry;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A program's linked files and new-wizard, with the editor and wizard entries that
 * the plug-in's own generator writes for it.
 */
public class LinkedFilesAndWizardsTest extends ProgramFixture {

	/** Drives its wizard: page 2 on demand, then last and complete; finishes, then cancels one. */
	private static final String WIZARD_PROGRAM = "new l de.evmevel.t4p.events.T4pEventListener\n"
			+ "static ps de.evmevel.t4p.stub.PluginStub getInstance\n"
			+ "call - ps addPluginListener $l\n"
			+ "wait pluginWizardStarted T4pLinked\n"
			+ "static w de.evmevel.t4p.wizards.T4pWizard getWizard T4pLinked\n"
			+ "call - w addWizardListener $l\n"
			+ "call - w setWindowTitle 'Wizard of T4pLinked'\n"
			+ "static p de.evmevel.t4p.wizards.T4pWizardPage getWizardPage T4pLinked 1\n"
			+ "call - p setPageComplete true\n"
			+ "call - w showNextPage\n"
			+ "wait wizardPageCreated 2\n"
			+ "static p de.evmevel.t4p.wizards.T4pWizardPage getWizardPage T4pLinked 2\n"
			+ "call - p setLastPage true\n"
			+ "call - p setPageComplete true\n"
			+ "wait wizardFinished T4pLinked\n"
			+ "wait pluginWizardStarted T4pLinked\n"
			+ "static w de.evmevel.t4p.wizards.T4pWizard getWizard T4pLinked\n"
			+ "call - w addWizardListener $l\n"
			+ "call - w setWindowTitle 'Second of T4pLinked'\n"
			+ "wait pluginClose\n";

	/**
	 * Adds the editor and new-wizard entries that T4pPreferences writes for an active program
	 * with a linked extension and the wizard flag, as the plug-in's own contribution.
	 */
	@BeforeClass
	public static void contributeGeneratedEntries() throws Exception {
		// A temporary directory, so the generator does not write over the plug-in's own
		// plugin.xml.
		File dir = Files.createTempDirectory("t4p").toFile();
		Files.copy(new File(plugin().getPluginDirectory(), "plugin.template").toPath(), new File(dir, "plugin.template").toPath());
		// Active, a file extension and the wizard flag are what make the generator write the
		// editor and new-wizard entries for T4pLinked.
		Files.write(new File(dir, "default.prefs").toPath(), ("de.evmevel.t4p.ProgrammList=T4pLinked\n"
				+ "de.evmevel.t4p.T4pLinked.active=true\nde.evmevel.t4p.T4pLinked.fileext=t4plink\n"
				+ "de.evmevel.t4p.T4pLinked.newwiz=true\nde.evmevel.t4p.T4pLinked.icon=icons/running.png\n").getBytes());
		T4pPreferences.main(new String[] { dir.getPath() });
		String xml = new String(Files.readAllBytes(new File(dir, "plugin.xml").toPath()));
		// Keeps everything from the first "<extension" after "</actionSet>" up to the closing
		// "</plugin>", then wraps it again in "<plugin>" so the registry can parse it.
		String entries = xml.substring(xml.indexOf("<extension", xml.indexOf("</actionSet>")), xml.lastIndexOf("</plugin>"));
		ExtensionRegistry registry = (ExtensionRegistry) Platform.getExtensionRegistry();
		// addContribution reports false when the registry does not take the XML, so the assertion
		// catches a bad contribution. Persist is false, and the registry's temporary token is
		// used.
		assertTrue(registry.addContribution(new ByteArrayInputStream(("<plugin>" + entries + "</plugin>").getBytes()),
				ContributorFactoryOSGi.createContributor(plugin().getBundle()), false, "T4pLinked", null,
				registry.getTemporaryUserToken()));
		// the editor registry takes up the new entries as it hears of them
		waitFor("editor registered", () -> PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor("a.t4plink") != null);
	}

	private static de.evmevel.t4p.T4pActivator plugin() {
		return de.evmevel.t4p.T4pActivator.getDefault();
	}

	@Test
	public void linkedFileGoesToItsProgramStartedIfNeeded() throws Exception {
		configure("T4pLinked", "Direct", "", freePort(), "prog.p");
		final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("linked");
		project.create(null);
		project.open(null);
		final IFile file = project.getFile("order.t4plink");
		file.create(new ByteArrayInputStream("x".getBytes()), true, null);
		final IWorkbenchPage page = ActivationTest.showPerspective();
		try {
			// the program is started, waited for and then gets the file; the editor closes itself
			ui(() -> IDE.openEditor(page, file));
			String path = file.getLocation().toFile().getAbsolutePath();
			// Waits until the program's log shows it received the absolute path of the file.
			waitLog("T4pLinked", "EVENT pluginOpenFile " + path);
			waitFor("editor closed", () -> ui(() -> page.getEditorReferences().length == 0));
			// a running program gets it at once
			ui(() -> IDE.openEditor(page, file));
			// Splitting on the event text gives 3 pieces when it appears twice: once from each
			// opening.
			waitFor("second file", () -> log("T4pLinked").split("EVENT pluginOpenFile").length == 3);
			// Exactly one child process has dir in its arguments, so the second opening reused the
			// running program.
			assertEquals(1, ProcessHandle.current().children().filter(p -> args(p).contains(dir.getPath())).count());
		} finally {
			ui(() -> page.closeAllEditors(false));
			project.delete(true, null);
		}
	}

	@Test
	public void wizardStartsItsProgramWhichDrivesThePages() throws Exception {
		// The script becomes the program's start file in the fixture directory.
		Files.write(new File(dir, "wizard.p").toPath(), WIZARD_PROGRAM.getBytes());
		configure("T4pLinked", "Direct", "", freePort(), "wizard.p");
		// File > New: the generated wizard, page 1 starts the program and tells it
		openWizard();
		try {
			driveAndEnd();
		} finally {
			// Both titles the script sets contain "T4pLinked", so this closes either wizard left
			// open.
			display.syncExec(() -> {
				for (Shell shell : display.getShells())
					if (shell.getText().contains("T4pLinked"))
						shell.close();
			});
		}
	}

	@Test(timeout = 20000)
	public void wizardOfAProgramThatCannotStartIsToldAtOnce() throws Exception {
		// No missing.p is written, so starting the program fails, and closeError expects that
		// message.
		configure("T4pLinked", "Direct", "", freePort(), "missing.p");
		openWizard();
		try {
			closeError("Can't find the start file!");
		} finally {
			display.syncExec(() -> {
				// Found through the WizardDialog in the shell's data, since no program has set a
				// title here.
				for (Shell shell : display.getShells())
					if (shell.getData() instanceof WizardDialog)
						shell.close();
			});
		}
	}

	private void openWizard() {
		// Queued, not synchronous, because the wizard dialog's open call blocks while the dialog
		// is up; the test thread keeps driving it. A failure is rethrown on the UI thread as a
		// RuntimeException.
		display.asyncExec(() -> {
			try {
				// The generator gives the wizard the id "de.evmevel.t4p.wizards." plus the program
				// name.
				IWorkbenchWizard wizard = PlatformUI.getWorkbench().getNewWizardRegistry()
						.findWizard("de.evmevel.t4p.wizards.T4pLinked").createWizard();
				wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
				new WizardDialog(display.getActiveShell(), wizard).open();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	private void driveAndEnd() throws Exception {
		// The title the script set with setWindowTitle.
		Shell dialog = shell("Wizard of T4pLinked");
		waitLog("T4pLinked", "EVENT wizardPageCreated 2");
		// page 2 is neither complete nor last yet: no Finish until the program says so
		waitLog("T4pLinked", "setLastPage btrue -> OK");
		Button finish = ui(() -> find(dialog, Button.class, "Finish"));
		// Polls, since Finish is enabled only once the script has marked page 2 last and complete.
		waitFor("Finish enabled", () -> ui(() -> finish.isEnabled()));
		display.syncExec(() -> finish.notifyListeners(SWT.Selection, new Event()));
		waitLog("T4pLinked", "EVENT wizardFinished T4pLinked");
		waitLog("T4pLinked", "EVENT wizardDisposed T4pLinked");
		// PluginStub.startWizard: the running program is told again and hears the cancel
		PluginStub.getInstance().startWizard("T4pLinked", "T4pLinked");
		// Three pieces mean two addWizardListener calls: one for each wizard.
		waitFor("second listener", () -> log("T4pLinked").split("addWizardListener").length == 3);
		Shell second = shell("Second of T4pLinked");
		// The script does not complete any page of the second wizard, so Finish stays disabled and
		// Cancel ends it.
		assertFalse(ui(() -> find(second, Button.class, "Finish").isEnabled()));
		display.syncExec(() -> find(second, Button.class, "Cancel").notifyListeners(SWT.Selection, new Event()));
		waitLog("T4pLinked", "EVENT wizardCanceled T4pLinked");
		waitLog("T4pLinked", "EVENT wizardDisposed T4pLinked");
	}
}
