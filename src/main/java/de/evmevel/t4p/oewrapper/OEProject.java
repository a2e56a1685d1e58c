package de.evmevel.t4p.oewrapper;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * Wrapper class for the OpenEdge OEProject class
 * 
 *
 */
public class OEProject {
	
	/** The oe class name. */
	private static String oeClassName;
	
	/** The oe class. */
	private static Class oeClass;
	
	/** The project. */
	private IProject project;
	
	/** The oe project. */
	private Object oeProject;

	/**
	 * Static.
	 */
	/* get class name and class of the available OpenEdge OEProject for reflection usage */
	static {
		// The text package is tried first and the project package second; the first class that
		// loads wins. If both fail, oeClass stays null and oeClassName holds the second name.
		try {
			oeClassName = "com.openedge.pdt.text.OEProject";
			oeClass = Class.forName(oeClassName);
		} catch (Exception e) {
			try {
				oeClassName = "com.openedge.pdt.project.OEProject";
				oeClass = Class.forName(oeClassName);
			} catch (Exception e2) {
				System.err.println("ERROR finding " + oeClassName + ": " + e2.toString());
			}
		}
	}

	/**
	 * Instantiates a new OE project.
	 *
	 * @param project the project
	 */
	private OEProject(IProject project) {
		this.project = project;
		try {
			Class[] formalParams = { IResource.class };
			// getMethod finds public methods, including inherited ones. The parameter type is
			// IResource, so the IProject is passed as an IResource to a static method with a null
			// receiver.
			Method method = oeClass.getMethod("getOEProject", formalParams);
			oeProject = method.invoke(null, project);
		} catch (Exception e) {
			oeProject = null;
			System.err.println("ERROR using " + oeClassName + ".getOEProject(): " + e.toString());
		}
	}

	/**
	 * Gets the OE project.
	 *
	 * @param project the project
	 * @return the OE project
	 */
	/* get the OEProject wrapper only if an OpenEdge project object 
	 * could be obtained for the project, otherwise null */ 
	public static OEProject getOEProject(IProject project) {
		// Only an instance with a non-null oeProject is returned. Because the constructor is
		// private, every OEProject in use wraps a real OpenEdge project.
		OEProject oep = new OEProject(project);
		if (oep.oeProject != null)
			return oep;
		else
			return null;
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
			Method method = oeClass.getMethod(methodName, clazzParams);
			return method.invoke(oeProject, params);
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
	/* get a method with no parameters */
	private Object invokeMethod(String methodName, boolean errorOut) {
		return invokeMethod(methodName, new Class[] {}, new Object[] {}, errorOut);
	}
	
	
	/**
	 * Gets the configuration.
	 *
	 * @return the configuration
	 */
	/* get the configuration object, null if the method is not available */
	private Object getConfiguration() {
		// Errors are not logged because this method may be absent and a fallback follows.
		return invokeMethod("getConfiguration", false);
	}

	/**
	 * Gets the project configuration.
	 *
	 * @return the project configuration
	 */
	/* get the project configuration object, null if the method is not available */
	private Object getProjectConfiguration() {
		return invokeMethod("getProjectConfiguration", false);
	}

	
	/**
	 * Gets the OE project value.
	 *
	 * @param methodName the method name
	 * @return the OE project value
	 */
	/* Method to get the different "get"-Methods from the OpenEdge PROJECT */
	private String getOEProjectValue(String methodName) {
		try {
			// Lookup order is getConfiguration, then getProjectConfiguration, then the project
			// itself; the first non-null object is asked for the value. The method is looked up on
			// that object's runtime class, and a null value ends in the catch block and yields
			// null.
			Object result = getConfiguration();
			if (result == null)
				result = getProjectConfiguration();
			if (result == null)
				result = oeProject;
			Class clazz = result.getClass();
			Method method = clazz.getMethod(methodName);
			return method.invoke(result).toString();
		} catch (Exception e) {
			System.err.println("ERROR using " + oeClassName + "." + methodName + "(): " + e.toString());
			return null;
		}
	}

	/**
	 * Gets the propath.
	 *
	 * @return the propath
	 */
	/* first test if the project provides the propath directly, if not try to read
	 * it via the propath handler */
	public String getPropath() {
		// The first attempt does not log, since the propath handler serves as fallback; only the
		// handler lookup reports errors.
		Object result = invokeMethod("getPropath", false);
		if (result == null) {
			result = invokeMethod("getOEProjectPropathHandler", true);
			if (result != null) {
				Object propathHandler = result;
				try {
					// Reset so that a failure on the handler yields null instead of the handler
					// object's toString.
					result = null;
					Class clazz = propathHandler.getClass();
					Method method = clazz.getMethod("getPropath");
					result = method.invoke(propathHandler);
				} catch (Exception e) {
					System.err.println("ERROR using " + propathHandler.getClass() + ".getPropath(): " + e.toString());
				}
			}
		}
		if (result != null)
			return result.toString();
		else
			return null;
	}
	
	
	/**
	 * Gets the property.
	 *
	 * @param key the key
	 * @return the property
	 */
	public String getProperty(String key) {
		// The key is passed unchanged; a null property value and a missing method both return
		// null.
		Object result = invokeMethod("getProperty", new Class[] { String.class }, new Object[] { key }, true);
		if (result != null)
			return result.toString();
		return null;
	}


	/**
	 * Gets the startup parameters.
	 *
	 * @return the startup parameters
	 */
	/* Use the "getOEProjectValue" function to
	 * get the specific OE configuration value */
	public String getStartupParameters() {
		return getOEProjectValue("getStartupParameters");
	}

	/**
	 * Gets the working directory.
	 *
	 * @return the working directory
	 */
	/* Use the "getOEProjectValue" function to
	 * get the specific OE configuration value */
	public String getWorkingDirectory() {
		return getOEProjectValue("getWorkingDirectory");
	}
	
	
	/**
	 * Gets the project DB connection profiles.
	 *
	 * @return the project DB connection profiles
	 */
	/* read and create DatabaseConnectionProfile object list (OE-wrapper) */
	public List getProjectDBConnectionProfiles() {
		Object result = invokeMethod("getDBConnectionProfiles", true);
		try {
			// A missing method gives an empty list here, not null; null comes only when the result
			// is not a List or iterating it fails.
			if (result == null)
				return new Vector();
			else {
				List connectionProfiles = (List) result;
				List wrapperList = new Vector();
				for (Iterator it = connectionProfiles.iterator(); it.hasNext();) {
					Object databaseConnectionProfile = it.next(); // original
																	// OpenEdge
																	// DatabaseConnectionProfile-object
					DatabaseConnectionProfile profile = new DatabaseConnectionProfile(databaseConnectionProfile);
					wrapperList.add(profile); // DatabaseConnectionProfile-object (OE-wrapper)
				}
				return wrapperList;
			}
		} catch (Exception e) {
			System.err.println("ERROR using " + oeClassName + ".getProjectDBConnectionProfiles(): " + e.toString());
			return null;
		}
	}


}
