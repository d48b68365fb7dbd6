/*
 * Checks a batch of timestamped values before use: it replaces negative Long or Integer values
 * with zero in the batch's own list and reports each replacement.
 */
package com.codeminders.hidapi;

import java.util.ArrayList;

public class DeviceDataPrescan {

	// Makes sure that all values are greater then or equal to zero
	// Returns a "timestamp,value" string for every corrected value.
	// Data is modified in place and if there is a problem it is corrected.
	// If a non-supported date type is found an exception is thrown.
	public static ArrayList<String> DataSetPrescan_DurationGTZ(NamedTimeStampedObjectBatch batchToScan) throws Exception{
		
		// A null batch returns an empty list, not null.
		ArrayList<String> returnVal = new ArrayList<String>();
		
		if (batchToScan != null){
			
			ArrayList<TimeStampedObject> atso = batchToScan.getObjectBatch();
			
			for (int index=0; index < atso.size(); index++){
			
				TimeStampedObject tso = atso.get(index);
				Object objectToCheck = tso.getValue();
				
				// A null value makes getClass throw NullPointerException. The class test is exact,
				// so any type other than Long or Integer aborts the scan with an Exception, and
				// corrections made earlier in the list stay applied.
				Class tsoClass = objectToCheck.getClass();
				
				if (Long.class == tsoClass){
					Long longObjectToCheck = (Long)objectToCheck;
					
					if (longObjectToCheck<0){
						// Each report entry is the timestamp in epoch milliseconds, a comma, and
						// the old value: a value of -5 at time 1000 gives 1000,-5. The replacement
						// keeps the timestamp and uses a zero of the same type.
						returnVal.add(String.valueOf(tso.getTimeStamp().getTime())+","+String.valueOf(tso.getValue()));
						atso.set(index,new TimeStampedObject(tso.getTimeStamp(),new Long(0)));
					}
				}
				else if (Integer.class == tsoClass) {
						
						Integer intObjectToCheck = (Integer)objectToCheck;
						
						if (intObjectToCheck<0){
							returnVal.add(String.valueOf(tso.getTimeStamp().getTime())+","+String.valueOf(tso.getValue()));
							atso.set(index,new TimeStampedObject(tso.getTimeStamp(),new Integer(0)));
						}
							
				}
				else {
					throw new Exception("Unsupported Object");
				}
			}
		}
		
		return returnVal;
	}
	
}
