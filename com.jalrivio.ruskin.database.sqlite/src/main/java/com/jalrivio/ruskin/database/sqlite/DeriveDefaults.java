/*
 * Holds three default values (salinity, pressure and temperature) as plain mutable doubles, each
 * with a getter and a setter. No range check is applied, so any double, including NaN, is stored
 * as given.
 */
package com.jalrivio.ruskin.database.sqlite;

public class DeriveDefaults
{
	private double defaultSalinity;
	private double defaultPressure;
	private double defaultTemp;
	
	public DeriveDefaults(double defaultSalinity, double defaultPressure,
			double defaultTemp)
	{
		super();
		this.defaultSalinity = defaultSalinity;
		this.defaultPressure = defaultPressure;
		this.defaultTemp = defaultTemp;
	}

	public double getDefaultSalinity() {
		return defaultSalinity;
	}

	public void setDefaultSalinity(double defaultSalinity) {
		this.defaultSalinity = defaultSalinity;
	}

	public double getDefaultPressure() {
		return defaultPressure;
	}

	public void setDefaultPressure(double defaultPressure) {
		this.defaultPressure = defaultPressure;
	}

	public double getDefaultTemp() {
		return defaultTemp;
	}

	public void setDefaultTemp(double defaultTemp) {
		this.defaultTemp = defaultTemp;
	}
}
