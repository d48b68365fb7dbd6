/*
 * Serializable pair of a Date and an arbitrary value, both set in the constructor and read through
 * getters.
 */
package com.codeminders.hidapi;

import java.io.Serializable;
import java.util.Date;

public class TimeStampedObject implements Serializable
{
    public TimeStampedObject(Date timeStamp, Object value)
    {
        this.timeStamp = timeStamp;
        this.value = value;
    }
    
    public Object getValue()
    {
        return value;
    }
    
    public Date getTimeStamp()
    {
        return timeStamp;
    }
    
    private Date timeStamp = null;
    private Object value = 0;
    
    @Override
    public String toString()
    {
        // A null Date makes this throw NullPointerException, since toString is called on it
        // directly.
        return "timeStamp:" + this.timeStamp.toString() + "value:" + this.value;
    }
}
