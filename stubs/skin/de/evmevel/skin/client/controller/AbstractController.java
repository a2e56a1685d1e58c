package de.evmevel.skin.client.controller;

import java.util.EventObject;

public abstract class AbstractController {
	private static boolean pluginMode;
	public static void setPluginMode(boolean mode) { pluginMode = mode; }
	public abstract void sendEvent(String name, EventObject event);
}
