package com.jalrivio.ruskin.ui.editors.util;

/**
 * This interface provides access to the path for the keys of small icon images.
 */
public interface IImageKeys
{
	/*
	 * Shared use icons.
	 */
	String BATTERY = "icons/duracell.png";
	/**
	 * Each key is a relative path under the icons folder.
	 */
	String CLOCK = "icons/alarm_clock.png";
	String ORANGE_CALIBRATION = "icons/OrangeExclamation.png";
}
