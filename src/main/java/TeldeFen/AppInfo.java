/*
 * Shared static settings: version label, platform name and tag-reading switch.
 */
package TeldeFen;

public final class AppInfo {
	
	static String version = "1.0 alpha 0";	
	static String platform = "native";
	static boolean readTags = true;

}
