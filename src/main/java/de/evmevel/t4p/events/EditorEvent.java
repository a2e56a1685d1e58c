/*
 * Event object whose source is the EditorStub that raised it.
 */
package de.evmevel.t4p.events;

import de.evmevel.t4p.stub.EditorStub;

import java.util.EventObject;

public class EditorEvent extends EventObject {

	public EditorEvent(EditorStub source) {
		super(source);
	}

}
