package com.jalrivio.ruskin.update;

import com.jalrivio.ruskin.L2.common.Link;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.PhysicalL2;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

/**
 * Firmware updater for L2 loggers.
 * 
 */

public class L2FirmwareUpdater
{
  private Logger debugLogger = Log4JLogger.getClientLogger();

  /**
   * Sent as a single argument, e.g. "-wait 5", not as two separate arguments.
   */
  private static String WAIT = "-wait ";
  private static Integer waitTime = 5;

  /**
   * Instance of the RBRManager object
   */
  private RBRManager manager;

  /**
   * Instrument's transport
   */
  private ITransport transport;

  /**
   * Port number, indicates the specific instrument's transport
   */
  private Integer port;

  /**
   * Port name, indicates instrument's transport
   */
  private String comPort;

  /**
   * Full path to file to be used to update the firmware
   */
  private String filePath;

  /**
   * Standard output of the flash command
   */
  private String output;

  /**
   * Standard error of the flash command
   */
  private String error;

  /**
   * Path to the L2Flash exe file
   */
  private String flashEXEPath;

  /**
   * Path to the BSL430 dll file
   */
  private String BSL430DLLPath;

  public L2FirmwareUpdater(String comPort, String filePath)
  {
    // The digits after "COM" become the port, e.g. "COM12" gives 12. Anything else there throws
    // NumberFormatException.
    this.port = Integer.parseInt(comPort.substring(comPort.indexOf("COM") + 3));
    this.comPort = comPort;
    this.filePath = filePath;

    initialize();
  }

  /**
   * Without a COM port, flash() skips preparing the instrument and runs L2Flash directly.
   */
  public L2FirmwareUpdater(String filePath)
  {
    this.filePath = filePath;

    initialize();
  }

  /**
   * Locate the bundled L2Flash executable and BSL430 library.
   */
  public void initialize()
  {
    URL l2flashEntry;

    Bundle bundle = Activator.getDefault().getBundle();
    Path l2flashpath = new Path("/L2Flash/L2Flash.exe");
    Path bsl430path = new Path("/L2Flash/BSL430.dll");

    // Both files are looked up inside this bundle. toFileURL gives a file-system URL, so the paths
    // can be passed to an external process.
    l2flashEntry = FileLocator.find(bundle, l2flashpath, Collections.EMPTY_MAP);
    URL bsl430Entry = FileLocator.find(bundle, bsl430path, Collections.EMPTY_MAP);
    URL l2flashFileURL;
    URL bsl430FileURL;
    try
    {
      l2flashFileURL = FileLocator.toFileURL(l2flashEntry);
      bsl430FileURL = FileLocator.toFileURL(bsl430Entry);
      flashEXEPath = l2flashFileURL.getPath();
      BSL430DLLPath = bsl430FileURL.getPath();
    } catch (IOException e)
    {
      // On failure only a log entry is made, and the paths keep their previous values.
      this.debugLogger.info("Can't find the file ");
    }

  }

  /**
   * Try flashing an L2 instrument.
   * 
   * @return True if success, false otherwise
   * @throws InterruptedException
   * @throws IOException
   */
  public Boolean flash() throws InterruptedException, IOException
  {
    if (null == flashEXEPath)
    {
      debugLogger.error("Error: L2Flash executable could not be located");
      throw new IOException("L2Flash executable could not be located");
    }

    this.manager = RBRManager.getInstance();
    List<ITransport> transportList = new ArrayList<ITransport>();
    IProtocol instrument = null;

    // The instrument is prepared only when a port was given and the manager knows the transport.
    if (null != this.port)
    {
      this.transport = manager.getTransportByName(this.comPort);

      if (null != this.transport)
      {
        // A blacklisted transport leaves instrument null, so the branch below builds a new
        // PhysicalL2 on it.
        if (!this.transport.isBlacklisted())
          instrument = this.transport.getInstrument();

        try
        {
          if (null != instrument)
          {
            if (!(instrument instanceof PhysicalL2))
            {
              debugLogger.error("Error: Instrument on " + this.comPort
                + " is not an L2 logger");
              throw new IOException("Instrument on " + this.comPort
                + " is not an L2 logger");
            }

            // Firmware is updated only over USB. Other links are rejected before anything is
            // changed on the instrument.
            if (!((PhysicalL2) instrument).getLink().equals(Link.USB))
            {
              debugLogger
                .error("Error: Firmware cannot be updated via a "
                  + ((PhysicalL2) instrument).getLink().name()
                  + " connection. Please connect via USB then try again.");
              throw new IOException("Error: Firmware cannot be updated via a "
                + ((PhysicalL2) instrument).getLink().name()
                + " connection. Please connect via USB then try again.");
            }

            // Logging is turned off before the switch to BSL mode.
            if (((PhysicalL2) instrument).isLoggingEnabled())
              ((PhysicalL2) instrument).setLoggingEnabled(false);

            ((PhysicalL2) instrument)
              .enterBSLMode(((PhysicalL2) instrument).getFirmwareVersion());
            ((PhysicalL2) instrument).shutdown();

            // Wait for the device to exit.
            Thread.sleep(4000);
          } else
          {
            PhysicalL2 l2 = new PhysicalL2(this.transport);

            // A false isConnected covers both a non-L2 device and an empty port.
            if (!l2.isConnected())
            {
              debugLogger
                .error("Error: Either the instrument on "
                  + this.comPort
                  + " is not an L2 logger, or there is no logger on "
                  + this.comPort);
              throw new IOException("Either the instrument on "
                + this.comPort
                + " is not an L2 logger, or there is no logger on "
                + this.comPort);
            }

            if (!l2.getLink().equals(Link.USB))
            {
              debugLogger.error("Error: Firmware cannot be updated via a "
                + l2.getLink().name()
                + " connection. Please connect via USB then try again.");
              throw new IOException("Error: Firmware cannot be updated via a "
                + l2.getLink().name()
                + " connection. Please connect via USB then try again.");
            }

            // This path turns logging off unconditionally and has no 4-second wait. Only the
            // shared 1-second wait below follows.
            l2.setLoggingEnabled(false);
            l2.enterBSLMode(l2.getFirmwareVersion());
            l2.shutdown();
          }

        } catch (InstrCommException e)
        {
          // Only the message is kept, so callers see a single IOException type.
          debugLogger.error(e.getMessage());
          throw new IOException(e.getMessage());
        }

        // Wait for the device to re-enumerate.
        Thread.sleep(1000);
      }
    }

    // Now we can flash.
    this.output = null;
    // Cleared first so that values from an earlier run are not reported if the command throws.
    this.error = null;

    List<String> command = new ArrayList<String>();
    command.add(flashEXEPath);
    command.add(this.filePath);
    command.add(WAIT + waitTime.toString());

    this.debugLogger
      .info("Trying to execute: " + command.toString());

    executeCommand(command);

    // Any text on standard error counts as failure. The method then returns without the
    // re-enumeration wait or clearing the blacklist.
    if (this.error != null && this.error.length() > 0)
    {
      this.debugLogger.info(this.output);
      this.debugLogger.error("Error: " + this.error);
      return false;
    }

    this.debugLogger.info(this.output);

    // Wait a bit for the instrument to re-enumerate...
    Thread.sleep(5000);

    // This may wind up being made blacklisted (for example) if it's never
    // successfully handshaken with. In that case, we need to un-blacklist it
    // so that other users or the user themselves can get back in after the
    // update.
    if (null != this.transport && this.transport.isBlacklisted())
    {
      this.transport.removeFromBlacklist();
      this.transport.enable();
      this.transport.removeFromBlacklist();
    }

    return true;
  }

  /**
   * Execute the command.
   * 
   * @param commandList
   * @throws InterruptedException
   * @throws IOException
   */

  private void executeCommand(List<String> commandList)
    throws InterruptedException, IOException
  {
    SystemCommandExecutor cmd = new SystemCommandExecutor(commandList);

    cmd.executeCommand();

    this.output = cmd.getStandardOutputFromCommand().toString();
    this.error = cmd.getStandardErrorFromCommand().toString();
  }

  /**
   * @return the output
   */
  public String getOutput()
  {
    return this.output;
  }

  /**
   * @return the error
   */
  public String getError()
  {
    return this.error;
  }

}
