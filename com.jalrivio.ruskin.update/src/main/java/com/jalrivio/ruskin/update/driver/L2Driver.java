/*
 * Installs a driver shipped under /L2driver inside the OSGi bundle. install() calls initialize()
 * to pick the 32- or 64-bit installer and resolve it and the .inf file to local file paths, then
 * builds a command line for executeCommand(). executeCommand() runs it, decodes the packed exit
 * code and throws IOException on failure. Paths, the chosen executable and the last run's output
 * and error text live in static fields shared by every caller, so getOutput() and getError()
 * reflect only the most recent run.
 */
package com.jalrivio.ruskin.update.driver;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.update.Activator;
import com.jalrivio.ruskin.update.SystemCommandExecutor;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

public class L2Driver {
	/**
	 * Set by initialize() and executeCommand() and kept between calls.
	 */
	private static String installExePath,cdcPath,output, error;
	private static Boolean is64Bit = false;
	private static String executable;

	public static void install() throws InterruptedException, IOException {
		final List<String> command = new ArrayList<String>();
		// Clearing this first lets the null check below detect that initialize() failed in this
		// call, instead of reusing a path from an earlier one.
		installExePath = null;
		initialize();
		final Logger cl = Log4JLogger.getClientLogger();
		if (installExePath == null || cdcPath == null) {
			throw new IOException("We could not find the driver to install");
		}
		cl.info("Trying to perform the driver installation.....");
		command.add(installExePath);
		// "/lm" is added only for the 32-bit installer; the 64-bit command is just the executable
		// and "/sw".
		if (!is64Bit) {
			command.add("/lm");
		}
		command.add("/sw");
		cl.error(command.toString());
		executeCommand(command);
		cl.info("Done installing");
	}
	private static void initialize() {
		final Logger cl = Log4JLogger.getClientLogger();
		
		// Windows defines ProgramFiles(x86) only on 64-bit systems, so its presence selects the
		// amd64 installer.
		is64Bit = System.getenv("ProgramFiles(x86)") != null;
		
		if (is64Bit) {
			executable = "dpinst-amd64.exe";
		} else {
			executable = "dpinst-x86.exe";
		}
		
		final Bundle bundle = Activator.getDefault().getBundle();
		final Path exePath = new Path("/L2driver/" + executable);
		final Path infPath = new Path("/L2driver/RBR_CDC.inf");
		final URL exe = FileLocator.find(bundle, exePath, Collections.EMPTY_MAP);
		final URL inf = FileLocator.find(bundle, infPath, Collections.EMPTY_MAP);
		// On failure this logs and returns early, leaving installExePath null so install() throws.
		try {
			installExePath = FileLocator.toFileURL(exe).getPath();
			cdcPath = FileLocator.toFileURL(inf).getPath();
		} catch (IOException e) {
			cl.error("Can't find the file ");
			return;
		}
		cl.info("Found the path to " + executable);
	}
	private static void executeCommand(final List<String> command) throws InterruptedException, IOException {
		final Logger cl = Log4JLogger.getClientLogger();
		final SystemCommandExecutor commandExecutor = new SystemCommandExecutor(command);
		final int returnCode = commandExecutor.executeCommand();
		// The exit code is split into three bytes, and bit 31 is the failure flag. For example,
		// 0x00010203 gives result1=1, result2=2 and result3=3.
		final int result1 = returnCode >> 16 & 0xFF;//bits 16-23
		final int result2 = returnCode >> 8 & 0xFF;//bits 8-15
		final int result3 = returnCode & 0xFF;//bits 0-7

		// Integer.MIN_VALUE is 0x80000000, so this tests bit 31; any negative return code counts
		// as failure.
		if ((returnCode & Integer.MIN_VALUE) != 0) {
			cl.error("Installation of logger driver failed");
			throw new IOException("Failed to install driver");
		}
		// Checked before result3, so a non-zero middle byte throws even when the low byte is also
		// set.
		if (result2 > 0) {
			cl.error("Logger driver copied but installation failed. Driver may already be installed or logger may not be connected");
			throw new IOException("Driver copied but failed to install. Driver may already be installed or logger may not be connected");
		}
		// A non-zero low byte only logs; execution still continues to the standard error check.
		if (result3 > 0) {
			cl.info("Installation of logger driver may have been successful");
		}
		output = commandExecutor.getStandardOutputFromCommand().toString();
		cl.info("OUTPUT: " + output);
		error = commandExecutor.getStandardErrorFromCommand().toString();
		cl.info("ERROR: " + error);
		// Any text on standard error fails the install even when the exit code passed; both fields
		// are stored first, so the getters reflect this run.
		if (error != null && error.length() > 0) {
			cl.error("ERROR: " + error);
			throw new IOException(error);
		}else{
			cl.info("YUP!! Successful installation of logger driver");
		}
	}
	/**
	 * Stays null until executeCommand() has got past the exit-code checks to the output capture.
	 */
	public static String getOutput() {
		return output;
	}
	public static String getError() {
		return error;
	}
}
