/*
 * Tests EditorStub on a fresh project "T4pEdit" whose a.txt holds "alpha beta\nalpha gamma\n" and
 * whose b.txt holds "b". Setup creates the files before PluginStub opens the project. Teardown
 * closes that project's editors without saving before it deletes the project. The helpers read an
 * editor's selection offset and document text on the UI thread, handing the value out through a
 * one-element array because a lambda cannot assign a local variable.
 */
package de.evmevel.t4p.tests;

import static de.evmevel.t4p.tests.ProjectTest.page;
import static de.evmevel.t4p.tests.Workbench.onUI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.evmevel.t4p.events.EditorEvent;
import de.evmevel.t4p.events.IEditorListener;
import de.evmevel.t4p.stub.EditorStub;
import de.evmevel.t4p.stub.PluginStub;
import de.evmevel.t4p.stub.ProjectStub;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * EditorStub finds or opens a project file's editor, searches, edits and saves it, and tells
 * of entry, leave and close.
 */
public class EditorTest {

	private IProject project;
	private ProjectStub projectStub;

	@Before
	public void createProject() throws Exception {
		project = ProjectTest.project("T4pEdit", null);
		project.getFile("a.txt").create(new ByteArrayInputStream("alpha beta\nalpha gamma\n".getBytes()), true, null);
		project.getFile("b.txt").create(new ByteArrayInputStream("b".getBytes()), true, null);
		projectStub = PluginStub.getInstance().openProject("T4pEdit");
	}

	@After
	public void deleteProject() throws Exception {
		// Editors are closed with save set to false, so the text edited in searchEditAndSave is
		// dropped before the project goes.
		onUI(() -> {
			for (IEditorReference ref : page().getEditorReferences())
				if (((IFileEditorInput) ref.getEditorInput()).getFile().getProject().equals(project))
					page().closeEditors(new IEditorReference[] { ref }, false);
		});
		ProjectTest.delete(project);
	}

	private static int selectedOffset(final EditorStub editor) throws Exception {
		final int[] offset = new int[1];
		onUI(() -> offset[0] = ((ITextSelection) ((ITextEditor) editor.getEditorPart()).getSelectionProvider().getSelection()).getOffset());
		return offset[0];
	}

	private static String text(final EditorStub editor) throws Exception {
		final String[] text = new String[1];
		onUI(() -> {
			ITextEditor textEditor = (ITextEditor) editor.getEditorPart();
			text[0] = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput()).get();
		});
		return text[0];
	}

	@Test(timeout = 60000)
	public void searchEditAndSave() throws Exception {
		// Asking twice gives the same stub, and the page holds only one editor for a.txt.
		EditorStub editor = EditorStub.getEditor(projectStub, "a.txt");
		assertSame(editor, EditorStub.getEditor(projectStub, "a.txt"));
		int opened = 0;
		for (IEditorReference ref : page().getEditorReferences())
			if (((IFileEditorInput) ref.getEditorInput()).getFile().equals(project.getFile("a.txt")))
				opened++;
		assertEquals(1, opened);

		// The first alpha is at 0. "alpha beta" plus its newline takes 11 characters, so the
		// second alpha is at 11.
		assertTrue(editor.search("alpha", true, true, false, false));
		assertEquals(0, selectedOffset(editor));
		assertTrue(editor.search("alpha", true, true, false, false));
		assertEquals(11, selectedOffset(editor));
		// wraps to the start
		assertTrue(editor.search("alpha", true, true, false, false));
		assertEquals(0, selectedOffset(editor));
		assertTrue(editor.search("beta", true, true, false, false));
		// the only hit is the selection already
		assertFalse(editor.search("beta", true, true, false, false));
		assertFalse(editor.search("delta", true, true, false, false));
		// A failed search leaves the selection on beta at offset 6.
		assertFalse(editor.search("(alpha", true, true, false, true));
		assertEquals(6, selectedOffset(editor));
		// backward from the second alpha to the first
		assertTrue(editor.search("alpha", true, true, false, false));
		assertEquals(11, selectedOffset(editor));
		assertTrue(editor.search("alpha", false, true, false, false));
		assertEquals(0, selectedOffset(editor));
		assertTrue(editor.search("beta", true, true, false, false));

		assertFalse(editor.hasContentChanged());
		editor.insertText("X", 1, 6);
		editor.insertTextAtCursor("Y");
		editor.appendText("end");
		String edited = "alpha beta\nalpha XYgamma\nend";
		assertEquals(edited, text(editor));
		assertTrue(editor.hasContentChanged());
		editor.saveContent();
		// An empty round trip on the UI thread, so the UI work that saveContent queued has run
		// before the dirty flag and the file are checked.
		onUI(() -> {});
		assertFalse(editor.hasContentChanged());
		// Reads the bytes on disk through the file's local location, not through the editor.
		assertEquals(edited, new String(Files.readAllBytes(project.getFile("a.txt").getLocation().toFile().toPath())));
	}

	@Test
	public void entryLeaveAndClose() throws Exception {
		ProjectTest.activate();
		// Each callback appends a word, so the whole sequence can be compared as one string.
		final List heard = new Vector();
		final EditorStub a = EditorStub.getEditor(projectStub, "a.txt");
		a.addEditorListener(new IEditorListener() {
			public void editorEntry(EditorEvent event) {
				// Writes "?" when the event's source is not stub a, so the final string also
				// checks the source.
				heard.add(event.getSource() == a ? "entry" : "?");
			}
			public void editorLeave(EditorEvent event) {
				heard.add("leave");
			}
			public void editorClose(EditorEvent event) {
				heard.add("close");
			}
		});
		final EditorStub b = EditorStub.getEditor(projectStub, "b.txt");
		onUI(() -> page().activate(a.getEditorPart()));
		onUI(() -> page().activate(b.getEditorPart()));
		onUI(() -> page().closeEditor(a.getEditorPart(), false));
		// Five events in order: two entries, each followed by a leave, then the close of a.
		assertEquals("[entry, leave, entry, leave, close]", heard.toString());
		// Once its editor is closed, a.txt gets a new stub, not the old one.
		assertNotSame(a, EditorStub.getEditor(projectStub, "a.txt"));
	}
}
