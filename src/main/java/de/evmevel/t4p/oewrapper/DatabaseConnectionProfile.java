package de.evmevel.t4p.oewrapper;

import java.lang.reflect.Method;

/**
 * The Class DatabaseConnectionProfile.
 */
public class DatabaseConnectionProfile {

	/** The oe class name. */
	private static String oeClassName;
	
	/** The oe class. */
	private static Class oeClass;
	
	/** The oe DB connection profile. */
	private Object oeDBConnectionProfile;
	

	/**
	 * Instantiates a new database connection profile.
	 *
	 * @param oeDatabaseConnectionProfile the oe database connection profile
	 */
	public DatabaseConnectionProfile(Object oeDatabaseConnectionProfile) {
		oeDBConnectionProfile = oeDatabaseConnectionProfile;
		// oeClass and oeClassName are static, so they always describe the most recently wrapped
		// profile; a null argument throws NullPointerException here.
		oeClass = oeDBConnectionProfile.getClass();
		oeClassName = oeClass.getName();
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
			// Only methods declared directly on the runtime class are found, not inherited ones;
			// any failure, including an exception thrown by the target, yields null.
			Method method = oeClass.getDeclaredMethod(methodName, clazzParams);
			return method.invoke(oeDBConnectionProfile, params);
		} 
		catch (Exception e) {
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
		return invokeMethod(methodName, new Class[] { }, new Object[] { }, errorOut);
	}
	
	
	/**
	 * Gets the connectdb string.
	 *
	 * @return the connectdb string
	 */
	public String getConnectdbString() {
		// A missing method and a null connect string both return null, so callers cannot tell them
		// apart.
		Object result = invokeMethod("getConnectdbString", true);
		if (result != null) 
			return result.toString();
		return null;
	}

}
