/*
 * Holds one millisecond correction between a reference clock and a device clock. The two-date
 * constructor and SetOffset store current minus uncorrected; ApplyOffset adds it and
 * ApplyReverseOffset subtracts it. If current reads 5000 ms ahead of uncorrected, ApplyOffset
 * moves a time forward 5000 ms.
 */
package com.codeminders.hidapi;

import java.util.Date;

public class DateOffset {

	public DateOffset (Date CurrentDateTime, Date UncorrectedTime){
		SetOffset(CurrentDateTime,UncorrectedTime);
	}
	
	/**
	 * With a zero offset, both apply methods return a new Date holding the same time.
	 */
	public DateOffset (){
		diffInMilliseconds=0;
	}
	
	public void SetOffset (Date CurrentDateTime, Date UncorrectedTime) {
		long current = CurrentDateTime.getTime();
		long uncorrected = UncorrectedTime.getTime();
		diffInMilliseconds = current - uncorrected;
	}
	
	public void SetOffset (long offset) {
		diffInMilliseconds = offset;
	}
	
	public long GetOffset () {
		return diffInMilliseconds;
	}

	/**
	 * Returns a new Date rather than changing the argument; a null argument throws
	 * NullPointerException.
	 */
	public Date ApplyOffset (Date UncorrectedTimeStamp) {
		Date returnVal = null;
		long uncorrectedTime = UncorrectedTimeStamp.getTime();
		returnVal = new Date(uncorrectedTime+diffInMilliseconds);
		return returnVal;
	}
	
	public Date ApplyReverseOffset (Date CorrectTimeStamp) {
		Date returnVal = null;
		long uncorrectedTime = CorrectTimeStamp.getTime();
		returnVal = new Date(uncorrectedTime-diffInMilliseconds);
		return returnVal;
	}
	
	private long diffInMilliseconds = 0;
}
