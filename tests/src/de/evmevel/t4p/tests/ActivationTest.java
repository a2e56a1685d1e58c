package de.evmevel.t4p.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.evmevel.t4p.stub.PluginStub;
import de.evmevel.t4p.stub.ViewStub;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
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
		showPerspective();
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
		// that the model then hears the page's selections and parts: ProjectTest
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
