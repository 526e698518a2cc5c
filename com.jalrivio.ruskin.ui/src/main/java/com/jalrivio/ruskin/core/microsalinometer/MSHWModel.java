package com.jalrivio.ruskin.core.microsalinometer;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.L1Proxy;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.instruments.L1MSDescription;

import org.apache.log4j.Logger;

/**
 * Reads and writes micro salinometer settings through the L1Proxy and caches them in an
 * L1MSDescription. The getters below read only that cache.
 */
public class MSHWModel {
	
	private Logger	debugLogger = Log4JLogger.getClientLogger();
	
	protected L1Proxy			proxy 			= null;
	protected	L1MSDescription	description;
	
	
	public MSHWModel(L1Proxy proxy){
		this.proxy = proxy;
	}

	public L1Proxy getProxy() {
		return proxy;
	}

	/**
	 * Returns the Micro Salinometer L1
	 * description.
	 * 
	 * @return the Micro Salinometer description
	 * @throws RBRInstrumentException
	 */
	public	L1MSDescription getDescription() throws RBRInstrumentException {
		// The logger is read until a call succeeds: a failed forceDescriptionReload restores the
		// previous description, here null. Later, forceDescriptionReload reads it again.
		if (description == null){
			forceDescriptionReload();
		}
		return description;
	}
	
	
	/**
	 * Clears the current description and reload all the values
	 * from the logger.
	 * 
	 * @return the new MS description
	 * @throws RBRInstrumentException
	 */
	public	L1MSDescription forceDescriptionReload() 
					throws RBRInstrumentException	{
		L1MSDescription previous = description;
		description = new L1MSDescription();
		try {
			getValuesFromLogger();
		} catch (RBRInstrumentException e) {
			description = previous;
			throw e;
		}
		return description;
	}
	
	
	/**
	 * Fills description from the logger. The conductivity correction array holds standard full,
	 * sample full, K15 and the packed bottle name at indices 0 to 3. Calibrations 0 and 2 must be
	 * GenericCalibration.
	 */
	private void getValuesFromLogger() 
					throws RBRInstrumentException{
		debugLogger.info("MicroSalinometer: Getting coefficients from logger");
				
		Double[] 	condCorrCoeffs 	= proxy.getCondCorrCoefficients();
		ICalibration[]	calibrations 	= proxy.getCalibrationCoefficients();
		
		description.setConductivityCorrectionCoefficients(condCorrCoeffs);
		description.setCalibrationCoefficients(calibrations);
		
		// The bottle name is packed byte by byte into the bits of the fourth coefficient
		String nonDecodedBottle	= Long.toHexString(Double.doubleToLongBits(condCorrCoeffs[3]));
		char[] decodedBottle = new char[nonDecodedBottle.length()/2];
		
		for(int i=0; i<decodedBottle.length; i++){
			int index = nonDecodedBottle.length()-i*2;
			decodedBottle[i]= (char)Integer.parseInt(nonDecodedBottle.substring(index-2,index),16);
		}
		
		// Fewer than two hex digits give no characters, so a default name is used.
		if (decodedBottle.length == 0){
			description.setBottle("P000");
		}else{
			// Only the first four characters are kept.
			description.setBottle(String.valueOf(decodedBottle).substring(0,4));
		}
		
		// Index 0 holds alpha at coefficient 1 and the temperature zero drift at 3. Index 2 holds
		// the negated standard empty at 0, the reference temperature at 2 and the slope drift at
		// 3.
		GenericCalibration alphaCal	= (GenericCalibration)calibrations[0];
		GenericCalibration stdRef 	= (GenericCalibration)calibrations[2];
		
		description.setAlpha(alphaCal.getCoef(1));
		description.setK15Value(condCorrCoeffs[2]);
		description.setStandardFull(condCorrCoeffs[0]);
		description.setSampleFull(condCorrCoeffs[1]);
		
		// Inverse of MSUIModel storing -alpha*sampleEmpty at coefficient 0, so alpha must be set
		// first. Example: alpha 2.0 and coefficient -1.0 give 0.5. An alpha of zero gives an
		// infinite or NaN value.
		description.setSampleEmpty(-alphaCal.getCoef(0)/description.getAlpha());
		description.setStandardEmpty(-stdRef.getCoef(0));
		
		description.setReferenceTemperature(stdRef.getCoef(2));
		description.setTempSlopeDriftConstant(stdRef.getCoef(3));
		description.setTempZeroDriftConstant(alphaCal.getCoef(3));		
	}
	
	
	/**
	 * These setters and the getters below need a loaded description. Before getDescription or
	 * forceDescriptionReload runs it is null, and they throw.
	 */
	public void setCondCorrCoefficients(Double[] 	condCorrCoeffs)  
					throws RBRFatalException, RBRWarningException, RBRErrorException{
		
		debugLogger.info("MicroSalinometer: Storing conductivity correction coefficients");
		
		description.setConductivityCorrectionCoefficients(condCorrCoeffs);
		proxy.setCondCorrCoefficients(condCorrCoeffs);
	}
	
	public void setCalibrationCoefficients(ICalibration[]	calibrations)
					throws RBRFatalException, RBRWarningException, RBRErrorException{
		debugLogger.info("MicroSalinometer: Storing calibration coefficients");
		
		description.setCalibrationCoefficients(calibrations);
		proxy.setCalibrationCoefficients(calibrations);
	}
	
	/** 
	 * Returns the K15 value kept in memory, so the 
	 * logger is not polled for this value.
	 */
	public Double getK15Value(){
		return description.getK15Value();
	}
	
	/** 
	 * Returns the alpha value kept in memory, so the 
	 * logger is not polled for this value.
	 */
	public Double getAlpha() {
		return description.getAlpha();
	}

	/** 
	 * Returns the standard empty value kept in memory, so the 
	 * logger is not polled for this value.
	 */
	public Double getStandardEmpty() {
		return description.getStandardEmpty();
	}

	/** 
	 * Returns the sample empty value kept in memory, so the 
	 * logger is not polled for this value.
	 */
	public Double getSampleEmpty() {
		return description.getSampleEmpty();
	}

	/** 
	 * Returns the standard full value kept in memory, so the 
	 * logger is not polled for this value.
	 */
	public Double getStandardFull() {
		return description.getStandardFull();
	}

	/** 
	 * Returns the sample full value kept in memory, so the 
	 * logger is not polled for this value.
	 */
	public Double getSampleFull() {
		return description.getSampleFull();
	}

	/** 
	 * Returns the conductivity correction coefficients 
	 * kept in memory, so the logger is not polled for this value.
	 */
	public Double[] getConductivityCorrectionCoefficients(){
		return description.getConductivityCorrectionCoefficients();
	}
	
	/** 
	 * Returns the calibration coefficients 
	 * kept in memory, so the logger is not polled for this value.
	 */
	public ICalibration[] getCalibrationCoefficients(){
		return description.getCalibrationCoefficients();
	}
	
	/** 
	 * Returns the temperature slope dift constant
	 * kept in memory, so the logger is not polled for this value.
	 */
	public Double getTempSlopeDriftConstant(){
		return description.getTempSlopeDriftConstant();
	}
	
	/** 
	 * Returns the temperature zero dift constant
	 * kept in memory, so the logger is not polled for this value.
	 */
	public Double getTempZeroDriftConstant(){
		return description.getTempZeroDriftConstant();
	}
	
	/** 
	 * Returns the reference temperature
	 * kept in memory, so the logger is not polled for this value.
	 */
	public Double getReferenceTemperature(){
		return description.getReferenceTemperature();
	}
	
	/** 
	 * Returns the bottle
	 * kept in memory, so the logger is not polled for this value.
	 */
	public String getBottle(){
		return description.getBottle();
	}
	
	
	/**
	 * Fills the MS chamber.
	 * 
	 * @param filled
	 * @throws RBRFatalException
	 * @throws RBRWarningException
	 * @throws RBRErrorException
	 */
	public void fillChamber(boolean filled) throws RBRFatalException, RBRWarningException, RBRErrorException{
		proxy.fillChamber(filled);
	}
	
	/**
	 * Flushes the MS chamber.
	 * 
	 * @param flushed
	 * @throws RBRFatalException
	 * @throws RBRWarningException
	 * @throws RBRErrorException
	 */
	public void flushChamber(boolean flushed) throws RBRFatalException, RBRWarningException, RBRErrorException{
		proxy.flushChamber(flushed);
	}
	
	
	/**
	 * Enable the standard/sample valve.
	 * @param standard
	 * @throws RBRFatalException
	 * @throws RBRWarningException
	 * @throws RBRErrorException
	 */
	public void enableMS310StandardSampleValve(boolean standard) throws RBRFatalException, RBRWarningException, RBRErrorException{
		proxy.enableMS310StandardSampleValve(standard);
	}
	
	/**
	 * Stops the pump.
	 * @throws RBRFatalException
	 * @throws RBRWarningException
	 * @throws RBRErrorException
	 */
	public void stopPump() throws RBRFatalException, RBRWarningException, RBRErrorException{
		proxy.stopPump();
	}
	
	/**
	 * Enables software pump control.
	 * @param softwarepumpcontrol
	 * @throws RBRFatalException
	 * @throws RBRWarningException
	 * @throws RBRErrorException
	 */
	public void enableSoftwarePumpControl(boolean softwarepumpcontrol) throws RBRFatalException, RBRWarningException, RBRErrorException{
		proxy.enableSoftwarePumpControl(softwarepumpcontrol);
	}

}
