/*
 * Opens the HID device with the fixed vendor and product ids through HIDManager and wraps it in a
 * BackPainBelt; scanForDevices returns that device, or null when nothing opens.
 */
package com.codeminders.hidapi;

public class Device_Factory {
	public Device_Factory() {
		startup_HID();
	}

	public IDevice scanForDevices() {
		IDevice returnVal = null;
		returnVal = checkForHIDDevice();

		return returnVal;
	}

	final static int VENDOR_ID = 1003;
	final static int PRODUCT_ID = 8211;
	private static final int BUFSIZE = 2048;
	private static final long READ_UPDATE_DELAY_MS = 50;

	private static final long dummyLong = 0;

	private void startup_HID() {
		ClassPathLibraryLoader.loadNativeHIDLibrary();
	}

	IDevice checkForHIDDevice() {
		IDevice returnVal = null;

		try {
			HIDManager hm = HIDManager.getInstance();
			HIDDevice dev = hm.openById(VENDOR_ID, PRODUCT_ID, null);
			// A null from openById means no match, and a NullPointerException is also treated as
			// no device.
			if (null != dev) {
				returnVal = new BackPainBelt(dev);
			}

		} catch (NullPointerException npe) {
			// no device detected
		} catch (Exception e) {
			e.printStackTrace();
		}

		return returnVal;
	}
}
