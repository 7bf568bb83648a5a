/*
 * Holds the server's build label in one shared static string.
 */
package fenvaza.ivory.server.build;

public class BuildInfo {
	/**
	 * Not final, so any code can reassign it at runtime.
	 */
	public static String version = "Build 6.2.0.20171107";
}
