/*
 * Declares operations on an attached device: reading its info and revision, setting its date,
 * sending an enable string, fetching and clearing record batches from a start offset, and raw byte
 * commands.
 */
package com.codeminders.hidapi;

import java.util.ArrayList;
import java.util.Date;

public interface IDevice 
{
	public BMS_DeviceInfo getDeviceInfo() ;

	public BMS_DeviceInfo DeviceInfo() ;

	public boolean setDate(Date date);

	public boolean sendEnableString(String enableString);

	public void PrinteDevicInfo();

	public void CloseDevice();

	public String RevisionID();

	public String GetCredentials();

	public ArrayList<NamedTimeStampedObjectBatch> GetRecordList(DateOffset startDate);

	public boolean clearRecords();

	public byte[] GenericCommand(byte[] values);
	

}
