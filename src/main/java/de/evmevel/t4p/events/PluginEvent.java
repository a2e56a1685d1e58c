/*
 * Event raised by a PluginStub that can carry a string key; getKey returns null when the
 * one-argument constructor was used.
 */
package de.evmevel.t4p.events;

import de.evmevel.t4p.stub.PluginStub;

import java.util.EventObject;

public class PluginEvent extends EventObject {
	
	private String key;

	public PluginEvent(PluginStub source) {
		super(source);
	}
	
	public PluginEvent(PluginStub source, String key) {
		super(source);
		this.key = key;
	}
	
	public String getKey() {
		return key;
	}
}
