package com.jalrivio.ruskin.ui;

import com.jalrivio.ruskin.common.CommandLine;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.preferences.PreferenceConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class StatusReport {

	/**
	 * Text of the last collected status map, which is also the logged line.
	 */
	private static String description;
	/**
	 * Written by the UI-thread runnable and polled by the caller; once set, they keep their values
	 * across calls, so later calls pass the wait loop at once.
	 */
	static String screen;
	static Integer colorDepth, dpi;
	
	
	public static void createStatusReport(String publicIP)
	{
		Logger logger = Log4JLogger.getServerLogger();
		String localIP=null;

		HashMap<String, Object> statusInfo = new HashMap<String, Object>();
		
		//Determine OS
		String OS = Platform.getOS();
		String architecture = Platform.getOSArch();
		String language = Platform.getNL();
		Version version = Activator.getDefault().getBundle().getVersion();
		String jvm = System.getProperty("java.runtime.version");
		Integer processors = Runtime.getRuntime().availableProcessors();
		Long jvmtotalmem = Runtime.getRuntime().totalMemory();
		try {
			// If the local host cannot be resolved, the error is logged and LocalIP stays null.
			localIP =  InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			logger.error(e.getMessage());
		} catch (Exception e) {	
			logger.error(e.getMessage());
		}
		if(publicIP.equals("0.0.0.0")) {
			try {
				URL url = new URL(com.jalrivio.ruskin.data.Activator.getDefault().getPreferenceStore().getString(PreferenceConstants.PUBLIC_ADDRESS_URL));
				BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
				String s;
				try {
					s = br.readLine();
				} finally {
					br.close();
				}
				// Takes the text between the 9-character "Address: " marker and "</body>" on the
				// first line of the response; any exception here leaves the address at 0.0.0.0.
				publicIP = s.substring(s.indexOf("Address: ") + 9, s.indexOf("</body>"));
			} catch (MalformedURLException e) {
				publicIP = "0.0.0.0";
			} catch (IOException e) {
				publicIP = "0.0.0.0";
			} catch (Exception e) {
				publicIP = "0.0.0.0";
			}
		}

    	// Display queries run on the UI thread; asyncExec returns immediately, so the results
    	// arrive later through the static fields.
    	PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			
			@Override
			public void run() {
				Rectangle bounds = PlatformUI.getWorkbench().getDisplay()
						.getPrimaryMonitor().getBounds();

				Integer heigth = bounds.height;
				Integer width = bounds.width;
				dpi = (PlatformUI.getWorkbench().getDisplay().getDPI().x);
				colorDepth = PlatformUI.getWorkbench().getDisplay().getDepth();
				screen = width.toString() + "x" + heigth.toString();
				
			}
		});
    	
        Bundle bundle = Activator.getDefault().getBundle();
        // The bundle's last-modified time in milliseconds becomes a Date for the report.
        Date lastModified = new Date( bundle.getLastModified() ); // Time in milliseconds
        Date currentDate = new Date();
        // Wait until the UI thread has filled in the display values
        while(screen == null || dpi == null || colorDepth == null) {
        	try {
				// Polls once a second; an interrupt restores the interrupt flag and stops the
				// wait, so some display values can stay null.
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				logger.error(e1.getMessage());
				Thread.currentThread().interrupt();
				break;
			}
        }
		
		statusInfo.put("OS", OS);
		statusInfo.put("Architecture", architecture);
		statusInfo.put("Language", language);
		statusInfo.put("Version", version);
		statusInfo.put("JVM", jvm);
		statusInfo.put("JVMTotalMemory", jvmtotalmem);
		statusInfo.put("Processors", processors);
		statusInfo.put("LocalIP", localIP);
		statusInfo.put("PublicIP", publicIP);
		statusInfo.put("ScreenSize", screen);
		statusInfo.put("Resolution", dpi);
		statusInfo.put("ColorDepth", colorDepth);
		statusInfo.put("LastModified", lastModified);
		statusInfo.put("dateAdded", currentDate);

		// The map's toString is what gets logged; its key order follows the HashMap's ordering,
		// not the order of the put calls.
		description= statusInfo.toString();
		logger.info(description);
		// With the DEVELOPER flag set, the report is only logged and never sent.
		if(!CommandLine.getSingleton().isSet(CommandLine.DEVELOPER)){
			try{
	            // Construct data
	            String data = URLEncoder.encode("OS", "UTF-8") + "=" + URLEncoder.encode(statusInfo.get("OS").toString(), "UTF-8");
	            // Each pair is URL-encoded as UTF-8 and joined with &; a null value, such as an
	            // unresolved LocalIP, makes toString throw, and the outer catch logs it so nothing
	            // is sent.
	            data += "&" + URLEncoder.encode("Architecture", "UTF-8") + "=" + URLEncoder.encode(statusInfo.get("Architecture").toString(), "UTF-8");
	            data += "&" + URLEncoder.encode("Language", "UTF-8") + "=" + URLEncoder.encode(statusInfo.get("Language").toString(), "UTF-8");
	            data += "&" + URLEncoder.encode("Version", "UTF-8") + "=" + URLEncoder.encode(statusInfo.get("Version").toString(), "UTF-8");
	            data += "&" + URLEncoder.encode("JVM", "UTF-8") + "=" + URLEncoder.encode(statusInfo.get("JVM").toString(), "UTF-8");
	            data += "&" + URLEncoder.encode("JVMTotalMemory", "UTF-8") + "=" + URLEncoder.encode(statusInfo.get("JVMTotalMemory").toString(), "UTF-8");
	            data += "&" + URLEncoder.encode("Processors", "UTF-8") + "=" + URLEncoder.encode(statusInfo.get("Processors").toString(), "UTF-8");
	            data += "&" + URLEncoder.encode("LocalIP", "UTF-8") + "=" + URLEncoder.encode(statusInfo.get("LocalIP").toString(), "UTF-8");
	            data += "&" + URLEncoder.encode("PublicIP", "UTF-8") + "=" + URLEncoder.encode(statusInfo.get("PublicIP").toString(), "UTF-8");
	            data += "&" + URLEncoder.encode("ScreenSize", "UTF-8") + "=" + URLEncoder.encode(statusInfo.get("ScreenSize").toString(), "UTF-8");
	            data += "&" + URLEncoder.encode("Resolution", "UTF-8") + "=" + URLEncoder.encode(statusInfo.get("Resolution").toString(), "UTF-8");
	            data += "&" + URLEncoder.encode("ColorDepth", "UTF-8") + "=" + URLEncoder.encode(statusInfo.get("ColorDepth").toString(), "UTF-8");
	            data += "&" + URLEncoder.encode("LastModified", "UTF-8") + "=" + URLEncoder.encode(statusInfo.get("LastModified").toString(), "UTF-8");
	            data += "&" + URLEncoder.encode("dateAdded", "UTF-8") + "=" + URLEncoder.encode(statusInfo.get("dateAdded").toString(), "UTF-8");

	            // Send data
	            URL url = new URL(com.jalrivio.ruskin.data.Activator.getDefault().getPreferenceStore().getString(PreferenceConstants.USAGE_REPORT_URL));
	            URLConnection conn = url.openConnection();
	            // Output must be enabled before getOutputStream; for an HTTP URL this makes the
	            // request a POST that carries the data as its body.
	            conn.setDoOutput(true);
	            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
	            try {
	                wr.write(data);
	                wr.flush();

	                // Read and discard the response
	                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	                try {
	                    // getInputStream sends the request and waits for the reply; the response
	                    // lines are read to the end and dropped.
	                    while (rd.readLine() != null) {
	                    }
	                } finally {
	                    rd.close();
	                }
	            } finally {
	                wr.close();
	            }
			}catch(Exception e){
				// Any failure in encoding or sending is only logged.
				logger.error(e.getMessage());
			}
 		}
	}
}
