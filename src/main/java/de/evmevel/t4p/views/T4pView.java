/*
 * Base workbench view that keeps the parent composite and caches its location and size from SWT
 * control events. The position and size getters read only these cached values. They return 0, or a
 * (0,0) point, until the first move or resize event has arrived. Subclasses must call
 * createPartControl here before using parent.
 */
package de.evmevel.t4p.views;

import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public abstract class T4pView extends ViewPart implements IT4pView {

	/**
	 * Set by createPartControl; subclasses read it for redraws and native handles.
	 */
	protected Composite parent;

	private Point location;

	private Point size;

	/**
	 * Stores the parent composite and tracks its location and size.
	 */
	public void createPartControl(Composite parent) {
		this.parent = parent;
		// The cache is refreshed only through these events, so the getters never query the widget
		// directly.
		parent.addControlListener(new ControlListener() {

			public void controlMoved(ControlEvent e) {
				location = parent.getLocation();
			}

			public void controlResized(ControlEvent e) {
				size = parent.getSize();
			}
		});
	}

	public void dispose() {
		super.dispose();
	}

	public Composite getFrame() {
		return parent;
	}

	public Point getLocation() {
		// Creates and keeps a (0,0) point until the first move event replaces it.
		if (location == null) {
			location = new Point(0, 0);
		}
		return location;
	}

	public int getX() {
		if (location != null) {
			return location.x;
		}
		return 0;
	}

	public int getY() {
		if (location != null) {
			return location.y;
		}
		return 0;
	}

	public int getWidth() {
		if (size != null) {
			return size.x;
		}
		return 0;
	}

	public int getHeight() {
		if (size != null) {
			return size.y;
		}
		return 0;
	}

	public String getViewTitle() {
		return getPartName();
	}

	public void setViewTitle(String title) {
		setPartName(title);
	}

}
