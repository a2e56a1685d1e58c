/*
 * Embeds a native window, identified by an int handle, into a workbench view and keeps it placed
 * as the view repaints. setEmbeddedWindow stores the handle at once, then hands the reparenting
 * and first placement to OSWindow on the display thread. Paint listeners call OSWindow.reposWindow
 * on each repaint while embeddedWindow is non-zero. When repositioning reports failure, the handle
 * is reset to 0 and later paints skip it.
 */
package de.evmevel.t4p.views;

import de.evmevel.t4p.helper.OSWindow;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class RuntimeView extends T4pView implements IT4pView {

	/**
	 * Handle of the tracked native window; 0 means none, and it is reset to 0 when repositioning
	 * fails.
	 */
	protected int embeddedWindow;

	public void createPartControl(final Composite parent) {
		super.createPartControl(parent);

		// reposition the embedded window whenever the view is repainted
		parent.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				if (embeddedWindow != 0) {
					boolean result = OSWindow.reposWindow(parent, embeddedWindow);
					if (!result)
						embeddedWindow = 0;
				}
			}
		});

	}

	public void setFocus() {

	}

	public void dispose() {
		super.dispose();
	}

	public int getViewHwnd() {
		// Keeps the low 31 bits of the composite's handle, so the returned int is never negative.
		return (int) (parent.handle & 0x7FFFFFFF);
	}

	/**
	 * The handle is stored on the caller's thread, while the OSWindow calls run later on the
	 * display thread. The method returns true without waiting for them.
	 */
	public boolean setEmbeddedWindow(final int windowHandle) {
		this.embeddedWindow = windowHandle;

		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				OSWindow.setParent(windowHandle, getViewHwnd());
				OSWindow.reposWindow(parent, windowHandle);

				parent.addPaintListener(new PaintListener() {
					public void paintControl(PaintEvent e) {
						if (embeddedWindow != 0) {
							boolean result = OSWindow.reposWindow(parent, embeddedWindow);
							if (!result)
								embeddedWindow = 0;
						}
					}
				});
			}
		});
		return true;
	}

	/**
	 * Unlike setEmbeddedWindow, this reparents immediately on the calling thread and does not
	 * record the handle, so the paint listeners never reposition this window.
	 */
	public boolean addWindow(final int windowHandle) {
		OSWindow.setParent(windowHandle, getViewHwnd());
		return true;
	}

}
