/*
 * Full-scale counts for two data widths, 2^30 and 2^24, each with its largest value one below.
 */
package com.jalrivio.ruskin.common;

public class DataSize{
	public static final Integer L2_FULLSCALE = 1073741824;
	public static final Integer L2_FULLSCALE_MINUS_1 = L2_FULLSCALE -1;

	public static final Integer L1_FULLSCALE = 16777216;	//2^24
	public static final Integer L1_FULLSCALE_MINUS_1 = L1_FULLSCALE -1;
	/**
	 * Equals 16777216 / 10000.
	 */
	public static final Double L1_FULLSCALE_DIVIDEDBY_10000 = 1677.7216;
}
