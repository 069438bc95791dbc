/*
 * Stand-in for the version class of the maker's XML toaster engine, which no package registry
 * serves. The SQLtoXML and XMLtoSQL classes beside it are this folder's small replacement engine.
 */
package com.rentevio.xmltoaster;

public class Version {

	public static String getVersion() {
		return "1.0 (stand-in)";
	}
}
