package de.evmevel.t4p.oewrapper;

import java.lang.reflect.Method;

/**
 * The Class CorePdtUtil.
 */
public class CorePdtUtil {
	
	/** The oe class name. */
	private static String oeClassName;
	
	/** The oe class. */
	private static Class oeClass;
	
	/**
	 * Static.
	 */
	static {
		try {
			oeClassName = "com.openedge.pdt.core.util.CorePdtUtil";
			// If the class cannot be loaded, oeClass stays null and every later call through this
			// wrapper logs an error and returns null.
			oeClass = Class.forName(oeClassName);
		} 
		catch (Exception e) {
			oeClass = null;
			System.err.println("ERROR finding " + oeClassName + ": " + e.toString());
		}
	}

	/**
	 * Gets the default progress dlc.
	 *
	 * @return the default progress dlc
	 */
	public static String getDefaultProgressDLC() {
		try {
			// The target method is static, so it is invoked with a null receiver; a null oeClass
			// or a null return value ends in the catch block and yields null.
			Method method = oeClass.getDeclaredMethod("getDefaultProgressDLC");
			return method.invoke(null).toString();
		} 
		catch (Exception e) {
			System.err.println("ERROR USING " + oeClassName + ".getDefaultProgressDLC(): " + e.toString());
			return null;
		}
	}

}
