/*
 * Declares device operations to get info, print it, and close.
 */
package com.codeminders.hidapi;

public interface Device_Interface 
{
	public String getDeviceInfo();
	
	public void PrinteDevicInfo();

	public void CloseDevice();	
}
