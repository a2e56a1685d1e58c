/*
 * Stand-in for the skin client library's AbstractController (the maker's library is not served):
 * the controller of one program's connection, only what the plug-in and the stand-in use.
 */
package de.evmevel.skin.client.controller;

/**
 * The controller of a program: the object that its event handlers report to.
 */
public abstract class AbstractController {

	/**
	 * True when the client runs inside the workbench plug-in rather than on its own. This stand-in
	 * only runs inside the plug-in, so it merely keeps the flag.
	 */
	private static boolean pluginMode;

	public static void setPluginMode(boolean mode) {
		pluginMode = mode;
	}

	/**
	 * Sends an event, by name and key, back to the program.
	 */
	public abstract void sendEvent(String name, String key);
}
