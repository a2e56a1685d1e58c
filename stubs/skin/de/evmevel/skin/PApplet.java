package de.evmevel.skin;

import de.evmevel.skin.client.controller.AbstractController;

import java.beans.PropertyChangeListener;
import java.util.EventObject;

public class PApplet extends AbstractController {
	public void setParam(String param) {}
	public void startApplication(String[] args) throws Exception {}
	public void stopController() {}
	public void addPropertyChangeListener(PropertyChangeListener listener, boolean b) {}
	public void sendEvent(String name, EventObject event) {}
}
