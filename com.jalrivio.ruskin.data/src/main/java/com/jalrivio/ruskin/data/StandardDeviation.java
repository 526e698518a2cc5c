/*
 * Static helpers for simple statistics and number formatting: the mean and sample standard
 * deviation of Double readings, a truncated integer mean, engineering notation, and output with
 * fixed decimal places. Every formatter passes Locale.ENGLISH, so the decimal separator is always
 * a point.
 */
package com.jalrivio.ruskin.data;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Locale;

public class StandardDeviation {
	/**
	 * @param readings - Arraylist, with double values
	 * @return
	 * [0] Average
	 * [1] Standard deviation
	 */
	public static Double[] calculateAVGandSTD(ArrayList<Double> readings) {
		// Slot 0 receives the mean and slot 1 the sample standard deviation.
		Double[] out = new Double[2];
		Double sum = 0.0;
		Double average = 0.0;
		Double sumAvg = 0.0;
		for (int i=0; i < readings.size(); i++) {
			sum = sum + readings.get(i);
		}
		average = sum /readings.size();
		out[0] = average;
		
		
		for (int i=0; i < readings.size(); i++) {
			sumAvg = sumAvg + ((readings.get(i) - average) * (readings.get(i) - average));
		}
			
		Double stdevSum = 0.0 ;
		// Divides by n-1, which gives the sample deviation: readings 1, 2, 3 have mean 2 and
		// squared deviations 1+0+1=2, so 2/2=1 and the deviation is 1. A single reading gives
		// 0.0/0, which is NaN.
		stdevSum = sumAvg/ (readings.size()-1);
		double standardDev = Math.sqrt(stdevSum);
		out[1] = standardDev;
		
		return out;
	}
	
	
	public static Integer calculateAverage(ArrayList<Integer> readings) {
		// BigInteger keeps the sum from overflowing int when there are many large readings.
		BigInteger sum = new BigInteger("0");
		for (int i=0; i<readings.size(); i++) {
			sum = sum.add(BigInteger.valueOf(readings.get(i)));
		}
		
		// Integer division truncates toward zero: 1 and 2 give 3/2=1. An empty list makes divide
		// throw ArithmeticException.
		return sum.divide(BigInteger.valueOf(readings.size())).intValue();
	}
	
	
	/**
	 * @param value - Double value to format in engineering notation
	 * @return - string representation in "%.4f" format
	 */
	public static String formatEngineeringNotation(Double value) {
		String output = "";
		
		final String format = "%.4f";
		Double scale = null;
		Integer power = 0;
		
		
		
		// Scales small values up by steps of 1000: 0.0042 becomes 4.2 with power -3, which gives
		// "4.2000E-3". Zero skips the loop because of the abs>0 test and gives "0.0000E0".
		if (Math.abs(value) < 1) {
			while (Math.abs(value) > 0 && (Math.abs(value) < 1)) {
				value = value * 1000;
				power = power -3;				
			}
			
			output = String.format(Locale.ENGLISH, format, value) + "E" + power;				
		} else if (Math.abs(value) >= 1000) {
			// Scales large values down by steps of 1000: 12345 becomes 12.345 with power 3, which
			// gives "12.3450E3".
			while (Math.abs(value) >= 1000) {
				value = value / 1000;
				power = power +3;
			}
			
			return String.format(Locale.ENGLISH, format, value) + "E" + power;
			
		} else {
			// Values from 1 up to below 1000 keep power 0, for example "5.0000E0".
			output = String.format(Locale.ENGLISH, format, value) + "E" + power;
		}
	
		
		return output;
	}
	
	/**
	 * @param format - integer how many decimal places will be used
	 * @param value - Double value to format
	 * @return
	 */
	public static String formatToSpecifiedDecimalPlaces(Integer format , Double value){
		String formatString = null;
		String outputString = null;
		
		// Builds a printf pattern from the count: 2 gives "%.2f", so 3.14159 is formatted as
		// "3.14".
		formatString = "%." + format +"f";
		
		outputString = String.format(Locale.ENGLISH, formatString, value);
		
		return outputString;
	}
	
}
