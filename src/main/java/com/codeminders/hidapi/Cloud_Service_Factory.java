/*
 * Builds a cloud service implementation chosen by CLOUD_SERVICE_ENUM; EXOSITE is the only value
 * and yields an ExositeService. The private constructor leaves the static method as the way in.
 */
package com.codeminders.hidapi;

/**
 * The Cloud Service Factory provides a list of supported cloud servivces and
 * creates an instance of the type of cloud service desired.
 */
public class Cloud_Service_Factory {

	public enum CLOUD_SERVICE_ENUM {
		EXOSITE
	}
	
	private Cloud_Service_Factory () {
		
	}
	
	public static ICloudService CreateCloudService (CLOUD_SERVICE_ENUM desiredService ){
		
		ICloudService returnVal = null;
		// A null argument makes the switch throw NullPointerException; values outside the handled
		// cases reach the IllegalArgumentException.
		switch (desiredService) {
		case EXOSITE:
			returnVal = new ExositeService();
			break;

		default:
			throw new IllegalArgumentException(desiredService.toString()+" is not a supported service.");
		}
		return returnVal;
	}
}
