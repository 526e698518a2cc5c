package com.jalrivio.ruskin.rcp.scrolling;

/** THe mouse modes supported by the scrollable charts */
public enum MouseMode {
	/** In this mode the mouse will do zooming */
	ZOOM,
	/** In this mode the mouse will do panning */
	PAN,
	/** In this mode mouse clicks will set the cursor on the chart */
	CURSOR
};
