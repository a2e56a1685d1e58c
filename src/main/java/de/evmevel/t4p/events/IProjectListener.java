/*
 * Callbacks for entering or leaving a project and for an editor opening, each given a
 * ProjectEvent.
 */
package de.evmevel.t4p.events;

import java.util.EventListener;

public interface IProjectListener extends EventListener {

	void projectEntry(ProjectEvent event);
	void projectLeave(ProjectEvent event);
	void editorOpen(ProjectEvent event);
}
