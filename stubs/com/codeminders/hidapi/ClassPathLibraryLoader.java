/*
 * Stand-in for the HID library's native loader, built by the "stubs" profile in place of
 * com.codeminders:hidapi: the simulated belt of HIDManager needs no native library.
 */
package com.codeminders.hidapi;

public class ClassPathLibraryLoader {

	public static boolean loadNativeHIDLibrary() {
		return true;
	}
}
