package com.jalrivio.ruskin.rcp.scrolling.core;

/**
 * Used to store the type when perform a range zooming.
 * 
 */
public enum ZoomRangType {
	/** used as a flag of vertical zoom */
	VERTICAL,
	/** used as a flag of horizontal zoom */
	HORIZONTAL,
	/** used as a flag of go back to a self-defined range */
	SELECTION
}
