package de.evmevel.t4p.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.evmevel.t4p.events.IProjectListener;
import de.evmevel.t4p.events.ProjectEvent;
import de.evmevel.t4p.stub.PluginStub;
import de.evmevel.t4p.stub.ProjectStub;
import de.evmevel.t4p.stub.T4pModel;
import de.evmevel.t4p.stub.ViewStub;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.navigator.CommonNavigator;
import org.junit.Test;

/**
 * Jobs 1 and 2: the plug-in activates in its perspective, whose folders take the program views.
 */
public class ActivationTest {

	/** Runs on the UI thread and hands back what the runnable returns. */
	interface UI {
		Object run() throws Exception;
	}

	static Object ui(final UI runnable) {
		final Object[] result = new Object[2];
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				try {
					result[0] = runnable.run();
				} catch (Exception e) {
					result[1] = e;
				}
			}
		});
		if (result[1] != null)
			throw new RuntimeException((Exception) result[1]);
		return result[0];
	}

	/** Shows the plug-in's perspective and returns the page. */
	static IWorkbenchPage showPerspective() {
		return (IWorkbenchPage) ui(new UI() {
			public Object run() throws Exception {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
				return PlatformUI.getWorkbench().showPerspective("de.evmevel.t4p.Perspective", window);
			}
		});
	}

	@Test
	public void activatesInItsPerspective() throws Exception {
		final IWorkbenchPage page = showPerspective();
		// the activation thread hands PluginStub the reporter of changed resources
		long end = System.currentTimeMillis() + 20000;
		boolean activated = false;
		while (!activated && System.currentTimeMillis() < end) {
			try {
				PluginStub.getInstance().getChangedResources("none", "p");
				activated = true;
			} catch (NullPointerException notYet) {
				Thread.sleep(100);
			}
		}
		assertTrue(activated);
		Thread.sleep(500);

		final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("activation");
		project.create(null);
		project.open(null);
		final IFile file = project.getFile("a.txt");
		file.create(new ByteArrayInputStream("a".getBytes()), true, null);
		final Vector opened = new Vector();
		ProjectStub.getProject("activation").addProjectListener(new IProjectListener() {
			public void projectEntry(ProjectEvent event) {
			}
			public void projectLeave(ProjectEvent event) {
			}
			public void editorOpen(ProjectEvent event) {
				opened.add(event.getFile());
			}
		});
		try {
			// the model hears the page's selections ...
			ui(new UI() {
				public Object run() throws Exception {
					CommonNavigator explorer = (CommonNavigator) page.showView(IPageLayout.ID_PROJECT_EXPLORER);
					explorer.selectReveal(new StructuredSelection(project));
					return null;
				}
			});
			assertEquals(project, T4pModel.getInstance().getSelectedProject());
			// ... and its parts
			ui(new UI() {
				public Object run() throws Exception {
					return IDE.openEditor(page, file);
				}
			});
			assertEquals("[a.txt]", opened.toString());
		} finally {
			ui(new UI() {
				public Object run() throws Exception {
					page.closeAllEditors(false);
					page.hideView(page.findView(IPageLayout.ID_PROJECT_EXPLORER));
					return null;
				}
			});
			T4pModel.getInstance().setSelectedProject(null);
			project.delete(true, null);
		}
	}

	@Test
	public void programViewsOpenInTheFolderOfTheirPosition() throws Exception {
		final IWorkbenchPage page = showPerspective();
		final String[][] positions = { { "TOP-LEFT", "topleft" }, { "TOP", "top" }, { "TOP-RIGHT", "topright" },
				{ "RIGHT", "right" }, { "BOTTOM-RIGHT", "bottomright" }, { "BOTTOM", "bottom" },
				{ "BOTTOM-LEFT", "bottomleft" }, { "LEFT", "left" } };
		for (int i = 0; i < positions.length; i++) {
			final ViewStub view = PluginStub.getInstance().openRuntimeView("job2", positions[i][0]);
			String folder = (String) ui(new UI() {
				public Object run() throws Exception {
					String folder = view.getViewPart().getSite().getService(MPart.class).getCurSharedRef().getParent().getElementId();
					page.hideView(view.getViewPart());
					return folder;
				}
			});
			assertEquals(positions[i][0], positions[i][1], folder);
		}
	}
}
