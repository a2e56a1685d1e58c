/*
 * Stand-in for the OpenEdge IDE class com.openedge.pdt.text.OEProject: only the members that
 * de.evmevel.t4p.oewrapper.OEProject calls by name, and a configuration object with the two values
 * it reads from it.
 * A project is an OpenEdge project when its root folder holds the file "oe.properties"; every value
 * comes from that file, read again on each lookup (a missing key gives null):
 *   propath=...                 the PROPATH
 *   startupParameters=...       the configuration's startup parameters
 *   workingDirectory=...        the configuration's working directory
 *   dbconnection.1=-db ...      connect strings of the project's database connections, numbered
 *   dbconnection.2=...          from 1 without gaps
 *   any other key (pvm_tempdir, bld_rcodepath, ...)   a project property, see getProperty
 */
package com.openedge.pdt.text;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * The OpenEdge settings of one workspace project.
 */
public class OEProject {

	/** Name of the settings file in a project's root. */
	public static final String SETTINGS_FILE = "oe.properties";

	private IProject project;

	private OEProject(IProject project) {
		this.project = project;
	}

	/**
	 * @param resource a resource of the project
	 * @return the OpenEdge project of the resource's project, null when it has no settings file
	 */
	public static OEProject getOEProject(IResource resource) {
		IProject project = resource.getProject();
		if (project == null || project.getLocation() == null)
			return null;
		if (!new File(project.getLocation().toFile(), SETTINGS_FILE).isFile())
			return null;
		return new OEProject(project);
	}

	/**
	 * @return the settings of the project's file, empty when it can't be read
	 */
	Properties getSettings() {
		Properties settings = new Properties();
		try {
			InputStream in = new FileInputStream(new File(project.getLocation().toFile(), SETTINGS_FILE));
			try {
				settings.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			System.err.println("ERROR reading " + SETTINGS_FILE + " of " + project.getName() + ": " + e);
		}
		return settings;
	}

	public String getPropath() {
		return getSettings().getProperty("propath");
	}

	public String getProperty(String key) {
		return getSettings().getProperty(key);
	}

	public Configuration getConfiguration() {
		return new Configuration(getSettings());
	}

	/**
	 * @return the project's database connection profiles
	 */
	public List getDBConnectionProfiles() {
		return OEPlugin.getDefault().getDatabaseConnectionManager().getProjectDBConnectionProfiles(project, null);
	}

	/**
	 * The run configuration of a project.
	 */
	public static class Configuration {
		private Properties settings;

		Configuration(Properties settings) {
			this.settings = settings;
		}

		public String getStartupParameters() {
			return settings.getProperty("startupParameters");
		}

		public String getWorkingDirectory() {
			return settings.getProperty("workingDirectory");
		}
	}
}
