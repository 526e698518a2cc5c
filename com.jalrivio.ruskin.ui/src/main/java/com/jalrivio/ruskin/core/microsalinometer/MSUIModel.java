/*
 * Keeps two copies of a micro salinometer description: a snapshot of the hardware values and a
 * copy the UI edits. Most setters write to the UI copy, then recompute alpha and rebuild the
 * conductivity correction and calibration coefficients from the edited fields so they stay
 * consistent. isDirty compares the two copies key by key, descending into nested descriptions.
 * setHwDescription replaces both copies, which drops any unsaved edits.
 */
package com.jalrivio.ruskin.core.microsalinometer;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.logger2.IDescription;
import com.jalrivio.ruskin.instruments.InvalidDescriptionException;
import com.jalrivio.ruskin.instruments.L1MSDescription;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class MSUIModel {
	
	private Logger	debugLogger = Log4JLogger.getClientLogger();
	
	/**
	 * Reference copy that isDirty compares against; only the constructor and setHwDescription
	 * assign it.
	 */
	protected	L1MSDescription	hwDescription;
	protected	L1MSDescription	description;
				
	/**
	 * Both copies are built from the same map, so a new model starts clean. If the copy throws
	 * InvalidDescriptionException, the error is only logged and any field not yet assigned stays
	 * null.
	 */
	public MSUIModel(L1MSDescription description) {
		try{
			hwDescription = new L1MSDescription(description.getMap());
			this.description = new L1MSDescription(description.getMap());
		}catch (InvalidDescriptionException e) {
			debugLogger.error(e.getMessage());
		}		
	}	
	
	/**
	 * The MS data has change on the UI and haven't been flushed to the device
	 * @return
	 */
	public Boolean isDirty(){
		//True if UI description differs from the hw description.
		for (Object key : description.toMap().keySet()) {
			// Only keys of the UI map are walked, so a key present only in the hardware map is
			// never compared.
			if(description.toMap().get(key) == null && (hwDescription.toMap().get(key) != null))
				return true;
			
			if(description.toMap().get(key) != null && (hwDescription.toMap().get(key) == null))
				return true;
			
			if(description.toMap().get(key) == null && (hwDescription.toMap().get(key) == null))
				continue;
			
			// When Arrays.equals reports a difference, each GenericCalibration is compared again
			// by its coefficient array, so copies with equal coefficients do not count as a
			// change. Any other element type in a differing array counts as dirty at once.
			// hwdata[i] must exist and be a GenericCalibration wherever uidata[i] is one.
			if(description.toMap().get(key) instanceof Object[]){
				//some MS values are arrays ex. calibrations, conductivity coefficients.
				if(!Arrays.equals((Object[]) description.toMap().get(key), (Object[]) hwDescription.toMap().get(key))){
					
					Object[] uidata		= (Object[])description.toMap().get(key);
					Object[] hwdata 	= (Object[])hwDescription.toMap().get(key);
					
					//check if the values are GenericCalibration objects. If they are
					//we check the content
					for(int i=0; i < uidata.length; i++){
						if(uidata[i] instanceof GenericCalibration){
							if(!Arrays.equals(((GenericCalibration)uidata[i]).getCoefficients(), 
									((GenericCalibration)hwdata[i]).getCoefficients())){
								return true;
							}
						}else{
							return true;
						}
					}
				}
			}else if(description.toMap().get(key) instanceof IDescription){
				if(isDirty((IDescription)description.toMap().get(key), (IDescription)hwDescription.toMap().get(key)))
					return true;
			}else{
				if(!description.toMap().get(key).equals(hwDescription.toMap().get(key)))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Same checks as the public isDirty for nested descriptions, except that arrays are compared
	 * only with Arrays.equals, without the per-coefficient check.
	 */
	private Boolean isDirty(IDescription descriptionUI, IDescription descriptionHW){
		//True if UI description differs from the hw description.
		for (Object key : descriptionUI.toMap().keySet()) {
			if(descriptionUI.toMap().get(key) == null && descriptionHW.toMap().get(key) != null)
				return true;
			
			if(descriptionUI.toMap().get(key) != null && descriptionHW.toMap().get(key) == null)
				return true;
			
			if(descriptionUI.toMap().get(key) == null && descriptionHW.toMap().get(key) == null)
				continue;
			
			if(descriptionUI.toMap().get(key) instanceof Object[]){
				if(!Arrays.equals((Object[]) descriptionUI.toMap().get(key), (Object[]) descriptionHW.toMap().get(key)))
					return true;
			}else if(descriptionUI.toMap().get(key) instanceof IDescription){
				if(isDirty((IDescription)descriptionUI.toMap().get(key), (IDescription)descriptionHW.toMap().get(key)))
					return true;
			}else{
				if(!descriptionUI.toMap().get(key).equals(descriptionHW.toMap().get(key)))
					return true;
			}
		}
		return false;
	}

	/**
	 * Set the hw MS settings proxy to this controller.
	 * @param HWDescription
	 */
	public void setHwDescription(L1MSDescription HWDescription){
		// Both copies are rebuilt from the new map, so isDirty returns false until the next edit.
		try {
			hwDescription = new L1MSDescription(HWDescription.getMap());
			description = new L1MSDescription(HWDescription.getMap());
		} catch (InvalidDescriptionException e) {
			debugLogger.error(e.getMessage());
		}
	}
	
	/**
	 * Returns the Micro Salinometer L1
	 * description.
	 * 
	 * @return the Micro Salinometer description
	 */
	public	L1MSDescription getDescription() {
		return description;
	}
	
	/**
	 * K15, the empty values and the full values all feed calculateAlpha, so alpha is recomputed
	 * before the coefficients are rebuilt.
	 */
	public void setK15Value(Double k15) {
		description.setK15Value(k15);
		calculateAlpha();
		updateDescriptionCalibrations();
	}
	
	public Double getK15Value(){
		return description.getK15Value();
	}

	/**
	 * Alpha set here stays only until a setter that calls calculateAlpha overwrites it.
	 */
	public void setAlpha(Double alpha) {
		description.setAlpha(alpha);
		updateDescriptionCalibrations();
	}

	public Double getAlpha() {
		return description.getAlpha();
	}

	public void setStandardEmpty(Double standardEmpty) {
		description.setStandardEmpty(standardEmpty);
		calculateAlpha();
		updateDescriptionCalibrations();
	}

	public Double getStandardEmpty() {
		return description.getStandardEmpty();
	}

	public void setSampleEmpty(Double sampleEmpty) {
		description.setSampleEmpty(sampleEmpty);
		calculateAlpha();
		updateDescriptionCalibrations();
	}

	public Double getSampleEmpty() {
		return description.getSampleEmpty();
	}

	public void setStandardFull(Double standardFull) {
		description.setStandardFull(standardFull);
		calculateAlpha();
		updateDescriptionCalibrations();
	}

	public Double getStandardFull() {
		return description.getStandardFull();
	}

	public void setSampleFull(Double sampleFull) {
		description.setSampleFull(sampleFull);
		calculateAlpha();
		updateDescriptionCalibrations();
	}

	public Double getSampleFull() {
		return description.getSampleFull();
	}

	public Double[] getConductivityCorrectionCoefficients() {
		return description.getConductivityCorrectionCoefficients();
	}

	public ICalibration[] getCalibrationCoefficients() {
		return description.getCalibrationCoefficients();
	}

	public void setTempSlopeDriftConstant(Double tempSlopeDriftConstant) {
		description.setTempSlopeDriftConstant(tempSlopeDriftConstant);
		updateDescriptionCalibrations();
	}
	
	public Double getTempSlopeDriftConstant(){
		return description.getTempSlopeDriftConstant();
	}

	public void setTempZeroDriftConstant(Double tempZeroDriftConstant) {
		description.setTempZeroDriftConstant(tempZeroDriftConstant);
		updateDescriptionCalibrations();
	}
	
	public Double getTempZeroDriftConstant(){
		return description.getTempZeroDriftConstant();
	}

	public void setReferenceTemperature(Double referenceTemperature) {
		description.setReferenceTemperature(referenceTemperature);
		updateDescriptionCalibrations();
	}
	
	public Double getReferenceTemperature() {
		// Only the returned value is truncated. For example, a stored 15.07 reads as 15.0 and is
		// still written as 15.07 into the calibration.
		return truncate(description.getReferenceTemperature(),1);
	}

	public void setBottle(String bottle) {
		description.setBottle(bottle);
		updateDescriptionCalibrations();
	}

	public String getBottle() {
		return description.getBottle();
	}
	
	/**
	 * The timer lengths are not part of the coefficients, so no rebuild is done.
	 */
	public void setFillTimerLength(Integer delay){
		description.setFillTimerLength(delay);
	}
	
	public Integer getFillTimerLength(){
		return description.getFillTimerLength();
	}
	
	public void setFlushTimerLength(Integer delay){
		description.setFlushTimerLength(delay);
	}
	
	public Integer getFlushTimerLength(){
		return description.getFlushTimerLength();
	}
	
	/**
	 * Updates the Calibrations and Conductivity coefficients based on the current the current settings. 
	 * This needs to be called when something changed.
	 */
	private void updateDescriptionCalibrations(){
		
		//Construct the conductivity correction coefficients.
		String bottle = description.getBottle();
		
		//add bottle code header
		String bottleHex = "";
		// Four header values are written first, as in the existing comments.
		// Integer.toHexString(0) yields a single digit.
		bottleHex += Integer.toHexString(54); // '6'
		bottleHex += Integer.toHexString(49); // '1'
		bottleHex += Integer.toHexString(0); // "0"
		bottleHex += Integer.toHexString(0); // "0"
		
		//Add Bottle string.
		for (int i = bottle.length()-1; i >=0 ; i--) {
			Integer charCode = (int)bottle.charAt(i);
			bottleHex += Integer.toHexString(charCode);	
		}
		// The header takes six hex digits, which leaves room for five two-digit characters. A
		// longer bottle pushes the string past sixteen digits, and parseLong throws
		// NumberFormatException. A null bottle fails earlier, at bottle.length().
		Long bottleCode = Long.parseLong(bottleHex, 16);
		Double[] conductivityCorrectionCoeffs = new Double[4];
		// The packed bits are stored unchanged as a double, so the code travels in coefficient 3
		// next to the three numeric values.
		conductivityCorrectionCoeffs[3] =  Double.longBitsToDouble(bottleCode); //bottle code
		conductivityCorrectionCoeffs[0] = description.getStandardFull();        //full scale reference standard
		conductivityCorrectionCoeffs[1] = description.getSampleFull();          //full scale sample conductivity
		conductivityCorrectionCoeffs[2] = description.getK15Value();            //conductivity of reference standard
		
		description.setConductivityCorrectionCoefficients(conductivityCorrectionCoeffs);
		//end conductivity coeffs.
		
		
		//Construct the calibration coefficients.
		ICalibration[]	calibrations 	= description.getCalibrationCoefficients();
		// Calibrations must hold at least three entries, and entries 0 and 2 must be
		// GenericCalibration, or the casts fail.
		GenericCalibration alphaCal	= (GenericCalibration)calibrations[0];
		GenericCalibration stdRef 	= (GenericCalibration)calibrations[2];
		
		Double[] alphaCalCoeffs = new Double[4];
		// Inverse of the hardware read, where sampleEmpty = -coef0/alpha. With alpha 2.0 and
		// sampleEmpty 0.5, coef0 is -1.0.
		alphaCalCoeffs[0] = description.getAlpha()*-description.getSampleEmpty();
		alphaCalCoeffs[1] = description.getAlpha();
		// Coefficient 2 of the alpha calibration and coefficient 1 of the standard reference are
		// not edited here, so their current values are carried over.
		alphaCalCoeffs[2] = alphaCal.getCoef(2);
		alphaCalCoeffs[3] = description.getTempZeroDriftConstant();

		Double[] stdRefCoeffs = new Double[4];
		stdRefCoeffs[0] = -description.getStandardEmpty();
		stdRefCoeffs[1] = stdRef.getCoef(1);
		stdRefCoeffs[2] = description.getReferenceTemperature();
		stdRefCoeffs[3] = description.getTempSlopeDriftConstant();

		// Every entry is rebuilt as a new GenericCalibration with only its first four
		// coefficients, so the existing calibration objects are not changed in place.
		GenericCalibration[] newCalibrations = new GenericCalibration[calibrations.length];
				
		for(int i=0; i< newCalibrations.length; i++){
			Double[] calcoeffs = new Double[4];
			calcoeffs[0] = calibrations[i].getCoef(0);
			calcoeffs[1] = calibrations[i].getCoef(1);
			calcoeffs[2] = calibrations[i].getCoef(2);
			calcoeffs[3] = calibrations[i].getCoef(3);
			
			newCalibrations[i] = new GenericCalibration(calcoeffs);
		}
		
		// The rebuilt copies at indexes 0 and 2 are then replaced by the newly computed
		// coefficients.
		newCalibrations[0] = new GenericCalibration(alphaCalCoeffs);
		newCalibrations[2] = new GenericCalibration(stdRefCoeffs);
		
		
		description.setCalibrationCoefficients(newCalibrations);			
	}

	private void calculateAlpha() {
		// Example: K15 1, standard full 1, standard empty 0, sample full 3 and sample empty 0 give
		// 0.3333333... before truncation. Equal sample full and empty values divide by zero, which
		// gives Infinity or NaN. A null field throws NullPointerException on unboxing.
		Double alpha = description.getK15Value() * ((description.getStandardFull() - description.getStandardEmpty()) / (description.getSampleFull() - description.getSampleEmpty() ));
		// For the example above, truncation to seven decimals gives 0.3333333.
		description.setAlpha(truncate(alpha, 7));		
	}
	
	/**
	 * Uses floor, so negative values move away from zero: -1.25 to one decimal becomes -12.5, then
	 * -13, then -1.3.
	 */
	private Double truncate(double value, int decimal){
		double shift = Math.pow(10.0, decimal);
		double truncate = shift * value;
		return Math.floor(truncate)/shift;
	}
	
	/**
	 * Only entry 1 is replaced, and updateDescriptionCalibrations is not called, so the other
	 * coefficients stay as they were.
	 */
	public void setTemperatureCoefficients(ICalibration cal) {
				
		ICalibration[] 	calibrations 	= description.getCalibrationCoefficients();
		calibrations[1] = cal;
		description.setCalibrationCoefficients(calibrations);
	}
}
