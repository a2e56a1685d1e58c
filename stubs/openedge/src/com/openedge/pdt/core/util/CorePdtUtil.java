/*
 * Stand-in for the OpenEdge IDE's CorePdtUtil (the maker's IDE is not served): only the member
 * that the plug-in's oewrapper calls.
 */
package com.openedge.pdt.core.util;

public class CorePdtUtil {

	/**
	 * @return the Progress installation directory: the DLC environment variable
	 */
	public static String getDefaultProgressDLC() {
		return System.getenv("DLC");
	}
}
