/*
 * Tests ExositeService against a fresh local service for each test, stopped afterwards: the server
 * test stamp, recording of batches, what counts as nothing to send, the info and enable-code
 * aliases, quiet failure once the service is stopped or the CIK is refused, parsing of a record
 * list, and one-time provisioning.
 */
package com.codeminders.hidapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.simple.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ExositeServiceTest {
    Cloud cloud;
    ExositeService service;

    @Before
    public void startCloud() throws Exception {
        cloud = new Cloud();
        service = cloud.connect();
    }

    @After
    public void stopCloud() {
        cloud.service.stop();
    }

    /**
     * Record i gets timestamp 1000000 × (i + 1) + 999 ms, so 1000999 and 2000999; the extra 999 ms
     * shows that seconds are cut off, not rounded.
     */
    static NamedTimeStampedObjectBatch batch(String name, Object... values) {
        ArrayList<TimeStampedObject> records = new ArrayList<TimeStampedObject>();
        for (int i = 0; i < values.length; i++)
            records.add(new TimeStampedObject(new Date(1000000L * (i + 1) + 999), values[i]));
        return new NamedTimeStampedObjectBatch(name, records);
    }

    @Test
    public void serverTestWritesAStampToX1() throws Exception {
        service.GetServerTestActionListener().actionPerformed(new ActionEvent(this, 0, ""));

        long stamp = (Long) ((JSONArray) cloud.read("X1").get(0)).get(1);
        // The stamp must be within 5 s of the current time in seconds minus six hours.
        assertEquals(System.currentTimeMillis() / 1000 - 6 * 3600, stamp, 5);
    }

    @Test
    public void batchesAreRecordedInWholeSecondsUnderTheirNames() throws Exception {
        assertTrue(service.sendDeviceInfoBatch(new ArrayList<NamedTimeStampedObjectBatch>(
                Arrays.asList(batch("Duration", 5, 7), batch("FaultRecord", 3)))));

        // Read returns newest first, so the second value, 7 at second 2000, comes before 5 at
        // 1000.
        assertEquals("[[2000,7],[1000,5]]", cloud.read("Duration").toJSONString());
        assertEquals("[[1000,3]]", cloud.read("FaultRecord").toJSONString());
    }

    @Test
    public void emptyOrMissingBatchesAreNotSent() {
        assertFalse(service.sendDeviceInfoBatch(null));
        assertFalse(service.sendDeviceInfoBatch(new ArrayList<NamedTimeStampedObjectBatch>()));
        // A batch list holding only an empty batch is also not sent.
        assertFalse(service.sendDeviceInfoBatch(new ArrayList<NamedTimeStampedObjectBatch>(Arrays.asList(batch("Duration")))));
    }

    @Test
    public void deviceInfoAndEnableCodeGoThroughTheirAliases() throws Exception {
        // Null before any EnableCode exists; after two writes the newer one is returned.
        assertNull(service.retreveUpdateInfo());
        cloud.write("EnableCode", "01/01/2027");
        cloud.write("EnableCode", "06/30/2027");
        service.sendDeviceInfo("BPB00042,PATIENT-0001,A3");

        assertEquals("06/30/2027", service.retreveUpdateInfo());
        assertEquals("BPB00042,PATIENT-0001,A3", ((JSONArray) cloud.read("X4").get(0)).get(1));
    }

    @Test
    public void callsFailQuietlyWithoutTheService() {
        // With the service stopped no call throws; they return false or null, or nothing.
        cloud.service.stop();

        service.checkInWithServer();
        service.sendDeviceInfo("info");
        assertFalse(service.sendDeviceInfoBatch(new ArrayList<NamedTimeStampedObjectBatch>(Arrays.asList(batch("Duration", 1)))));
        assertNull(service.retreveUpdateInfo());
    }

    @Test
    public void aRefusedCikGivesNoData() throws Exception {
        cloud.write("EnableCode", "06/30/2027");
        ExositeService wrongCik = new ExositeService();
        wrongCik.preloadCredentials(new String[] {"not-a-cik"});
        wrongCik.preloadConnectionURL(new String[] {cloud.url});

        // A refused CIK also gives null and false instead of an exception.
        assertNull(wrongCik.retreveUpdateInfo());
        assertFalse(wrongCik.sendDeviceInfoBatch(new ArrayList<NamedTimeStampedObjectBatch>(Arrays.asList(batch("Duration", 1)))));
    }

    @Test
    public void parsedRecordListHasNegativeDurationsZeroed() {
        // The text is [{alias},[[seconds,value],...]]; seconds are scaled to ms, 10 to 10000, and
        // -3 becomes 0; text that is not that array, or null, gives null.
        ArrayList<NamedTimeStampedObjectBatch> batches = service.ParseJSONStringRecordList("[{\"alias\":\"Duration\"},[[10,5],[20,-3]]]");

        assertEquals(1, batches.size());
        assertEquals("Duration", batches.get(0).getBatchName());
        assertEquals(10000L, batches.get(0).getObjectBatch().get(0).getTimeStamp().getTime());
        assertEquals(5, batches.get(0).getObjectBatch().get(0).getValue());
        assertEquals(0, batches.get(0).getObjectBatch().get(1).getValue());
        assertNull(service.ParseJSONStringRecordList("{\"alias\":\"Duration\"}"));
        assertNull(service.ParseJSONStringRecordList(null));
    }

    @Test
    public void deviceIsProvisionedOnce() {
        // The provisioning host setting points at the same local service; a second provision of
        // the same device returns false, and so does one with the service stopped.
        System.setProperty("mmp.provision.host", "127.0.0.1:" + cloud.service.getPort());

        assertTrue(service.ProvisionDevice());
        assertFalse(service.ProvisionDevice());

        cloud.service.stop();
        assertFalse(service.ProvisionDevice());
    }
}
