/*
 * Keeps one shared registry of the program's stubs and turns workbench selection and part events
 * into calls on them. Projects are stored by name, editors by their IEditorPart, wizards by name
 * and views by an id/secondary-id key. As an ISelectionListener it tracks the selected IProject
 * and fires leave and entry events on the matching ProjectStub. As an IPartListener2 it forwards
 * activation, deactivation and closing of parts to registered EditorStub and ViewStub objects. It
 * also reports workspace file editors being opened to their ProjectStub.
 */
package de.evmevel.t4p.stub;

import de.evmevel.t4p.editors.T4pEditor;
import de.evmevel.t4p.views.T4pView;
import de.evmevel.t4p.wizards.T4pWizard;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;

public class T4pModel implements ISelectionListener, IPartListener2 {
	/**
	 * Created eagerly, so every caller of getInstance shares one set of maps and one selected
	 * project.
	 */
	private static T4pModel instance = new T4pModel();

	public static T4pModel getInstance() {
		return instance;
	}

	/**
	 * Keyed by project name. removeProject stores null instead of deleting the entry, so
	 * getProject returns null for both removed and never-added names.
	 */
	private Map projects = new HashMap();

	public void addProject(ProjectStub project) {
		projects.put(project.getName(), project);
	}

	public void removeProject(ProjectStub project) {
		projects.put(project.getName(), null);
	}

	public ProjectStub getProject(String name) {
		return (ProjectStub) projects.get(name);
	}

	/**
	 * Keyed by the IEditorPart itself; the part listeners look up the part returned by
	 * getEditor(false), which must match the key stored here.
	 */
	private Map editors = new HashMap();

	public void addEditor(EditorStub editorStub) {
		editors.put(editorStub.getEditorPart(), editorStub);
	}

	public void removeEditor(EditorStub editorStub) {
		editors.put(editorStub.getEditorPart(), null);
	}

	public EditorStub getEditor(IEditorPart editorPart) {
		return (EditorStub) editors.get(editorPart);
	}

	/**
	 * Keyed by the wizard's name, so a second wizard with the same name replaces the first.
	 */
	private Map wizards = new HashMap();

	public void addWizard(T4pWizard wizard) {
		wizards.put(wizard.getWizardName(), wizard);
	}

	public void removeWizard(T4pWizard wizard) {
		wizards.put(wizard.getWizardName(), null);
	}

	public T4pWizard getWizard(String name) {
		return (T4pWizard) wizards.get(name);
	}

	private Map views = new HashMap();

	public void addView(ViewStub viewStub) {
		IViewSite site = viewStub.getViewPart().getViewSite();
		// The key is the id and secondary id joined by "_". For example,
		// "de.evmevel.t4p.views.RuntimeView" and "X" give "de.evmevel.t4p.views.RuntimeView_X". A null
		// secondary id becomes the text "null". getView(String, String) must build the same
		// format.
		String key = site.getId() + "_" + site.getSecondaryId();
		views.put(key, viewStub);
	}

	/**
	 * Builds the same key as addView and maps it to null; ViewStub.fireViewClose calls this when
	 * the view's frame is disposed.
	 */
	public void removeView(ViewStub viewStub) {
		IViewSite site = viewStub.getViewPart().getViewSite();
		String key = site.getId() + "_" + site.getSecondaryId();
		views.put(key, null);
	}

	public ViewStub getView(IViewPart viewPart) {
		IViewSite site = viewPart.getViewSite();
		String key = site.getId() + "_" + site.getSecondaryId();
		return (ViewStub) views.get(key);
	}

	public ViewStub getView(String viewId, String secondaryId) {
		String key = viewId + "_" + secondaryId;
		return (ViewStub) views.get(key);
	}

	private IProject selectedProject;

	/**
	 * Compares projects by reference, not equals. Example: with A selected, selecting B fires
	 * leave on A's stub, then entry on B's. Selecting A again fires nothing, and null fires only
	 * the leave and clears the selection. Projects without a registered stub change the field but
	 * fire nothing.
	 */
	public void setSelectedProject(IProject project) {
		if (selectedProject != null && selectedProject != project) {
			String name = selectedProject.getName();
			ProjectStub stub = (ProjectStub) projects.get(name);
			if (stub != null) {
				stub.fireProjectLeave();
			}
		} 
		if (project != null && project != selectedProject) {
			String name = project.getName();
			ProjectStub stub = (ProjectStub) projects.get(name);
			if (stub != null) {
				stub.fireProjectEntry();
			}
		}
		selectedProject = project;
	}

	public IProject getSelectedProject() {
		return selectedProject;
	}

	/**
	 * Each IProject in the selection passes through setSelectedProject in iteration order, so the
	 * last one wins. Selecting A and B from nothing fires entry A, leave A, entry B. A selection
	 * without projects leaves the current project unchanged.
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		if (!(selection instanceof IStructuredSelection)) {
			return;
		}
		IStructuredSelection structSelection = (IStructuredSelection) selection;
		Iterator it = structSelection.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof IProject) {
				IProject project = (IProject) obj;
				setSelectedProject(project);
			}
		}
	}

	/**
	 * getEditor(false) and getView(false) return the part only if it already exists. A null part
	 * or an unregistered one finds no stub, and only T4pView parts are looked up among views.
	 */
	public void partActivated(IWorkbenchPartReference partRef) {
		if (partRef instanceof IEditorReference) {
			IEditorReference editorRef = (IEditorReference) partRef;
			IEditorPart editorPart = editorRef.getEditor(false);
			EditorStub editor = (EditorStub) editors.get(editorPart);
			if (editor != null) {
				editor.fireEditorEntry();
			}
		} else if (partRef instanceof IViewReference) {
			IViewPart part = ((IViewReference) partRef).getView(false);
			if (part instanceof T4pView) {
				ViewStub view = getView(part);
				if (view != null) {
					view.fireViewEntry();
				}
			}
		}
	}

	/**
	 * Required by IPartListener2; bringing a part to the top reports nothing.
	 */
	public void partBroughtToTop(IWorkbenchPartReference partRef) {
	}

	/**
	 * Only editors are handled here. Views report their closing through the dispose listener on
	 * their frame in ViewStub.
	 */
	public void partClosed(IWorkbenchPartReference partRef) {
		if (partRef instanceof IEditorReference) {
			IEditorReference editorRef = (IEditorReference) partRef;
			IEditorPart editorPart = editorRef.getEditor(false);
			EditorStub editor = (EditorStub) editors.get(editorPart);
			if (editor != null) {
				editor.fireEditorClose();
			}
		}
	}

	/**
	 * Mirrors partActivated, firing leave instead of entry for the same editor and view lookups.
	 */
	public void partDeactivated(IWorkbenchPartReference partRef) {
		if (partRef instanceof IEditorReference) {
			IEditorReference editorRef = (IEditorReference) partRef;
			IEditorPart editorPart = editorRef.getEditor(false);
			EditorStub editor = (EditorStub) editors.get(editorPart);
			if (editor != null) {
				editor.fireEditorLeave();
			}
		} else if (partRef instanceof IViewReference) {
			IViewPart part = ((IViewReference) partRef).getView(false);
			if (part instanceof T4pView) {
				ViewStub view = getView(part);
				if (view != null) {
					view.fireViewLeave();
				}
			}
		}
	}

	/**
	 * Reports an opened editor to the ProjectStub of the edited file's project, not to an
	 * EditorStub.
	 */
	public void partOpened(IWorkbenchPartReference partRef) {
		if (partRef instanceof IEditorReference) {
			IEditorReference editorRef = (IEditorReference) partRef;
			IEditorPart editorPart = editorRef.getEditor(false);
			if (editorPart instanceof T4pEditor) {
				// ignore our own editors
			} else if (editorPart != null && editorPart.getEditorInput() instanceof IFileEditorInput) {
				// Only editors of workspace files are reported, not those of external files,
				// compare inputs or class files. The project-relative path, such as "src/A.java",
				// goes to the project's stub only when that project is registered.
				IFile file = ((IFileEditorInput) editorPart.getEditorInput())
						.getFile();
				IProject project = file.getProject();
				String projectName = project.getName();
				ProjectStub projectStub = getProject(projectName);
				if (projectStub != null) {
					String path = file.getProjectRelativePath().toString();
					projectStub.fireEditorOpen(path);
				}
			}
		}
	}

	/**
	 * Hiding, showing and input changes are not reported.
	 */
	public void partHidden(IWorkbenchPartReference partRef) {
	}

	public void partVisible(IWorkbenchPartReference partRef) {
	}

	public void partInputChanged(IWorkbenchPartReference partRef) {
	}

}
