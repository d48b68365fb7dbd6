/*
 * Decodes one stored-record reply into a record number, a start time and a duration, each read
 * from a single byte at a fixed offset once the header is removed. The constructor does all the
 * work and throws IOException when fewer than seven payload bytes remain. The getters then return
 * the raw decoded values and the Date built from them.
 */
package com.codeminders.hidapi;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

public class BMS_EEPROM_RECORD {

	private int recordNumber = 0;
	private int recordStartYear = 0;
	private int recordStartMonth = 0;
	private int recordStartDay = 0;
	private int recordStartHour = 0;
	private int recordStartMin = 0;
	private int recordDuration = 0;
	private Date startDate = null;
	private static final int RECORD_NUMBER_LEN = 1;
	private static final int RS_YEAR_LEN = 1;
	private static final int RS_MONTH_LEN = 1;
	private static final int RS_DAY_LEN = 1;
	private static final int RS_HOUR_LEN = 1;
	private static final int RS_MIN_LEN = 1;
	private static final int DURATION_LEN = 1;
	/**
	 * Each position is derived from the previous one, so the fields sit back to back at offsets 0
	 * to 6, and changing one length shifts every later field.
	 */
	private static final int RECORD_NUMBER_POS = 0;
	private static final int RS_YEAR_POS = RECORD_NUMBER_POS + RECORD_NUMBER_LEN;
	private static final int RS_MONTH_POS = RS_YEAR_POS + RS_YEAR_LEN;
	private static final int RS_DAY_POS = RS_MONTH_POS + RS_MONTH_LEN;
	private static final int RS_HOUR_POS  = RS_DAY_POS + RS_DAY_LEN;
	private static final int RS_MIN_POS = RS_HOUR_POS + RS_HOUR_LEN;
	private static final int DURATION_POS = RS_MIN_POS + RS_MIN_LEN;
	private static final int [] FIELD_SIZE_ARRAY = new int [] { RECORD_NUMBER_LEN,  RS_YEAR_LEN, RS_MONTH_LEN, RS_DAY_LEN, RS_HOUR_LEN, RS_MIN_LEN, DURATION_LEN};


	public BMS_EEPROM_RECORD(byte [] hidResponse, int headerLength) throws IOException {
		int totalSize = 0;
		try {
			for(int field : FIELD_SIZE_ARRAY) {
				totalSize += field;
			}

			// Skip the header; the last byte of the response is dropped as well
			if(0 < headerLength) {
				hidResponse = Arrays.copyOfRange(hidResponse, headerLength, hidResponse.length-1);
			}
			// For example, a 9-byte response with a 2-byte header keeps indices 2 to 7, which is
			// six bytes, and fails here.
			if(totalSize > hidResponse.length) {
				throw new IOException("Insufficent data to parse record.");
			}
			// Each byte is sign-extended to int, so raw values above 127 read as negative.
			recordNumber = hidResponse[RECORD_NUMBER_POS];
			recordStartYear = hidResponse[RS_YEAR_POS];
			recordStartMonth = hidResponse[RS_MONTH_POS];
			recordStartDay = hidResponse[RS_DAY_POS];
			recordStartHour = hidResponse[RS_HOUR_POS];
			recordStartMin = hidResponse[RS_MIN_POS];
			recordDuration = hidResponse[DURATION_POS];
			// Year is stored as an offset from 2000, Date expects an offset from 1900
			this.startDate = new Date(recordStartYear + 100, recordStartMonth - 1, recordStartDay, recordStartHour, recordStartMin);
			System.out.println("Date found: " + startDate.toString());
		} catch (IOException e) {
			throw e;
		}

	}
	
	public Date getStartDate() {
		return startDate;
	}

	public int getRecordDuration() {
		return recordDuration;
	}

	public int getRecordNumber() {
		return recordNumber;
	}

	public int getRecordStartDay() {
		return recordStartDay;
	}

	public int getRecordStartHour() {
		return recordStartHour;
	}

	public int getRecordStartMin() {
		return recordStartMin;
	}

	public int getRecordStartMonth() {
		return recordStartMonth;
	}

	public int getRecordStartYear() {
		return recordStartYear;
	}

	/**
	 * Copies sourceLen bytes from sourcePos, decodes them with the platform charset and parses a
	 * decimal integer, so non-digit bytes make parseInt throw NumberFormatException, while a range
	 * past the end throws IOException first.
	 */
	private int extractField(byte [] source, int sourcePos, int sourceLen) throws IOException {
		int returnVal = 0;
		byte[] subField = new byte[sourceLen];
		if(sourcePos + sourceLen > source.length) {
			throw new IOException();
		}
		for(int i = 0; i<sourceLen; i++) {
			subField[i] = source[i + sourcePos];
		}
		String subFieldString = new String(subField);
		returnVal = Integer.parseInt(subFieldString);
		return returnVal;		
	}

}
