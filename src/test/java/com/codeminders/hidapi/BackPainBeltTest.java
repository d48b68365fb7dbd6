/*
 * Tests the belt driver end to end: before each test Belt writes a three-record memory file and
 * Device_Factory finds the belt, and after each test the device is closed and the file deleted.
 * The tests check info and revision, record batches shifted by a DateOffset, writes of clock,
 * expiry and clearing as seen in the file, rejection of a bad enable code, behaviour once the file
 * is gone, and a raw command reply.
 */
package com.codeminders.hidapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BackPainBeltTest {
    IDevice belt;

    @Before
    public void plugIn() throws Exception {
        // The memory file must exist before scanning, or no device is found.
        Belt.plugIn(Belt.THREE_RECORDS);
        belt = new Device_Factory().scanForDevices();
    }

    @After
    public void unplug() {
        belt.CloseDevice();
        Belt.FILE.delete();
    }

    @Test
    public void deviceInfoAndRevisionComeFromTheBelt() {
        BMS_DeviceInfo info = belt.getDeviceInfo();

        assertEquals("BPB00042", new String(info.getSerialNumber()));
        assertEquals("PATIENT-0001", new String(info.getUserId()).trim());
        assertEquals(3, info.getRecordCount());
        assertEquals("A3", belt.RevisionID());
    }

    @Test
    public void recordsAreShiftedByTheOffsetAndNegativeDurationsZeroed() {
        // An offset of 3600000 ms moves each start time one hour later, so a record stored at
        // 08:30 comes back at 09:30; the stored duration of -3 comes back as 0.
        ArrayList<NamedTimeStampedObjectBatch> batches = belt.GetRecordList(new DateOffset(new Date(3600000), new Date(0)));

        assertEquals(3, batches.size());
        NamedTimeStampedObjectBatch durations = batches.get(0);
        assertEquals("Duration", durations.getBatchName());
        // The deprecated Date constructor counts years from 1900 and months from 0.
        assertEquals(new Date(126, 11, 20, 9, 30), durations.getObjectBatch().get(0).getTimeStamp());
        assertEquals(0, durations.getObjectBatch().get(1).getValue());
        assertEquals(20, durations.getObjectBatch().get(2).getValue());
        assertEquals(1234, batches.get(1).getObjectBatch().get(0).getValue());
        assertEquals("FaultRecord", batches.get(2).getBatchName());
    }

    @Test
    public void settingsAndClearingChangeTheBelt() throws Exception {
        // The clock is stored as yyyy-MM-dd HH:mm:ss and an MM/dd/yyyy enable string as
        // yyyy-MM-dd, as the file checks below show.
        assertTrue(belt.setDate(new Date(126, 1, 28, 23, 59, 30)));
        assertTrue(belt.sendEnableString("06/30/2027"));
        assertTrue(belt.clearRecords());

        assertEquals("2026-02-28 23:59:30", Belt.memory().getProperty("clock"));
        assertEquals("2027-06-30", Belt.memory().getProperty("expiry"));
        assertEquals(0, belt.getDeviceInfo().getRecordCount());
        // After clearing, the Duration batch is gone and only the two summary batches remain.
        assertEquals("[TotalRunTime, FaultRecord]", names(belt.GetRecordList(null)));
    }

    @Test(expected = IllegalArgumentException.class)
    public void anEnableCodeThatIsNoDateIsRejected() {
        belt.sendEnableString("never");
    }

    @Test
    public void unpluggingEndsTheRead() {
        // Deleting the file counts as unplugging: reads on the open device return null and a new
        // scan finds nothing.
        Belt.FILE.delete();

        assertNull(belt.GetRecordList(null));
        assertNull(belt.getDeviceInfo());
        assertNull(new Device_Factory().scanForDevices());
    }

    @Test
    public void genericCommandReturnsTheRawReply() {
        // The reply is a full 64-byte report whose second byte repeats the command byte sent, 33.
        byte[] reply = belt.GenericCommand(new byte[] {0, 1, 33, 0, 0});

        assertEquals(2, reply[0]);
        assertEquals(33, reply[1]);
        assertEquals('A', reply[4]);
        assertEquals(64, reply.length);
    }

    /**
     * Joins the batch names in list order, e.g. [TotalRunTime, FaultRecord].
     */
    static String names(ArrayList<NamedTimeStampedObjectBatch> batches) {
        ArrayList<String> names = new ArrayList<String>();
        for (NamedTimeStampedObjectBatch batch : batches)
            names.add(batch.getBatchName());
        return names.toString();
    }
}
