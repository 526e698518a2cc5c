/*
 * Turns a raw count into an engineering value with a cubic polynomial in the four inherited
 * coefficients, and converts between coefficient arrays and calibration objects. Each compute
 * method first divides the count by the full-scale constant to get x, then evaluates c0 + c1·x +
 * c2·x² + c3·x³. The parent's array overload sign-extends each count and then calls the
 * single-value method here. The static converters choose between this class and the
 * eight-coefficient oxygen calibration by the length of each coefficient array.
 */
package com.jalrivio.ruskin.data.cal;

import com.jalrivio.ruskin.common.DataSize;

public class GenericCalibration extends AbstractCalibration {

	/**
	 * 
	 * @param c0 Constant coefficient
	 * @param c1 Linear coefficient
	 * @param c2 Quadratic coefficient 
	 * @param c3 3rd order cubic coefficient
	 */
	public GenericCalibration(double c0, double c1, double c2, double c3) {
		super(c0, c1, c2, c3);
	}
	
	/**
	 * 
	 * @param coefficients Calibration coefficients in order
	 * @param name
	 */
	public GenericCalibration(Double[] coefficients, String name) {
		super(coefficients, name);
	}
	
	/**
	 * 
	 * @param coefficients Calibration coefficients in order
	 */
	public GenericCalibration(Double[] coefficients) {
		super(coefficients);
	}
	
	/**
	 * @param obj Object to be converted to Calibration
	 * @return Generated Calibrations
	 */
	public static ICalibration[] convertObjectToCalibration(Object[] obj) {
		// Each element must itself be an Object[] of boxed Doubles. Exactly four entries make a
		// GenericCalibration; any other length is read as eight oxygen coefficients, so it needs
		// at least eight.
		ICalibration[] calibrations = new ICalibration[obj.length];
		for (int i = 0; i < obj.length; i++) {
			Object[] objsCoef = (Object[]) obj[i];
			if(objsCoef.length == 4)
				calibrations[i] = new GenericCalibration((Double) objsCoef[0], (Double) objsCoef[1], (Double) objsCoef[2], (Double) objsCoef[3]);
			else
				calibrations[i] = new RinkoDisolvedOxygenCalibration((Double) objsCoef[0], (Double) objsCoef[1], (Double) objsCoef[2], (Double) objsCoef[3], 
						(Double) objsCoef[4], (Double) objsCoef[5], (Double) objsCoef[6], (Double) objsCoef[7]);
		}
		return calibrations;
	}
	
	/**
	 * @param obj 
	 * @return Converted
	 */
	public static ICalibration[] convertObject2DToCalibration(Object[] obj) {
		// Only obj[0] is read, and it must hold the coefficient arrays; any further elements are
		// ignored. Every result is a GenericCalibration built from the first four entries.
		Object[] coef = (Object[]) obj[0];
		ICalibration[] calibrations = new ICalibration[coef.length];
		for (int i = 0; i < coef.length; i++) {
			Object[] objsCoef = (Object[]) coef[i];
			calibrations[i] = new GenericCalibration((Double) objsCoef[0], (Double) objsCoef[1], (Double) objsCoef[2], (Double) objsCoef[3]);
		}
		return calibrations;
	}
	
	/**
	 * @param calibrations 
	 * @return Obj
	 */
	public static Object[] convertCalibrationToObject(ICalibration[] calibrations) {
		Object[] obj = new Object[calibrations.length];
		for (int i = 0; i < calibrations.length; i++) {
			// Each slot gets whatever getCoefficients returns: a new four-element array here, or
			// the eight-element array for an oxygen calibration.
			obj[i] = calibrations[i].getCoefficients();
		}
		return obj;
	}
	
	/**
	 * @param calibrations Array of calibrations
	 * @return Object
	 */
	public static Object[] convertCalibrationToObject2D(ICalibration[] calibrations) {
		Object[] obj = new Object[calibrations.length];
		for (int i = 0; i < calibrations.length; i++) {
			obj[i] = calibrations[i].getCoefficients();
		}
		return obj;
	}

	@Override
	public double computeValueFromHex(String hex) {
		// hexToInt throws NumberFormatException for more than six digits or a non-hex character.
		// For example, a count of half full scale gives x = 0.5 and c0 + 0.5c1 + 0.25c2 + 0.125c3.
		double value = (double) hexToInt(hex) / DataSize.L1_FULLSCALE.intValue();
		return c0 + value * c1 + Math.pow(value, 2) * c2 + Math.pow(value, 3) * c3;
	}

	@Override
	public double computeValueFromInt(int val) {
		// Counts that the array overload has sign-extended arrive negative, so they give a
		// negative x.
		double value = (double) val / DataSize.L1_FULLSCALE.intValue();
		return c0 + value * c1 + Math.pow(value, 2) * c2 + Math.pow(value, 3) * c3;
	}
	


	@Override
	public double computeRinkoTempValueFromInt(int val){
		// The normalised count is scaled by 5, so a count equal to full scale gives x = 5.
		double value = ((double) val / DataSize.L1_FULLSCALE.intValue())*5;
		return c0 + value * c1 + Math.pow(value, 2) * c2 + Math.pow(value, 3) * c3;
	}

	@Override
	public double computeRinkoTempValueFromEng(Double val) {
		// The engineering value is scaled by 10000 and truncated toward zero before it is used as
		// a count; for example, 1.23456 becomes 12345.
		int value = (int) (val*10000);
		double temperature = ((double)value / DataSize.L1_FULLSCALE.intValue())*5;
		return c0 + temperature * c1 + Math.pow(temperature, 2) * c2 + Math.pow(temperature, 3) * c3;
	}
	

}
