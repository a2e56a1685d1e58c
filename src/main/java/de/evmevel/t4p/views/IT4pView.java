/*
 * Contract for workbench views that expose their SWT composite, cached position and size, and
 * title.
 */
package de.evmevel.t4p.views;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IViewPart;

public interface IT4pView extends IViewPart {

	Composite getFrame();

	Point getLocation();

	int getX();

	int getY();

	int getWidth();

	int getHeight();

	void setViewTitle(String title);

}
