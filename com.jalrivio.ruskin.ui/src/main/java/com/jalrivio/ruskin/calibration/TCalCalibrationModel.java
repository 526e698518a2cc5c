/*
 * Holds, in one shared instance, the settings and readings of a logger calibration, and pushes the
 * settings onto a TCal dataset for plotting. Callers fill the fields through setters, set the
 * dataset, then call plotDataset, which copies the settings onto the dataset and re-registers it
 * with the dataset registry. Readings, RMS values, times, names and user-selected points are only
 * stored here for other code to read back.
 */
package com.jalrivio.ruskin.calibration;

import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.DatasetRegistry;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.tcal.ITCalDataset;

import java.util.ArrayList;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Display;

/**
 * A singleton representing the calibrated logger and its data that is plotted
 * by the user.
 *
 */

public class TCalCalibrationModel implements IPropertyChangeListener {

	/**
	 * Created lazily by getSingleton; null until its first call.
	 */
	private static TCalCalibrationModel instance = null;

	/* The OSGi Preference Store */
	private final IPreferenceStore store = Activator.getDefault()
			.getPreferenceStore();

	Display display = Display.getCurrent();

	private ITCalDataset dataset;
	private Integer[] calibrationPoints;
	/**
	 * Default sample size passed to the dataset when setSTDSampleSize is never called.
	 */
	private Integer stdSampleSize = 100;
	/**
	 * Stays null, and is passed to the dataset as null, unless setImmersionID is called before
	 * plotDataset.
	 */
	private Integer immersionID = null;
	private Object[] tcalData;
	private Double[][] userSelectedDataPoints;
	private Long startTime;
	private Long endTime;
	private String loggerModel;
	private Double[] bathReadings;
	private Double[] loggerReadings;
	private Double[] bathRMS;
	private Double[] loggerRMS;
	private String bathName;
	private String sprtName;
	private Integer serialNumber;
	/**
	 * Becomes true at each plotDataset call and only goes back to false through setIsPlotted.
	 */
	private Boolean isPlotted = false;
	private Integer episodeID;
	/**
	 * Markers accumulate in order; duplicates are kept and nothing here removes them.
	 */
	private ArrayList<Integer> marker = new ArrayList<>();

	private TCalCalibrationModel() {

	}

	/**
	 * Returns the one shared instance, creating it on the first call.
	 */
	public static TCalCalibrationModel getSingleton() {
		if (instance == null)
			instance = new TCalCalibrationModel();

		return instance;
	}

	/**
	 * Plot a new dataset of tcal's against the logger readings which is
	 * determined by the user
	 */

	public void plotDataset() {
		// Requires setDataset to have been called first, otherwise this first dereference throws
		// NullPointerException. The settings are written before the dataset is removed and added
		// again, so it carries them when it is re-registered.
		dataset.setCalibrationPoints(calibrationPoints);
		dataset.setIsCalibrationModel(true);
		dataset.setStdSampleSize(stdSampleSize);
		dataset.setTcalData(tcalData);
		dataset.setLoggerSerial(serialNumber);
		dataset.setImmersionID(immersionID);
		dataset.setLoggerModel(loggerModel);

		// strip out the tcal dataset
		DatasetRegistry.getSingleton().removeDataset(dataset);
		// plot its as normal
		DatasetRegistry.getSingleton().addDataset(dataset);
		isPlotted = true;
	}

	public void addToMarkerList(Integer value) {
		marker.add(value);
	}

	/**
	 * Returns the live list, so changes made by the caller show up here too.
	 */
	public ArrayList<Integer> getMarkerList() {

		return marker;
	}
	public void setEpisodeID(Integer episodeID) {
		this.episodeID = episodeID;
	}

	public Integer getEpisodeID() {
		return episodeID;
	}

	/**
	 * Stored as given; the array is kept by reference, not copied.
	 */
	public void setUserSelectedDataPoints(Double[][] userSelectedDataPoints) {
		this.userSelectedDataPoints = userSelectedDataPoints;
	}

	public Double[][] getUserSelectedDataPoints() {
		return userSelectedDataPoints;
	}

	public void setTCalData(Object[] tcalData) {
		this.tcalData = tcalData;
	}

	public Object[] getTCalData() {
		return tcalData;
	}

	public void setDataset(ITCalDataset dataset) {
		this.dataset = dataset;
	}

	/**
	 * Returns the stored ITCalDataset viewed as an IDataset.
	 */
	public IDataset getDataset() {
		return dataset;
	}

	public void setSTDSampleSize(Integer stdSampleSize) {
		this.stdSampleSize = stdSampleSize;
	}

	public Integer getSTDSampleSize() {
		return stdSampleSize;
	}

	public void setCalibrationPoints(Integer[] calibrationPoints) {
		this.calibrationPoints = calibrationPoints;
	}

	public Integer[] getCalibrationPoints() {
		return calibrationPoints;
	}

	public void setSerialNumber(Integer serialNumber) {
		this.serialNumber = serialNumber;
	}

	public Integer getSerialNumber() {
		return serialNumber;
	}

	public void setBathName(String bathName) {
		this.bathName = bathName;
	}

	public String getBathName() {
		return bathName;
	}

	public void setSprtName(String sprtName) {
		this.sprtName = sprtName;
	}

	public String getSprtName() {
		return sprtName;
	}

	public void setStartTimeInMillis(Long startTime) {
		this.startTime = startTime;
	}

	public Long getStartTimeInMillis() {
		return startTime;
	}

	public void setEndTimeInMillis(Long endTime) {
		this.endTime = endTime;
	}

	public Long getEndTimeInMillis() {
		return endTime;
	}

	public void setLoggerReadings(Double[] loggerReadings) {
		this.loggerReadings = loggerReadings;
	}

	public Double[] getLoggerReadings() {
		return loggerReadings;
	}

	public void setBathReadings(Double[] bathReadings) {
		this.bathReadings = bathReadings;
	}

	public Double[] getBathReadings() {
		return bathReadings;
	}

	public void setBathRMSReadings(Double[] bathRMS) {
		this.bathRMS = bathRMS;
	}

	public Double[] getBathRMSReadings() {
		return bathRMS;
	}

	public void setLoggerRMSReadings(Double[] loggerRMS) {
		this.loggerRMS = loggerRMS;
	}

	public Double[] getLoggerRMSReadings() {
		return loggerRMS;
	}

	public void setIsPlotted(Boolean isPlotted) {
		this.isPlotted = isPlotted;
	}

	public Boolean isPlotted() {
		return isPlotted;
	}

	public void clearPlot() {

	}

	public void propertyChange(PropertyChangeEvent event) {

	}

	public void setImmersionID(Integer immersionID) {
		this.immersionID = immersionID;
	}

	/**
	 * Like setImmersionID, this value reaches the dataset only at the next plotDataset call, as
	 * neither has a getter.
	 */
	public void setLoggerModel(String loggerModel) {
		this.loggerModel = loggerModel;
	}

}
