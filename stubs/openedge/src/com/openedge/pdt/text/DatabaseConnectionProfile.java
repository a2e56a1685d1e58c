/*
 * Stand-in for the OpenEdge IDE's database connection profile: only the member that
 * de.evmevel.t4p.oewrapper.DatabaseConnectionProfile calls by name, declared here.
 */
package com.openedge.pdt.text;

/**
 * One database connection of a project.
 */
public class DatabaseConnectionProfile {

	private String connectdbString;

	public DatabaseConnectionProfile(String connectdbString) {
		this.connectdbString = connectdbString;
	}

	/**
	 * @return the connect parameters, e.g. "-db sports -H localhost -S 5000"
	 */
	public String getConnectdbString() {
		return connectdbString;
	}
}
