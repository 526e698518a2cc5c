/*
 * Adds TCal fields to RuskinDataset, which implements ITCalDataset. Every getter returns its field
 * as it was last set, so arrays are shared with the caller rather than copied. The boxed fields
 * stay null and the flag stays false until someone sets them. setLoggerSerial, setLoggerModel and
 * setFilename are not declared here, so they come from RuskinDataset.
 */
package com.jalrivio.ruskin.data.tcal;

import com.jalrivio.ruskin.data.dataset.RuskinDataset;

public class TCalRuskinDataset extends RuskinDataset implements ITCalDataset {

	private boolean isCalibrationModel;
	private Integer stdSampleSize;
	private Integer[] calibrationPoints;
	/**
	 * Holds the Object array passed to setTcalData; getTCalData returns that same array.
	 */
	private Object[] tCalData;
	private Integer immersionID;


	public TCalRuskinDataset()
	{
		super();
	}

	@Override
	public boolean isCalibrationModel() {
		return this.isCalibrationModel;
	}
	@Override
	public void setIsCalibrationModel(boolean isCalibrationModel) {
		this.isCalibrationModel = isCalibrationModel;		
	}
	@Override
	public Integer getStdSampleSize() {
		return this.stdSampleSize;
	}
	@Override
	public void setStdSampleSize(Integer stdSampleSize) {
		this.stdSampleSize = stdSampleSize;		
	}

	@Override
	public Integer[] getCalibrationPoints() {
		return this.calibrationPoints;
	}
	@Override
	public void setCalibrationPoints(Integer[] calibrationPoints) {
		this.calibrationPoints = calibrationPoints;	
	}
	public Object[] getTCalData() {
		return this.tCalData;
	}
	@Override
	public void setTcalData(Object[] tCalData) {
		this.tCalData = tCalData;
	}
	/**
	 * Sets the ID for the current immersion
	 */
	@Override
	public void setImmersionID(Integer immersionID) {
		this.immersionID = immersionID;
		
	}
	/**
	 * Gets the ID of the current immersion for this TCal logger
	 * @return The ID of the current immersion
	 */
	public Integer getImmersionID() {
		return this.immersionID;
	}
}
