/*
 * Stand-in for the skin client library's EventHandler (the maker's library is not served): the
 * handler that the client gives every IEventListener a program creates.
 */
package de.evmevel.skin.client.event;

import de.evmevel.skin.client.controller.AbstractController;
import de.evmevel.skin.interfaces.IEventHandler;

import java.util.EventObject;

/**
 * Passes the events of an IEventListener on to its controller, which sends them to the program.
 */
public class EventHandler implements IEventHandler {

	private AbstractController controller;

	public EventHandler(AbstractController controller) {
		this.controller = controller;
	}

	public AbstractController getController() {
		return controller;
	}

	/**
	 * The key is the event's getKey(), else its getFile(), found by reflection because the library
	 * reaches the plug-in's event classes only by name. It is empty when there is none.
	 */
	public void handle(String name, EventObject event) {
		String key = "";
		String[] getters = { "getKey", "getFile" };
		for (int i = 0; i < getters.length; i++) {
			try {
				Object value = event.getClass().getMethod(getters[i]).invoke(event);
				if (value != null)
					key = value.toString();
				break;
			} catch (Exception e) {
			}
		}
		controller.sendEvent(name, key);
	}
}
