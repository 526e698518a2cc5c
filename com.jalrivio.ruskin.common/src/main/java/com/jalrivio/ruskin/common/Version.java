/*
 * Shared constants for the supported firmware version ranges and a coefficient version switch;
 * Double values let versions compare numerically, so 6.81 is above 6.2.
 */
package com.jalrivio.ruskin.common;

public class Version {
	public static final Double MIN_SUPPORTED_FIRMWARE_VERSION = 6.2;
	public static final Double MAX_SUPPORTED_FIRMWARE_VERSION = 6.81;
	public static final Double MIN_L2_SUPPORTED_FIRMWARE_VERSION = 10.12;
	public static final Double MAX_L2_SUPPORTED_FIRMWARE_VERSION = 10.57;
	public static final Double MAX_L2_MANLY_SUPPORTED_FIRMWARE_VERSION = 10.15;
	public static final Integer OPTODE_DEFAULT_CALIBRATION_COEFFICIENT_VERSION_SWITCH = 6;
}
