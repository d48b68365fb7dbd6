/*
 * Parses a device-information reply into a user identifier, a serial number and a record count,
 * each sliced from the front of the payload once the header is removed. Getters expose the values,
 * and isValid tells callers whether the reply was long enough for any of them to be set.
 */
package com.codeminders.hidapi;

import java.util.Arrays;

public class BMS_DeviceInfo {
	public boolean isValid() {
		return valid;
	}
	
	public int getRecordCount() {
		return recordCount;
	}

	public byte[] getSerialNumber() {
		return serialNumber;
	}

	public byte[] getUserId() {
		return userId;
	}

	private boolean valid = false;
	private byte[] userId = null;
	private byte[] serialNumber = null;
	private Integer recordCount = 0;
	final private static int USER_ID_LENGTH = 40;
	final private static int SERIAL_NUMBER_LENGTH = 8;
	final private static int RECORD_COUNT_LENGTH = 1;
	private final static int [] FIELD_SIZE_ARRAY = {USER_ID_LENGTH, SERIAL_NUMBER_LENGTH, RECORD_COUNT_LENGTH};

	public BMS_DeviceInfo(byte [] deviceResponce, int headerLength) {
		int startIndex = 0;
		int totalSize = 0;
		// The three widths add up to 49 bytes, which is the minimum payload size.
		for(int field: FIELD_SIZE_ARRAY) {
			totalSize+=field;
		}
		// Skip the header; the last byte of the response is dropped as well
		if(0 < headerLength) {
			deviceResponce = Arrays.copyOfRange(deviceResponce, headerLength, deviceResponce.length-1);
		}
		// Too little data leaves the object marked as invalid
		if(totalSize > deviceResponce.length) {
			// Returning here keeps valid false, both arrays null and the count zero. For example,
			// a 50-byte response with a 2-byte header leaves 47 bytes and is rejected.
			return;
		}
		userId = Arrays.copyOfRange(deviceResponce, startIndex, USER_ID_LENGTH);
		startIndex += USER_ID_LENGTH;
		serialNumber = Arrays.copyOfRange(deviceResponce, startIndex, startIndex + SERIAL_NUMBER_LENGTH);
		startIndex += SERIAL_NUMBER_LENGTH;
		// The count byte is sign-extended, so raw values above 127 come out negative.
		recordCount = new Integer(deviceResponce[startIndex]);
		valid = true;
	}

}
