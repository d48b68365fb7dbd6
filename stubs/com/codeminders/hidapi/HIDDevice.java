/*
 * Stand-in for the HID library's HIDDevice, built by the "stubs" profile in place of
 * com.codeminders:hidapi: a simulated therapy belt whose memory is a properties file, e.g.
 *   userId=PATIENT-0001      (up to 40 characters)
 *   serial=BPB00042          (up to 8 characters)
 *   revision=A3              (2 characters)
 *   runTime=1234             (total run time, 0..65535)
 *   fault=0                  (fault id, 0..255)
 *   record.1=2026-12-20 08:30,15   (record 1: start date and time, duration)
 *   clock=2026-12-24 10:00:00      (set by the program)
 *   expiry=2027-06-30              (set by the program)
 * A report written to it is answered with one 64-byte reply that read returns: byte 0 = 2, byte
 * 1 = the page, byte 2 = 30 when a setting is refused, payload from byte 4. Settings and clearing
 * are written back to the file.
 */
package com.codeminders.hidapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

public class HIDDevice {

	private static final int REPORT_SIZE = 64;
	private static final byte REPLY = 2;
	private static final byte REFUSED = 30;
	private static final int PAYLOAD = 4;

	private final File file;
	private final Properties memory = new Properties();
	private byte[] pending;

	HIDDevice(File file) throws IOException {
		this.file = file;
		try (InputStream in = new FileInputStream(file)) {
			memory.load(in);
		}
	}

	public int write(byte[] report) throws IOException {
		if (!file.isFile())
			throw new IOException("Belt unplugged");
		byte page = report[2];
		pending = new byte[REPORT_SIZE];
		pending[0] = REPLY;
		pending[1] = page;
		switch (page) {
		case 1:
			put(memory.getProperty("userId", ""), 40, PAYLOAD);
			put(memory.getProperty("serial", ""), 8, PAYLOAD + 40);
			pending[PAYLOAD + 48] = (byte) recordCount();
			break;
		case 0x11:
			answerRecord(report[3] & 0xFF);
			break;
		case 31:
			int runTime = Integer.parseInt(memory.getProperty("runTime", "0"));
			pending[PAYLOAD] = (byte) runTime;
			pending[PAYLOAD + 1] = (byte) (runTime >> 8);
			break;
		case 32:
			pending[PAYLOAD] = (byte) Integer.parseInt(memory.getProperty("fault", "0"));
			break;
		case 33:
			put(memory.getProperty("revision", ""), 2, PAYLOAD);
			break;
		case 5:
			set("clock", "20%02d-%02d-%02d %02d:%02d:%02d", report, 6);
			break;
		case 13:
			set("expiry", "20%02d-%02d-%02d", report, 3);
			break;
		case 29:
			for (int number = recordCount(); number > 0; number--)
				memory.remove("record." + number);
			save();
			pending = null;
			break;
		default:
			pending[2] = REFUSED;
		}
		return report.length;
	}

	/**
	 * Copies the pending reply; 0 when nothing is pending.
	 */
	public int read(byte[] buffer) throws IOException {
		if (pending == null)
			return 0;
		int length = Math.min(buffer.length, pending.length);
		System.arraycopy(pending, 0, buffer, 0, length);
		pending = null;
		return length;
	}

	private int recordCount() {
		int count = 0;
		while (memory.containsKey("record." + (count + 1)))
			count++;
		return count;
	}

	private void answerRecord(int number) throws IOException {
		String record = memory.getProperty("record." + number);
		if (record == null) {
			pending[2] = REFUSED;
			return;
		}
		String[] fields = record.split(",");
		Calendar start = Calendar.getInstance();
		try {
			start.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(fields[0].trim()));
		} catch (ParseException e) {
			throw new IOException("Bad record." + number + " in belt file: " + record);
		}
		pending[PAYLOAD] = (byte) number;
		pending[PAYLOAD + 1] = (byte) (start.get(Calendar.YEAR) - 2000);
		pending[PAYLOAD + 2] = (byte) (start.get(Calendar.MONTH) + 1);
		pending[PAYLOAD + 3] = (byte) start.get(Calendar.DAY_OF_MONTH);
		pending[PAYLOAD + 4] = (byte) start.get(Calendar.HOUR_OF_DAY);
		pending[PAYLOAD + 5] = (byte) start.get(Calendar.MINUTE);
		pending[PAYLOAD + 6] = (byte) Integer.parseInt(fields[1].trim());
	}

	/**
	 * Stores the date sent from byte 5 on (year - 2000, month 1-12, day, then hour, minute,
	 * second when fieldCount is 6), refusing one that is not a real date.
	 */
	private void set(String key, String format, byte[] report, int fieldCount) throws IOException {
		int[] fields = new int[fieldCount];
		for (int i = 0; i < fieldCount; i++)
			fields[i] = report[5 + i];
		Calendar date = Calendar.getInstance();
		date.setLenient(false);
		date.clear();
		try {
			if (fieldCount == 6)
				date.set(2000 + fields[0], fields[1] - 1, fields[2], fields[3], fields[4], fields[5]);
			else
				date.set(2000 + fields[0], fields[1] - 1, fields[2]);
			date.getTime();
		} catch (IllegalArgumentException e) {
			pending[2] = REFUSED;
			return;
		}
		Object[] values = new Object[fieldCount];
		for (int i = 0; i < fieldCount; i++)
			values[i] = fields[i];
		memory.setProperty(key, String.format(format, values));
		save();
	}

	private void put(String text, int length, int position) {
		byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(bytes, 0, pending, position, Math.min(length, bytes.length));
	}

	private void save() throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			memory.store(out, "Therapy belt stand-in");
		}
	}

	public void close() throws IOException {
		pending = null;
	}

	public void enableBlocking() throws IOException {
	}

	public void disableBlocking() throws IOException {
	}

	public String getManufacturerString() throws IOException {
		return "Belt stand-in";
	}

	public String getProductString() throws IOException {
		return "Therapy belt";
	}

	public String getSerialNumberString() throws IOException {
		return memory.getProperty("serial", "");
	}
}
