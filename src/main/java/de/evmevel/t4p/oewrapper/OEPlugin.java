package de.evmevel.t4p.oewrapper;

import java.lang.reflect.Method;

import org.eclipse.core.runtime.Preferences;

/**
 * The Class OEPlugin.
 */
public class OEPlugin {

	/** The oe class name. */
	private static String oeClassName;

	/** The oe class. */
	private static Class oeClass;

    /** The instance. */
    private static OEPlugin instance; 

	/**
	 * Static.
	 */
	static {
		try {
			// The wrapper instance is created before the class lookup, so getDefault never returns
			// null even when the OpenEdge class is missing; calls on it then return null.
			instance = new OEPlugin();
			oeClassName = "com.openedge.pdt.text.OEPlugin";
			oeClass = Class.forName(oeClassName);
		} catch (Exception e) {
			oeClass = null;
			System.err.println("ERROR finding " + oeClassName + ": " + e.toString());
		}
	}
	
	
	/**
	 * Gets the default oe plugin.
	 *
	 * @return the default oe plugin
	 */
	/* get default OEPlugin object */
	private Object getDefaultOEPlugin() {
		try {
			// The OpenEdge getDefault is static and is invoked with a null receiver.
			Method method = oeClass.getDeclaredMethod("getDefault");
			return method.invoke(null);
		} catch (Exception e) {
			System.err.println("ERROR using " + oeClassName + ".getDefault(): " + e.toString());
			return null;
		}
	}

	
	/**
	 * Gets the default.
	 *
	 * @return the default
	 */
	public static OEPlugin getDefault() {
		// Returns this wrapper, not the OpenEdge plugin object; that one is fetched again on every
		// reflective call.
		return instance;
	}
	

	/**
	 * Invoke method.
	 *
	 * @param methodName the method name
	 * @param clazzParams the clazz params
	 * @param params the params
	 * @param errorOut the error out
	 * @return the object
	 */
	/* get every kind of method invoke */
	private Object invokeMethod(String methodName, Class clazzParams[], Object params[], boolean errorOut) {
		try {
			Method method = oeClass.getDeclaredMethod(methodName, clazzParams);
			// If getDefaultOEPlugin returns null, invoking an instance method throws and this
			// returns null.
			return method.invoke(getDefaultOEPlugin(), params);
		} catch (Exception e) {
			if (errorOut)
				System.err.println("ERROR using " + oeClassName + "." + methodName + "(): " + e.toString());
			return null;
		}
	}

	/**
	 * Invoke method.
	 *
	 * @param methodName the method name
	 * @param errorOut the error out
	 * @return the object
	 */
	private Object invokeMethod(String methodName, boolean errorOut) {
		return invokeMethod(methodName, new Class[] {}, new Object[] {}, errorOut);
	}

	/**
	 * Gets the plugin preferences.
	 *
	 * @return the plugin preferences
	 */
	/* read preferences */
	public Preferences getPluginPreferences() {
		Object result = invokeMethod("getPluginPreferences", true);
		try {
			// A result that is not a Preferences instance is caught and yields null.
			if (result == null)
				return null;
			else
				return (Preferences) result;
		} catch (Exception e) {
			System.err.println("ERROR using " + oeClassName + ".getPluginPreferences(): " + e.toString());
			return null;
		}
	}
	
	
	/**
	 * Gets the database connection manager.
	 *
	 * @return the database connection manager
	 */
	public DatabaseConnectionManager getDatabaseConnectionManager() {
		// Every call returns a new wrapper around the object returned by the plugin.
		Object result = invokeMethod("getDatabaseConnectionManager", true);
		if (result != null)
			return new DatabaseConnectionManager(result);
		else
			return null;
	}

}
