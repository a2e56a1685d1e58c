package de.evmevel.skin.client.event;

import de.evmevel.skin.client.controller.AbstractController;
import de.evmevel.skin.interfaces.IEventHandler;

import java.util.EventObject;

public class EventHandler implements IEventHandler {
	private AbstractController controller;
	public EventHandler(AbstractController controller) { this.controller = controller; }
	public AbstractController getController() { return controller; }
	public void handle(String name, EventObject event) { controller.sendEvent(name, event); }
}
