/*
 * Sends data to and reads data from a remote data service through a ClientOnep connection that
 * holds a credential string, the cik. Callers must run preloadCredentials before
 * preloadConnectionURL, because the connection is built with the cik held at that moment, and both
 * must run before any read or write. Data goes out as single alias writes (a shifted seconds stamp
 * to X1, a string to X4) or as batches of [seconds, value] pairs recorded under a named alias.
 * Data comes in as the EnableCode string or as parsed JSON record lists. ProvisionDevice works
 * apart from the connection and speaks HTTP over raw sockets.
 */
package com.codeminders.hidapi;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import welravio.ClientOnep;
import welravio.OneException;
import welravio.Result;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class ExositeService implements ICloudService {

	@Override
	public void checkInWithServer() {
		Date dateNow = new Date();
		// The stamp is written as an int to alias X1; a OneException is printed rather than
		// thrown.
		int timeStampForServer = createDataStampInt(dateNow);
		try {
			Result res = conn.write("X1", timeStampForServer);
			if (res.getStatus() == Result.OK)
				System.out.println("Data: " + timeStampForServer + " is written.");

		}
		catch (OneException e) {
			System.out.println(e.getMessage());
		}
	}

	private static int createDataStampInt(Date dateToConvert) {
		int returnVal = 0;
		long convertedValue = dateToConvert.getTime();
		Calendar calNow = Calendar.getInstance();
		// The value read from dateToConvert is replaced by the current Calendar time in whole
		// seconds, then 21600 s (6 hours) is subtracted; e.g. 1,700,000,000,500 ms gives
		// 1,700,000,000 and then 1,699,978,400.
		convertedValue = calNow.getTimeInMillis() / 1000;
		convertedValue -= (3600 * 6);
		// The range check throws instead of letting the cast wrap once the value passes
		// Integer.MAX_VALUE (2,147,483,647).
		if (convertedValue <= Integer.MAX_VALUE && convertedValue >= Integer.MIN_VALUE) {
			returnVal = (int) convertedValue;
		} else {
			throw new IllegalArgumentException(dateToConvert.toString() + " cannot be cast to int without changing its value.");
		}
		
		return returnVal;
	}

	/**
	 * Set only by preloadCredentials; it is passed to every record call and into the connection
	 * that preloadConnectionURL builds.
	 */
	private String cik;

	@Override
	public void sendDeviceInfo(String deviceInfo) {
		try {
			// The whole string is one value under alias X4; a failure prints a marker line and a
			// OneException is only printed, so the caller gets no failure signal.
			Result res = conn.write("X4", deviceInfo);
			if (res.getStatus() == Result.OK) {
				System.out.println("DeviceInfo Writen: " + deviceInfo);
			}
			else
				System.out.println("############# FAIL");
		}
		catch (OneException e) {
			System.out.println(e.getMessage());
		}
		
	}

	@Override
	public boolean sendDeviceInfoBatch(ArrayList<NamedTimeStampedObjectBatch> deviceInfoBatch) {
		// Batches are sent in order and the loop stops at the first failure, leaving later batches
		// unsent. A null list, an empty list or an exception all give false; the result is true
		// only when every batch succeeds.
		boolean returnVal = false;
		try {
			if (null != deviceInfoBatch && deviceInfoBatch.size() != 0) {
				for (NamedTimeStampedObjectBatch ntsob : deviceInfoBatch) {
					System.err.println(ntsob);
					boolean result = sendDeviceInfo(ntsob.getBatchName(), ntsob.getObjectBatch());
					System.err.println(result);
					if(!result)
						return false;
				}
				returnVal = true;
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		return returnVal;
	}

	public boolean sendDeviceInfo(String batchName, ArrayList<TimeStampedObject> deviceInfo) {
		boolean returnVal = false;

		try {
			// Null or empty input sends nothing and returns false; otherwise the result is true
			// only on an ok status from record.
			if (null != deviceInfo && deviceInfo.size() != 0) {
				JSONArray arguments = new JSONArray();
				JSONArray dataarr = null;
				for (TimeStampedObject record : deviceInfo) {
					dataarr = new JSONArray();
					// Long division drops the milliseconds; e.g. 1,500,000,000,999 ms becomes
					// 1500000000.
					dataarr.add(record.getTimeStamp().getTime() / 1000);
					dataarr.add(record.getValue());
					arguments.add(dataarr);
				}

				Result res = conn.record(cik, batchName, arguments, "");
				System.err.println(res);
				if (res.getStatus() == Result.OK) {
					System.err.println("sendDeviceInfoBatch success: " + batchName + ": " + deviceInfo.size() + " records.");
					returnVal = true;
				}
				else
					System.err.println("############# sendDeviceInfoBatch FAIL: " + batchName);
			}
		}
		catch (OneException e) {
			System.out.println(e.getMessage());
		}
		return returnVal;
	}

	@Override
	public String retreveUpdateInfo() {
		String returnValue = null;
		try {
			// The reply is parsed as a JSON array of [timestamp, value] entries, and the value of
			// the first entry is returned as a String. A non-ok status, an empty array or a
			// OneException gives null.
			Result res = conn.read(ENABLE_CODE);
			if (res.getStatus() != Result.OK)
				return returnValue;
			String message = res.getMessage();
			System.out.println("DeviceInfo Read: " + message);
			JSONArray dataarr = (JSONArray) JSONValue.parse(message);
			if (dataarr.size() > 0) {
				JSONArray data1 = (JSONArray) dataarr.get(0);
				System.out.println("Data: " + data1.get(1) + " is read.");
				returnValue = (String) data1.get(1);
			}
		}
		catch (OneException e) {
			System.out.println(e.getMessage());
		}
		return returnValue;
	}

	@Override
	public ArrayList<NamedTimeStampedObjectBatch> ParseJSONStringRecordList(String jsonStringRecordList) {
		// Parse out the time stamps and duration numbers
		ArrayList<NamedTimeStampedObjectBatch> returnVal = null;
		// Expects element 0 to be an object with the batch name under alias and element 1 to be an
		// array of [seconds, duration] pairs; e.g. [{"alias":"a"},[[10,5]]] gives batch a with one
		// record dated 10,000 ms after the epoch and value 5. Null input or any parse error gives
		// null; on success the list holds exactly one batch.
		if (null != jsonStringRecordList) {
			try {
				ArrayList<TimeStampedObject> atso = new ArrayList<TimeStampedObject>();
				JSONArray dataarr = (JSONArray) JSONValue.parse(jsonStringRecordList);
				JSONObject data0 = (JSONObject) dataarr.get(0);
				String batchName = (String) (data0.get("alias"));

				JSONArray data1 = (JSONArray) dataarr.get(1);
				for (int index = 0; index < data1.size(); index++) {
					JSONArray data2 = (JSONArray) data1.get(index);
					Long timeStamp = (Long) data2.get(0);
					Long duration = (Long) data2.get(1);
					atso.add(new TimeStampedObject(new Date(timeStamp * 1000), new Integer(duration.intValue())));
				}
				returnVal = new ArrayList<NamedTimeStampedObjectBatch>();
				NamedTimeStampedObjectBatch ntsob = new NamedTimeStampedObjectBatch(batchName, atso);
				DeviceDataPrescan.DataSetPrescan_DurationGTZ(ntsob);
				returnVal.add(ntsob);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return returnVal;
	}

	/**
	 * Null until preloadConnectionURL runs; every write, read and record call goes through it.
	 */
	private ClientOnep conn;

	@Override
	public boolean preloadCredentials(String[] credentials) {
		boolean returnVal = true;
		final int ExpectedCredentialCount = 1;
		// Exactly one element is accepted; a null array or any other length throws
		// IllegalArgumentException, so the method returns true whenever it returns.
		if (null != credentials) {
			if (ExpectedCredentialCount == credentials.length) {
				this.cik = credentials[0];
			} else
				throw new IllegalArgumentException("Formals: Recevived " + credentials.length + ", expected " + ExpectedCredentialCount);
		} else {
			throw new IllegalArgumentException("Credentials list was null. ");
		}

		return returnVal;
	}

	@Override
	public boolean preloadConnectionURL(String[] connectionURLs) {
		boolean returnVal = true;
		final int ExpectedCredentialCount = 1;
		if (null != connectionURLs) {
			if (ExpectedCredentialCount == connectionURLs.length) {
				// The connection takes the cik as it stands now; reassigning cik later does not
				// change the reference this connection already holds.
				conn = new ClientOnep(connectionURLs[0], 3, cik);
			} else
				throw new IllegalArgumentException("Formals: Recevived " + connectionURLs.length + ", expected " + ExpectedCredentialCount);
		} else {
			throw new IllegalArgumentException("Credentials list was null. ");
		}

		return returnVal;
	}
	
	@Override
	public ActionListener GetServerTestActionListener() {
		ActionListener returnVal = null;
		// Each action event triggers a fresh checkInWithServer call.
		returnVal = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				checkInWithServer();				
			}
		};
		return returnVal;
	}
	
	private static final String ENABLE_CODE = "EnableCode";

	@Override
	public boolean ProvisionDevice() {
		// True when the activation POST is answered with HTTP 200; two separate socket exchanges
		// with the provisioning host (mmp.provision.host, port 80 unless given as host:port) run
		// one after the other.
		boolean returnVal = false;
		Socket connection = null;
		ObjectOutputStream out = null;
	    ObjectInputStream in = null;
	    String message = null;
	    String HOST = System.getProperty("mmp.provision.host", "m2.exosite.com");
	    int PORT = 80;
	    if (HOST.contains(":")) {
	    	PORT = Integer.parseInt(HOST.substring(HOST.indexOf(':') + 1));
	    	HOST = HOST.substring(0, HOST.indexOf(':'));
	    }
	    Socket socket = null;
	    
	    try {
	    	 // The URL-encoded body is plain ASCII, so data.length() in characters equals its byte
	    	 // count for Content-Length.
	    	 String data = URLEncoder.encode("vendor", "UTF-8") + "=" + URLEncoder.encode("mmp", "UTF-8"); 
	    	 data += "&" + URLEncoder.encode("model", "UTF-8") + "=" + URLEncoder.encode("mmp_bpb", "UTF-8"); 
	    	 data += "&" + URLEncoder.encode("sn", "UTF-8") + "=" + URLEncoder.encode("9000000001", "UTF-8"); 
	    	    
	    	 InetAddress addr = InetAddress.getByName(HOST);
	    	 socket = new Socket(addr, PORT);

	    	 String path = "/provision/activate";
	    	 final BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF8"));
	    	 
	    	 wr.write("POST " + path + " HTTP/1.1\r\n");
	    	 wr.write("Host: " + HOST + "\r\n");
	    	 wr.write("Connection: close\r\n");
	    	 wr.write("Content-Length: " + data.length() + "\r\n");
	    	 wr.write("Content-Type: application/x-www-form-urlencoded\r\n\r\n");
	    	 wr.write( data );
	    	 wr.flush(); 

	    	 String line;
	    	 BufferedReader rd = new BufferedReader(new InputStreamReader(socket.getInputStream())); 

	    	 // The status line gives the result; the other lines are read until the server closes the
	    	 // stream, and their contents are not kept.
	    	 line = rd.readLine();
	    	 returnVal = line != null && line.matches("HTTP/\\S+ 200( .*)?");
	    	 while ((line = rd.readLine()) != null) { 
	    		 line = line + "J";
	    	 }
	    	 // Any exception in this first exchange is printed, the socket is closed, and the second
	    	 // exchange still runs.
	    	 wr.close(); 
	    	 rd.close(); 
	    	 }
	    	 catch (Exception e) { 
	    		 e.printStackTrace();
	    	 }
	    	 finally {
	    		 try {
	    			 if (socket != null) socket.close();
	    		 }
	    		 catch (IOException ioException) {
	    			 ioException.printStackTrace();
	    		 }
	    	 }
	    
		
		try{
			InetAddress addr = InetAddress.getByName(HOST);
			connection = new Socket(addr, PORT);
			BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream());
			OutputStreamWriter osw = new OutputStreamWriter(bos, "US-ASCII");
			osw.flush();
			BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
			InputStreamReader isr = new InputStreamReader(bis, "US-ASCII");
				try{

					String body = "vendor=mmp&model=BackPainBelt&sn=9000000000";

					// Content-Length is bytes to the next CRLFCRLF.
					String cl = "Content-Length: " + body.length() + "\r\n\r\n";

					osw.write("GET /ip HTTP/1.1\r\n");
					osw.write("Host: " + HOST + "\r\n");
					osw.write("Content-Type: application/x-www-form-urlencoded\r\n");
					osw.write("Connection: close\r\n\r\n");
					osw.flush();

					StringBuffer instr = new StringBuffer();
					int c;

					// Characters are stored until the stream ends or 500 are held; the next
					// character breaks out of the loop.
					while((c = isr.read()) != -1){
						if(instr.length() < 500) instr.append((char)c);
						else break;
					}

					message = instr.toString();
					connection.close();
					System.out.println("server>" + message);
				}
				catch(Exception e){
					System.err.println("data received in unknown format");
				}
		}
		catch(UnknownHostException unknownHost){
			System.err.println("You are trying to connect to an unknown host!");
		}
		catch(IOException ioException){
			ioException.printStackTrace();
		}
		finally{
			// The null checks let cleanup run no matter which step failed.
			try{
				if (in != null) in.close();
				if (out != null) out.close();
				if (connection != null) connection.close();
			}
			catch(IOException ioException){
				ioException.printStackTrace();
			}
		}
		return returnVal;
	}
	
	//send a message to the output stream
	private void sendMessage(String msg, ObjectOutputStream out){
		// The string is serialized as a Java object and flushed so it leaves at once; an
		// IOException is printed, not rethrown.
		try{
			out.writeObject(msg);
			out.flush();
			System.out.println("client>" + msg);
		}
		catch(IOException ioException){
			ioException.printStackTrace();
		}
	}

}
