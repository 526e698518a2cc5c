/*
 * Checks a factory password against a server whose URL comes from the preference store. The
 * password is sent as a form-encoded POST body, and the reply is read as plain text.
 * checkEnableFactory records the outcome in the FACTORYAUTHENTICATION preference, and
 * validatePassword returns it to the caller. Both methods treat any exception as a failed check.
 */
package com.jalrivio.ruskin.data.factory;

import com.jalrivio.ruskin.common.CommandLine;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.preferences.PreferenceConstants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.eclipse.jface.preference.IPreferenceStore;

public class StartUpFactory {

	
	/**
	 * Validates the stored factory password against the server and stores
	 * the result in the FACTORYAUTHENTICATION preference.
	 */
	public static void checkEnableFactory() {

		// The same store supplies the password and URL and receives the result flag.
		final IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
		
		// When master mode is not set, the flag is forced to false and the server is never
		// contacted.
		if(false == CommandLine.getSingleton().isSet(CommandLine.MASTERMODE)){						
			prefs.setValue("FACTORYAUTHENTICATION", false);
			return;
		}
		
		
		String password = prefs
				.getString("FACTORY_PASSWORD");

		// A missing or empty stored password sets the flag to false before any network work is
		// done.
		if (password == null || password.length() == 0) {
			prefs.setValue("FACTORYAUTHENTICATION", false);
			return;
		}

		try {

			// The body has the form password=<value>, so a password of "a b" is sent as
			// password=a+b.
			String data = URLEncoder.encode("password", "UTF-8") + "="
					+ URLEncoder.encode(password, "UTF-8");

			// Send data
			URL url = new URL(Activator.getDefault().getPreferenceStore()
					.getString(PreferenceConstants.FACTORY_AUTHENTICATION_URL));
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);
			try (OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream())) {
				wr.write(data);
				wr.flush();

				// The flag is cleared before the response is read, so an empty reply leaves it
				// false.
				prefs.setValue("FACTORYAUTHENTICATION", false);

				// Get the response
				try (BufferedReader rd = new BufferedReader(new InputStreamReader(
						conn.getInputStream()))) {
					String line;
					// Each line overwrites the flag, so the last line decides; a reply of "true"
					// then "false" ends as false.
					while ((line = rd.readLine()) != null) {
						if (line.trim().equals("true"))
							prefs.setValue("FACTORYAUTHENTICATION", true);
						else
							prefs.setValue("FACTORYAUTHENTICATION", false);
					}
				}
			}
			
		} catch (Exception e) {

			// Any failure, such as a malformed URL or an IO error, is logged and leaves the flag
			// false.
			Log4JLogger.getDebugLogger().error(e.getMessage());
			
			prefs.setValue("FACTORYAUTHENTICATION", false);
		}
	}
	
	
	/**
	 * Validate the password against the server
	 * 
	 * @return true if the password was validated
	 */
	static public boolean validatePassword(String password){
		
		try {

			String data = URLEncoder.encode("password", "UTF-8") + "="
					+ URLEncoder.encode(password, "UTF-8");

			// Send data
			URL url = new URL(Activator.getDefault().getPreferenceStore()
					.getString(PreferenceConstants.FACTORY_AUTHENTICATION_URL));
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);
			try (OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream())) {
				wr.write(data);
				wr.flush();

				// Get the response
				try (BufferedReader rd = new BufferedReader(new InputStreamReader(
						conn.getInputStream()))) {
					String line;
					while ((line = rd.readLine()) != null) {
						// Only the first response line is examined, and it must be exactly "true"
						// after trimming; an empty reply falls through to the false below.
						if (line.trim().equals("true")){
							return true;
						}else{
							return false;
						}
					}
				}
			}
			
			return false;
			
		} catch (Exception e) {

			Log4JLogger.getDebugLogger().error(e.getMessage());			
			return false;
		}
	}

}
