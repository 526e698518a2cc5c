package com.jalrivio.ruskin.rcp.scrolling.core;

/**
 * Used to store the type when perform a range zooming.
 * 
 */
public enum ZoomType {
	/** used as a flag of zoom-in */
	ZOOMIN,
	/** used as a flag of zoom-out */
	ZOOMOUT
}
