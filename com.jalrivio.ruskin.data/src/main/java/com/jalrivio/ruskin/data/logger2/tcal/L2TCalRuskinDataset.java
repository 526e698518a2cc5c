/*
 * Adds temperature-calibration details to an L2Dataset: a calibration-model flag, a standard
 * sample size, calibration points, a generic data array and an immersion ID. Each is a plain
 * getter and setter pair with no checks.
 */
package com.jalrivio.ruskin.data.logger2.tcal;

import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.tcal.ITCalDataset;

public class L2TCalRuskinDataset extends L2Dataset implements ITCalDataset {
	// Is a calibration model or just a raw temperature dataset
	private boolean isCalibrationModel;
	
	private Integer stdSampleSize;
	
	// Temperature calibration points
	private Integer[] calibrationPoints;
	
	// TCal data
	private Object[] tCalData;
	
	// Immersion ID
	private Integer immersionID;
	
    public boolean isCalibrationModel(){
        return isCalibrationModel;
    }

    public void setIsCalibrationModel( boolean isCalibrationModel ) {
        this.isCalibrationModel = isCalibrationModel;
    }

    public Integer getStdSampleSize() {
        return stdSampleSize;
    }

    public void setStdSampleSize( Integer stdSampleSize ) {
        this.stdSampleSize = stdSampleSize;
    }

    public Integer[] getCalibrationPoints() {
        return calibrationPoints;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through
     * getCalibrationPoints.
     */
    public void setCalibrationPoints( Integer[] calPoints ) {
        this.calibrationPoints = calPoints;
    }

    public Object[] getTCalData() {
        return tCalData;
    }

    public void setTcalData( Object[] tCalData ) {
        this.tCalData = tCalData;
    }
    
    public void setImmersionID(Integer id) {
    	immersionID = id;
    }
    
    public Integer getImmersionID(){
    	return immersionID;
    }
}
