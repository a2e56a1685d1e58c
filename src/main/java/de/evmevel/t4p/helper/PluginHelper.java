package de.evmevel.t4p.helper;

import de.evmevel.skin.components.extra.Binary;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * The Class PluginHelper.
 */
public class PluginHelper {

	/**
	 * Gets the workbench window.
	 *
	 * @return the workbench window
	 */
	public static IWorkbenchWindow getWorkbenchWindow() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow[] workbenchWindows = workbench.getWorkbenchWindows();
		int n = workbenchWindows.length;
		// The last entry of the workbench's window array is returned.
		if (n > 0)
			return workbenchWindows[n - 1];
		else
			throw new RuntimeException("There is no workbench window.");
	}

	/**
	 * Gets the file.
	 *
	 * @param projectName the project name
	 * @param file the file
	 * @return the file
	 */
	public static IFile getFile(String projectName, String file) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		// Project "p" with file "src/a.p" gives the workspace path "p/src/a.p". The returned
		// handle need not exist on disk.
		IPath path = new Path(projectName + "/" + file);
		return root.getFile(path);
	}

	/**
	 * Gets the image descriptor.
	 *
	 * @param binary the binary
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(Binary binary) {
		InputStream is = new ByteArrayInputStream(binary.toByteArray());
		// The whole image is decoded in memory; data in an unknown format makes ImageData throw.
		ImageData data = new ImageData(is);
		return ImageDescriptor.createFromImageData(data);
	}
}
