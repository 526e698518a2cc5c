package com.jalrivio.ruskin.rcp;

import com.jalrivio.ruskin.data.preferences.PreferenceConstants;
import com.jalrivio.ruskin.ui.StatusReport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Replicates the status report menu item in a thread
 */
public class StatusReportThread extends Thread {

	@Override
	public void run() {
		// This fallback host is reported whenever the lookup below fails.
		String host = "0.0.0.0"; //$NON-NLS-1$
		try {
			URL whatismyip = new URL(com.jalrivio.ruskin.data.Activator.getDefault().getPreferenceStore().getString(PreferenceConstants.PUBLIC_ADDRESS_URL));
			String ip;
			try (BufferedReader in = new BufferedReader(new InputStreamReader(
					whatismyip.openStream()))) {
				ip = in.readLine();
			}
			// The offset 9 is the length of "Address: ", so only the text between that marker and
			// "</body>" is kept.
			host = ip.substring(ip.indexOf("Address: ") + 9, ip.indexOf("</body>")); //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
		} catch (MalformedURLException mue) {
		} catch (IOException ioe) {
			//No error is logged; the status report is still created with host as 0.0.0.0
		} catch (Exception e) {
		}
		// The report is always created, with the fallback host if any step above threw.
		StatusReport.createStatusReport(host);
	}

}
