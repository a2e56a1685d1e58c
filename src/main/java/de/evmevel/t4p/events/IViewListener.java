/*
 * Callbacks for a view's resize start and end, mouse presses, closing, and focus entry or exit,
 * each receiving a ViewEvent.
 */
package de.evmevel.t4p.events;

import java.util.EventListener;

public interface IViewListener extends EventListener {

	void startResize(ViewEvent event);
	void endResize(ViewEvent event);
	void mouseDown(ViewEvent event);
	void viewClose(ViewEvent event);
	void viewEntry(ViewEvent event);
	void viewLeave(ViewEvent event);
}
