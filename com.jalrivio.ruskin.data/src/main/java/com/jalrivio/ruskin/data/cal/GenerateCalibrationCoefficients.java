package com.jalrivio.ruskin.data.cal;

import Jama.Matrix;

/**
 * Generate Coefficients using Calibration Vectors 
 *
 */
public class GenerateCalibrationCoefficients {
	
	GenerateCalibrationCoefficients(){
	}
	
	/**
	 * @param hex_vector
	 * @param temp_vector
	 * @param transformation
	 * @param pWantedOrder
	 * @return an array of double comprised of CalCoeffs.
	 */
	public static  double[] CalculateCoefficients(double[] hex_vector, double[] temp_vector,
			Boolean transformation, Integer pWantedOrder){
		
		
		//Create local vectors for Hex and Temperature
		double[] hex_arr = new double[hex_vector.length];
		double[] temp_arr = new double[temp_vector.length];
		
		// With transformation on, 1/(T + 273.15) is fitted against ln(1/h - 1), the form
		// TemperatureCalibration inverts. Hex values must lie strictly between 0 and 1 for the log
		// to be finite. Only a pair where both values are 0 gets 0 as input.
		if(transformation){
		
			for(int i = 0; i < hex_vector.length; i++){
				if(hex_vector[i] == 0 && temp_vector[i] == 0) {
					hex_arr[i] = 0;
				} else {
				hex_arr[i] = Math.log(1/hex_vector[i]-1);
				}
				temp_arr[i] = 1/(temp_vector[i]+273.15);
			}
		}else{
				hex_arr = hex_vector;
				temp_arr = temp_vector;		
		}
		
		//Column vector of temperature values
		double[][] data_Temp = new double[hex_arr.length][1];
	
		for(int i = 0; i < temp_arr.length; i++){
			data_Temp[i][0] = temp_arr[i];
		}
		// pWantedOrder is expected to be 1 to 3. Column k holds the input raised to the power k.
		double[][] data_A = new double[hex_arr.length][pWantedOrder+1];	
		
		//Input Values into "data_A" array
		for(int i = 0; i < hex_arr.length; i++){
			data_A[i][0] = 1;
			data_A[i][1] = hex_arr[i];
			if(pWantedOrder >= 2){
			data_A[i][2] = hex_arr[i]*hex_arr[i];
			if(pWantedOrder == 3){
			data_A[i][3] = hex_arr[i]*hex_arr[i]*hex_arr[i];
			}
			}	
		}
			

    Matrix A = new Matrix(data_A);
    Matrix b = new Matrix(data_Temp);
    // Jama returns the exact solution for a square matrix and the least-squares solution when
    // there are more rows. It throws if the matrix is singular or rank deficient.
    Matrix x = A.solve(b);

	// The result has pWantedOrder+1 entries, constant term first.
	double[] s = new double[pWantedOrder+1];
	s[0] = x.get(0, 0);
	s[1] = x.get(1, 0);
	if(pWantedOrder >= 2){
	s[2] = x.get(2, 0);	
	if(pWantedOrder == 3){
	s[3] = x.get(3, 0);
	}}
	

	return s;
		
}}
