/*
 * Stand-in for the OpenEdge IDE class com.openedge.pdt.core.util.CorePdtUtil: only the member that
 * de.evmevel.t4p.oewrapper.CorePdtUtil calls by name.
 */
package com.openedge.pdt.core.util;

/**
 * Progress installation lookups.
 */
public class CorePdtUtil {

	/**
	 * @return the Progress installation directory, taken from the environment variable DLC (null
	 *         when it is not set)
	 */
	public static String getDefaultProgressDLC() {
		return System.getenv("DLC");
	}
}
