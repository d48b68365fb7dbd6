/*
 * Classifies the host operating system as Mac or PC from the os.name system property and exposes
 * the result through the static HostOS accessor.
 */
package org.nortavo.mmp_main;

public class HostOSManager {

	private static final String OS_ID_STRING_OS_X = "Mac OS X";

	public enum OS_TYPE {
		OS_TYPE_UNKNOWN, OS_TYPE_PC, OS_TYPE_MAC,
	};

	private static OS_TYPE hostOS = OS_TYPE.OS_TYPE_UNKNOWN;

	/**
	 * Calls Instance() first so that hostOS is set from os.name before it is read, so the result
	 * is MAC or PC rather than the initial UNKNOWN.
	 */
	public static OS_TYPE HostOS() {
		Instance();
		return hostOS;
	}

	private static HostOSManager static_instance = null;

	private HostOSManager() {
		String osName = System.getProperty("os.name");

		// Exact, case-sensitive match: only "Mac OS X" maps to MAC, and any other name, such as
		// "Linux", becomes PC.
		if (osName.equals(OS_ID_STRING_OS_X)) {
			hostOS = OS_TYPE.OS_TYPE_MAC;
		} else {
			hostOS = OS_TYPE.OS_TYPE_PC;
		}
	}

	private static HostOSManager Instance() {
		if (null != static_instance)
			return static_instance;

		// not initialized yet; constructing sets hostOS
		return new HostOSManager();
	}

}
