/*
 * Drives one RXTX serial port for command-and-response traffic with a device. The constructor
 * opens the port at 19200 baud, 8 data bits, 1 stop bit, no parity and no flow control, then hands
 * its output stream to an AsyncTransmitter thread and its input stream to an AsyncReceiver. Every
 * transmit and read takes one fair lock, so calls from different threads run one at a time, and
 * the longest-waiting thread goes next. The send-and-receive methods repeat a transmit followed by
 * a read, stretching the timeout by a per-baud multiplier from MLMBaudrates and adding the RF
 * latency.
 */
package com.jalrivio.ruskin.server.portio;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.MLMBaudrates;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.RS232Transport;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class SerialPortIO implements IPortIO
{
   private Logger debugLogger = Log4JLogger.getServerLogger();
   
   SerialPort serialport;
   
   private CommPortIdentifier commPortIdentifier;
   
   private AsyncReceiver asyncReceiver;
   protected AsyncTransmitter asyncTransmitter;
   private ITransport transport;
   /**
    * Held multiplied by 1000 (see initRFLatency and setRFLatency) and added to each
    * send-and-receive timeout.
    */
   private int rfLatency;
   
   /**
    * Each transmit and read takes this lock on its own, not for a whole send-and-receive exchange,
    * so another thread's call can come between a request and its read.
    */
   private ReentrantLock serialPortAccessLock = new ReentrantLock(true);

   public SerialPortIO(RS232Transport transport) throws IOException
   {
      this.transport = transport;
      // Looked up from RBRManager by the transport's name before the port is opened.
      rfLatency = initRFLatency();
      commPortIdentifier = transport.getCommPortIdentifier();
      
      try {
         // Waits up to 100 ms for the port if another owner holds it.
         serialport = (SerialPort) commPortIdentifier.open(
               "RuskinServer", 100);
         
         serialport.setSerialPortParams(19200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
         serialport.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
         serialport.enableReceiveTimeout(500);
         serialport.disableReceiveFraming();
         
         debugLogger.debug("Port opened: " + serialport.getName());
        }
        catch (PortInUseException e) {
           // Each failure closes whatever was opened and rethrows an IOException that carries the
           // original cause; a port already in use is logged only at trace level.
           try { if (serialport != null) serialport.close(); } catch (Throwable e1) { }
           IOException ex = new IOException(String.format("Serial device [" + commPortIdentifier.getName() + "] is already in use"));
           ex.initCause(e);
           debugLogger.trace(ex.getMessage());
           
           throw ex;
        }
        catch (UnsupportedCommOperationException e) {
           try { serialport.close(); } catch (Throwable e1) { }
           IOException ex = new IOException(String.format("Serial device does not support requested parameters: %s", commPortIdentifier));
           ex.initCause(e);
           debugLogger.error(ex.getMessage());
           
           throw ex;
        }
        catch (Throwable e)
        {
           // serialport can still be null here if open() itself failed; the inner catch absorbs
           // the error from closing it, so the IOException below is still thrown.
           try { serialport.close(); } catch (Throwable e1) { }
           IOException ex = new IOException(String.format("Unknown error while opening/initializing serial device: %s ", commPortIdentifier));
           ex.initCause(e);
           debugLogger.error(ex.getMessage());
           
           throw ex;
        }
      
        // The workers receive the streams only after the port is fully configured; both threads
        // are named after the port.
        asyncTransmitter = new AsyncTransmitter(serialport.getOutputStream(), commPortIdentifier.getName());
        asyncReceiver = new AsyncReceiver(serialport.getInputStream(), commPortIdentifier.getName());
   }
   
   @Override
   public void close()
   {
      // The receiver is stopped before the transmitter. Nulling each field turns later transmit
      // calls into no-ops and makes reads and the last-spoken/heard getters return null.
      if (asyncReceiver != null) {
         synchronized (asyncReceiver) {
            asyncReceiver.close();
         }
         asyncReceiver = null;
      }
      if (asyncTransmitter != null) {
         synchronized (asyncTransmitter) {
            asyncTransmitter.close();
         }
         asyncTransmitter = null;
      }
      
      if (serialport != null) {
         // Close the port on a separate thread and wait for it
         ClosePortThread ct = new ClosePortThread();
         ct.start();
         
         try { ct.join(); } catch (InterruptedException e) {
            debugLogger.error(e.getMessage());
         }
         
         serialport = null;
      }
   }
   
   private class ClosePortThread extends Thread
   {
      @Override
      public void run()
      {
         synchronized (serialport)
         {
            serialport.removeEventListener();
            try { serialport.close(); } catch (Exception e) {
               debugLogger.error(e.getMessage());
            }
         }
      }
      
   }
   
   @Override
   public void transmit(String str)
   {
      if (str == null) throw new NullPointerException("Null str");
      
      serialPortAccessLock.lock();
      try {
         // Only queues the characters under the lock; they reach the port later, on the
         // transmitter thread.
         if (asyncTransmitter != null)
            asyncTransmitter.transmit(str);
      }
      catch (InterruptedException e)
      {
         System.err.println("Transmit interrupted");
         Thread.currentThread().interrupt();
      }
      finally
      {
         serialPortAccessLock.unlock();
      }
   }
   
   @Override
   public void transmit(byte[] bytes)
   {
      serialPortAccessLock.lock();
      try {
         if (asyncTransmitter != null)
            asyncTransmitter.transmit(bytes);
      }
      catch (InterruptedException e)
      {
         System.err.println("Transmit interrupted");
         Thread.currentThread().interrupt();
      }
      finally
      {
         serialPortAccessLock.unlock();
      }
   }
   
   @Override
   public void transmit(char[] cbuf)
   {
      serialPortAccessLock.lock();
      try {
         if (asyncTransmitter != null)
            asyncTransmitter.transmit(cbuf);
      }
      catch (InterruptedException e)
      {
         System.err.println("Transmit interrupted");
         Thread.currentThread().interrupt();
      }
      finally
      {
         serialPortAccessLock.unlock();
      }
   }
   
   private String receiveString(long maxMillisToWait)
   {
      serialPortAccessLock.lock();
      try {
         if (asyncReceiver == null) return null;
         return asyncReceiver.receiveString(maxMillisToWait);
      }
      finally
      {
         serialPortAccessLock.unlock();
      }
   }
   
   /**
    * sendAndReceiveFixedLength resolves to this overload because it passes sz as an Integer.
    */
   public String readFixedLength(Integer sz, int timeout)
   {
      serialPortAccessLock.lock();
      try {
         if (asyncReceiver == null) return null;
         return asyncReceiver.readFixedLength(sz, timeout);
      }
      finally
      {
         serialPortAccessLock.unlock();
      }
   }
   
   public char[] readFixedLengthCharArray(Integer sz, int timeout)
   {
      serialPortAccessLock.lock();
      try {
         if (asyncReceiver == null) return null;
         return asyncReceiver.readFixedLengthCharArray(sz, timeout);
      }
      finally
      {
         serialPortAccessLock.unlock();
      }
   }
   
   public String readFixedLength(int sz, int timeout, boolean isBinary)
   {
      serialPortAccessLock.lock();
      try {
         if (asyncReceiver == null) return null;
         return asyncReceiver.readFixedLength(sz, timeout, isBinary);
      }
      finally
      {
         serialPortAccessLock.unlock();
      }
   }

   public char[] readFixedLengthCharArray(int sz, int timeout, boolean isBinary)
   {
      serialPortAccessLock.lock();
      try {
         if (asyncReceiver == null) return null;
         return asyncReceiver.readFixedLengthCharArray(sz, timeout, isBinary);
      }
      finally
      {
         serialPortAccessLock.unlock();
      }
   }

   /**
    * The timeout is multiplied by the multiplier for the current baud, or by 1 if no MLMBaudrates
    * entry matches; sendAndReceiveRegExp passes in a value it has already scaled the same way.
    */
   public String readRegExp(String regExp, int timeout)
   {
      serialPortAccessLock.lock();
      Integer rtm = 1;
      try {
         if (asyncReceiver == null) return null;
         for(MLMBaudrates mb:MLMBaudrates.values())
         {
            if(mb.getBaud().equals(getBaud()))
            {
               rtm = mb.getResponseTimeMultiplier();
               break;
            }
         }
         return asyncReceiver.readRegExp(regExp, timeout * rtm);
      }
      finally
      {
         serialPortAccessLock.unlock();
      }
   }
   
   public String[] readRegExps(String regExp, int timeout)
   {
      serialPortAccessLock.lock();
      try {
         if (asyncReceiver == null) return null;
         return asyncReceiver.readRegExps(regExp, timeout);
      }
      finally
      {
         serialPortAccessLock.unlock();
      }
   }
   
   /**
    * Not under the lock; waits until the transmitter thread has taken every queued character, and
    * returns at once after close().
    */
   public void drainTransmitter()
   {
      if (asyncTransmitter == null) return;
      asyncTransmitter.waitForEmpty();
   }
   
   /**
    * Drops characters the transmitter thread has not yet taken; a batch it already holds is still
    * written.
    */
   public void purgeTransmitter()
   {
      if (asyncTransmitter == null) return;
      asyncTransmitter.clear();
   }
   
   public void purgeReceiver()
   {
      if (asyncReceiver == null) return;
      asyncReceiver.clear();
   }
   
   //Overload of sendAndReceive related methods
   public String sendAndReceiveFixedLength(String s, Integer timeout, Integer sz, Integer attempts)
   {
      String response = null;
      Integer timeoutMultiplier = 1;
      
      // Picks the response-time multiplier whose baud equals the port's current rate; with no
      // match it stays 1.
      for(MLMBaudrates mb:MLMBaudrates.values())
      {
         if(mb.getBaud().equals(getBaud()))
         {
            timeoutMultiplier = mb.getResponseTimeMultiplier();
            break;
         }
      }
      
      // Retries while there is no reply or the reply is "Busy", up to attempts times. With
      // attempts of 0, nothing is sent and null is returned, and a "Busy" reply on the last
      // attempt is returned as is. Example: timeout 500, a multiplier of 4 and an RF latency of 2
      // (held as 2000) give a read timeout of 500 * 4 + 2000 = 4000.
      for (int i = 0; ((i < attempts) && ((response == null) || (response.equals("Busy")))); i++) {
         transmit(s);
         response = readFixedLength(sz, (timeout*timeoutMultiplier) + rfLatency);
      }
      return response;
      
   }
   
   private int initRFLatency(){
      String portSerial = transport.getName();
      int latency = RBRManager.getInstance().getRFLatency(portSerial);
      return latency * 1000;
   }
   
   public String sendAndReceiveFixedLength(byte[] s, Integer timeout, Integer sz, Integer attempts)
   {
      String response = null;
      Integer timeoutMultiplier = 1;
      
      for(MLMBaudrates mb:MLMBaudrates.values())
      {
         if(mb.getBaud().equals(getBaud()))
         {
            timeoutMultiplier = mb.getResponseTimeMultiplier();
            break;
         }
      }
      
      for (int i = 0; ((i < attempts) && ((response == null) || (response.equals("Busy")))); i++) {
         transmit(s);
         response = readFixedLength(sz, (timeout * timeoutMultiplier) + rfLatency);
      }
      return response;
      
   }
   
   public String sendAndReceiveRegExp(String s, Integer timeout, String re, Integer attempts)
   {
      String response = null;
      Integer timeoutMultiplier = 1;

      for(MLMBaudrates mb:MLMBaudrates.values())
      {
         if(mb.getBaud().equals(getBaud()))
         {
            timeoutMultiplier = mb.getResponseTimeMultiplier();
            break;
         }
      }
      
      
      // Also retries on an "unknown command" reply; the null test comes first, so equals is never
      // called on null.
      for (int i = 0; ((i < attempts) && ((response == null) || (response.equals("Busy")) || response.equals("unknown command"))); i++) {
         transmit(s);
         debugLogger.debug("just sent: " + s);
         response = readRegExp(re, (timeout * timeoutMultiplier) + rfLatency);
      }
      return response;
      
   }
   
   public Date getLastSpokenTo() {
      if (asyncTransmitter == null) return null;
      // Returns the transmitter's own Date object, which its thread replaces after every write.
      return asyncTransmitter.lastspokento;
   }
   
   public Date getLastHeardFrom() {
      if (asyncReceiver == null) return null;
      return asyncReceiver.lastheardfrom;
   }
   
   //Methods related to Baud only.
   public int getBaud()
   {
      return serialport.getBaudRate();
   }
   
   public void setBaud(int baud) throws UnsupportedCommOperationException
   {
      // Does nothing once the port is closed. Waiting first keeps queued characters from going out
      // at the new rate, though a batch the thread has already taken may still be mid-write.
      if (asyncTransmitter == null) return;
      
      //Wait for any transmit packets to be sent
      asyncTransmitter.waitForEmpty();
      serialport.setSerialPortParams(baud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
   }
   
   /**
    * Each value becomes lowercase hex of at least two digits followed by a space: {13, 255} gives
    * "0d ff ".
    */
   String formatASCII(int[] s)
   {
      StringBuffer sb = new StringBuffer();
      
      for(int i = 0; i < s.length; i++)
      {
         sb.append(String.format(Locale.ENGLISH, "%02x ", s[i]));
      }
      
      return sb.toString();
   }
   
   public String[] sendAndReceiveRegExps(String s, Integer timeout, String re, Integer attempts)
   {
      String[] response = null ;
      Integer timeoutMultiplier = 1;

      for(MLMBaudrates mb:MLMBaudrates.values())
      {
         if(mb.getBaud().equals(getBaud()))
         {
            timeoutMultiplier = mb.getResponseTimeMultiplier();
            break;
         }
      }
      
      
      // Unlike the single-match variants, this retries only on a null result, not on a "Busy"
      // reply.
      for (int i = 0; ((i < attempts) && (response == null)); i++) {
         transmit(s);
         debugLogger.debug("just sent: " + s);
         response = readRegExps(re, (timeout * timeoutMultiplier)  + rfLatency);
      }
      return response;
      
   }
   
   public void setRFLatency(int rfLatency) {
      // Multiplied by 1000, the same scaling the constructor applies to the value from RBRManager.
      this.rfLatency = rfLatency * 1000;      
   }
   
}
