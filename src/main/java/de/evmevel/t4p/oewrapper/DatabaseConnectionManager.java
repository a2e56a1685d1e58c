package de.evmevel.t4p.oewrapper;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.resources.IProject;

/**
 * The Class DatabaseConnectionManager.
 */
public class DatabaseConnectionManager {

	/** The oe class name. */
	private static String oeClassName;

	/** The oe class. */
	private static Class oeClass;
	
	/** The oe DB connection manager. */
	private Object oeDBConnectionManager;
	

	/**
	 * Instantiates a new database connection manager.
	 *
	 * @param oeDatabaseConnectionManager the oe database connection manager
	 */
	public DatabaseConnectionManager(Object oeDatabaseConnectionManager) {
		oeDBConnectionManager = oeDatabaseConnectionManager;
		// oeClass and oeClassName are static, so they always describe the most recently wrapped
		// object; a null argument throws NullPointerException here.
		oeClass = oeDBConnectionManager.getClass();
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
			// getDeclaredMethod sees only methods declared on this exact class, not inherited
			// ones, and clazzParams must match the declared parameter types exactly. A missing
			// method and a method that returns null both give null.
			Method method = oeClass.getDeclaredMethod(methodName, clazzParams);
			return method.invoke(oeDBConnectionManager, params);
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
		// Empty arrays select the overload with no parameters.
		return invokeMethod(methodName, new Class[] { }, new Object[] { }, errorOut);
	}

	
	/**
	 * Gets the project DB connection profiles.
	 *
	 * @param project the project
	 * @param includedGlobalDBNames the included global DB names
	 * @return the project DB connection profiles
	 */
	public List getProjectDBConnectionProfiles(IProject project, List includedGlobalDBNames) {
		// The parameter types must match the declared signature exactly; passing an
		// ArrayList.class here would not find the method.
		Object result = invokeMethod("getProjectDBConnectionProfiles", new Class[] { IProject.class, List.class }, new Object[] { project, includedGlobalDBNames }, true);
		try {
			if (result == null)
				return null;
			else {
				// Each element is wrapped in its own DatabaseConnectionProfile. A result that is
				// not a List is caught below and yields null.
				List connectionProfiles = (List) result;
				List wrapperList = new Vector();
				for (Iterator it = connectionProfiles.iterator(); it.hasNext();) {
					Object databaseConnectionProfile = it.next();
					DatabaseConnectionProfile profile = new DatabaseConnectionProfile(databaseConnectionProfile);
					wrapperList.add(profile);
				}
				return wrapperList;
			}
		} 
		catch (Exception e) {
			System.err.println("ERROR using " + oeClassName + ".getProjectDBConnectionProfiles(): " + e.toString());
			return null;
		}
	}

}
