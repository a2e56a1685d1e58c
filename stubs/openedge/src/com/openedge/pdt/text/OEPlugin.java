/*
 * Stand-in for the OpenEdge IDE class com.openedge.pdt.text.OEPlugin: the bundle's activator with
 * only the members that de.evmevel.t4p.oewrapper.OEPlugin calls by name (it looks them up with
 * getDeclaredMethod, so they are declared here; Plugin's getPluginPreferences is final, so the
 * preferences come from a Plugin object of this bundle).
 * The port range (portMinPreference, portMaxPreference) comes from this bundle's preferences; their
 * defaults are in preferences.ini in the bundle's root and can be overridden like any other bundle
 * preference, e.g. "com.openedge.pdt.text/portMaxPreference=..." in a plugin_customization.ini.
 */
package com.openedge.pdt.text;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Preferences;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The plug-in instance of the OpenEdge IDE stand-in.
 */
public class OEPlugin implements BundleActivator {

	/** The shared instance. */
	private static OEPlugin plugin;

	/** This bundle's plug-in object, which holds its preferences. */
	private Plugin bundlePlugin = new Plugin() {
	};

	/** The connection manager of all projects. */
	private DatabaseConnectionManager connectionManager = new DatabaseConnectionManager();

	public void start(BundleContext context) throws Exception {
		bundlePlugin.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		bundlePlugin.stop(context);
	}

	/**
	 * @return the shared instance, null while the bundle is not started
	 */
	public static OEPlugin getDefault() {
		return plugin;
	}

	/**
	 * @return this bundle's preferences (port range)
	 */
	public Preferences getPluginPreferences() {
		return bundlePlugin.getPluginPreferences();
	}

	/**
	 * @return the database connection manager
	 */
	public DatabaseConnectionManager getDatabaseConnectionManager() {
		return connectionManager;
	}
}
