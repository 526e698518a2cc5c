/*
 * Extends IDataset with TCal state, meaning whether the data is a calibration model, the standard
 * sample size and calibration point indexes, plus setters for the raw TCal record, logger serial,
 * immersion ID, logger model and file name.
 */
package com.jalrivio.ruskin.data.tcal;

import com.jalrivio.ruskin.data.dataset.IDataset;

public interface ITCalDataset extends IDataset {
	
	public boolean isCalibrationModel();
	public Integer getStdSampleSize();
	public Integer[] getCalibrationPoints();
	public void setIsCalibrationModel(boolean isCalibrationModel);
	public void setCalibrationPoints(Integer[] calibrationPoints);
	public void setStdSampleSize(Integer stdSampleSize);
	public void setTcalData(Object[] tCalData);
	public void setLoggerSerial(Integer loggerSerial);
	public void setImmersionID(Integer immersionID);
	public void setLoggerModel(String loggerModel);
	public void setFilename(String filename);
}
