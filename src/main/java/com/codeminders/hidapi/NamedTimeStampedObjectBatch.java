/*
 * A named list of timestamped values, such as the Duration records read from a belt; the list is
 * kept as given, so changes made through getObjectBatch reach the batch itself.
 */
package com.codeminders.hidapi;

import java.util.ArrayList;

public class NamedTimeStampedObjectBatch
{
    public NamedTimeStampedObjectBatch(String batchName, ArrayList<TimeStampedObject> objectBatch)
    {
        this.batchName = batchName;
        this.objectBatch = objectBatch;
    }

    public String getBatchName()
    {
        return batchName;
    }

    public ArrayList<TimeStampedObject> getObjectBatch()
    {
        return objectBatch;
    }

    @Override
    public String toString()
    {
        return batchName + ":" + objectBatch;
    }

    private String batchName = null;
    private ArrayList<TimeStampedObject> objectBatch = null;
}
