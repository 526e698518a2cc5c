/*
 * Contract for talking to an attached device. It covers sending output in three forms, reading
 * either a fixed number of characters or text that matches a regular expression within a timeout,
 * and pairing a send with a read over several attempts. It also covers dropping pending input,
 * waiting for output to go out, and reporting when the device was last spoken to and heard from.
 */
package com.jalrivio.ruskin.server.portio;

import java.util.Date;

public interface IPortIO
{
   public abstract void close();
   
   public void transmit(String str);
   
   public void transmit(byte[] bytes);
   
   public void transmit(char[] cbuf);
   
   public void purgeReceiver();
   
   public abstract void drainTransmitter();
   
   public abstract Date getLastSpokenTo();
   
   public abstract Date getLastHeardFrom();   
   
   public abstract String readFixedLength(int sz, int timeout,
         boolean isBinary);
   
   public abstract char[] readFixedLengthCharArray(int sz, int timeout,
         boolean isBinary);

   public abstract String[] readRegExps(String regExp, int timeout);

   public abstract String readRegExp(String regExp, int timeout);
   
   public abstract String[] sendAndReceiveRegExps(String s, Integer timeout, String regExp, Integer attempts);
   
   public abstract String sendAndReceiveRegExp(String s, Integer timeout, String regExp, Integer attempts);
   
   public abstract String sendAndReceiveFixedLength(String s, Integer timeout, Integer sz, Integer attempts);
   
   public abstract String sendAndReceiveFixedLength(byte[] s, Integer timeout, Integer sz, Integer attempts);
   
   /**
    * SerialPortIO multiplies this value by 1000 and adds the result to every send-and-receive
    * timeout.
    */
   public abstract void setRFLatency(int rfLatency);

}
