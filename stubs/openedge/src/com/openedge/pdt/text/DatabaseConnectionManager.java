/*
 * Stand-in for the OpenEdge IDE's database connection manager (returned by
 * com.openedge.pdt.text.OEPlugin.getDatabaseConnectionManager): only the member that
 * de.evmevel.t4p.oewrapper.DatabaseConnectionManager calls by name, declared here.
 * The connections are the numbered dbconnection.N keys of a project's oe.properties (see OEProject).
 */
package com.openedge.pdt.text;

import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.core.resources.IProject;

/**
 * Hands out the database connection profiles of projects.
 */
public class DatabaseConnectionManager {

	/**
	 * @param project the project
	 * @param includedGlobalDBNames names of global connections to add; the stand-in has none, so it
	 *            is not used
	 * @return the project's connection profiles in the order of their numbers, empty for a project
	 *         without settings
	 */
	public List getProjectDBConnectionProfiles(IProject project, List includedGlobalDBNames) {
		List profiles = new Vector();
		OEProject oeProject = OEProject.getOEProject(project);
		if (oeProject != null) {
			Properties settings = oeProject.getSettings();
			for (int i = 1; settings.getProperty("dbconnection." + i) != null; i++)
				profiles.add(new DatabaseConnectionProfile(settings.getProperty("dbconnection." + i)));
		}
		return profiles;
	}
}
