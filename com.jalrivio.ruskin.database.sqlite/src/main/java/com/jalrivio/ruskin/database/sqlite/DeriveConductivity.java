/*
 * Carries three on/off settings for conductivity-related derivation: whether conductivity
 * correction is enabled, and whether specific conductivity and salinity are derived. It only
 * stores these flags. The constructor sets all three at once, and each flag has its own getter and
 * setter, so any of them can change after construction.
 */
package com.jalrivio.ruskin.database.sqlite;

public class DeriveConductivity
{
	private boolean enableConductivityCorrection;
	private boolean deriveSpecificConductivity;
	private boolean deriveSalinity;
	
	public DeriveConductivity(boolean enableConductivityCorrection,
			boolean deriveSpecificConductivity, boolean deriveSalinity)
	{
		this.enableConductivityCorrection = enableConductivityCorrection;
		this.deriveSpecificConductivity = deriveSpecificConductivity;
		this.deriveSalinity = deriveSalinity;
	}

	public boolean isEnableConductivityCorrection() {
		return enableConductivityCorrection;
	}

	public void setEnableConductivityCorrection(boolean enableConductivityCorrection) {
		this.enableConductivityCorrection = enableConductivityCorrection;
	}

	public boolean isDeriveSpecificConductivity() {
		return deriveSpecificConductivity;
	}

	public void setDeriveSpecificConductivity(boolean deriveSpecificConductivity) {
		this.deriveSpecificConductivity = deriveSpecificConductivity;
	}

	public boolean isDeriveSalinity() {
		return deriveSalinity;
	}

	public void setDeriveSalinity(boolean deriveSalinity) {
		this.deriveSalinity = deriveSalinity;
	}
}
