package com.jalrivio.ruskin.data.cal;

import com.jalrivio.ruskin.data.dataset.ChannelType;
import com.jalrivio.ruskin.data.dataset.IChannelType;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import org.joda.time.LocalDateTime;

/**
 * Base for calibrations with four polynomial coefficients, c0 to c3. Subclasses decide how a raw
 * reading is scaled before the polynomial is applied.
 */
public abstract class AbstractCalibration implements ICalibration<double[]> {

	protected double c0;
	protected double c1;
	protected double c2;
	protected double c3;
	private String name;
	private IChannelType type;
	
	/**
	 * Constructor
	 * @param c0 constant coefficient
	 * @param c1 linear coefficient
	 * @param c2 quadratic coefficient
	 * @param c3 3rd order cubic coefficient 
	 */
	public AbstractCalibration(double c0, double c1, double c2, double c3) {
		this.c0 = c0;
		this.c1 = c1;
		this.c2 = c2;
		this.c3 = c3;
	}
	
	/**
	 * Constructor
	 * @param coefficients Calibration Coefficients from the File, in order
	 */
	public AbstractCalibration(Double[] coefficients) {
		// Only indices 0 to 3 are read. A shorter array throws ArrayIndexOutOfBoundsException, and
		// a null element throws NullPointerException when it is unboxed.
		c0 = coefficients[0];
		c1 = coefficients[1];
		c2 = coefficients[2];
		c3 = coefficients[3];
	}
	
	
	/**
	 * Constructor
	 * @param coefficients Calibration Coefficients, in order
	 * @param name Name of Cal
	 */
	public AbstractCalibration(Double[] coefficients, String name) {
		c0 = coefficients[0];
		c1 = coefficients[1];
		c2 = coefficients[2];
		c3 = coefficients[3];
		this.name = name;
	}

	/**
	 * @return All coefficients in order, as a Double array
	 */
	public Double[] getCoefficients() {
		// A new array is built on each call, so callers can change it without touching this
		// calibration.
		Double[] coefficients = new Double[4];
		coefficients[0] = c0;
		coefficients[1] = c1;
		coefficients[2] = c2;
		coefficients[3] = c3;
		
		return coefficients;
	}

	/**
	 * @param coef Index of desired coefficient
	 * @return Value of desired coefficient, null otherwise
	 */
	public Double getCoef(int coef) {
		switch (coef) {
		case 0:
			return c0;
		case 1:
			return c1;
		case 2:
			return c2;
		case 3:
			return c3;
		default:
			// An index outside 0 to 3 gives null rather than an exception.
			return null;
		}
	}

	/**
	 * @param index Index of coefficient to be changed
	 * @param value New value of specified coefficient
	 */
	public void setCoef(int index, Double value) {
		// An index outside 0 to 3 is ignored without notice. A null value throws
		// NullPointerException when it is unboxed.
		switch (index) {
		case 0:
			c0 = value;
			break;
		case 1:
			c1 = value;
			break;
		case 2:
			c2 = value;
			break;
		case 3:
			c3 = value;
			break;
		}
	}	
	
	
	/**
	 * @param name Name to be set for this Calibration
	 */
	public void setName(String name) {
		this.name = name;		
	}		
	
	/**
	 * @return Name 
	 */
	public String getName(){
		return name;
		
	}
	
	/**
	 * @param hex Hexadecimal value to be converted 
	 * @return Value computed
	 */
	public abstract double computeValueFromHex(String hex);
	
	/**
	 * @param val Decimal value to be converted
	 * @return Value computed 
	 */
	public abstract double computeValueFromInt(int val);
	
	/**
	 * @param val Decimal value to be converted
	 * @return Value computed 
	 */
	public abstract double computeRinkoTempValueFromInt(int val);
	
	/**
	 * @param val Eng value to be converted
	 * @return temperature 
	 */
	public abstract double computeRinkoTempValueFromEng(Double val);
	
	
	/**
	 * @param val Array of decimal values to be converted
	 * @return Array of corresponding temperatures  
	 */
	public double[] computeRinkoTempValueFromInt(int[] val){
		// This always uses the unipolar limit, whatever type is set. Readings at or above the
		// limit are sign-extended before the Rinko temperature formula is applied.
		int threshold = Double.valueOf(ChannelType.Polarity.UNIPOLAR.limit).intValue();
		double[] values = new double[val.length];
		for(int i = 0; i<val.length; i++){
			if(val[i] >= threshold){
				values[i] = computeRinkoTempValueFromInt(0xff000000 | val[i]);
			}else {
				values[i] = computeRinkoTempValueFromInt(val[i]);
			}
		}
		
		return values;
	}
	
	/**
	 * 
	 * @param val Array of decimal values to be converted
	 * @return Array of converted values
	 */
	public double[] computeValueFromInt(int[] val){
		
		// setType must have been called with a ChannelType first. Otherwise this throws
		// NullPointerException or ClassCastException.
		int threshold = Double.valueOf(((ChannelType) type).getPolarity().limit).intValue();
		double[] values = new double[val.length];
		for(int i = 0; i<val.length; i++){
			if(val[i] >= threshold){
				// OR-ing with 0xff000000 fills the top byte, which turns the reading into a
				// negative int. For example, 0xFFFFFF becomes -1.
				values[i] = computeValueFromInt(0xff000000 | val[i]);
			}else {
				values[i] = computeValueFromInt(val[i]);
			}
		}
		
		return values;
	}
	
	@Override
	public String toString() {
		return toString("");
	}

	@Override
	public String toString( String prefix ) {
		
		String calData = prefix + "Calibration\n";
		calData += prefix + "\tcoefficient 0: " + c0 + "\n";
		calData += prefix + "\tcoefficient 1: " + c1 + "\n";
		calData += prefix + "\tcoefficient 2: " + c2 + "\n";
		calData += prefix + "\tcoefficient 3: " + c3;
		return calData;
	}
	
	@Override
	public String formatToHexFile(final int pCalIndex) {
		DecimalFormatSymbols symbols = new  DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		// The decimal separator is forced to '.', so the hex file does not depend on the default
		// locale. Values are written with fifteen fixed decimals.
		NumberFormat formatter = new DecimalFormat("0.000000000000000", symbols);
		String result = "";
		result = String.format( Locale.ENGLISH, "Calibration %2d: ", pCalIndex);
		result += formatter.format(c0) + "\r\n" ;
		result += "                " + formatter.format(c1) + "\r\n";
		result += "                " + formatter.format(c2) + "\r\n";
		result += "                " + formatter.format(c3);
		return result;
	}

	/**
	 * @param string Hex number in String form to be converted
	 * @return Integer value calculated 
	 */
	public final static int hexToInt(String string) {
		// At most six hex digits are accepted, so the result lies in 0 to 0xFFFFFF and is never
		// negative. An empty string gives 0, and "FF" gives 255.
		if (string.length() > 6)
			throw new NumberFormatException();
		int numVal = 0;
		for (int i = 0; i < string.length(); i++) {
			numVal <<= 4;
			int digitVal = Character.digit(string.charAt(i), 16);
			// A character that is not a hex digit throws NumberFormatException instead of being
			// skipped.
			if (digitVal < 0)
				throw new NumberFormatException();
			numVal |= digitVal;
		}
		return numVal;
	}
	
	@Override
	public void setType(IChannelType type){
		this.type = type;
	}
	
	@Override
	public IChannelType getType(){
		return type;
	}
	

	private LocalDateTime time;

	public LocalDateTime getCalibrationTime() {
		return time;
	}

	public void setCalibrationTime(LocalDateTime time) {
		this.time = time;
	}
}
