/*
 * Declares a cloud-service contract: load credentials and a connection URL, send single values or
 * named batches of timestamped records, read update info, parse JSON record lists, provision a
 * device and supply a check-in listener.
 */
package com.codeminders.hidapi;

import java.awt.event.ActionListener;
import java.util.ArrayList;

public interface ICloudService 
{
	public boolean preloadCredentials(String[] credentials);
	public boolean preloadConnectionURL(String[] connectionURLs);
	public void sendDeviceInfo(String deviceInfo);
	public boolean sendDeviceInfoBatch(ArrayList<NamedTimeStampedObjectBatch> deviceInfoBatch) ;
	public String retreveUpdateInfo();
	public void checkInWithServer();
	public ActionListener GetServerTestActionListener();	
	public ArrayList<NamedTimeStampedObjectBatch> ParseJSONStringRecordList(String jsonStringRecordList);
	public boolean ProvisionDevice();
	
}
