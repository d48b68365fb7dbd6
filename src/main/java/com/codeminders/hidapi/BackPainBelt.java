/*
 * Talks to the belt over a HID handle using 65-byte reports. Each request gets a 5-byte header
 * from populateDeviceHeader and is sent with deviceInstance.write; query answers come back through
 * deviceInstance.read, with their payload after a 4-byte response header. GetRecordList is the
 * main read path: it stores the caller's clock offset, then chains getDurationRecords (which calls
 * ExtractRecords to learn the record count and fetch each record), getRunTimeRecords and
 * getFaultIDRecords, each appending a named batch to one list. setDate, sendEnableString and
 * clearRecords write settings instead. getDeviceInfo caches its parsed result, which DeviceInfo
 * later returns without device traffic.
 */
package com.codeminders.hidapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class BackPainBelt implements IDevice {

	/**
	 * Open HID handle given to the constructor; all device traffic in this class goes through it,
	 * and CloseDevice is the method that releases it.
	 */
	private HIDDevice deviceInstance = null;
	/**
	 * Result of the last getDeviceInfo call, or null when that query failed or has not run.
	 */
	private BMS_DeviceInfo bmsDeviceInfo = null;
	/**
	 * Clock correction set by GetRecordList and read by getDurationRecords to shift record start
	 * times; it stays null until GetRecordList has run.
	 */
	private DateOffset currentRTC_Offset = null;
	private final String RECORD_FIELD_SEP="_";
	// Constants of the device HID protocol.
	private final static byte DEVICE_REPORT_INDEX = 0;
	/**
	 * Value for header byte 1 when asking the device for data; DEVICE_SET_COMMAND below marks
	 * writes of settings.
	 */
	private final static byte DEVICE_QUERY_COMMAND = 1;
	/**
	 * Value the device puts in response byte 0 for a query answer; getRevisionIDRecords checks it,
	 * together with the echoed page in byte 1, before accepting a reply.
	 */
	private final static byte DEVICE_QUERY_RESPONSE =2;
	private final static byte DEVICE_SET_COMMAND = 0;
	private final static byte RECORD_PAGE_ID = 0x11;
	private final static byte POWER_DEVICE_PAGE_ID = 1;
	private final static byte ALL_PAGE_VALUES = 0;
	private final static byte EXPIRE_PAGE_ID = 13;
	private final static byte CALENDAR_PAGE_ID = 5;
	private final static byte CLEAR_RECORDS_COMMAND = 29;
	/**
	 * When response byte READ_ERROR_FLAG_POS (index 2) equals this value, setDate and
	 * sendEnableString log that the device rejected the setting.
	 */
	private final static byte READ_ERROR_FLAG =30;
	private final static byte READ_ERROR_FLAG_POS =2;
	private final static byte RUN_TIME_ID =31;
	private final static byte FAULT_ID =32;
	private final static byte REVISION_ID =33;
	/**
	 * Requests carry 5 header bytes (report index, command type, page, usage, sub-usage), so
	 * written payload starts at index 5; responses carry 4, so parsed payload starts at index 4.
	 */
	private final static int BMS_DEVICE_MESSSAGE_HEADER_LEN = 5;
	private final static int BMS_DEVICE_RESPONCE_HEADER_LEN = 4;
	/**
	 * Upper bound on the reads getRevisionIDRecords makes while waiting for a matching reply.
	 */
	private final static int COMMAND_TRY_LIMIT = 3;
	
	/**
	 * Table of HID elements: each constant holds a command code, a response length in bytes, and
	 * flags saying whether the element can be read and written.
	 */
	public enum BeltHIDCommand {
		BELT_HID_USER_IDENTIFIER((byte) 2,60,true,false),
		BELT_HID_SERIAL_NUMBER((byte) 3,8,true,false),
		BELT_HID_RECORD_LENGTH((byte) 2,3,true,false),
		BELT_HID_CLK_SET_YEAR((byte) 2,2,false,true),
		BELT_HID_CLK_SET_MONTH((byte) 2,2,false,true), 
		BELT_HID_CLK_SET_DAY((byte) 2,2,false,true), 
		BELT_HID_CLK_SET_HOUR((byte) 2,2,false,true), 
		BELT_HID_CLK_SET_MIN((byte) 2,2,false,true), 
		BELT_HID_CLK_SET_SEC((byte) 0x0C,2,false,true),
		BELT_HID_EXPIRE_PAGE_ID((byte) 0x0D,0,true,true),
		BELT_HID_EXPIRE_SET_YEAR((byte) 0x0E,2,true,true),
		BELT_HID_EXPIRE_SET_MONTH((byte) 0x0F,2,true,true),
		BELT_HID_EXPIRE_SET_DAY((byte) 0x10,2,true,true),
		BELT_HID_RECORD_PAGE_ID((byte) 0x11,0,true,false),
		BELT_HID_RECORD_NO((byte) 0x12,3,true,false),
		BELT_HID_RSTART_YEAR((byte) 0x13,2,true,false),
		BELT_HID_RSTART_MONTH((byte) 0x14,2,true,false),
		BELT_HID_RSTART_DAY((byte) 0x15,2,true,false),
		BELT_HID_RSTART_HOUR((byte) 0x16,2,true,false),
		BELT_HID_RSTART_MIN((byte) 0x17,2,true,false),
		BELT_HID_REND_YEAR((byte) 0x18,2,true,false),
		BELT_HID_REND_MONTH((byte) 0x19,2,true,false),
		BELT_HID_REND_DAY((byte) 0x1a,2,true,false),
		BELT_HID_REND_HOUR((byte) 0x1b,2,true,false),
		BELT_HID_REND_MIN((byte) 0x1c,2,true,false),
		BELT_HID_ALL_PAGE_VALUES((byte)0,2,true,false);


		BeltHIDCommand(byte commandCode,int responceLength,boolean readable, boolean writable) {
			this.responceLength=responceLength;
			this.commandCode=commandCode;
			this.readable=readable;
			this.writeable=writable;
		}
		// Returns the command code that is 
		// needed to retrieve this element over HID.
		public byte getCommandCode(){
			return commandCode;
		}

		public int getResponceLength() {
			return responceLength;
		}


		public boolean isReadable() {
			return readable;
		}


		public boolean isWriteable() {
			return writeable;
		}


		private int responceLength=0;
		private byte commandCode=0;
		private boolean readable=false;
		private boolean writeable=false;
		ArrayList<String> currentRecordSet = null;
		
	}

	public BackPainBelt (HIDDevice dev) {

		deviceInstance=dev;
	}

	/* (non-Javadoc)
	 * @see com.codeminders.hidapi.IDevice#getDeviceInfo()
	 */
	public BMS_DeviceInfo getDeviceInfo (){
	    // One leading report-index byte (DEVICE_REPORT_INDEX) plus 64 report bytes, the size used
	    // for requests and replies in this class.
	    byte []			commandByte = new byte[65];
	    byte []			commandResponce = new byte[65];	
		
		// Request information about the device, record count and such.
		// Allocate the buffer to hold the information.
		bmsDeviceInfo = null;
		
		try{
			// The cache is cleared before this query, so a failed write or read, an exception or
			// an invalid reply all leave DeviceInfo returning null. This is the same query type 1
			// on page 1 that ExtractRecords uses to learn the record count.
			populateDeviceHeader(commandByte,DEVICE_QUERY_COMMAND,POWER_DEVICE_PAGE_ID, (byte)0, (byte)0);
			int result = deviceInstance.write(commandByte);
			if (-1 == result){
				// Send Message failed.
				System.err.println("###### Query the device info from the device write failed");
			}
			else {
				result = deviceInstance.read(commandResponce);
				
				if (-1 == result){
					// Send Message failed.
					System.err.println("###### Query the device info from the device read failed");
				} 
				else {
					// Parsed from the payload after the 4-byte response header; an invalid parse
					// is discarded rather than cached.
					bmsDeviceInfo = new BMS_DeviceInfo(commandResponce,BMS_DEVICE_RESPONCE_HEADER_LEN);
					if (!bmsDeviceInfo.isValid()){
						bmsDeviceInfo = null;
					}
				}
			}
		}
		catch (IOException e)
		{
			bmsDeviceInfo = null;
		}
		
		return bmsDeviceInfo;
	}
	/* (non-Javadoc)
	 * @see com.codeminders.hidapi.IDevice#DeviceInfo()
	 */
	public BMS_DeviceInfo DeviceInfo() {
		// Returns the cached value from the last getDeviceInfo call without talking to the device.
		return bmsDeviceInfo;
	}

	/* (non-Javadoc)
	 * @see com.codeminders.hidapi.IDevice#PrinteDevicInfo()
	 */
	public void PrinteDevicInfo() {
		// An IOException from any of the three string lookups skips the remaining lines and is
		// only printed as a stack trace.
		try {
			System.out.print("Manufacturer: " + deviceInstance.getManufacturerString()+"\n");
			System.out.print("Product: " + deviceInstance.getProductString()+"\n");
			System.out.print("Serial Number: " + deviceInstance.getSerialNumberString()+"\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.codeminders.hidapi.IDevice#CloseDevice()
	 */
	public void CloseDevice() {
		// A failed close is printed and not rethrown, so callers cannot tell it from success.
		if (null != deviceInstance){
			try {
				deviceInstance.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.codeminders.hidapi.IDevice#GetRecordList(com.codeminders.hidapi.DateOffset)
	 */
	public ArrayList<NamedTimeStampedObjectBatch> GetRecordList(DateOffset rtcOffset) {

		// Batches are appended in the order Duration, TotalRunTime, FaultRecord, and each step
		// runs only if the one before succeeded. A device with no stored records still yields the
		// run-time and fault batches.
		ArrayList<NamedTimeStampedObjectBatch> returnVal = new ArrayList<NamedTimeStampedObjectBatch>();
		
		// A null offset becomes a zero offset, so record start times are used unchanged.
		if (null == rtcOffset) {
			rtcOffset=new DateOffset();
		}
		
		// Kept in a field because getDurationRecords reads it rather than taking it as a
		// parameter, so it must be set before that call.
		currentRTC_Offset = rtcOffset;

		Boolean result = true;

		//================================
		// retrieve the record durations.
		result = getDurationRecords( returnVal);
		System.err.println("got Duration records;");
		System.err.println(returnVal);
		System.err.println(result);

		if (!result) {
			System.err.println("getDurationRecords failed.");
		}

		//================================
		// retrieve the run time record
		// if previous action are successful
		if (result) {
			result = getRunTimeRecords(returnVal);
			System.err.println("got RunTimeRecords;");
			System.err.println(returnVal);
			System.err.println(result);

			if (!result) {
				System.err.println("getRunTimeRecords failed.");
			}
		}

		//================================
		// retrieve the fault records
		// if previous action are successful
		if (result) {
			result = getFaultIDRecords(returnVal);
			System.err.println("got faultIDRecords;");
			System.err.println(returnVal);
			System.err.println(result);

			if (!result) {
				System.err.println("getRunTimeRecords failed.");
			}
		}
		
		// We incountered a HID error and must return null.
		if (!result){
			// Any failed step discards the batches already gathered, so callers see either a fully
			// successful read or null, never a partial list.
			returnVal=null;
		}
		
		return returnVal;
	}

	private Boolean getDurationRecords(ArrayList<NamedTimeStampedObjectBatch> recordBatch) {
		
		// False covers a null list argument, a null result from ExtractRecords, an IOException and
		// a prescan exception; all of these are caught here.
		Boolean returnVal = false;
		
		if (null != recordBatch){
			
			try {
				
				ArrayList<BMS_EEPROM_RECORD> recordList = ExtractRecords();
				if (recordList != null){
					int listCount=recordList.size();
					// Each record becomes one TimeStampedObject: its device start date shifted by
					// currentRTC_Offset, paired with its duration.
					if (listCount > 0){
						System.out.print("Records Found: " + Integer.toString(recordList.size())+"\n");
	
						// Here is were we extract the date/time duration pairs from the 
						// prefetched device record information. 
						ArrayList<TimeStampedObject> tsoa = new ArrayList<TimeStampedObject>(); 
	
						for (BMS_EEPROM_RECORD record: recordList){
	
							// With an offset of 3600000 ms, a record starting at device time 08:00
							// is stored as 09:00.
							TimeStampedObject newRecord = new TimeStampedObject(currentRTC_Offset.ApplyOffset(record.getStartDate()),record.getRecordDuration());
							tsoa.add(newRecord);
						}
						
						NamedTimeStampedObjectBatch ntsob = new NamedTimeStampedObjectBatch("Duration",tsoa);

						// Make sure we do not have any negative values which would be wrong.
						ArrayList<String> pescanResult = DeviceDataPrescan.DataSetPrescan_DurationGTZ(ntsob);
						// The prescan has already replaced any negative Long or Integer duration
						// with zero inside ntsob; its result only lists the replaced entries for
						// logging. A duration of any other type makes it throw, which the catch
						// below turns into a false return.
						if ((pescanResult != null) && (pescanResult.size()>0)){
							System.err.println("getDurationRecords corrected negtive values: "+ pescanResult.toString());
						}
						
						recordBatch.add(ntsob);
						
						returnVal = true;
					}
					else if (0 == listCount){
						// There was no assoicated record with the device, this is not an 
						// exception; just an inconvient.
						returnVal = true;
					}
				}
			}
			catch (Exception e) {
				System.err.println(e.getMessage());
			}
		}
		
		return returnVal;
	}

	private Boolean getRunTimeRecords(ArrayList<NamedTimeStampedObjectBatch> recordBatch){

		Boolean returnVal = false;

		byte []			commandByte = new byte[65];
		byte []			commandResponce = new byte[65];

		try{
			// Run-time query: command type 1 on page RUN_TIME_ID (31), with both usage bytes zero.
			populateDeviceHeader(commandByte,DEVICE_QUERY_COMMAND,RUN_TIME_ID, (byte)0, (byte)0);
			int result = deviceInstance.write(commandByte);

			if (-1 == result){
				// Send Message failed.
				System.err.println("###### getRunTimeRecords: Send request for record write failed");
			}
			else {
				result = deviceInstance.read(commandResponce);

				if (-1 == result){
					// Send Message failed.
					System.err.println("###### getRunTimeRecords: Send request for record read failed");
				}
				else {

					int totalRunTime = 0;

					// The result from the HID device
					// is read as a two byte unsigned integer.

					// We have to assume that the responce buffer
					// contain the data we are looking for.
					commandResponce = Arrays.copyOfRange(commandResponce, 
							BMS_DEVICE_RESPONCE_HEADER_LEN ,
							commandResponce.length-1);
					
					// Bytes come back in a little endian format
					// first byte is the lease significant.
					totalRunTime = 0x00FF & commandResponce[0];
					// Little-endian 16-bit value: bytes 0x34 then 0x12 give 52 + 256 * 18 = 4660.
					// Masking with 0x00FF stops Java's signed bytes from going negative, so the
					// range is 0 to 65535.
					totalRunTime = totalRunTime + ( 256 * (0x00FF & commandResponce[1]));
					// Timestamped with the host's current time, not a device time, so
					// currentRTC_Offset is not applied here.
					TimeStampedObject tso = new TimeStampedObject(new Date(System.currentTimeMillis()),totalRunTime);
					ArrayList<TimeStampedObject> tsoa = new ArrayList<TimeStampedObject>();
					tsoa.add(tso);
					recordBatch.add(new NamedTimeStampedObjectBatch("TotalRunTime",tsoa));

					returnVal = true;
				}
			}
		}
		catch (Exception e) {
			System.err.println(e.getMessage());
		}
		return returnVal;
	}
	
	private Boolean getFaultIDRecords(ArrayList<NamedTimeStampedObjectBatch> recordBatch){

		Boolean returnVal = false;

		byte []			commandByte = new byte[65];
		byte []			commandResponce = new byte[65];

		try{
			// Fault query: command type 1 on page FAULT_ID (32), with both usage bytes zero.
			populateDeviceHeader(commandByte,DEVICE_QUERY_COMMAND,FAULT_ID, (byte)0, (byte)0);
			int result = deviceInstance.write(commandByte);

			if (-1 == result){
				// Send Message failed.
				System.err.println("###### getRunTimeRecords: Send request for record write failed");
			}
			else {
				result = deviceInstance.read(commandResponce);

				if (-1 == result){
					// Send Message failed.
					System.err.println("###### getRunTimeRecords: Send request for record read failed");
				}
				else {

					int faultRecord = 0;

					// We have to assume that the responce buffer
					// contain the data we are looking for.
					commandResponce = Arrays.copyOfRange(commandResponce, 
							BMS_DEVICE_RESPONCE_HEADER_LEN ,
							commandResponce.length-1);
					
					// The fault record is the first payload byte.
					faultRecord = 0x00FF & commandResponce[0];
					// The unsigned byte (0 to 255) is stored with the host's current time as a
					// one-entry FaultRecord batch.
					TimeStampedObject tso = new TimeStampedObject(new Date(System.currentTimeMillis()),faultRecord);
					ArrayList<TimeStampedObject> tsoa = new ArrayList<TimeStampedObject>();
					tsoa.add(tso);
					recordBatch.add(new NamedTimeStampedObjectBatch("FaultRecord",tsoa));

					returnVal = true;
				}
			}
		}
		catch (Exception e) {
			System.err.println(e.getMessage());
		}
		return returnVal;
	}

	/**
	 * Returns the revision text from getRevisionIDRecords, or null if no matching reply arrived.
	 */
	public String RevisionID () {
		
		// This is used to identify the device.
		return getRevisionIDRecords();
	}
	
	private String getRevisionIDRecords(){

		String returnVal = null;

		byte []			commandByte = new byte[65];
		byte []			commandResponce = new byte[65];

		try{
			populateDeviceHeader(commandByte,DEVICE_QUERY_COMMAND,REVISION_ID, (byte)0, (byte)0);
			// Non-blocking mode lets each read return without waiting, so the loop below can poll
			// up to COMMAND_TRY_LIMIT times with pauses instead of waiting on a silent device.
			deviceInstance.disableBlocking();
			int result = deviceInstance.write(commandByte);
			
			if (-1 == result){
				// Send Message failed.
				System.err.println("###### getRevisionIDRecords: Send request for record write failed");
			}
			else {
				
				int tryCount=0;
				
				// Each pass counts as one try, whether the read failed, matched or did not match,
				// and a match breaks out at once. With a limit of 3, a device that never answers
				// correctly is read three times, with a 200 ms sleep after each of the first two
				// mismatches.
				do {
					result = deviceInstance.read(commandResponce);
					tryCount++;
				
					if (-1 == result){
						// Send Message failed.
						System.err.println("###### getRevisionIDRecords: Send request for record read failed");
					}
					else {
						
						// A reply is accepted only if byte 0 is DEVICE_QUERY_RESPONSE (2) and byte
						// 1 echoes the requested page (33); anything else leads to another try.
						if ((DEVICE_QUERY_RESPONSE == commandResponce[0]) &&
								(REVISION_ID == commandResponce[1])){
							// OK there should be a valid responce 
							// at this point;
							commandResponce = Arrays.copyOfRange(commandResponce, 
									BMS_DEVICE_RESPONCE_HEADER_LEN ,
									commandResponce.length-1);
							// Built from the two revision bytes alone, with the platform default
							// charset.
							returnVal = new String(commandResponce, 0, 2);
							break;
						}
						else if (tryCount < COMMAND_TRY_LIMIT){
							// We will give the device one more try until we hit the retry limit
							// before we fail out.
							Thread.sleep(200);						
						}
						else {
							System.err.println("###### getRevisionIDRecords: Retry limit, no response.");
						}
					}
				} while (tryCount < COMMAND_TRY_LIMIT);	
			}
		}
		catch (Exception e) {
			System.err.println(e.getMessage());
		}
		finally {
			restoreBlocking();
		}
		return returnVal;
	}

	/**
	 * Restores blocking mode after a non-blocking exchange, even after a failure, so later reads
	 * elsewhere in this class wait for data.
	 */
	private void restoreBlocking() {
		try {
			deviceInstance.enableBlocking();
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}

	@Override
	public boolean setDate(Date dateValue) {
		boolean returnVal = false;
		
	    byte []			commandByte = new byte[65];
	    byte []			commandResponce = new byte[65];	
		
		// Date.getYear counts from 1900, so subtracting 100 gives years since 2000: a getYear of
		// 124 is sent as 24.
		int year = dateValue.getYear();
		year = year - 100;			// This will be a 2 digit year
		byte sy = (byte) year;
		
		int month = dateValue.getMonth();
		byte sm = (byte) month;
		
		int day = dateValue.getDate();
		byte sd = (byte) day;
		
		int hour = dateValue.getHours();
		byte hr = (byte) hour;
		int min = dateValue.getMinutes();
		byte mn = (byte) min;
		int sec = dateValue.getSeconds();
		byte sc = (byte) sec;

		
		
		// Set command (type 0) on page CALENDAR_PAGE_ID (5); the payload carries the time fields
		// one byte each.
		populateDeviceHeader(commandByte,DEVICE_SET_COMMAND,CALENDAR_PAGE_ID, (byte)0, (byte)0);

		// Payload layout after the 5-byte header: index 5 year, 6 month, 7 day, 8 hour, 9 minute,
		// 10 second.
		int bufferIndex=BMS_DEVICE_MESSSAGE_HEADER_LEN;
		commandByte[bufferIndex++] = sy;
		// getMonth is zero-based, so the increment sends months as 1 to 12; a getMonth of 2 goes
		// out as 3.
		sm++;
		commandByte[bufferIndex++] = sm;
		commandByte[bufferIndex++] = sd;
		commandByte[bufferIndex++] = hr;
		commandByte[bufferIndex++] = mn;
		commandByte[bufferIndex++]= sc;
		
		try {
			// Non-blocking, so the confirmation read does not wait on a device that stays silent;
			// blocking is restored afterwards.
			deviceInstance.disableBlocking();
			int result = deviceInstance.write(commandByte);
			
			if (-1 == result){
				// Send Message failed.
				System.err.println("###### SetDate write failed");
			}
			else {
				
				result = deviceInstance.read(commandResponce);

				if (-1 == result){
					// receive message failed.
					System.err.println("###### setDate: read failed");
				}
				else {
					// A reply byte 2 of 30 is logged as a rejected time; it does not change the
					// return value.
					if (READ_ERROR_FLAG == commandResponce[READ_ERROR_FLAG_POS]){
						System.err.println("###### setDate: time set failed");
					}
					else {
						System.err.println("setDate passed");
					}
				}
				// The write went through, even if no response was read.
				returnVal=true;
			}			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			restoreBlocking();
		}
		
		
		return returnVal;
	}

	@Override
	public boolean clearRecords() {
		boolean returnVal = false;
	    byte []			commandByte = new byte[65];

		// Set command (type 0) on page CLEAR_RECORDS_COMMAND (29) with no payload. No reply is
		// read, so true only means the report was written.
		populateDeviceHeader(commandByte,DEVICE_SET_COMMAND,CLEAR_RECORDS_COMMAND, (byte)0, (byte)0);

		try {
			int result = deviceInstance.write(commandByte);
			
			if (-1 == result){
				// Send Message failed.
				System.err.println("###### ClearRecords write failed");
			}
			else {
				returnVal=true;
			}			
		} catch (IOException e) {
			e.printStackTrace();
		}					
		return returnVal;
	}

	/* (non-Javadoc)
	 * @see com.codeminders.hidapi.IDevice#sendEnableString(java.lang.String)
	 */
	@Override
	public boolean sendEnableString(String enableString) {
		
		boolean returnVal = false;
		// The legacy Date(String) constructor throws IllegalArgumentException for text it cannot
		// parse, and that exception is not caught in this method.
		Date newEnableDate = new Date(enableString);
		
	    byte []			commandByte = new byte[65];
	    byte []			commandResponce = new byte[65];	
		
		int year = newEnableDate.getYear();
		year = year - 100;			// This will be a 2 digit year
		byte sy = (byte) year;
		
		int month = newEnableDate.getMonth();
		byte sm = (byte) month;
		
		int day = newEnableDate.getDate();
		byte sd = (byte) day;
		
		// Set command on EXPIRE_PAGE_ID (13) carrying year, month and day at indices 5 to 7,
		// encoded as in setDate: a getYear of 125 and a getMonth of 0 go out as 25 and 1.
		populateDeviceHeader(commandByte,DEVICE_SET_COMMAND,EXPIRE_PAGE_ID, (byte)0, (byte)0);

		int bufferIndex=BMS_DEVICE_MESSSAGE_HEADER_LEN;
		commandByte[bufferIndex++] = sy;
		sm++;
		commandByte[bufferIndex++] = sm;
		commandByte[bufferIndex++] = sd;
		
		try {
			deviceInstance.disableBlocking();
			int result = deviceInstance.write(commandByte);
			
			if (-1 == result){
				// Send Message failed.
				System.err.println("###### sendEnableString write failed");
			}
			else {
				
				result = deviceInstance.read(commandResponce);

				if (-1 == result){
					// receive message failed.
					System.err.println("###### sendEnableString: read failed");
				}
				else {
					// Byte 2 equal to 30 is only logged as a rejection; the return value still
					// reflects the write alone.
					if (READ_ERROR_FLAG == commandResponce[READ_ERROR_FLAG_POS]){
						System.err.println("###### sendEnableString failed");
					}
					else {
						System.err.println("sendEnableString passed");
					}
				}
				// The write went through, even if no response was read.
				returnVal=true;
			}			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			restoreBlocking();
		}
		
		return returnVal;
	}
		
	/* (non-Javadoc)
	 * @see com.codeminders.hidapi.IDevice#GetCredentials()
	 */
	@Override
	public String GetCredentials() {
		String returnVal = null;

		//TODO: Figure out how to get this done.
		
		return returnVal;
	}
	
	/**
	 * Returns null if the info query fails or its reply is invalid, an empty list when the device
	 * reports zero records, and otherwise one entry per record that was read. An IOException from
	 * the device reaches the caller.
	 */
	public ArrayList<BMS_EEPROM_RECORD> ExtractRecords() throws IOException {
		
		ArrayList<BMS_EEPROM_RECORD> returnVal = null; 
		
		int			recordCount=0;
	    byte []			commandByte = new byte[65];
	    byte []			commandResponce = new byte[65];	
		
		// Request information about the device, record count and such.
		// Allocate the buffer to hold the information.
		
		
		populateDeviceHeader(commandByte,DEVICE_QUERY_COMMAND,POWER_DEVICE_PAGE_ID, (byte)0, (byte)0);
		int result = deviceInstance.write(commandByte);
		if (-1 == result){
			// Send Message failed.
			System.err.println("###### Determine the record count write failed");
		}
		else {
			result = deviceInstance.read(commandResponce);
			
			if (-1 == result){
				// Send Message failed.
				System.err.println("###### Determine the record count read failed");
			} 
			else {
				BMS_DeviceInfo bmsDeviceInfo = new BMS_DeviceInfo(commandResponce,BMS_DEVICE_RESPONCE_HEADER_LEN);
				if (bmsDeviceInfo.isValid()){
					recordCount = bmsDeviceInfo.getRecordCount();
					System.out.print("USER ID Found: " + bmsDeviceInfo.getUserId()+"\n");
					returnVal = new ArrayList<BMS_EEPROM_RECORD>();
					
					if (recordCount > 0){
						try {

							// Records are numbered from 1 to recordCount. The index travels in
							// header byte 3, and the cast keeps only its low 8 bits, so record 300
							// would be requested as 44.
							for (int recordIndex=1; recordIndex <= recordCount ; recordIndex++){

								// The same command buffer is reused: only the header is rewritten,
								// and the payload bytes stay zero from allocation.
								populateDeviceHeader(commandByte,DEVICE_QUERY_COMMAND,RECORD_PAGE_ID, (byte)recordIndex, (byte)0);

								result = deviceInstance.write(commandByte);
								// A failed write or read for one record is logged and skipped, so
								// the list can hold fewer than recordCount entries.
								if (-1 == result){
									// Send Message failed.
									System.err.println("###### Send request for record write failed");
								}
								else {
									result = deviceInstance.read(commandResponce);
									
									if (-1 == result){
										// Send Message failed.
										System.err.println("###### Send request for record read failed");
									}
									else {
										// Each record is parsed from the payload after the 4-byte
										// response header.
										BMS_EEPROM_RECORD aRecord = new BMS_EEPROM_RECORD(commandResponce,BMS_DEVICE_RESPONCE_HEADER_LEN);
										returnVal.add(aRecord);
									}
								}
							}
						} catch (IOException e) {

							// Pass the HID failure up to the caller.
							throw e;
						}
					}
				}
			}
		}
		return returnVal;
	}
	
	/**
	 * Sends a caller-built report as is, so the caller must supply the report-index byte and the
	 * header. Returns null if the write or read fails, if the read returns 0 bytes, or on any
	 * exception; otherwise it returns a copy taken from the start of the reply, bounded by the
	 * byte count read.
	 */
	public byte [] GenericCommand(byte [] commandByte){

		byte []			commandResponce = new byte[65];
		byte []			returnVal = null;

		try{
			deviceInstance.disableBlocking();
			
			int result = deviceInstance.write(commandByte);
			
			if (-1 == result){
				// Send Message failed.
				System.err.println("###### getRunTimeRecords: Send request for record write failed");
			}
			else {
				result = deviceInstance.read(commandResponce);

				if (-1 == result){
					// Send Message failed.
					System.err.println("###### getRunTimeRecords: Send request for record read failed");
				}
				else 
					if (0 < result) {

						// truncate the returned array if possible.
						returnVal = Arrays.copyOfRange(commandResponce, 
								0 ,
								result);
					
					
				}
			}
		}
		catch (Exception e) {
			System.err.println(e.getMessage());
		}
		finally {
			restoreBlocking();
		}
		
		return returnVal;
	}
		
	/**
	 * Sets every element to value; an empty array is left unchanged.
	 */
	public void bytefill(byte[] array, byte value){ 
		int len = array.length;
		for (int i = 0; i < len; i++){ 
			array[i] = value;
		} 
	}
	
	/**
	 * Writes the request header into bytes 0 to 4 and leaves the rest of the buffer untouched, so
	 * callers put any payload from index 5 on. A null buffer is ignored.
	 */
	private void populateDeviceHeader( byte [] buffer, byte cmdType, byte pageID, byte usageID, byte sub_usageID){
		
		if (buffer != null ){
			buffer[0] = DEVICE_REPORT_INDEX;
			buffer[1] = cmdType;
			buffer[2] = pageID;
			buffer[3] = usageID;
			buffer[4] = sub_usageID;
		}
	}
	
	private int byteArrayToInt( byte [] inputArray){
		
		int returnVal = 0;
		
		if (null != inputArray){
			String inputString = inputArray.toString();
			returnVal = Integer.parseInt(inputString);
		}
		
		return returnVal;
	}

}
