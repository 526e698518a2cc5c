/*
 * Carries depth-channel derivation settings: an enable flag, atmospheric pressure, latitude,
 * longitude, hydrostatic pressure, a flag to derive density alongside a density value, and a flag
 * for a simplified derivation. It only stores these values. Nothing here computes depth or checks
 * that latitude or longitude are in range.
 */
package com.jalrivio.ruskin.database.sqlite;

public class DeriveDepth
{
	private boolean enableDepthChannel;
	private double atmosphericPressure;
	private double latitude;
	private double longitude;
	private double hydrostaticPressure;
	private boolean deriveDensity;
	/**
	 * This value is stored whatever deriveDensity says; nothing here ties the two together, so
	 * readers must check isDeriveDensity themselves.
	 */
	private double density;
	private boolean simplifiedDerivation;
	
	/**
	 * Arguments are assigned as given, with no validation. Several double parameters are adjacent,
	 * so swapping latitude and longitude at a call site still compiles.
	 */
	public DeriveDepth(boolean enableDepthChannel, double atmosphericPressure,
			double latitude, double longitude, double hydrostaticPressure,
			boolean deriveDensity, double density, boolean simplifiedDerivation)
	{
		this.enableDepthChannel = enableDepthChannel;
		this.atmosphericPressure = atmosphericPressure;
		this.latitude = latitude;
		this.longitude = longitude;
		this.hydrostaticPressure = hydrostaticPressure;
		this.deriveDensity = deriveDensity;
		this.density = density;
		this.simplifiedDerivation = simplifiedDerivation;
	}
	
	public boolean isEnableDepthChannel() {
		return enableDepthChannel;
	}
	public void setEnableDepthChannel(boolean enableDepthChannel) {
		this.enableDepthChannel = enableDepthChannel;
	}
	public double getAtmosphericPressure() {
		return atmosphericPressure;
	}
	public void setAtmosphericPressure(double atmosphericPressure) {
		this.atmosphericPressure = atmosphericPressure;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public double getHydrostaticPressure() {
		return hydrostaticPressure;
	}
	public void setHydrostaticPressure(double hydrostaticPressure) {
		this.hydrostaticPressure = hydrostaticPressure;
	}
	public boolean isDeriveDensity() {
		return deriveDensity;
	}
	public void setDeriveDensity(boolean deriveDensity) {
		this.deriveDensity = deriveDensity;
	}
	public double getDensity() {
		return density;
	}
	public void setDensity(double density) {
		this.density = density;
	}
	public boolean isSimplifiedDerivation() {
		return simplifiedDerivation;
	}
	public void setSimplifiedDerivation(boolean simplifiedDerivation) {
		this.simplifiedDerivation = simplifiedDerivation;
	}
	
	
}
