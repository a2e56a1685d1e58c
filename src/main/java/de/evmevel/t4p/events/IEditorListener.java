/*
 * Callbacks for an editor being entered, left or closed, each receiving an EditorEvent.
 */
package de.evmevel.t4p.events;

import java.util.EventListener;

public interface IEditorListener extends EventListener {

	void editorEntry(EditorEvent event);
	void editorLeave(EditorEvent event);
	void editorClose(EditorEvent event);
}
