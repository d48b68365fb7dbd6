/*
 * Declares the user-interface contract: splash and status windows, credential and message windows,
 * boolean option getters, command-line mode for a device, hooks that attach server-test and
 * system-tray listeners, and setters for the RTC offset object and firmware revision.
 */
package com.codeminders.hidapi;

import java.awt.event.ActionListener;

public interface IUI 
{
	int getSplashScreenDelay();

	public void CloseSplashScreen();

	public void openStatusWindow(String title, String message, Boolean closable);
	public void closeStatusWindow();

	public void OpenCredentialWindow();
	public void OpenUserMessageWindow();

	public boolean getAutoDetectState();

	public boolean getClearAfterReadState();

	public boolean getSetTimeOnlyState();
	
	public boolean getSetCLModeState();
	
	public boolean getCLOpenState();
	
	public void EnterCommandLineMode(IDevice theDevice);

	public void ConnectActionServerTest(ActionListener actionListener);

	public void LinkSysTrayActions(ActionListener actionListenerConnect,	ActionListener actionListenerDetect);

	public void SetRTC_OffsetObject(DateOffset dateOffset) ;

	public void setFirmwareRevision(String firmwareRevision);

}
