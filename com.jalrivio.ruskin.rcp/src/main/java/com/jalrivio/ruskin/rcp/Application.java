/*
 * Runs the application. start adjusts the DNS cache on old Java versions and points the log files
 * at the preference directory. When a TCAL option is set on Windows, it may run the Bonjour update
 * and exit. Otherwise it creates the proxy managers and runs the workbench on a new display,
 * turning the workbench return code into an exit code. stop shuts those managers down, along with
 * RBRManager and MediatorManager.
 */
package com.jalrivio.ruskin.rcp;

import com.jalrivio.ruskin.bridge.L1ProxyManager;
import com.jalrivio.ruskin.bridge.L2ProxyManager;
import com.jalrivio.ruskin.bridge.MLMProxyManager;
import com.jalrivio.ruskin.common.CommandLine;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.mediator.MediatorManager;
import com.jalrivio.ruskin.preferences.DebugPreferencePage;
import com.jalrivio.ruskin.server.common.RBRManager;

import java.io.File;
import java.security.Security;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * This class controls all aspects of the application's execution and is
 * referenced as the applications entry point in plugin.xml.
 */
public class Application implements IApplication
{
	/**
	 * The identifier of this application.
	 */
	public static final String PLUGIN_ID = "com.jalrivio.ruskin.rcp";

	private Logger debugLogger;
	/**
	 * Read once when the application object is constructed, so the UI plug-in's shared instance
	 * must already exist; every log directory in start comes from this store.
	 */
	IPreferenceStore store = com.jalrivio.ruskin.ui.Activator.getDefault().getPreferenceStore();
	
	@Override
	public Object start(IApplicationContext context) throws Exception
	{
		String javaVersion = System.getProperty("java.version");
		// Reads a "1.x.y" version string and compares characters by code point. "1.6.0_45" gives
		// '6' and '0', and a zero minor digit disables the cache only on 1.6. "1.6.1" keeps it.
		// Other version strings, such as "17" or "11.0.2", are treated as newer Java.
		boolean legacyVersion = javaVersion.startsWith("1.") && javaVersion.length() > 4;
		char major = legacyVersion ? javaVersion.charAt(2) : '9';
		char minor = legacyVersion ? javaVersion.charAt(4) : '0';
		// disable the DNS cache on older Java versions
		if (major < '6' || (major == '6' && minor < '1'))
		{
			// A TTL of zero stops Java from caching successful name lookups; "1.5.0" gives major
			// '5', below '6', so it also takes this branch.
			Security.setProperty("networkaddress.cache.ttl", "0");
		}

			String logLocation = store.getString("LOGFILE_DIRECTORY_KEY") + File.separator + "ruskin.log";
			Log4JLogger.setlogFileName(logLocation);
			if (logLocation != null){
				
				// The instrument and serial logs sit beside ruskin.log in the same preference
				// directory; the serial log gets a null telnet port.
				String instrumentLocation = store.getString("LOGFILE_DIRECTORY_KEY") + File.separator + "ruskin_instrument.log";
				Log4JLogger.setlogFileForInstrument(instrumentLocation);
				String serialPortLocation = store.getString("LOGFILE_DIRECTORY_KEY") + File.separator + "ruskin_serial.log";
				Log4JLogger.setSerialPortLogFileNameAndTelnetPort(serialPortLocation, null);// no telnet port
			}
			// The factory log does not use the preference; it is always written to the user's home
			// directory.
			String factoryLogfile = System.getProperty("user.home") + File.separator + "RBR_factory.log";
			Log4JLogger.setFactoryLogFileName(factoryLogfile);
			
			
			debugLogger = Log4JLogger.getClientLogger();
			debugLogger.info("*********** Ruskin startup ***************");
			debugLogger.info("logfile name = " + logLocation);
			debugLogger.info("Library path: " + System.getProperty("java.library.path"));
			DebugPreferencePage.setDebugLevel(store);
			// Because of short-circuit order, the Bonjour check runs only when one of the three
			// TCAL options is set; on Windows Platform.getOS gives "win32", which contains "win".
			if ((CommandLine.getSingleton().isSet(CommandLine.TCAL) || CommandLine.getSingleton().isSet(CommandLine.TCALFACTORY) || CommandLine.getSingleton().isSet(CommandLine.TCALSERVER)) && isBonjourIncorrectlyInstalled() && Platform.getOS().contains("win")) {
				// Both outcomes return before any display or workbench is created: true asks the
				// launcher to restart, false ends the run.
				if (CheckBonjourOnStartup.updateBonjourInstallWindows()) return EXIT_RESTART;
				return EXIT_OK;
			}
			
			// created tcp proxies
			L2ProxyManager l2ProxyManager = L2ProxyManager.getInstance();
			L1ProxyManager l1ProxyManager = L1ProxyManager.getInstance();
			MLMProxyManager mlmProxyManager = MLMProxyManager.getInstance();

			Display display = PlatformUI.createDisplay();
			try
			{
				if (display.isDisposed()) { return null; }
				
				ApplicationWorkbenchAdvisor advisor = new ApplicationWorkbenchAdvisor();

				int returnCode = PlatformUI.createAndRunWorkbench(display, advisor);
				if (returnCode == PlatformUI.RETURN_RESTART)
				{
					debugLogger.info("================ Ruskin restart ===============");
					return IApplication.EXIT_RESTART;
				}

				if (returnCode == PlatformUI.RETURN_UNSTARTABLE)
				{
					debugLogger.error("+++++++++++UNSTARTABLE++++++++++++");
				}
				else if (returnCode == PlatformUI.RETURN_EMERGENCY_CLOSE)
				{
					debugLogger.error("============EMERGENCY CLOSE==================");
				}
				else
				{
					debugLogger.info("returnCode: " + returnCode);
					debugLogger.info("==================== Ruskin exit =================");
				}
				// Unstartable and emergency close differ from a normal exit only in what is
				// logged; all three return EXIT_OK.
				return IApplication.EXIT_OK;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				debugLogger.info("==================== Ruskin dying ================");
				// An exception from the workbench run is printed and logged, and null is returned
				// in place of an exit code.
				return null;
			}
			finally
			{
				// Runs on every path out of try, including the early returns, so the display is
				// always disposed.
				if (display != null)
				{
					display.dispose();
				}
			}
	}

	/**
	 * Connections are shut down in the order RBR, level 2, level 1 and MLM, and only then does
	 * MediatorManager release window handles.
	 */
	public void stop()
	{
		// Shutdown local RBR connection.
		RBRManager.getInstance().shutdown();
		// Shutdown level 2 connections.
		L2ProxyManager.getInstance().shutdown();
		// Shutdown level 1 connections.
		L1ProxyManager.getInstance().shutdown();
		// Shutdown MLM connections.
		MLMProxyManager.getInstance().shutdown();

		// Clean up all window handles and other system resources.
		MediatorManager.getInstance().dispose();

		debugLogger.info("==================== Ruskin force stopped =============");
	}
	

	@SuppressWarnings("restriction")
	private boolean isBonjourIncorrectlyInstalled()
	{
        return (!CheckBonjourOnStartup.isBonjourCorrectlyInstalled());
	}

}
