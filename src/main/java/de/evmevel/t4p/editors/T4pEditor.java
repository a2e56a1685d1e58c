/*
 * Stands in as an editor for workspace files without showing their contents. init resolves the
 * file's absolute filesystem path and passes it, with the site's registered editor name, to
 * PluginStub.openFile. The part itself only shows a description line, and the first time it gets
 * focus it schedules its own close, so it never stays open on the page.
 */
package de.evmevel.t4p.editors;

import de.evmevel.t4p.stub.PluginStub;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

public class T4pEditor extends EditorPart {

	private boolean stillVisible = true;
	private String filename = "nofile";

	public T4pEditor() {
	}

	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		// Only file-backed inputs have a path to pass on; any other input stops the editor from
		// being created with a PartInitException.
		if (input instanceof IFileEditorInput) {
			IFileEditorInput e = (IFileEditorInput) input;
			IPath p = e.getFile().getLocation();
			File f = p.toFile();
			filename = f.getAbsolutePath();
			setInput(input);
			setSite(site);
			PluginStub.getInstance().openFile(filename,site.getRegisteredName());
		} else
			throw new PartInitException("Unexpected exception: no file to open!");
	}

	public boolean isDirty() {
		return false;
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	public void doSave(IProgressMonitor monitor) {
	}

	public void doSaveAs() {
	}

	public void createPartControl(Composite parent) {
		setContentDescription("Opening file " + filename);
	}

	/**
	 * The flag stops later focus events, including any that come before the queued close runs,
	 * from scheduling a second close.
	 */
	public void setFocus() {
		if (stillVisible) {
			closeEditor();
			stillVisible = false;
		}
	}

	private void closeEditor() {
		// The editor cannot be closed directly while setFocus is
		// running, so the closing is wrapped in a runnable and
		// executed asynchronously.

		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// Passing false closes without a save prompt, which fits isDirty always returning
				// false.
				getEditorSite().getPage().closeEditor(T4pEditor.this, false);
			}
		});
	}
}
