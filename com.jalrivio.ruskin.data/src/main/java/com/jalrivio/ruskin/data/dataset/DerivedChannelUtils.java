package com.jalrivio.ruskin.data.dataset;

/**
 * Integer codes for choosing the sos calculation method.
 */
public final class DerivedChannelUtils {
	/** UNESCO method for calculating sos */
	public static final int SOS_UNESCO = 0;
	/** DelGrosso's method for calculating sos */
	public static final int SOS_DEL_GROSSO = 1;
	/** Wilson's method for calculating Sos */
	public static final int SOS_WILSON = 2;
}
