/*
 * Serializable pair of a Date and an int, both set in the constructor and read through getters;
 * the Date reference is stored as given.
 */
package com.codeminders.hidapi;

import java.io.Serializable;
import java.util.Date;

public class TimeStampedInt implements Serializable
{
    public TimeStampedInt(Date timeStamp, int intValue)
    {
        this.timeStamp = timeStamp;
        this.intValue = intValue;
    }
    
    public int getIntValue()
    {
        return intValue;
    }
    
    public Date getTimeStamp()
    {
        return timeStamp;
    }
    
    Date timeStamp = null;
    int intValue = 0;
}
