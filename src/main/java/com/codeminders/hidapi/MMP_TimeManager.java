/*
 * Gets the current date from an NTP pool server over UDP port 123. GetNTPDate builds a request
 * with NtpMessage, stamps its transmit time just before sending, and waits up to 30 s for a reply.
 * Each timeout is followed by a 1 s pause, and at most three attempts are made. A reply is decoded
 * and the server's receive timestamp is returned as a Date; when the attempts run out, or on any
 * other error, the result is null.
 */
package com.codeminders.hidapi;

import com.codeminders.hidapi.ntp.NtpMessage;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Date;

public class MMP_TimeManager {


    
    public static Date GetNTPDate() {

        // Send request
        Date finalDateStamp = null;
    	DatagramPacket packet = null;
    	DatagramSocket socket = null;
        try {
        	int serverRetryCount = 0;
        	// Worst case is three 30 s timeouts, each followed by a 1 s sleep, about 93 s before
        	// null is returned.
        	while(serverRetryCount < serverRetryLimit) {
	        	try {
		            socket = new DatagramSocket();
		            InetAddress address = InetAddress.getByName(serverName);
		            byte[] buf = new NtpMessage().toByteArray();
		            packet =
		                new DatagramPacket(buf, buf.length, address, 123);
	
		            // Set the transmit timestamp *just* before sending the packet
		            socket.setSoTimeout(serverTimeoutInMilliseconds);
		            // Byte 40 is the NTP transmit-timestamp field; 2208988800 is the number of
		            // seconds from the NTP epoch of 1900 to the Unix epoch of 1970.
		            NtpMessage.encodeTimestamp(packet.getData(), 40,
		                (System.currentTimeMillis() / 1000.0) + 2208988800.0);
		
		            socket.send(packet);
		            System.out.println("NTP request sent, waiting for response...\n");
	
		            // Get response
		            packet = new DatagramPacket(buf, buf.length);
		            socket.receive(packet);
		            // Setting the counter to the limit ends the loop after a reply arrives.
		            serverRetryCount = serverRetryLimit;
	        	}
	        	catch(SocketTimeoutException ste) {
	        		socket.close();
	        		Thread.sleep(serverRetryDelayInMilliseconds);
	        		serverRetryCount++;
	        		if(serverRetryCount >= serverRetryLimit) {
	        			System.err.println("###### No responce from NTP Server.");
	        			packet = null;
	        			return finalDateStamp;
	        		}
	        		else
	        			System.err.println("###### NTP Server retry...");
	        	}
	        	catch(Exception e) {
	        		e.printStackTrace(System.err);
	        		if(socket != null)
	        			socket.close();
	        		packet = null;
	        		return finalDateStamp;
	        	}
        	}
            // Immediately record the incoming timestamp
            double destinationTimestamp =
                (System.currentTimeMillis()/1000.0) + 2208988800.0;

            // Process response
            NtpMessage msg = new NtpMessage(packet.getData());

            // With T1..T4 as originate, receive, transmit and destination times, e.g. 100, 100.3,
            // 100.4 and 100.5, the delay is (0.5 - 0.1) = 0.4 and the offset is (0.3 + (-0.1)) / 2
            // = 0.1.
            double roundTripDelay = (destinationTimestamp-msg.originateTimestamp) -
                                    (msg.transmitTimestamp-msg.receiveTimestamp);

            double localClockOffset =
                ((msg.receiveTimestamp - msg.originateTimestamp) +
                (msg.transmitTimestamp - destinationTimestamp)) / 2;

            // The date returned is the server's receive time alone, not corrected by the offset.
            finalDateStamp = NtpMessage.timestampToDate(msg.receiveTimestamp);
			System.out.println("Final Date Stamp: " +finalDateStamp.toString());
            
        	socket.close();
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        catch (Throwable t) {
            // any other failure leaves the date unset
        }

        return finalDateStamp;
    }


    private static String serverName = System.getProperty("mmp.ntp.server", "pool.ntp.org");

    private static int serverTimeoutInMilliseconds = 30000;
    private static int serverRetryLimit = 3;
    private static int serverRetryDelayInMilliseconds = 1000; // =  1*1000, =1second.

}
