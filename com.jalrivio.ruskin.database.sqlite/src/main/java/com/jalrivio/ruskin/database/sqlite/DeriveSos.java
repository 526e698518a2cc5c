/*
 * Holds whether speed of sound is derived and which named method to use. The method is given
 * either as text or as an index into three fixed options.
 */
package com.jalrivio.ruskin.database.sqlite;

public class DeriveSos
{
	private static String SPEED_OF_SOUND_OPTION1 = "UNESCO";
	private static String SPEED_OF_SOUND_OPTION2 = "del Grosso";
	private static String SPEED_OF_SOUND_OPTION3 = "Wilson";
	
	/**
	 * Index 0 maps to "UNESCO", 1 to "del Grosso" and 2 to "Wilson". Any other index makes the int
	 * constructor throw ArrayIndexOutOfBoundsException.
	 */
	private static String[] SOS_METHODS = {SPEED_OF_SOUND_OPTION1, SPEED_OF_SOUND_OPTION2, SPEED_OF_SOUND_OPTION3};
	
	private boolean deriveSpeedOfSound;
	private String speedOfSoundType;
	
	public DeriveSos(boolean deriveSpeedOfSound,
			String speedOfSoundType)
	{
		this.deriveSpeedOfSound = deriveSpeedOfSound;
		this.speedOfSoundType = speedOfSoundType;
	}
	
	public DeriveSos(boolean deriveSpeedOfSound, int sosMethodIndex)
	{
		this.deriveSpeedOfSound = deriveSpeedOfSound;
		this.speedOfSoundType = SOS_METHODS[sosMethodIndex];
	}
	
	public boolean isDeriveSpeedOfSound() {
		return deriveSpeedOfSound;
	}
	public void setDeriveSpeedOfSound(boolean deriveSpeedOfSound) {
		this.deriveSpeedOfSound = deriveSpeedOfSound;
	}
	public String getSpeedOfSoundType() {
		return speedOfSoundType;
	}
	/**
	 * Accepts any string, not only the three listed methods.
	 */
	public void setSpeedOfSoundType(String speedOfSoundType) {
		this.speedOfSoundType = speedOfSoundType;
	}
}
