/*
 * Wraps either a java.util.Properties read from a file or an Eclipse preference store behind one
 * lookup, picking the lookup method by reflection in the constructor. getString invokes that
 * method on the held object and turns a null result into an empty string, and getBoolean builds on
 * it, treating only a case-insensitive "true" as true.
 */
package de.evmevel.t4p.preferences;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Properties;

public class XProperties {

	private Object preferences;
	private Method getStringMethod;
	
	/**
	 * Can be a File or an IPreferenceStore
	 * @param source can be File object or IPreferenceStore
	 */
	public XProperties(Object source) {
		try {
			if (source instanceof File) {
				loadFromFile((File) source);
				getStringMethod = Properties.class
						.getDeclaredMethod("getProperty", String.class);
			} else {
				preferences = source;
				Class<?> c = Class
						.forName("org.eclipse.jface.preference.IPreferenceStore");
				getStringMethod = c.getDeclaredMethod("getString", String.class);
			}
		} catch (Exception e) {
			// If setup fails here, getStringMethod stays null, so every getString call throws
			// inside its try, is caught, and yields "".
			e.printStackTrace();
		}
	}

	public void loadFromFile(File file) {
		try {
			preferences = new Properties();
			FileInputStream ins = new FileInputStream(file);
			try {
				((Properties)preferences).load(ins);
			} finally {
				ins.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getString(String key) {
		Object value = null;
		try {
			value = getStringMethod.invoke(preferences, key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (value == null) return "";
		return value.toString();
	}

	public boolean getBoolean(String key) {
		String value = this.getString(key);
		// Any other value, including "" for a missing key or "yes", gives false.
		if (value.equalsIgnoreCase("true"))
			return true;
		return false;
	}


}
