package com.jalrivio.ruskin.rcp;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Perform Bonjour check and perform self heal if possible
 */
public class CheckBonjourOnStartup {
	/** Windows registry key location for Bonjour installation */ 
	private static String BONJOUR_LOCATION = "HKLM\\Software\\Apple Inc.\\Bonjour";
	/** Windows registry key location for Bonjour installation */
	private static String BONJOUR_LOCATION_WIN7 = "HKLM\\SOFTWARE\\Wow6432Node\\Apple Inc.\\Bonjour";
	/** Windows registry key */
	private static String BONJOUR_REGISTRY_KEY = "InstallDir";
    /** Name of the Bonjour java jar file */
	private static String DNSSDJAR = "dns_sd.jar";
    /** Copy of java ext dns_sd.jar succeeded */
    private static int COPY_SUCCESS = 0;
    /** Copy of java ext dns_sd.jar failed - unknown reason */
    private static int COPY_FAIL = 1;
    /** Copy of java ext dns_sd.jar failed - already exists in java ext */
    private static int COPY_FAIL_JREDNSJAR_EXISTS = 2;
    /** Copy of java ext dns_sd.jar failed - no copy of dns_sd.jar found */
    private static int COPY_FAIL_NO_DNSJAR = 3;
    /** Copy of java ext dns_sd.jar failed - The user opts not to have the file copied */
    private static int COPY_FAIL_USER_OPT_OUT = 4;
    
    /**
     * Determine if Bonjour has been correctly installed
     * @return {@link Boolean} representing outcome. true if Bonjour is installed correctly, otherwise false
     */
    public static boolean isBonjourCorrectlyInstalled() {
		try {
			// Loads a class from dns_sd.jar. Any Exception means not installed, while an Error
			// such as a linkage failure propagates to the caller.
			Class.forName("com.apple.dnssd.RegisterListener");
			return true;
		} catch (Exception e) {
			return false;
		}
	}


    /**
     * Updates the Bonjour installation on Windows
     * @return whether the refresh was successful or not
     */
	public static boolean updateBonjourInstallWindows() {
		
		// Tries four places in order: the 32-bit registry key, the Wow6432Node key,
		// %ProgramFiles%\Bonjour and %PROGRAMFILES(X86)%\Bonjour. Success, user opt-out and copy
		// failure stop the search; a jar already in the Java extensions directory, or no jar at
		// the location, moves on to the next place.
		String path = null;
		
        // Cross reference Windows registry to find Bonjour installation directory
        // Look in the key for 32-bit Windows
		path = readRegistry(BONJOUR_LOCATION, BONJOUR_REGISTRY_KEY);
		if(path !=null) {
		   int result = copyJar(path);
		   if(result  == COPY_SUCCESS) {
			   return true;
		   }
		   
		   if(result == COPY_FAIL_USER_OPT_OUT) {
			   return false;
		   }
		   
		   if(result == COPY_FAIL) {
			   return false;
		   }	
		   //else keep trying
		}

        // Look in the key for 64-bit Windows
		path = readRegistry(BONJOUR_LOCATION_WIN7, BONJOUR_REGISTRY_KEY);
		if(path !=null) {
			 int result = copyJar(path);
			   if(result  == COPY_SUCCESS) {
				   return true;
			   }
			   
			   if(result == COPY_FAIL_USER_OPT_OUT) {
				   return false;
			   }
			   
			   if(result == COPY_FAIL) {
				   return false;
			   }
		}
        
		//Unable to find the jar in the registry so try and extract it from the program files/Bonjour directory
		String installedLoc = getProgramFilesDirectory("%ProgramFiles%");
		if (installedLoc != null) {
			int result = copyJar(installedLoc) ;
			if(result  == COPY_SUCCESS) {
				   return true;
			}

			if(result == COPY_FAIL_USER_OPT_OUT) {
				   return false;
			}

			if(result == COPY_FAIL) {
				   return false;
			}
		}
        installedLoc = getProgramFilesDirectory("%PROGRAMFILES(X86)%");
		if (installedLoc != null) {
			int result = copyJar(installedLoc);
			if(result  == COPY_SUCCESS) {
				   return true;
			}

			if(result == COPY_FAIL_USER_OPT_OUT) {
				   return false;
			}

			if(result == COPY_FAIL) {
				   return false;
			}	
		}
		
		/* On some machines where Bonjour has correctly been installed the jdns_sd.dll is located in the directory 
		 * %WINDIR%\\<system directory>\\jdns_sd.dll.
		 * Determine if jdns_sd.dll exists in one of the typical directories and notify the user accordingly.
		 */
		Logger clientLogger = Log4JLogger.getClientLogger();
		
		// Reached only when no location produced a copy or a stopping result. The advice differs
		// depending on whether jdns_sd.dll is present in system32 or SysWOW64; the method returns
		// false either way.
		if  (checkjdnsFileExists("system32") || checkjdnsFileExists("SysWOW64")) { 
		    //Notify user we cannot start the Registry and suggest 2 possible fixes
			String fileSeparator = System.getProperty("file.separator");
			String javaHomeDir = System.getProperty("java.home");
			String javaExtDir = javaHomeDir + fileSeparator + "lib" + fileSeparator + "ext";	//java extensions directory
			
			clientLogger.error("Notified user: " + Messages.CheckBonjourOnStartup_Error_FixOption2_Description);
			// Must run on the UI thread: Display.getCurrent() is null on other threads.
			MessageDialog.openError(Display.getCurrent().getActiveShell(),
				Messages.CheckBonjourOnStartup_RuskinStartupFailure,
				Messages.CheckBonjourOnStartup_Error_FixOption2_Description + "\n\n" +
				Messages.CheckBonjourOnStartup_Error_FixOption2+ "\n" +
				Messages.CheckBonjourOnStartup_Error_FixOption2_copy + " "+ javaExtDir   + "\n\n" +
                Messages.CheckBonjourOnStartup_contactRBR);

			
		} else {
				//Notify user we cannot start the Registry and suggest a possible fix
				clientLogger.error("Notified user: " + Messages.CheckBonjourOnStartup_Error_FixOption1);
				MessageDialog.openError(
					Display.getCurrent().getActiveShell(),
					Messages.CheckBonjourOnStartup_RuskinStartupFailure, 
					Messages.CheckBonjourOnStartup_Error_RuskinRequiresBonjour +"\n\n" +
					Messages.CheckBonjourOnStartup_Error_FixOption1+ "\n\n" +
                    Messages.CheckBonjourOnStartup_contactRBR);
		}
		return false;
	}	
	
	/**
	 * Copies jar to java extension library
	 * @param dnssdInstallDir The installation directory of dns_sd.jar
	 */
	private final static int copyJar(String dnssdInstallDir) {
		Logger clientLogger = Log4JLogger.getClientLogger();
		clientLogger.info("Attempt to copy " + DNSSDJAR + " from: " + dnssdInstallDir);
		// Strips line breaks carried over from command output so the path can be used as a file
		// name.
		dnssdInstallDir = dnssdInstallDir.replace("\r", "");
		dnssdInstallDir = dnssdInstallDir.replace("\n", "");

		String javaHomeDir = System.getProperty("java.home");
		String fileSeparator = System.getProperty("file.separator");
		String javaExtDir = javaHomeDir + fileSeparator + "lib" + fileSeparator + "ext";

		//Check if dns_sd.jar already exists in java extensions dir
		if (new File(javaExtDir + fileSeparator + DNSSDJAR).exists()) {
			clientLogger.error("dns_sd.jar exists in Java home. Bonjour will not load existing dns_sd.jar in Java home.");
			return COPY_FAIL_JREDNSJAR_EXISTS;
		}

		//Obtain reference to dns_sd.jar in BONJOUR_LOCATION
		File f = new File(dnssdInstallDir + DNSSDJAR);
		if (!f.exists()) {
			clientLogger.error("Unable to copy dns_sd.jar to Java home: Unable to locate dns_sd.jar.");
			return COPY_FAIL_NO_DNSJAR;
		}

		//copy file to java extensions dir
		if (MessageDialog.openQuestion(Display.getCurrent().getActiveShell(),
			Messages.CheckBonjourOnStartup_RuskinStartupFailure,
			Messages.CheckBonjourOnStartup_JavaHomeDirMissingFile + "\n\n" +
			Messages.CheckBonjourOnStartup_Cause+"\n\n" +
			Messages.CheckBonjourOnStartup_RuskinAction1 +"\n" +
			"     " + Messages.CheckBonjourOnStartup_from+" " +dnssdInstallDir+"\n" +
			"     " + Messages.CheckBonjourOnStartup_to+" " +javaExtDir+ "\n" +
			Messages.CheckBonjourOnStartup_RuskinAction2 + "\n\n" + 
			Messages.CheckBonjourOnStartup_proceed)) {
			File dest = new File(javaExtDir, DNSSDJAR);
			try {
				copyFile(f, dest);
			} catch (Exception e) {
				//Unable to copy the dns_sd.jar (e.g. lack of permissions)
				clientLogger.error("Unable to copy dns_sd.jar to Java home: " + e.getMessage());
				MessageDialog.openError(
					Display.getCurrent().getActiveShell(),
					Messages.CheckBonjourOnStartup_ErrorRuskinFixFailed, 
					Messages.CheckBonjourOnStartup_UnableToCopyJar +"\n" +
					Messages.CheckBonjourOnStartup_Error_FixOption2_Description + "\n\n" +
					Messages.CheckBonjourOnStartup_Error_FixOption2 +"\n"+
					Messages.CheckBonjourOnStartup_Error_FixOption2_copy + " " +javaExtDir + "\n\n" +
                    Messages.CheckBonjourOnStartup_contactRBR
					);
				// A failed copy stops the whole search, after the user has been shown the manual
				// steps.
				return COPY_FAIL;
			}			
		} else {
			clientLogger.info("Unable to copy dns_sd.jar to Java home: User selected No on confirmation dialog.");
			return COPY_FAIL_USER_OPT_OUT;
		}
		return COPY_SUCCESS;
	}


	/**
	 * Execute the command line to query the registry
	 * @param location the location in the registry to search
	 * @return {@link String} of the value if a value is found, otherwise null
	 */
	private final static String readRegistry(String location, String key) {
		try {
			//Run reg query, then read the result from stdout
			Process process = Runtime.getRuntime().exec("reg query \"" + location + "\" /v "+key);
			StreamReader reader = new StreamReader(process.getInputStream());

			// The reader drains stdout while the process runs so the process cannot block on a
			// full pipe; join ensures the whole output is collected before getResult.
			reader.start();
			process.waitFor();
			reader.join();

			String registryResult = reader.getResult();
			
			if(registryResult.contains("REG_SZ")) {
				String path = registryResult.substring(registryResult.indexOf("REG_SZ") + "REG_SZ".length()).trim();
				return path;
			}
			return null;
			
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Resolves the given environment variable and looks for a Bonjour subdirectory in it
	 * @return the Bonjour directory ending in a file separator, or null if it does not exist
	 */
	private final static String getProgramFilesDirectory(String key) {
		try{
		    // cmd expands the variable; if it is undefined, cmd echoes the text unchanged, the
		    // directory check fails and null is returned.
		    Process process = Runtime.getRuntime().exec("cmd /c echo "+key);
			String fileSeparator = System.getProperty("file.separator");
			String subfolderName = "Bonjour";
			String dirToCheck = null;
			StreamReader reader = new StreamReader(process.getInputStream());

			reader.start();
			process.waitFor();
			reader.join();

			String registryResult = reader.getResult();
			registryResult = registryResult.replace("\r", "");
			registryResult = registryResult.replace("\n", "");
			dirToCheck = registryResult+fileSeparator+subfolderName;
			
			Logger clientLogger = Log4JLogger.getClientLogger();
			if(!new File(dirToCheck).exists()) {
				clientLogger.error("Bonjour directory not contained in "+ key);
				return null;
			}
			
			return dirToCheck + fileSeparator;
			
		}catch(Exception e){
			return null;
		}
	}
	
	
	/**
	 * Execute the command line to find whether file jdns_sd.dll exists
	 * @return {@link Boolean} true if exists otherwise false
	 */
	private final static boolean checkjdnsFileExists(String systemDirectory) {

		Logger clientLogger = Log4JLogger.getClientLogger();
		
		try {
			String fileSeparator = System.getProperty("file.separator");
			//may return something like c:\winnt. Fetch the current systems environment variable
			Process process = Runtime.getRuntime().exec("cmd /c echo %WINDIR%");
			String fileName = "jdns_sd.dll";
			String dirToCheck = null;
			StreamReader reader = new StreamReader(process.getInputStream());

			reader.start();
			process.waitFor();
			reader.join();

			String registryResult = reader.getResult();
			registryResult = registryResult.replace("\r", "");
			registryResult = registryResult.replace("\n", "");
			dirToCheck = registryResult+fileSeparator+systemDirectory+fileSeparator+fileName;
			
			if(!new File(dirToCheck).exists()) {
				clientLogger.info(fileName + " not contained in :" + dirToCheck);
				return false;
			}
			
			return true;
				
		} catch (Exception e) {
			clientLogger.error(e.getMessage());
			return false;
		}
	}

	/**
	 * Helper class to read the result of cmd line operation
	 */
	private static class StreamReader extends Thread {
		private InputStream is;
		private StringWriter sw = new StringWriter();

		public StreamReader(InputStream is) {
			this.is = is;
		}

		/**
		 * Each byte is stored as one char; a read error ends the loop and keeps whatever was read
		 * so far.
		 */
		public void run() {
			try {
				int c;
				while ((c = is.read()) != -1)
					sw.write(c);
			}
			catch (IOException e) {
				//ignore
			}
		}

		public String getResult() {
			return sw.toString();
		}
	}

	/**
	 * Copy a file
	 * @param in source location
	 * @param out destination
	 * @throws IOException thrown if unable to copy between source and destination
	 */
	private static void copyFile(File in, File out) throws IOException {
		// The destination is created or truncated; copyJar only calls this after confirming the
		// file does not exist.
		try (FileInputStream fis = new FileInputStream(in); FileOutputStream fos = new FileOutputStream(out)) {
			fis.transferTo(fos);
		}
	}
}
