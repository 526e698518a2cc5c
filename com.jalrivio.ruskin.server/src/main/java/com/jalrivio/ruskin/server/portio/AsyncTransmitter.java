/*
 * Sends characters to an output stream from a separate thread, so callers do not wait on the
 * write. The transmit methods put each character on an unbounded queue. run() takes at least one
 * character, drains whatever else is queued, writes the batch as bytes, logs each byte to the
 * serial logger and stamps lastspokento. The thread starts in the constructor and stops on
 * interrupt or on a write error. close() interrupts and joins it, drops unsent characters, then
 * closes the stream.
 */
package com.jalrivio.ruskin.server.portio;

import com.jalrivio.ruskin.common.Log4JLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class AsyncTransmitter extends Thread
{
   private Logger debugLogger = Log4JLogger.getServerLogger();
   private Logger serialLogger = Log4JLogger.getSerialLogger();
   private BlockingQueue<Character> transmitQueue;
   private OutputStream out;
   
   /**
    * Set by the transmitter thread after each written batch; SerialPortIO reports it as the time
    * the device was last spoken to.
    */
   Date lastspokento = new Date();
   
   AsyncTransmitter(OutputStream out, String thread_name) throws UnsupportedEncodingException
   {
      super(thread_name);
      transmitQueue = new LinkedBlockingQueue<Character>();
      this.out = out;
      // The queue and stream are assigned before start(), so run() sees both from its first step.
      start();
   }
   
   public void waitForEmpty()
   {
      debugLogger.debug("Waiting for transmit queue to empty");
      // Polls every 20 ms. The queue is empty once run() has taken the characters, which can
      // happen before their write finishes. Once run() has ended, as after a write error, nothing
      // takes them, so the wait ends then too.
      while (transmitQueue.size() > 0 && isAlive()) {
         try { Thread.sleep(20); } catch (InterruptedException e) { }
      }
      debugLogger.debug("Transmit queue is now empty");
   }
   
   public void clear()
   {
      transmitQueue.clear();
   }
   
   public void close()
   {
      // An interrupt makes take() throw, so run() returns even while it is waiting for characters;
      // join() ensures it has ended before the stream is closed below.
      interrupt();
      try { join(); }
      catch (InterruptedException e) { }
      
      clear();
      
      if (out != null) {
         try {
            out.close();
         } catch (Throwable e) {
            //TODO Fail silently for now
         }
         out = null;
      }
   }
   
   @Override
   public void run()
   {
      List<Character> list = new ArrayList<Character>();
      
      String errMsg = "";
      String hexNumber = "";
      
      while (!interrupted() && out != null)
      {
         try
         {
            // take() blocks until a character arrives; drainTo then adds every other character
            // already queued, so one write carries everything enqueued so far.
            list.add(transmitQueue.take());
            transmitQueue.drainTo(list);
            byte[] data = new byte[list.size()];
            for (int i = 0; i < data.length; i++) {
               // Only the low 8 bits are sent. A negative byte from transmit(byte[]) arrives as a
               // char such as 0xFFFF, and the mask turns it back into 0xFF.
               data[i] = (byte)(list.get(i) & 0xFF);
               
               hexNumber = "";
               // errMsg ends up as the last two hex digits, zero-padded: '\r' is 0x0D, giving "D"
               // and then "0D"; a char of 0x1FF gives "1FF", cut to "FF".
               hexNumber = Integer.toHexString(list.get(i)).toUpperCase();
               
               if(hexNumber.length() < 2)             
                  errMsg += "0";
                errMsg += hexNumber;
                if (errMsg.length() > 2)
                  errMsg = errMsg.substring(errMsg.length() - 2);
                
                if(list.get(i) == '\r')
                {
                  serialLogger.info("TX: <CR> [ " + errMsg + " ]");
                }
                else if( list.get(i) == 0x06 )
                {
                  serialLogger.info("TX: <ACK> [ " + errMsg + " ]");
                }
                else
                {
                  serialLogger.info("TX: " + list.get(i) + " [ " + errMsg + " ]");
                }
                errMsg = "";
             }
             if (out != null) {
               out.write(data);
               waitShort();
                  
               lastspokento = new Date();
           }
           out.flush();
           
           //Clear the buffer
           list.clear();
         }
         catch (InterruptedException e) {
            debugLogger.warn("\t\tTX: Transmitter interrupted");
            return;
         }
         catch (IOException e) {
            // On a write error the loop stops and the thread ends with the rest of the queue
            // unsent; waitForEmpty then returns because the thread is no longer alive.
            debugLogger.warn(String.format(Locale.ENGLISH, "\t\tTX: Transmit error: %s", e.getMessage()));
            break;
         }
      }
      
      debugLogger.warn("\t\tTX: Transmitter no longer running");
   }
   
  public void transmit(String str) throws InterruptedException
   {
      if (str != null)
      {
         debugLogger.debug("\t\tTX: " + str);
         for (int i = 0; i < str.length(); i++)
         {
            // The queue has no bound, so offer succeeds without waiting; an empty string queues
            // nothing.
            transmitQueue.offer(str.charAt(i));
         }
         
      } else throw new NullPointerException("Null str");
      
   }
   
   public void transmit(byte[] bytes) throws InterruptedException
   {
      for (int i = 0; i < bytes.length; i++)
      {
         debugLogger.debug("\t\tTX: " + String.format("0x%s ", Integer.toHexString((char) bytes[i]).toUpperCase()));
         transmitQueue.offer((char) bytes[i]);
      }
   }
   
   public void transmit(char[] cbuf) throws InterruptedException
   {
      for (int i = 0; i < cbuf.length; i++)
      {
         debugLogger.debug("\t\tTX: " + String.format("0x%s ", Integer.toHexString(cbuf[i]).toUpperCase()));
         transmitQueue.offer(cbuf[i]);
      }
   }
   
   // Busy loop giving a short pause after each write
   private static void waitShort()
   {
      long x = 0, val = (long) 25000;
      
      for (long i = 0; i < val; i++)
      {
         x = x + i;
      }
   }

}
