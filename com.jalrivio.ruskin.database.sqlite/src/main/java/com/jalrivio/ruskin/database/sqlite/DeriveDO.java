/*
 * Carries dissolved-oxygen derivation settings: a master enable flag, derive flags, and a
 * saturation flag. It also holds unit strings for the Weiss oxygen concentration, the optode
 * concentration and the Rinko concentration. Units can be given directly as strings or chosen by
 * index from fixed option lists. Every field has a setter, so the object stays mutable after
 * either constructor.
 */
package com.jalrivio.ruskin.database.sqlite;

public class DeriveDO
{
	private static String WEISS_UNIT_OPTION1 = "\u00b5Mol/L";
	private static String WEISS_UNIT_OPTION2 = "mg/L";
	private static String WEISS_UNIT_OPTION3 = "mL/L";
	
	/**
	 * Order matters here: the index constructor maps 0, 1 and 2 to these three entries in turn.
	 * Reordering the list changes which unit a given index selects.
	 */
	private static String[] WEISS_UNITS = {WEISS_UNIT_OPTION1, WEISS_UNIT_OPTION2, WEISS_UNIT_OPTION3};
	
	private static String OPT_UNIT_OPTION1 = "mg/L";
	private static String OPT_UNIT_OPTION2 = "mL/L";
	
	/**
	 * This list has only two options, so only indices 0 and 1 are valid for the optode unit. Its
	 * mg/L and mL/L strings match the second and third Weiss entries.
	 */
	private static String[] OPT_UNITS = {OPT_UNIT_OPTION1, OPT_UNIT_OPTION2};
	
	private boolean enableDissolvedOxygen;
	private boolean deriveOxyConcWeiss;
	private String oxyConcWeissUnit;
	private boolean deriveOptConcWeiss;
	private String optConcWeissUnit;
	private boolean deriveOptSaturationGG;
	private boolean deriveRinkoConcWeiss;
	private String rinkoConcWeissUnit;
	
	/**
	 * String form: stores the unit text exactly as given, without checking it against the option
	 * lists.
	 */
	public DeriveDO(boolean enableDissolvedOxygen,
			boolean deriveOxyConcWeiss, String oxyConcWeissUnit,
			boolean deriveOptConcWeiss, String optConcWeissUnit,
			boolean deriveOptSaturationGG, boolean deriveRinkoConcWeiss,
			String rinkoConcWeissUnit)
	{
		super();
		this.enableDissolvedOxygen = enableDissolvedOxygen;
		this.deriveOxyConcWeiss = deriveOxyConcWeiss;
		this.oxyConcWeissUnit = oxyConcWeissUnit;
		this.deriveOptConcWeiss = deriveOptConcWeiss;
		this.optConcWeissUnit = optConcWeissUnit;
		this.deriveOptSaturationGG = deriveOptSaturationGG;
		this.deriveRinkoConcWeiss = deriveRinkoConcWeiss;
		this.rinkoConcWeissUnit = rinkoConcWeissUnit;
	}

	/**
	 * Index form: each index picks a unit from the lists above, so oxyConcWeissUnitIndex 1 gives
	 * "mg/L". An index outside 0..2 for a Weiss list, or outside 0..1 for the optode list, throws
	 * ArrayIndexOutOfBoundsException and no object is created.
	 */
	public DeriveDO(boolean enableDissolvedOxygen, boolean deriveOxyConcWeiss, int oxyConcWeissUnitIndex,
			boolean deriveOptConcWeiss, int optConcWeissUnitIndex,
			boolean deriveOptSaturationGG, boolean deriveRinkoConcWeiss,
			int rinkoConcWeissUnitIndex)
	{
		this.enableDissolvedOxygen = enableDissolvedOxygen;
		this.deriveOxyConcWeiss = deriveOxyConcWeiss;
		this.oxyConcWeissUnit = WEISS_UNITS[oxyConcWeissUnitIndex];
		this.deriveOptConcWeiss = deriveOptConcWeiss;
		this.optConcWeissUnit = OPT_UNITS[optConcWeissUnitIndex];
		this.deriveOptSaturationGG = deriveOptSaturationGG;
		this.deriveRinkoConcWeiss = deriveRinkoConcWeiss;
		// The Rinko unit is drawn from the Weiss list, not the optode list, so its valid indices
		// are 0 to 2.
		this.rinkoConcWeissUnit = WEISS_UNITS[rinkoConcWeissUnitIndex];
	}

	public boolean isEnableDissolvedOxygen() {
		return enableDissolvedOxygen;
	}

	public void setEnableDissolvedOxygen(boolean enableDissolvedOxygen) {
		this.enableDissolvedOxygen = enableDissolvedOxygen;
	}

	public boolean isDeriveOxyConcWeiss() {
		return deriveOxyConcWeiss;
	}

	public void setDeriveOxyConcWeiss(boolean deriveOxyConcWeiss) {
		this.deriveOxyConcWeiss = deriveOxyConcWeiss;
	}

	public String getOxyConcWeissUnit() {
		return oxyConcWeissUnit;
	}

	/**
	 * Unit setters accept any string, including ones that are not in the option lists.
	 */
	public void setOxyConcWeissUnit(String oxyConcWeissUnit) {
		this.oxyConcWeissUnit = oxyConcWeissUnit;
	}

	public boolean isDeriveOptConcWeiss() {
		return deriveOptConcWeiss;
	}

	public void setDeriveOptConcWeiss(boolean deriveOptConcWeiss) {
		this.deriveOptConcWeiss = deriveOptConcWeiss;
	}

	public String getOptConcWeissUnit() {
		return optConcWeissUnit;
	}

	public void setOptConcWeissUnit(String optConcWeissUnit) {
		this.optConcWeissUnit = optConcWeissUnit;
	}

	public boolean isDeriveOptSaturationGG() {
		return deriveOptSaturationGG;
	}

	public void setDeriveOptSaturationGG(boolean deriveOptSaturationGG) {
		this.deriveOptSaturationGG = deriveOptSaturationGG;
	}

	public boolean isDeriveRinkoConcWeiss() {
		return deriveRinkoConcWeiss;
	}

	public void setDeriveRinkoConcWeiss(boolean deriveRinkoConcWeiss) {
		this.deriveRinkoConcWeiss = deriveRinkoConcWeiss;
	}

	public String getRinkoConcWeissUnit() {
		return rinkoConcWeissUnit;
	}

	public void setRinkoConcWeissUnit(String rinkoConcWeissUnit) {
		this.rinkoConcWeissUnit = rinkoConcWeissUnit;
	}
}
