/*
 * Wraps an output stream and adds the next byte of a repeating key to each written byte before
 * passing it on, returning to the key's start after its last byte.
 */
package com.codeminders.hidapi;

import java.io.IOException;
import java.io.OutputStream;

public class OTPOutputStream extends OutputStream
{
    public OTPOutputStream(OutputStream destStream, byte[] OTP_btyes)
    {
        this.destStream = destStream;
        this.otpBytes = OTP_btyes;
    }

    @Override
    public void write(int b) throws IOException
    {
        try
        {
            byte nextOTPByte = otpBytes[otpIndex];
            byte bAsByte = (byte) b;
            // Addition wraps modulo 256, e.g. 0xF0 plus key byte 0x20 writes 0x10.
            bAsByte += nextOTPByte;
            b = bAsByte;
            destStream.write(b);
            otpIndex++;
            if(otpIndex >= otpBytes.length)
                otpIndex = 0;
        }
        catch(IOException e)
        {
            throw e;
        }
    }


    private int otpIndex = 0;
    private OutputStream destStream = null;
    private byte[] otpBytes = null;
}
