package com.jalrivio.ruskin.common;

import com.jalrivio.ruskin.common.l10n.Messages;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.net.TelnetAppender;
import org.eclipse.core.runtime.Assert;

/**
 * Hands out lazily built, shared log4j loggers. Each file name must be set through its setter
 * before the matching getter is first called. Debug, client and server loggers all write to
 * logFile, with one appender each, and are told apart by the first letter of each line.
 */
public class Log4JLogger {
    private static Logger debugLogger;
    private static Logger clientLogger;
    private static Logger serverLogger;
    private static Logger serialLogger;
    private static Logger instrumentLogger;
    private static Logger bootLoaderLogger;
	private static Logger factoryLogger;

    // StreamingLoggerLayout will be used for incoming data file and
    // outgoing data stream file to extract data only
    private static final Layout streamingLoggerLayout = new PatternLayout("%m%n");

    // we use a different pattern layout for each Logger type
    public static final Layout debugLayout = new PatternLayout("D %-5p %d{dd/MM HH:mm:ss.SSS}[%-20.20t] %-30.30C{1}:%L %m%n");
    public static final Layout clientLayout = new PatternLayout("C %-5p %d{dd/MM HH:mm:ss.SSS}[%-20.20t] %-30.30C{1}:%L %m%n");

    // server has extra space - if we print log of server its easier to see being the
    // first D/C/S that the logger type
    public static final Layout serverLayout = new PatternLayout(" S%-5p %d{dd/MM HH:mm:ss.SSS}[%-20.20t] %-30.30C{1}:%L %m%n");
    private static final Layout serialLayout = new PatternLayout("%d{dd/MM HH:mm:ss.SSS}[%-20t] %m%n");
    private static final Layout instrumentLayout = new PatternLayout("%m%n");
    private static RollingFileAppender debuglogFileAppender;
    private static RollingFileAppender clientlogFileAppender;
    private static RollingFileAppender serverlogFileAppender;
    private static RollingFileAppender seriallogFileAppender;
    private static RollingFileAppender instrumentlogFileAppender;
    private static RollingFileAppender bootLoaderlogFileAppender;
    private static RollingFileAppender factorylogFileAppender;
    private static TelnetAppender seriallogTelnetAppender;

    // array saves all streaming loggers, which will be used to log incoming
    // data file and outgoing data stream file
    private static ArrayList<Logger> streamingLoggers = new ArrayList<Logger>();

    // array saves all streaming appenders, which will be used for
    // outgoing data stream file only
    private static ArrayList<TelnetAppender> streamingAppenders = new ArrayList<TelnetAppender>();
    /**
     * Suffix that gives each streaming logger its own name. log4j returns the same Logger for a
     * repeated name, so without it the appenders would pile onto one logger.
     */
    private static Integer index = 0;
    /**
     * Size cap for the rolling appenders. With a backup index of 0, log4j truncates the file at
     * the cap instead of keeping an older copy.
     */
    private static String logsize = "1MB";
    private static String logFile;
    private static String serialLogFile;
    private static Integer serialPort;
    private static String instrumentLogFile;
    private static String bootLogFile;
	private static String factoryLogFile;

	/**
	 * The first call builds and attaches the appender; later calls return the same logger. An
	 * unset logFile fails the assertion.
	 */
	public static Logger getClientLogger() {
		if (clientLogger == null){
			clientLogger = Logger.getLogger("ruskin.client");
			Assert.isNotNull(logFile, "Log file is not specified.");
			try {
				clientlogFileAppender = new RollingFileAppender(clientLayout, logFile);
				if (clientlogFileAppender != null) {
					clientLogger.addAppender(clientlogFileAppender);
				}
			} catch (IOException e) {
				Activator.getDefault().logException(e);
			}
			clientlogFileAppender.setMaxFileSize(logsize);
			clientlogFileAppender.setMaxBackupIndex(0);
		}
		return clientLogger;
	}

	public static Logger getDebugLogger() {
		if (debugLogger == null){
			debugLogger = Logger.getLogger("ruskin.common");
			Assert.isNotNull(logFile, "Log file is not specified.");
			try {
				debuglogFileAppender = new RollingFileAppender(debugLayout, logFile);
				if (debuglogFileAppender != null) {
					debugLogger.addAppender(debuglogFileAppender);
				}
			} catch (IOException e) {
				Activator.getDefault().logException(e);
			}
			debuglogFileAppender.setMaxFileSize(logsize);
			debuglogFileAppender.setMaxBackupIndex(0);
		}
		return debugLogger;
	}

	public static Logger getServerLogger(){
		if (serverLogger == null){
			serverLogger = Logger.getLogger("ruskin.server");
			Assert.isNotNull(logFile, "Log file is not specified.");
			try {
				serverlogFileAppender = new RollingFileAppender(serverLayout, logFile);
				if (serverlogFileAppender != null) {
					serverLogger.addAppender(serverlogFileAppender);
				}
			} catch (IOException e) {
				Activator.getDefault().logException(e);
			}
			serverlogFileAppender.setMaxFileSize(logsize);
			serverlogFileAppender.setMaxBackupIndex(0);
		}
		return serverLogger;
	}

	public static Logger getBootLoaderLogger() {
		if (bootLoaderLogger == null) {
			bootLoaderLogger = Logger.getLogger("bootloader.client");
			Assert.isNotNull(bootLogFile, "Bootloader log file is not specified.");
			try {
				// Uses the debug layout but writes to its own bootloader file.
				bootLoaderlogFileAppender = new RollingFileAppender(debugLayout, bootLogFile);
				bootLoaderlogFileAppender.setMaxFileSize(logsize);
				bootLoaderlogFileAppender.setMaxBackupIndex(0);
				bootLoaderLogger.addAppender(bootLoaderlogFileAppender);
			} catch (IOException e) {
				Activator.getDefault().logException(e);
			}
		}
		return bootLoaderLogger;
	}

	public static void setBootLoaderLogFileName(String bootLogFile) {
		Log4JLogger.bootLogFile = bootLogFile;
	}

	public static Logger getFactoryLogger() {
		if (factoryLogger == null) {
			factoryLogger = Logger.getLogger("factory.client");
			Assert.isNotNull(factoryLogFile, "FactoryLogFile file is not specified.");
			try {
				factorylogFileAppender = new RollingFileAppender(debugLayout, factoryLogFile);
				factorylogFileAppender.setMaxFileSize(logsize);
				factorylogFileAppender.setMaxBackupIndex(0);
				factoryLogger.addAppender(factorylogFileAppender);
			} catch (IOException e) {
				Activator.getDefault().logException(e);
				e.printStackTrace();
			}
		}
		return factoryLogger;
	}

	public static void setFactoryLogFileName(String factoryLogFile) {
		Log4JLogger.factoryLogFile = factoryLogFile;
	}

	public static Logger getSerialLogger() {
		if (serialLogger == null){
			serialLogger = Logger.getLogger("ruskin.serial");
			Assert.isNotNull(serialLogFile, "SerialLogFile file is not specified.");
			try {
				seriallogFileAppender = new RollingFileAppender(serialLayout, serialLogFile);
				seriallogFileAppender.setMaxFileSize(logsize);
				seriallogFileAppender.setMaxBackupIndex(0);
				serialLogger.addAppender(seriallogFileAppender);
				// A null port means file-only logging. Otherwise every line is also served over
				// telnet on that port with the same layout.
				if (serialPort != null){
					seriallogTelnetAppender = new TelnetAppender();
					seriallogTelnetAppender.setLayout(serialLayout);
					seriallogTelnetAppender.setPort(serialPort);
					seriallogTelnetAppender.activateOptions();
					serialLogger.addAppender(seriallogTelnetAppender);
				}
			} catch (IOException e) {
				Activator.getDefault().logException(e);
			}
		}
		return serialLogger;
	}

	public static void setSerialPortLogFileNameAndTelnetPort(String serialLogFile, Integer serialPort) {
		Log4JLogger.serialLogFile = serialLogFile;
		Log4JLogger.serialPort = serialPort;
	}

	/**
	 * This logger keeps track of the commands sent to the instrument during application execution.
	 * If the existing log file was last modified in an earlier month, it is first renamed with
	 * that year and month, and a new log file is started.
	 * @return the instrument logger
	 */
	public static Logger getInstrumentLogger() {
		// No maximum size is set here, so this appender keeps log4j's default limit rather than
		// logsize. Rotation is by month, through the rename below.
		if (instrumentLogger == null) {
			instrumentLogger = Logger.getLogger("ruskin.instrument");
			Assert.isNotNull(instrumentLogFile);
			File file = new File(instrumentLogFile);
			// The rename has to happen before the appender opens the file, because the appender
			// appends to whatever file already exists.
			if (file.exists()) {
				renamePreviousLogFileName(file);
			}

			try {
				instrumentlogFileAppender = new RollingFileAppender(instrumentLayout, instrumentLogFile);
				instrumentlogFileAppender.setMaxBackupIndex(0);
			} catch (IOException e) {
				Activator.getDefault().logException(e);
			}
			instrumentLogger.addAppender(instrumentlogFileAppender);
		}
		return instrumentLogger;
	}

	public static void setlogFileForInstrument(String instrumentLogFile) {
		Log4JLogger.instrumentLogFile = instrumentLogFile;
	}

	/**
	 * Renames the file to ruskin_instrument_<year>_<MM>.log in the same directory, whatever its
	 * original name. Year and month are both compared, so the same month of another year also
	 * triggers the rename.
	 */
	private static void renamePreviousLogFileName(File file) {
		Long lastModified = file.lastModified();
		int lastModifiedYear = getTime(lastModified, "yyyy");
		int lastModifiedMonth = getTime(lastModified, "MM");

		Calendar calendar = Calendar.getInstance();
		int currentYear = getTime(calendar.getTimeInMillis(), "yyyy");
		int currentMonth = getTime(calendar.getTimeInMillis(), "MM");

		if (lastModifiedYear != currentYear || lastModifiedMonth != currentMonth) {
			String monthString = lastModifiedMonth + "";
			// parseInt drops the leading zero of "MM", so month 3 must be padded back to "03".
			if (lastModifiedMonth < 10) {
				monthString = "0" + lastModifiedMonth;
			}
			file.renameTo(new File(file.getParent() + File.separator + "ruskin_instrument" + "_" + lastModifiedYear + "_" + monthString + ".log"));
		}
	}

	/**
	 * Formats in the default time zone and returns the digits as an int, for example "MM" gives 1
	 * to 12.
	 */
	private static int getTime(long timeMillis, String pattern) {
		SimpleDateFormat timeFormat = new SimpleDateFormat(pattern);
		return Integer.parseInt(timeFormat.format(new Date(timeMillis)));
	}

	/**
	 * This method is used to get a Logger for streaming data to the incoming data and
	 * outgoing data stream sockets. It creates a TelnetAppender for this logger to handle
	 * logging data to the socket specified by the parameter port.
	 *
	 * @param port to stream data sent from instrument to socket using telnet
	 * @return Logger for this stream connection
	 * @throws IOException if the port is out of range or cannot be opened
	 */
    public static Logger getStreamingLogger(final Integer port) throws IOException {
    	// Rejects ports outside the TCP range before any socket is touched.
    	if ((port < 1) || (port > 65535)) {
    		throw new IOException(Messages.Log4JLogger_OUTGOING_DATA_PORT_ERROR);
    	}

        // make sure the port can be opened before handing it to the appender
        ServerSocket probe = new ServerSocket(port);
        probe.setSoTimeout(1);
        // The probe socket is closed again to free the port for the TelnetAppender. A busy port
        // throws BindException, an IOException, before any logger is registered.
        probe.close();

        // For example, the third call creates "ruskin.stream2".
        Logger logger = Logger.getLogger("ruskin.stream" + index);

        streamingLoggers.add(logger);

        TelnetAppender telnetAppender = new TelnetAppender();
        streamingAppenders.add(telnetAppender);

        telnetAppender.setLayout(streamingLoggerLayout);
        telnetAppender.setPort(port);
        // This starts the telnet server listening on the port.
        telnetAppender.activateOptions();

        logger.addAppender(telnetAppender);

        // Incremented only after a successful setup, so a rejected port does not use up a name.
        index++;

		return logger;
	}

    /**
     * Finds the streaming logger whose telnet appender listens on the port, then detaches and
     * closes that appender and drops the logger from the list. An unknown port changes nothing.
     */
    public static void closeStreamingLogger(final Integer port) {
    	Boolean found = false;

        for (int i = 0; i < streamingLoggers.size(); i++) {
        	Enumeration appenders = streamingLoggers.get(i).getAllAppenders();

        	while (appenders.hasMoreElements()) {
        		Object appender = appenders.nextElement();

        		if (appender instanceof TelnetAppender) {
        			if (((TelnetAppender) appender).getPort() == port) {
        				streamingLoggers.get(i).removeAppender((TelnetAppender) appender);
        				((TelnetAppender) appender).close();
        				streamingLoggers.remove(i);
        				found = true;
        				break;
        			}
        		}

        		if (found) {
        			break;
        		}
        	}
        }
    }

	/**
	 * Shared by the debug, client and server loggers. It must be called before any of their
	 * getters runs.
	 */
	public static void setlogFileName(String logFile) {
		Log4JLogger.logFile = logFile;
	}

}
