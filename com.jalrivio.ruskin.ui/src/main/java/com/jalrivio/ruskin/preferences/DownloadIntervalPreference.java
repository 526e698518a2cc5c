/*
 * Stores one download schedule per logger in the plug-in preference store, as a
 * semicolon-separated string under the logger ID followed by DOWNLOAD_SCHEDULE_INTERVAL. The
 * static methods overwrite or blank that string. An instance reads it once in its constructor and
 * splits it into an interval name, seven export flags, a directory and a full-speed flag.
 * getScheduleOption and getExportTypes then turn those into a ScheduleOptions constant and an
 * array of file types.
 */
package com.jalrivio.ruskin.preferences;

import com.jalrivio.ruskin.core.logger.DownloadScheduleThread.ScheduleOptions;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.ui.Activator;

import java.util.ArrayList;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * DownloadIntervalPreference class.
 * Set and get preference for Download Schedule process for instruments. 
 * 
 *
 */
public class DownloadIntervalPreference {
	/**
	 * The static methods and every instance share this store. It is resolved when the class first
	 * loads, so the plug-in Activator must already have a default instance by then.
	 */
	private static IPreferenceStore store = Activator.getDefault().getPreferenceStore();
	private String loggerID, preferenceString;
	private Boolean isAutomaticSchedule, isExcelExport, isMatLabExport, isEngExport,
					isRawTextExport, isTWRWaveExport, isTWRTideExport, isODVExport, isFullSpeed;
	private String interval, fileDirectory;

	/**
	 * Clear Preference for single Logger
	 * 
	 * @param loggerID StringI.D. of logger.
	 */
	public static void clearDownloadIntervalPreference(String loggerID) {
		// Blanking the value makes later instances for this logger skip parsing, so
		// isAutomaticSchedule is false and getInterval returns null.
		String key = loggerID + PreferenceConstants.DOWNLOAD_SCHEDULE_INTERVAL;
		store.setValue(key, "");
	}
	/**
	 * Setter for Interval Preference.
	 * @param loggerID I.D. of logger
	 * @param value semicolon separated preference string
	 */
	public static void setDownloadIntervalPreference(String loggerID, String value) {
		// The value must hold exactly ten fields in the order initializeValues reads them, or it
		// is ignored. For example, DAY;true;false;false;false;false;false;false;dir;true is a
		// daily download with only Excel export, into dir, at full speed.
		String key = loggerID + PreferenceConstants.DOWNLOAD_SCHEDULE_INTERVAL;
		store.setValue(key, value);
	}

	/**
	 * Setup Preferences for Worker.
	 * 
	 * @param instrumentID I.D. of logger
	 */
	public DownloadIntervalPreference(String instrumentID) {
		// Initialize Flags
		isAutomaticSchedule = false;
		// These defaults apply when no valid string is stored, and interval then stays null.
		// Setting every Boolean here also keeps the boolean getters from unboxing null.
		isExcelExport = false;
		isMatLabExport = false;
		isEngExport = false;
		isRawTextExport = false;
		isTWRWaveExport = false;
		isTWRTideExport = false;
		isODVExport = false;
		fileDirectory = "";
		isFullSpeed = true;

		loggerID = instrumentID;
		String key = this.loggerID + PreferenceConstants.DOWNLOAD_SCHEDULE_INTERVAL;
		// Get full string from store
		preferenceString = store.getString(key);
		
		// This must run after preferenceString is read, because it overwrites the defaults above
		// only when that string parses.
		initializeValues();
	}

	/**
	 * Setup preferences for individual download schedule worker
	 */
	private void initializeValues() {
		// A JFace store returns an empty string for a key never set, so this check covers loggers
		// that have no schedule.
		if (preferenceString == null || preferenceString.length() == 0)
			return;
		
		// split drops trailing empty fields. An empty last field therefore gives nine parts and
		// the whole string is ignored, while an empty directory in the ninth slot is kept as an
		// empty string.
		String[] parameters = preferenceString.split(";");
		if (parameters.length != 10) {
			return;
		}

		// Any string with ten fields counts as an active schedule, whatever its flags say.
		isAutomaticSchedule = true;
		interval = parameters[0];
		// new Boolean(String) is true only for "true" in any letter case, so any other text,
		// including an empty field, reads as false.
		isExcelExport = new Boolean(parameters[1]);		
		isMatLabExport = new Boolean(parameters[2]);
		isEngExport = new Boolean(parameters[3]);
		isRawTextExport = new Boolean(parameters[4]);
		isTWRWaveExport = new Boolean(parameters[5]);
		isTWRTideExport = new Boolean(parameters[6]);
		isODVExport = new Boolean(parameters[7]);
		fileDirectory = parameters[8];
		isFullSpeed = new Boolean(parameters[9]);
	}
	/*
	 * Getters for preferences
	 */
	public String getLoggerID() {
		return loggerID;
	}

	public boolean isAutomaticSchedule() {
		return isAutomaticSchedule;
	}

	public String getInterval() {
		return interval;
	}

	public boolean isExcelExport() {
		return isExcelExport;
	}
	public boolean isEngExport() {
		return isEngExport;
	}

	public boolean isTWRWaveExport() {
		return isTWRWaveExport;
	}
	
	public boolean isODVExport() {
		return isODVExport;
	}
	
	public boolean isMatLabExport() {
		return isMatLabExport;
	}
	
	public boolean isRawTextExport() {
		return isRawTextExport;
	}
	
	public boolean isTWRTideExport() {
		return isTWRTideExport;
	}

	public String getFileDirectory() {
		return fileDirectory;
	}

	public boolean isFullSpeed() {
		return isFullSpeed;
	}

	/**
	 * Get option from saved String name. Return ScheduleOption or null if it's not found.
	 * 
	 * @return matching schedule option, or null
	 */
	public ScheduleOptions getScheduleOption() {
		// interval is null when the stored string was missing or malformed. A name that matches
		// none of the constants below, compared case-sensitively, also gives null.
		if (interval == null)
			return null;
		if (interval.equals(ScheduleOptions.DAY.name()))
			return ScheduleOptions.DAY;
		else if (interval.equals(ScheduleOptions.HOUR.name()))
			return ScheduleOptions.HOUR;
		else if (interval.equals(ScheduleOptions.MONTH.name()))
			return ScheduleOptions.MONTH;
		else if (interval.equals(ScheduleOptions.TEN_MINUTE.name()))
			return ScheduleOptions.TEN_MINUTE;
		else if (interval.equals(ScheduleOptions.THIRTY_MINUTE.name()))
			return ScheduleOptions.THIRTY_MINUTE;
		else if (interval.equals(ScheduleOptions.TWELVE_HOUR.name()))
			return ScheduleOptions.TWELVE_HOUR;
		else if (interval.equals(ScheduleOptions.WEEK.name()))
			return ScheduleOptions.WEEK;
		else
			return null;
	}
	/**
	 * Get enum array of Export options.
	 * 
	 * @return selected export file types
	 */
	public RBRFileTypeID[] getExportTypes() {
		// Types are added in a fixed order: XLS, MAT, RTEXT_EU, RTEXT_RAW, WAVE, TIDE, ODV. Excel
		// plus ODV gives {XLS, ODV}, and no selected exports gives an empty array.
		ArrayList<RBRFileTypeID> exportTypes = new ArrayList<RBRFileTypeID>();
		if (isExcelExport())
			exportTypes.add(RBRFileTypeID.XLS);
		if (isMatLabExport())
			exportTypes.add(RBRFileTypeID.MAT);
		if (isEngExport())
			exportTypes.add(RBRFileTypeID.RTEXT_EU);
		if (isRawTextExport())
			exportTypes.add(RBRFileTypeID.RTEXT_RAW);
		if (isTWRWaveExport())
			exportTypes.add(RBRFileTypeID.WAVE);
		if (isTWRTideExport())
			exportTypes.add(RBRFileTypeID.TIDE);
		if (isODVExport())
			exportTypes.add(RBRFileTypeID.ODV);
		
		RBRFileTypeID[] returnExport = new RBRFileTypeID[exportTypes.size()];
		exportTypes.toArray(returnExport);
		return returnExport;
	}

}
