/*
 * Unit tests of smaller helpers, each built straight from bytes or values: the repeating-key
 * stream, DateOffset in both directions, the Duration prescan, parsing of the device-info reply
 * and an EEPROM record, and host OS detection.
 */
package com.codeminders.hidapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.nortavo.mmp_main.HostOSManager;

public class LibraryPiecesTest {

    @Test
    public void otpStreamAddsTheRepeatingKeyModulo256() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The key repeats, so three bytes use 0x20, 1, 0x20.
        OTPOutputStream otp = new OTPOutputStream(out, new byte[] {0x20, 1});
        otp.write(new byte[] {(byte) 0xF0, 5, 7});

        // 0xF0 + 0x20 = 0x110, which keeps 0x10; 5 + 1 = 6; 7 + 0x20 = 0x27.
        assertArrayEquals(new byte[] {0x10, 6, 0x27}, out.toByteArray());
    }

    @Test
    public void dateOffsetShiftsBothWays() {
        // The offset is 15000 - 10000 = 5000 ms: 1000 goes to 6000 and back.
        DateOffset offset = new DateOffset(new Date(15000), new Date(10000));

        assertEquals(new Date(6000), offset.ApplyOffset(new Date(1000)));
        assertEquals(new Date(1000), offset.ApplyReverseOffset(new Date(6000)));
    }

    @Test
    public void prescanZeroesNegativesAndStopsAtUnsupportedValues() throws Exception {
        // The negative Long and Integer are set to 0 before the string stops the scan with
        // "Unsupported Object", so changes made before the throw remain.
        NamedTimeStampedObjectBatch batch = ExositeServiceTest.batch("Duration", -5L, 3, -2, "x");
        try {
            DeviceDataPrescan.DataSetPrescan_DurationGTZ(batch);
            fail();
        } catch (Exception e) {
            assertEquals("Unsupported Object", e.getMessage());
        }
        assertEquals(0L, batch.getObjectBatch().get(0).getValue());
        assertEquals(0, batch.getObjectBatch().get(2).getValue());

        NamedTimeStampedObjectBatch good = ExositeServiceTest.batch("Duration", -5L);
        // Each line is the timestamp in ms, a comma and the value before zeroing.
        assertEquals(Arrays.asList("1000999,-5"), DeviceDataPrescan.DataSetPrescan_DurationGTZ(good));
        assertTrue(DeviceDataPrescan.DataSetPrescan_DurationGTZ(null).isEmpty());
    }

    @Test
    public void deviceInfoNeedsAFullReply() {
        // Fields are read from base 4: the user id at base, the serial at base + 40, and the
        // record count at base + 48 as a signed byte, so 200 reads as -56; 53 bytes is too short.
        byte[] reply = new byte[54];
        reply[4] = 'U';
        reply[44] = 'S';
        reply[52] = (byte) 200;
        BMS_DeviceInfo info = new BMS_DeviceInfo(reply, 4);

        assertTrue(info.isValid());
        assertEquals('U', info.getUserId()[0]);
        assertEquals('S', info.getSerialNumber()[0]);
        assertEquals(-56, info.getRecordCount());
        assertFalse(new BMS_DeviceInfo(new byte[53], 4).isValid());
    }

    @Test
    public void eepromRecordDecodesItsStartTime() throws IOException {
        // From base 4: record number, year since 2000, month from 1, day, hour, minute, then a
        // signed duration; the record needs 8 bytes after the base, so 11 in total is one too few.
        BMS_EEPROM_RECORD record = new BMS_EEPROM_RECORD(new byte[] {2, 0x11, 0, 0, 7, 26, 12, 24, 8, 30, -3, 0}, 4);

        assertEquals(7, record.getRecordNumber());
        assertEquals(new Date(126, 11, 24, 8, 30), record.getStartDate());
        assertEquals(-3, record.getRecordDuration());
        try {
            new BMS_EEPROM_RECORD(new byte[11], 4);
            fail();
        } catch (IOException e) {
            assertEquals("Insufficent data to parse record.", e.getMessage());
        }
    }

    @Test
    public void hostOsIsPcUnlessMacOsX() {
        // Expects PC, so this test fails when run on a Mac.
        assertEquals(HostOSManager.OS_TYPE.OS_TYPE_PC, HostOSManager.HostOS());
    }
}
