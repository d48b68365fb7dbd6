/*
 * Defines what a cloud back end must offer: loading credentials and connection URLs from string
 * arrays, checking in with the server, sending a device-info string, and supplying an
 * ActionListener that tests the server connection.
 */
package com.codeminders.hidapi;

import java.awt.event.ActionListener;

/**
 * 
 * The Cloud Service Interface provides a method and means to 
 * support a variety of different types of Cloud Services. 
 * No matter what service provider is will always need the same type of
 * service. If the service you are using requires additional services,
 * these additional features must be hidden.
 */
public interface Cloud_Service_Interface {

	public boolean preloadCredentials(String [] credentials);
	public boolean preloadConnectionURL(String [] connectionUrls);
	public void checkInWithServer();
	public void sendDeviceInfo(String aString);


	/**
	 * Provides the action listener that will test the server connection.
	 * @return the server test action listener
	 */
	public ActionListener GetServerTestActionListener();
}
