/*
 * Callbacks for plugin-level events: closing, messages, opening files, starting wizards and
 * resource changes, each carrying a PluginEvent.
 */
package de.evmevel.t4p.events;

import java.util.EventListener;

public interface IPluginListener extends EventListener {

	void pluginClose(PluginEvent event);
	void pluginMessage(PluginEvent event);
	void pluginOpenFile(PluginEvent event);
	void pluginWizardStarted(PluginEvent event);
	void resourcesChanged(PluginEvent event);
}
