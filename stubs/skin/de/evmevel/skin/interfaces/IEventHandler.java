/*
 * Stand-in for the skin client library's IEventHandler (the maker's library is not served):
 * only the member that the plug-in calls.
 */
package de.evmevel.skin.interfaces;

import java.util.EventObject;

/**
 * Receives the events of an IEventListener, named after the listener method that got them.
 */
public interface IEventHandler {

	void handle(String name, EventObject event);
}
