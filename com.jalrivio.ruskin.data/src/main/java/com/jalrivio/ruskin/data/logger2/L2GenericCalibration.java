package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.common.DataSize;
import com.jalrivio.ruskin.data.cal.ICalibration;

import org.apache.commons.math3.complex.Complex;
import org.joda.time.LocalDateTime;

/**
 * This class follows the L2 calibration polynomial.
 * @see  AbstractL2Calibration
 * 
 */

public class L2GenericCalibration extends AbstractL2Calibration {

	public L2GenericCalibration(Double[] coefficients, LocalDateTime calibrationTime, Integer channelIndex) {
		super(coefficients,calibrationTime,channelIndex);
	}

	public L2GenericCalibration(Double[] coefficients) {
		super(coefficients,new LocalDateTime(),null);
	}

	/**
	 * Evaluates C0 + C1*x + C2*x^2 + ..., where x is the raw count divided by full scale. With
	 * coefficients {1, 2} and a count at half of full scale, the result is 1 + 2*0.5 = 2. Empty
	 * coefficients give 0.
	 */
	@Override
	public double computeValueFromInt(int value) {
		
		// The cast comes before the division so the ratio is not truncated by integer division.
		double scale = (double)value/DataSize.L2_FULLSCALE.intValue();
		double sum = 0.0;
		
		//compute the value (polyfit evaluation)
		for (int i =0;i<coefficients.length;i++){
			//for each coefficient term (C_i)
			//ie C0*x^0 + C1*x^1 + c2*x^2
			sum += coefficients[i]*Math.pow(scale, i);
		}
		return sum;
	}

	/**
	 * Inverts the polynomial: it finds the ratio x whose polynomial value equals the measured
	 * value. Linear case: b=1, m=2 and a value of 2 give 0.5. Coefficient lengths other than 2 or
	 * 4 return 0.0.
	 */
	@Override
	public double computeVoltageRatioFromMeasured(double value) {
		//this currently only works for L2 only polynomials UP TO ORDER 3.
		
		double voltageRatio = 0.0d;
		
		//case linear / 1st order polynomial.
		if (coefficients.length == 2 || (coefficients.length == 4 && (coefficients[2] == 0d && coefficients[3] == 0d))){
			//these are the a and b constants that are relevant.
			double b = coefficients[0];
			double m = coefficients[1];
			voltageRatio = (value - b)/m;
		//case 2nd order polynomial
		}else if (coefficients.length == 4 && coefficients[3] == 0d){
			//quadratic formula with the measured value moved into the constant term.
			double c = coefficients[2];
			double b = coefficients[1];
			double a = coefficients[0] - value;
			double root = Math.sqrt(b*b - 4*c*a);
			double x1 = (-b + root)/(2*c);
			double x2 = (-b - root)/(2*c);
			//pick the first root that lies in (0, 1].
			if (x1>0 && x1<=1){
				voltageRatio = x1;
			}else if (x2>0 && x2<=1){
				voltageRatio = x2;
			}
		//case 3rd order polynomial	
		}else if (coefficients.length == 4){
			//general cubic formula.
			//Declare your x^0, x^1, x^2 and x^3 constants
			double d = coefficients[3];
			double c = coefficients[2];
			double b = coefficients[1];
			// Moving the measured value into the constant term turns the problem into finding a
			// root of the cubic.
			double a = coefficients[0] - value;
			double p = Math.pow(c,2)-3*d*b;
			double q = 2*Math.pow(c, 3) - 9*d*c*b + 27*Math.pow(d,2)*a;
			double discriminant = Math.pow(q, 2) - 4*Math.pow(p, 3);
			double substitution = -(c/(3*d)); //this variable is used to transform the 3rd order polynomial into a depressed cubic form.
			Complex QQQplus;
			Complex QQQminus;
			Boolean positives = false;
			
			//if the discriminant is negative its square root is imaginary.
			//Setup the complex numbers that exist at the position
			//QQQplus and QQQminus.
			//(q+sqrt(discriminate))/2 AND  (q-sqrt(discriminate))/2
			if (discriminant < 0){
				// A negative discriminant makes its square root purely imaginary, so both terms
				// become complex before the cube root is taken.
				QQQplus = new Complex(0, Math.sqrt(Math.abs(discriminant)));
				QQQminus = new Complex(0, -Math.sqrt(Math.abs(discriminant)));
			}else{
				//the square roots are real. QQQplus and QQQminus may have negative
				//real values; these are handled below before taking the cube root.
				positives = true;
				QQQplus = new Complex(Math.sqrt(discriminant));
				QQQminus = new Complex(-Math.sqrt(discriminant));
			}
			
			//perform the add and subtract and divide and multiplying by 1/2 to divide by 2
			QQQplus = QQQplus.add(q);
			QQQminus = QQQminus.add(q);
			QQQplus = QQQplus.multiply(0.5);
			QQQminus = QQQminus.multiply(0.5);
			
			//now we raise to the one third power
			if (positives){
				//take the real cube root of negative values.
				if (QQQplus.getReal()<0){
					// Complex.pow on a negative real returns the principal complex root. Negating,
					// taking the root and negating again keeps the real cube root, for example -8
					// gives -2.
					QQQplus = QQQplus.multiply(-1);
					QQQplus = QQQplus.pow(1D/3D);
					QQQplus = QQQplus.multiply(-1);
				}else{
					QQQplus = QQQplus.pow(1D/3D);
				}
				if (QQQminus.getReal()<0){
					QQQminus = QQQminus.multiply(-1);
					QQQminus = QQQminus.pow(1D/3D);
					QQQminus = QQQminus.multiply(-1);
				}else{
					QQQminus = QQQminus.pow(1D/3D);
				}
			}else{
				QQQplus = QQQplus.pow(1D/3D);
				QQQminus = QQQminus.pow(1D/3D);
			}
			//resolve our real component
			
			Complex QQQReal1;
			Complex QQQReal2;
			Complex QQQReal3;
			
			QQQReal1 = new Complex(substitution);
			QQQReal1 = QQQReal1.add(QQQplus.multiply(-(1/(3*d))));
			QQQReal1 = QQQReal1.add(QQQminus.multiply(-(1/(3*d))));
			
			//resolve our first imaginary component
			Complex temp2 = new Complex(1,Math.sqrt(3));
			temp2 = temp2.divide(6*d);
			Complex temp3 = temp2.multiply(QQQplus);
			Complex temp4 = new Complex(1,-Math.sqrt(3));
			temp4 = temp4.divide(6*d);
			temp4 = temp4.multiply(QQQminus);
			QQQReal2 = new Complex(substitution);
			QQQReal2 = QQQReal2.add(temp3);
			QQQReal2 = QQQReal2.add(temp4);
			
			//resolve the second imaginary component
			temp2 = new Complex(1,-Math.sqrt(3));
			temp2 = temp2.divide(6*d);
			temp3 = temp2.multiply(QQQplus);
			temp4 = new Complex(1,Math.sqrt(3));
			temp4 = temp4.divide(6*d);
			temp4 = temp4.multiply(QQQminus);
			QQQReal3 = new Complex(substitution);
			QQQReal3 = QQQReal3.add(temp3);
			QQQReal3 = QQQReal3.add(temp4);

			//pick the first real root that lies in (0, 1]; with one real root (positives) the
			//other two are complex and are skipped.
			if (QQQReal1.getReal()>0 && QQQReal1.getReal()<=1){
				 voltageRatio = QQQReal1.getReal();
			}else if ((!positives || QQQReal2.getImaginary() == 0.0) && QQQReal2.getReal()>0 && QQQReal2.getReal()<=1){
				 voltageRatio = QQQReal2.getReal();
			}else if ((!positives || QQQReal3.getImaginary() == 0.0) && QQQReal3.getReal()>0 && QQQReal3.getReal()<=1){
				 voltageRatio = QQQReal3.getReal();
			}
		}
		return voltageRatio;
	}
	
	/**
	 * Each row is [calibration time as Date, channel index, coefficients...], so 4 coefficients
	 * give a row of length 6. Every element must be an AbstractL2Calibration.
	 */
	public static Object[] convertCalibrationToObject(ICalibration[] calibrations){
		
		Object[][] calibrationsToObject = new Object[calibrations.length][];
		
		for (int i =0;i<calibrations.length;i++){
			Double[] coefficients = calibrations[i].getCoefficients();
			calibrationsToObject[i] = new Object[coefficients.length + 2];
			//[TIME, CHANNEL]
			//populate the date
			calibrationsToObject[i][0] = ((AbstractL2Calibration)calibrations[i]).getCalibrationTime().toDateTime().toGregorianCalendar().getTime();
			//populate the channel number (for the polynomial)
			calibrationsToObject[i][1] = ((AbstractL2Calibration)calibrations[i]).getChannelIndex();
			for (int j =0;j<coefficients.length;j++){
				calibrationsToObject[i][j+2] = coefficients[j];
			}
		}
		
		return calibrationsToObject;
	
	}

}
