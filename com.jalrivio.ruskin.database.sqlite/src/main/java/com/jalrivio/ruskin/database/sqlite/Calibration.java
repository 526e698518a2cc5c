/*
 * Holds one calibration record: the calibration's ID, its channel position and serial ID, a type
 * label, an optional timestamp and a coefficient array. The length of that array depends on which
 * constructor built the object.
 */
package com.jalrivio.ruskin.database.sqlite;

public class Calibration
{
	private int calibrationID;
	private int channelOrder;
	private int serialID;
	private String type;
	private long tstamp;
	/**
	 * Length is 8, 4 or 2, fixed by the constructor used. Check the length before indexing: index
	 * 3 exists only in the 8- and 4-coefficient forms.
	 */
	private Double[] coefficients;
	
	/**
	 * Eight-coefficient form. It takes no timestamp, so tstamp keeps the int-field default of 0
	 * for records built this way.
	 */
	public Calibration (int calibrationID, int channelOrder, int serialID, String type, double p0, double p1, double p2, double p3, double p4, double p5, double p6, double p7)
	{
		this.calibrationID = calibrationID;
		this.channelOrder = channelOrder;
		this.serialID = serialID;
		this.type = type;
		
		// Each double argument is autoboxed into the Double array in order, p0 at index 0 through
		// p7 at index 7.
		coefficients = new Double[8];
		
		coefficients[0] = p0;
		coefficients[1] = p1;
		coefficients[2] = p2;
		coefficients[3] = p3;
		coefficients[4] = p4;
		coefficients[5] = p5;
		coefficients[6] = p6;
		coefficients[7] = p7;
	}
	
	
	public Calibration (int calibrationID, int channelOrder, int serialID, String type, long tstamp, double p0, double p1, double p2, double p3)
	{
		this.calibrationID = calibrationID;
		this.channelOrder = channelOrder;
		this.serialID = serialID;
		this.type = type;
		this.tstamp = tstamp;
		
		coefficients = new Double[4];
		
		coefficients[0] = p0;
		coefficients[1] = p1;
		coefficients[2] = p2;
		coefficients[3] = p3;
	}
	
	
	public Calibration (int calibrationID, int channelOrder, int serialID, String type, long tstamp, double p0, double p1)
	{
		this.calibrationID = calibrationID;
		this.channelOrder = channelOrder;
		this.serialID = serialID;
		this.type = type;
		this.tstamp = tstamp;
		
		coefficients = new Double[2];
		
		coefficients[0] = p0;
		coefficients[1] = p1;
	}


	public int getCalibrationID() {
		return calibrationID;
	}


	public int getChannelOrder() {
		return channelOrder;
	}


	public int getSerialID() {
		return serialID;
	}


	public String getType() {
		return type;
	}


	/**
	 * Returns the internal array itself, not a copy, so writes through the result change this
	 * calibration.
	 */
	public Double[] getCoefficients() {
		return coefficients;
	}


	public long getTstamp() {
		return tstamp;
	}
}
