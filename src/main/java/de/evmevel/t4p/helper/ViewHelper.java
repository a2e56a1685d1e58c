package de.evmevel.t4p.helper;

public class ViewHelper {
	public static String getSecondaryID(String position, String name) {
		return position + "_" + name;
	}

	public static String getName(String secondaryID) {
		// Splits at the first underscore, so a position must not contain one.
		int i = secondaryID.indexOf('_');
		return secondaryID.substring(i + 1);
	}
}
