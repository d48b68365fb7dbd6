/*
 * Stand-in for the HID library's HIDManager, built by the "stubs" profile in place of
 * com.codeminders:hidapi. It finds one simulated therapy belt: the belt is plugged in while its
 * file (system property mmp.belt.file, default ~/mmp-belt.properties) exists; see HIDDevice.
 */
package com.codeminders.hidapi;

import java.io.File;
import java.io.IOException;

public class HIDManager {

	public static final int BELT_VENDOR_ID = 1003;
	public static final int BELT_PRODUCT_ID = 8211;

	private static HIDManager instance;

	public static synchronized HIDManager getInstance() throws IOException {
		if (instance == null)
			instance = new HIDManager();
		return instance;
	}

	/**
	 * The belt when its ids are asked for and its file exists, otherwise null.
	 */
	public HIDDevice openById(int vendor, int product, String serial) throws IOException {
		File beltFile = new File(System.getProperty("mmp.belt.file",
				System.getProperty("user.home") + File.separator + "mmp-belt.properties"));
		if (vendor != BELT_VENDOR_ID || product != BELT_PRODUCT_ID || !beltFile.isFile())
			return null;
		HIDDevice belt = new HIDDevice(beltFile);
		if (serial != null && !serial.equals(belt.getSerialNumberString()))
			return null;
		return belt;
	}
}
