/*
 * Drives workspace changes on files of a test project and checks, through the plug-in's stub, the
 * entries the reporter records for observed extensions. Each entry carries the project, the file
 * name, a CRC32 of the content and ADDED, CHANGED or REMOVED. A listener on the stub records the
 * events that arrive. Entries stay stored until removed, and a fresh reporter reads them too. The
 * finally block removes the listener, the project and every entry the test may leave behind, so
 * later runs start empty.
 */
package de.evmevel.t4p.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.evmevel.skin.client.event.EventHandler;
import de.evmevel.t4p.events.PluginEvent;
import de.evmevel.t4p.events.T4pEventListener;
import de.evmevel.t4p.res.ResourceChangeReporter;
import de.evmevel.t4p.stub.PluginStub;

import java.io.ByteArrayInputStream;
import java.util.EventObject;
import java.util.List;
import java.util.Vector;
import java.util.zip.CRC32;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.Test;

/**
 * The activation's ResourceChangeReporter follows workspace changes of observed files and
 * persists them; a program reads and removes them through PluginStub and hears resourcesChanged.
 */
public class ResourceChangeTest {

	/**
	 * Expected checksum in the reporter's format: CRC32 over the bytes in the default charset, as
	 * upper-case hex without leading zeros.
	 */
	private static String crc(String content) {
		CRC32 crc = new CRC32();
		crc.update(content.getBytes());
		return Long.toHexString(crc.getValue()).toUpperCase();
	}

	/**
	 * Forced write without keeping local history, so each call is one change to the file.
	 */
	private static void write(IFile file, String content) throws Exception {
		file.setContents(new ByteArrayInputStream(content.getBytes()), true, false, null);
	}

	@Test
	public void changesOfObservedFiles() throws Exception {
		// as the activation does for a program observing "java" and one observing ".java"
		ResourceChangeReporter reporter = ProjectTest.activate();
		reporter.addObserveExtention("java");
		reporter.addObserveExtention(".java");
		PluginStub plugin = PluginStub.getInstance();
		// A synchronized list, because the handler adds to it while the test reads it.
		final List heard = new Vector();
		T4pEventListener listener = new T4pEventListener();
		listener.setEventHandler(new EventHandler(null) {
			public void handle(String name, EventObject event) {
				// Records the event name with its key, so "resourcesChanged T4pRes" is expected
				// after the project's changes.
				heard.add(name + " " + ((PluginEvent) event).getKey());
			}
		});
		plugin.addPluginListener(listener);
		final IProject project = ProjectTest.project("T4pRes", null);
		IFile a = project.getFile("A.java");
		try {
			a.create(new ByteArrayInputStream("class A {}".getBytes()), true, null);
			project.getFile("b.txt").create(new ByteArrayInputStream("b".getBytes()), true, null);
			// Fields are joined by "*" and each entry ends with "|".
			String added = "T4pRes*A.java*" + crc("class A {}") + "*ADDED|";
			assertEquals(added, plugin.getChangedResources("T4pRes", "java"));
			assertEquals(added, plugin.getChangedResources("T4pRes", ".java"));
			assertEquals("", plugin.getChangedResources("T4pRes", "txt"));
			assertTrue(heard.contains("resourcesChanged T4pRes"));

			// Rewriting identical content keeps the entry as ADDED, because the checksum is
			// unchanged.
			write(a, "class A {}");
			assertEquals(added, plugin.getChangedResources("T4pRes", "java"));
			write(a, "class A { }");
			assertEquals("T4pRes*A.java*" + crc("class A { }") + "*CHANGED|", plugin.getChangedResources("T4pRes", "java"));

			// Returns true because an entry existed; after removal, a write that leaves the
			// checksum unchanged records nothing.
			assertTrue(plugin.removeResourceEntry("T4pRes", "A.java"));
			assertEquals("", plugin.getChangedResources("T4pRes", "java"));
			write(a, "class A { }");
			assertEquals("", plugin.getChangedResources("T4pRes", "java"));

			// Deletion records REMOVED with the last known checksum.
			a.delete(true, null);
			String removed = "T4pRes*A.java*" + crc("class A { }") + "*REMOVED|";
			assertEquals(removed, plugin.getChangedResources("T4pRes", "java"));
			// the entry file holds what the reporter knows
			assertEquals(removed, new ResourceChangeReporter().getChangedResources("T4pRes", "java", "*", "|"));
			assertTrue(plugin.removeResourceEntry("T4pRes", "A.java"));
			// The stub's removal already deleted the stored entry, so this returns false.
			assertFalse(new ResourceChangeReporter().removeEntry("T4pRes", "A.java"));

			// a file gone on disk by the time of the event can't be read: changed, or added again
			IFile d = project.getFile("D.java");
			d.create(new ByteArrayInputStream("d".getBytes()), true, null);
			// Both steps run in one workspace operation, so the change is reported after the file
			// is gone on disk; the entry then has an empty checksum.
			ResourcesPlugin.getWorkspace().run(monitor -> {
				d.setContents(new ByteArrayInputStream("dd".getBytes()), true, false, null);
				d.getLocation().toFile().delete();
			}, null);
			assertEquals("T4pRes*D.java**CHANGED|", plugin.getChangedResources("T4pRes", "java"));
			d.delete(true, null);
			assertEquals("T4pRes*D.java**REMOVED|", plugin.getChangedResources("T4pRes", "java"));
			// Re-creating the file while it is missing on disk replaces the REMOVED entry with
			// CHANGED and an empty checksum.
			ResourcesPlugin.getWorkspace().run(monitor -> {
				d.create(new ByteArrayInputStream("d".getBytes()), true, null);
				d.getLocation().toFile().delete();
			}, null);
			assertEquals("T4pRes*D.java**CHANGED|", plugin.getChangedResources("T4pRes", "java"));
			assertTrue(plugin.removeResourceEntry("T4pRes", "D.java"));

			// 101 files are created in one operation, yet one read returns only 100 entries.
			ResourcesPlugin.getWorkspace().run(monitor -> {
				for (int i = 0; i < 101; i++)
					project.getFile("C" + i + ".java").create(new ByteArrayInputStream(("" + i).getBytes()), true, null);
			}, null);
			assertEquals(100, plugin.getChangedResources("T4pRes", "java").split("\\|").length);
			// a deleted project's files are removed
			project.delete(true, null);
			// Deleting the project records REMOVED for its files, C0 among them with its checksum.
			assertTrue(plugin.getChangedResources("T4pRes", "java").contains("T4pRes*C0.java*" + crc("0") + "*REMOVED|"));
		} finally {
			plugin.removePluginListener(listener);
			project.delete(true, null);
			// Removing entries that no longer exist just returns false, so this cleanup runs
			// whatever point the test reached.
			for (int i = 0; i < 101; i++)
				plugin.removeResourceEntry("T4pRes", "C" + i + ".java");
			plugin.removeResourceEntry("T4pRes", "A.java");
			plugin.removeResourceEntry("T4pRes", "D.java");
		}
	}
}
