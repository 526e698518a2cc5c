package com.jalrivio.ruskin.ui.editors;

import com.jalrivio.ruskin.ui.RuskinApplicationManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
* A class designed for supplying data that is required in different classes,
* all methods are static 
* 
*/

public class CalibrationUtil {
	/**
	 * Informs the caller if the OS is windows or not
	 * 
	 * @return True if window and False if not
	 */
    public static boolean isWindows(){
		// The check is case-sensitive and matches any os.name that contains "Windows", whatever
		// the version.
		if (System.getProperty("os.name").contains("Windows")) {
			return true;
		} else {
			return false;
		}
    }
    
    /**
	 * Gets the height of a table depending on you operating system
	 * @return The integer describing how tall to render a table
	 */
    public static int getTableHeight(){

    	// Windows gets a shorter table than every other OS. getCalibrationTabHeight follows the
    	// same split.
    	if(isWindows()){
    		return 150;
    	}else{
    		return 190;
    	}
    } 
    
    /**
	 * Gets the width of a table depending on you operating system
	 * @return The integer describing how wide to render a table
	 */
    public static int getTableWidth(){
    	
    	if(isWindows()){
    		// Both branches return 860, so the width is the same on every OS.
    		return 860; // no nice way to scale this ...
    	}else{
    		return 860;
    	}
    } 
    
    /**
 	 * Gets the height of a calibration tab depending on you operating system
 	 */
     public static int getCalibrationTabHeight(){
     	
     	if(isWindows()){
     		return 220;
     	}else{
     		return 280;
     	}
     }
     
     /**
 	 * A method designed to verify we are on a mac or not
 	 * @return A boolean describing if we are running on a mac or not
 	 */
     public static boolean isOSX(){
    		// The check is case-sensitive and matches any os.name that contains "Mac".
    		if (System.getProperty("os.name").contains("Mac")) {
    			return true;
    		} else {
    			return false;
    		}
     }
     
     /**
 	 * The method used to format the calibration coefficients for engineering use
 	 */
     public static String getCalibrationCoefficentEngineeringFormat(Object calibrationCoefficient){
     	

     	//Ensure we use a decimal format for the correct locale, instead of relying on the system locale
     	DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(RuskinApplicationManager.getApplicationManager().getLocale());
     	// This one count sets both the number of optional fraction digits in the pattern and the
     	// fixed number of mantissa digits the padding and truncation below aim for.
     	int numberOfDecimalPlaces = 9;
     	
     	//Build an engineering pattern such as ##0.#########E00
     	String formatString = "##0.";
         for (int i = 0; i < numberOfDecimalPlaces; i++){
         	formatString = formatString + "#";
         }
         // Three integer '#'/'0' places give engineering notation, where the exponent is a
         // multiple of 3. For example, 12345 formats as "12.345E03".
         formatString = formatString + "E00";		//This E00 allows the exponential digits to be correctly represented in the table view
         
     	format.applyPattern(formatString);
     	// DecimalFormat.format(Object) throws IllegalArgumentException for anything that is not a
     	// Number.
     	String formattedCalibrationCoeff = format.format(calibrationCoefficient);
     	
     	//Pad or truncate the mantissa to a fixed number of digits
     	if (formattedCalibrationCoeff.contains("E")) {
     		String mantissa;
     		int beginningIndex = 0;
     		int oneIfNegative = 0;
     		int initialStringLength;
     		
     		// The mantissa ends at the E. The exponent is handled separately and never padded.
     		int endIndex = formattedCalibrationCoeff.indexOf("E");

     		// The leading minus is kept out of the mantissa, and oneIfNegative shifts the
     		// substring end past it.
     		if (formattedCalibrationCoeff.startsWith("-")) { 		//Allow correct indexing for negative numbers
     			beginningIndex = 1;
     			oneIfNegative = 1;
     		}
     		
     		// A zero value formats as "0E00". It is rebuilt as "0.00000000E00" (nine digits) and
     		// later becomes "0.00000000E+00".
     		boolean zeroValue = ((Number) calibrationCoefficient).doubleValue() == 0.0;
     		
     		if (zeroValue){
     			formattedCalibrationCoeff = "0.";
     			for (int i = 0; i < (numberOfDecimalPlaces-1); i++){
     				formattedCalibrationCoeff = formattedCalibrationCoeff + "0";
     			}
     			formattedCalibrationCoeff = formattedCalibrationCoeff + "E00";
     		} else {
     			mantissa = formattedCalibrationCoeff.substring(beginningIndex, endIndex);
     			// The count leaves out the decimal point, so "12.345" counts as 5 digits.
     			initialStringLength = mantissa.length();
     			if (mantissa.contains(".")) {
     				initialStringLength--;
     			}
     			if (initialStringLength > numberOfDecimalPlaces){ 							//If the mantissa is greater than the specified number of decimal places
     				if (!mantissa.contains(".")){
     					formattedCalibrationCoeff = formattedCalibrationCoeff.replace(mantissa, formattedCalibrationCoeff.substring(beginningIndex, (numberOfDecimalPlaces + oneIfNegative)));
     					
     				} else {
     					formattedCalibrationCoeff = formattedCalibrationCoeff.replace(mantissa, formattedCalibrationCoeff.substring(beginningIndex, (numberOfDecimalPlaces + 1 + oneIfNegative))); //TODO Make this actually round to the correct value
     				}     	
     			} else if (initialStringLength < numberOfDecimalPlaces){
     				// For example, "5E03" has 1 digit, gets a point and 8 zeros, and ends as
     				// "5.00000000E+03".
     				if (!mantissa.contains(".")){    				//If there is no decimal point ...
     					mantissa = mantissa + ".";
     					for (int i = 0; i < (numberOfDecimalPlaces - initialStringLength); i++){
     						mantissa = mantissa + "0";
     					}
     					formattedCalibrationCoeff = formattedCalibrationCoeff.substring(0, beginningIndex) + mantissa + formattedCalibrationCoeff.substring(endIndex);
     				} else {										//If there is a decimal point ...
     					String tempPreSplitString = mantissa;
     					// For example, "12.345" has length 6, so 9 - 6 + 1 = 4 zeros are added.
     					// That gives "12.3450000", which has nine digits.
     					for (int i = 0; i < ((numberOfDecimalPlaces - mantissa.length())+1); i++){
     						tempPreSplitString = tempPreSplitString + "0";
     					}	
     					formattedCalibrationCoeff = formattedCalibrationCoeff.replace(mantissa, tempPreSplitString);
     				}
     			}
     		}
     		// Positive exponents get an explicit sign, so "E03" becomes "E+03" and every exponent
     		// has the same width.
     		if (!formattedCalibrationCoeff.contains("E-")){ 				//If there is not an explicit negative set of exponential digits, then we need to insert a + sign here
				formattedCalibrationCoeff = formattedCalibrationCoeff.replace("E", "E+");
			}
     	}
     	return formattedCalibrationCoeff;	
     }
}
