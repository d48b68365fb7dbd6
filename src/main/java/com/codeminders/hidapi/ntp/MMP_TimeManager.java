/*
 * Declares a class with no fields or behavior; constructing it does nothing.
 */
package com.codeminders.hidapi.ntp;

public class MMP_TimeManager {
    
    public MMP_TimeManager(){
    	
    }
}
