/*
 * Converts raw oxygen-sensor counts into an oxygen value from eight coefficients, a water
 * temperature and a pressure. The coefficients are kept twice: in the array behind getCoefficients
 * and getCoef, and in the fields c0 to c7 that the formula and the text formats read. For that
 * reason setCoef copies all eight fields again after every change. The Eng, RAW and array methods
 * each reduce their input to an integer count and pass it to the three-argument
 * computeValueFromInt, which reads a stored preference when no pressure is given.
 */
package com.jalrivio.ruskin.data.cal;

import com.jalrivio.ruskin.common.DataSize;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.IChannelType;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import org.joda.time.LocalDateTime;

import org.eclipse.jface.preference.IPreferenceStore;

public class RinkoDisolvedOxygenCalibration implements ICalibration<double[]>{

	/**
	 * store retrieves the default store
	 */
	protected IPreferenceStore store = Activator.getDefault()
			.getPreferenceStore();
	private double c0;
	private double c1;
	private double c2;
	private double c3;
	private double c4;
	private double c5;
	private double c6;
	private double c7;
	
	private String name;	
	/**
	 * The one-argument and two-argument constructors keep the caller's array itself, not a copy.
	 * Writes made through that array or through getCoefficients reach getCoef but not c0 to c7
	 * until setCoef runs.
	 */
	private Double[] coefficients;
	private IChannelType type;
	
	/**
	 * @param calibrations Calibration coefficients, in order
	 * @param name Name of Cal
	 */
	public RinkoDisolvedOxygenCalibration(Double[] calibrations, String name){
		this.coefficients = calibrations;
		c0 = coefficients[0];
		c1 = coefficients[1];
		c2 = coefficients[2];
		c3 = coefficients[3];
		c4 = coefficients[4];
		c5 = coefficients[5];
		c6 = coefficients[6];
		c7 = coefficients[7];
		this.name = name;
	}
	
	/**
	 * @param calibrations In order
	 */
	public RinkoDisolvedOxygenCalibration(Double[] calibrations){
		this.coefficients = calibrations;
		c0 = coefficients[0];
		c1 = coefficients[1];
		c2 = coefficients[2];
		c3 = coefficients[3];
		c4 = coefficients[4];
		c5 = coefficients[5];
		c6 = coefficients[6];
		c7 = coefficients[7];
	}
	
	/**
	 * @param c0
	 * @param c1
	 * @param c2
	 * @param c3
	 * @param c4
	 * @param c5
	 * @param c6
	 * @param c7
	 */
	public RinkoDisolvedOxygenCalibration(Double c0, Double c1, Double c2, Double c3, Double c4, Double c5, Double c6, Double c7){
		this.coefficients = new Double[8];
		this.coefficients[0] = c0;
		this.coefficients[1] = c1;
		this.coefficients[2] = c2;
		this.coefficients[3] = c3;
		this.coefficients[4] = c4;
		this.coefficients[5] = c5;
		this.coefficients[6] = c6;
		this.coefficients[7] = c7;
		this.c0 = c0;
		this.c1 = c1;
		this.c2 = c2;
		this.c3 = c3;
		this.c4 = c4;
		this.c5 = c5;
		this.c6 = c6;
		this.c7 = c7;
	}
	
	/**
	 * @param val
	 * @param temp
	 * @param pHydrostaticPressure
	 * @return Value computed
	 */
	public Double computeValueFromInt(int val, Double temp, Double pHydrostaticPressure){
		double oxygenValue;
		// A count equal to the full-scale-minus-one constant maps to 5.0.
		double oxyVoltage = ((double)val/DataSize.L1_FULLSCALE_MINUS_1.intValue()*5);
		if(temp == null){
			return null;
		}
		if(pHydrostaticPressure == null){
			// The fallback pressure comes from the preference store under this key.
			pHydrostaticPressure = store.getDouble("HYDROSTATIC_PRESSURE_KEY");
		}
		// The pressure is multiplied by 0.01; for example, 1013.25 becomes 10.1325.
		Double barometricPressure = (double)pHydrostaticPressure*0.01;
		// At temp = 25 both (1 + c3·(temp − 25)) factors are 1, and the denominator reduces to
		// oxyVoltage + c2. The result is then (c6 + c7·(c0 + c1/(oxyVoltage + c2)))·(1 +
		// c4·pressure).
		oxygenValue = (c6 + c7 * (c0 / (1 + c3 * (temp - 25)) + (c1 / ((oxyVoltage - c5) * (1 + c3 * (temp - 25)) + c2 + c5)))) * (1 + c4 * barometricPressure);
		return oxygenValue;
	}

	/**
	 * @param vals
	 * @param temps
	 * @param pHydrostaticPressures
	 * @return Array of values
	 */
	public double[] computeRinkoValueFromInt(int[] vals, double[] temps, double[] pHydrostaticPressures) {
		// When pressures are given they are read at the same index as vals, as are temps, so both
		// arrays need at least vals.length entries.
		Boolean pArrayFlag = false;
		double[] oxygenValues;
		if(pHydrostaticPressures != null){
			pArrayFlag = true;
		}
		if(vals != null && temps != null){
			oxygenValues = new double[vals.length];
			for(int i = 0; i <vals.length; i++){
				if(pArrayFlag){
					oxygenValues[i] = computeValueFromInt(vals[i], temps[i], pHydrostaticPressures[i]);
				}else{
					oxygenValues[i] = computeValueFromInt(vals[i], temps[i], null);
				}
			}
		}else {
			// A null vals or temps array gives a null result rather than an empty array.
			return null;
		}
		return oxygenValues;
	}
	

	/**
	 * @param eng
	 * @param temp
	 * @param pHydrostaticPressure
	 * @return Computed Value
	 */
	public Double computeRinkoValueFromEng(Double eng, Double temp, Double pHydrostaticPressure) {

		// For example, an eng value of 1.23456 becomes the count 12345, which is then converted
		// like any raw count.
		int value = (int) (eng*10000);
		if(temp == null){
			return null;
		}
			return computeValueFromInt(value, temp, pHydrostaticPressure);
	}

	/**
	 * @param index
	 * @return Coefficient value input at that index
	 */
	public Double getCoef(int index){
		return coefficients[index];
	}
	
	/**
	 * @return Coefficients Array stored within object
	 */
	public Double[] getCoefficients(){
		return coefficients;
	}

	/**
	 * @param index
	 * @param value
	 */
	public void setCoef(int index, Double value){
		// Only the array slot is written directly, so all eight fields are copied back from the
		// array to keep the formula in step with getCoef.
		coefficients[index] = value;
		c0 = coefficients[0];
		c1 = coefficients[1];
		c2 = coefficients[2];
		c3 = coefficients[3];
		c4 = coefficients[4];
		c5 = coefficients[5];
		c6 = coefficients[6];
		c7 = coefficients[7];
	}

	@Override
	public void setName(String name) {
		this.name = name;		
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public void setType(IChannelType type){
		this.type = type;
	}
	
	@Override
	public String formatToHexFile(final int pCalIndex) {
		DecimalFormatSymbols symbols = new  DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		// Four decimal places here, unlike the fifteen the four-coefficient calibrations use.
		NumberFormat formatter = new DecimalFormat("0.0000", symbols);
		String result = "";
		result = String.format( Locale.ENGLISH, "Calibration %2d: ", pCalIndex);
		// The continuation lines are padded with 16 spaces, the width of "Calibration NN: ", so
		// all eight values line up. Lines are joined with CRLF, and there is no line ending after
		// the last value.
		result += formatter.format(c0) + "\r\n" ;
		result += "                " + formatter.format(c1) + "\r\n";
		result += "                " + formatter.format(c2) + "\r\n";
		result += "                " + formatter.format(c3) + "\r\n";
		result += "                " + formatter.format(c4) + "\r\n";
		result += "                " + formatter.format(c5) + "\r\n";
		result += "                " + formatter.format(c6) + "\r\n";
		result += "                " + formatter.format(c7);
		return result;
	}	
	
	@Override
	public String toString(String prefix) {
		String calData = prefix + "Calibration\n";
		calData += prefix + "\tcoefficient 0: " + c0 + "\n";
		calData += prefix + "\tcoefficient 1: " + c1 + "\n";
		calData += prefix + "\tcoefficient 2: " + c2 + "\n";
		calData += prefix + "\tcoefficient 3: " + c3 + "\n";
		calData += prefix + "\tcoefficient 4: " + c4 + "\n";
		calData += prefix + "\tcoefficient 5: " + c5 + "\n";
		calData += prefix + "\tcoefficient 6: " + c6 + "\n";
		calData += prefix + "\tcoefficient 7: " + c7;
		return calData;
	}

	@Override
	public IChannelType getType() {
		return type;
	}

	@Override
	public double[] computeValueFromInt(int[] val) {
		// Not supported for this calibration; use computeRinkoValueFromInt
		return null;
	}

	/**
	 * @param eng
	 * @param temp
	 * @param pHydrostaticPressure
	 * @return The value computed
	 */
	public Double computeRinkoValueFromRAW(Double eng, Double temp,
			Double pHydrostaticPressure) {
		// The input is taken as a fraction of full scale and truncated to an integer count; the
		// temp check follows, so a null temp still returns null.
		int value = (int)(eng*DataSize.L1_FULLSCALE.intValue());
		if(temp == null){
			return null;
		}
			return computeValueFromInt(value, temp, pHydrostaticPressure);
	}


	private LocalDateTime time;

	public LocalDateTime getCalibrationTime() {
		return time;
	}

	public void setCalibrationTime(LocalDateTime time) {
		this.time = time;
	}
}
