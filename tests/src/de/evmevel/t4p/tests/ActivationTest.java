package de.evmevel.t4p.tests;

import static de.evmevel.t4p.tests.Workbench.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.evmevel.t4p.stub.PluginStub;
import de.evmevel.t4p.stub.ViewStub;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * The plug-in activates in its perspective, whose folders take the program views.
 */
public class ActivationTest {

	/** Shows the plug-in's perspective and returns the page. */
	static IWorkbenchPage showPerspective() throws Exception {
		return ui(() -> PlatformUI.getWorkbench().showPerspective("de.evmevel.t4p.Perspective",
				PlatformUI.getWorkbench().getWorkbenchWindows()[0]));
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
			final ViewStub view = PluginStub.getInstance().openRuntimeView("Placed", positions[i][0]);
			String folder = ui(() -> {
				String id = view.getViewPart().getSite().getService(MPart.class).getCurSharedRef().getParent().getElementId();
				page.hideView(view.getViewPart());
				return id;
			});
			assertEquals(positions[i][0], positions[i][1], folder);
		}
	}
}
