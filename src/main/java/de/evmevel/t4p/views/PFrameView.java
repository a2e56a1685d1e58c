/*
 * Hosts an AWT or Swing component inside an SWT workbench view through the SWT_AWT bridge.
 * createPartControl creates an embedded composite and queues a runnable that builds an AWT frame
 * holding a JApplet, which acts as the container for the child. addChild, removeChild and setFocus
 * each queue their AWT work on the display thread with asyncExec and touch the AWT objects under
 * one shared lock. asyncExec runs runnables in the order they were posted, so child operations
 * issued after createPartControl find the frame already built. dispose detaches the child and the
 * bridge before disposing the frame.
 */
package de.evmevel.t4p.views;

import de.evmevel.skin.components.delegate.IWidgetDelegate;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;

import javax.swing.JApplet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class PFrameView extends T4pView implements IT4pView {

	/**
	 * Created by the runnable queued in createPartControl, so it stays null until that runnable
	 * has run on the display thread.
	 */
	private Frame awtFrame;

	/**
	 * Root-pane container placed in the center of the frame; children are added to it, not to the
	 * frame itself.
	 */
	private JApplet swingBridgeComp;

	/**
	 * Last child given to addChild. It is set on the caller's thread before the add runnable runs,
	 * and setFocus and dispose read it.
	 */
	private Component viewComp;

	/**
	 * Guards the frame and the container across the runnables this class queues.
	 */
	private final Object lock = new Object();

	@Override
	public void dispose() {
		// Detach errors are ignored so that the frame dispose and super.dispose() below still run.
		try {
			if (swingBridgeComp != null) {
				if (viewComp != null) {
					swingBridgeComp.remove(viewComp);
				}
				awtFrame.remove(swingBridgeComp);
			}
		} catch (Exception ex) {
		}
		try {
			// Once the container is disposed, SWT_AWT disposes the frame on the AWT thread; a second
			// dispose from here could wait for the AWT thread for ever.
			if (!parent.isDisposed())
				awtFrame.dispose();
		} catch (Exception ex) {
		}
		super.dispose();
	}

	public void createPartControl(Composite parent) {
		// Added before super.createPartControl, so this listener runs before the base class's
		// size-tracking listener.
		parent.addControlListener(new CleanResizeListener());
		super.createPartControl(parent);
		// SWT_AWT.new_Frame requires an SWT.EMBEDDED composite. The frame itself is built later,
		// on the display thread.
		final Composite container = new Composite(parent, SWT.EMBEDDED | SWT.NO_BACKGROUND);
		Display.getDefault().asyncExec(new Runnable() {

			public void run() {
				synchronized (lock) {
					awtFrame = SWT_AWT.new_Frame(container);
					awtFrame.setLayout(new BorderLayout());
					swingBridgeComp = new JApplet();
					swingBridgeComp.setLayout(new BorderLayout());
					awtFrame.add(swingBridgeComp, BorderLayout.CENTER);
				}
			}
		});
	}

	/**
	 * Only Component children are handled and any other object is ignored. A delegate is replaced
	 * by its JComponent, so the Swing widget is what gets added and what viewComp records.
	 */
	public void addChild(Object child) {
		if (child instanceof Component) {
			Component childComp = (Component) child;
			if (childComp instanceof IWidgetDelegate) {
				childComp = ((IWidgetDelegate) childComp).getJComponent();
			}
			final Component compToAdd = childComp;
			// When addChild is called after createPartControl, this runnable is queued behind the
			// one that creates swingBridgeComp.
			Display.getDefault().asyncExec(new Runnable() {

				public void run() {
					synchronized (lock) {
						swingBridgeComp.add(compToAdd, BorderLayout.CENTER);
						swingBridgeComp.invalidate();
						compToAdd.invalidate();
						// The container and the child are invalidated and the frame is then
						// validated, so AWT lays out the new child before the repaint below.
						awtFrame.validate();
					}
					parent.redraw();
					awtFrame.repaint();
				}
			});
			this.viewComp = compToAdd;
		}
	}

	public void removeChild(Object child) {
		if (child instanceof Component) {
			final Component comp = (Component) child;
			// The component is removed on the display thread. viewComp is cleared at once, but
			// only when it is this same object.
			Display.getDefault().asyncExec(new Runnable() {

				public void run() {
					try {
						synchronized (lock) {
							swingBridgeComp.remove(comp);
						}
						// The view may already be closed by the time the runnable runs.
						if (!parent.isDisposed()) {
							parent.redraw();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			if (viewComp == comp) {
				this.viewComp = null;
			}
		}
	}

	public void setFocus() {
		// The child is taken now, as removeChild may clear the field before the runnable runs.
		final Component comp = viewComp;
		if (comp != null) {
			Display.getDefault().asyncExec(new Runnable() {

				public void run() {
					synchronized (lock) {
						comp.requestFocus();
					}
				}
			});
		}
	}

	/**
	 * Paints over newly exposed strips when the parent grows, so the area outside the old client
	 * area is filled with the GC background instead of being left unpainted.
	 */
	private class CleanResizeListener extends ControlAdapter {

		private Rectangle oldRect = null;

		public void controlResized(ControlEvent e) {
			Composite composite = (Composite) e.widget;
			Rectangle newRect = composite.getClientArea();
			// The first event only records the size, because there is no earlier area to compare
			// it with.
			if (oldRect != null) {
				int heightDelta = newRect.height - oldRect.height;
				int widthDelta = newRect.width - oldRect.width;
				if (heightDelta > 0 || widthDelta > 0) {
					GC gc = new GC(composite);
					try {
						// Example: old 200x100, new 250x120. The first fill covers the bottom
						// strip (x, 100, 250, 20). The second covers the right strip (200, y, 50,
						// 120).
						gc.fillRectangle(newRect.x, oldRect.height, newRect.width, heightDelta);
						gc.fillRectangle(oldRect.width, newRect.y, widthDelta, newRect.height);
					} finally {
						gc.dispose();
					}
				}
			}
			oldRect = newRect;
		}
	}

}
