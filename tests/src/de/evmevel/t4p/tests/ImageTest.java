/*
 * Writes a 10×6 PNG to a temporary file once for the class, with red at pixel (0,0). One test
 * turns that file into an image descriptor through Binary and PluginHelper and checks its size and
 * that pixel. The other sets the file as the icon of the running programs action, then polls the
 * workbench window's widget tree until the "Running Programs" tool item shows a 10×6 image. Its
 * finally block puts back the plug-in's icons/running.png and closes the perspective.
 */
package de.evmevel.t4p.tests;

import static de.evmevel.t4p.tests.Workbench.ui;
import static de.evmevel.t4p.tests.Workbench.waitFor;
import static org.junit.Assert.assertEquals;

import de.evmevel.skin.components.extra.Binary;
import de.evmevel.t4p.T4pActivator;
import de.evmevel.t4p.helper.PluginHelper;
import de.evmevel.t4p.stub.PluginStub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A program's action gets the icon of an image file; an image descriptor is made
 * from a program's Binary.
 */
public class ImageTest {

	private static File png;

	@BeforeClass
	public static void writePng() throws Exception {
		png = File.createTempFile("t4p", ".png");
		png.deleteOnExit();
		// TYPE_INT_RGB starts all black, so only (0,0) is red.
		BufferedImage image = new BufferedImage(10, 6, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, Color.RED.getRGB());
		ImageIO.write(image, "png", png);
	}

	@Test
	public void imageDescriptorFromABinary() throws Exception {
		// Zoom 100 gives unscaled data, so the size stays 10×6.
		ImageData data = PluginHelper.getImageDescriptor(new Binary(png.getPath())).getImageData(100);
		assertEquals(10, data.width);
		assertEquals(6, data.height);
		// The pixel value is mapped through the palette, so the check holds for direct and indexed
		// palettes.
		assertEquals(new RGB(255, 0, 0), data.palette.getRGB(data.getPixel(0, 0)));
	}

	@Test
	public void changeActionImageOfTheRunningProgramsAction() throws Exception {
		ViewTest.openPerspective();
		try {
			PluginStub.getInstance().changeActionImage("running programs", png.getPath());
			// Polls until the tool item's image bounds become 10×6.
			waitFor(() -> new Rectangle(0, 0, 10, 6).equals(runningProgramsImage()));
		} finally {
			PluginStub.getInstance().changeActionImage("Running Programs",
					new File(T4pActivator.getDefault().getPluginDirectory(), "icons/running.png").getPath());
			ViewTest.closePerspective();
		}
	}

	/** The bounds of the image of the workbench window's "Running Programs" tool item. */
	private static Rectangle runningProgramsImage() throws Exception {
		return ui(() -> find(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell()));
	}

	/**
	 * Searches depth first. The first tool item with the tooltip "Running Programs" and an image
	 * gives its bounds; if none is found, the result is null.
	 */
	private static Rectangle find(Composite composite) {
		for (Control control : composite.getChildren()) {
			if (control instanceof ToolBar)
				for (ToolItem item : ((ToolBar) control).getItems())
					if ("Running Programs".equals(item.getToolTipText()) && item.getImage() != null)
						return item.getImage().getBounds();
			Rectangle found = control instanceof Composite ? find((Composite) control) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
