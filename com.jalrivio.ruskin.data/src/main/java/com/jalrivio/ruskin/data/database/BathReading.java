package com.jalrivio.ruskin.data.database;

import java.sql.Timestamp;

/**
 * A container for Bath Reading information
 * 
 *         Wrapper for bath reading information: bath and sprt ids, set point,
 *         bath and sprt temps
 */
public class BathReading {
	/**
	 * Every field is boxed and may be null; the constructor stores values as given, with no
	 * checks.
	 */
	private Timestamp  time;
	private Integer    bathID;
	private Integer    sprtID;
	private Double     setPoint;
	private Double     bathTemp;
	private Double     sprtTemp;

	public BathReading(Timestamp time, Integer bathID, Integer sprtID,
			Double setPoint, Double bathTemp, Double sprtTemp) {
		this.time = time;
		this.bathID = bathID;
		this.sprtID = sprtID;
		this.setPoint = setPoint;
		this.bathTemp = bathTemp;
		this.sprtTemp = sprtTemp;
	}

	/**
	 * Returns the held Timestamp itself, so changes made by the caller show up here.
	 */
	public Timestamp getTimeStamp() {
		return time;
	}

	public Integer getBathID() {
		return bathID;
	}

	public Integer getSprtID() {
		return sprtID;
	}

	public Double getSetPoint() {
		return setPoint;
	}

	public Double getBathTemp() {
		return bathTemp;
	}

	public Double getSprtTemp() {
		return sprtTemp;
	}
}
