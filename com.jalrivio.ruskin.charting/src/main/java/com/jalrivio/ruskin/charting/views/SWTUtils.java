package com.jalrivio.ruskin.charting.views;

/**
 * The charting views' SWT/AWT conversions (rectangles, colours, points and mouse events between
 * the SWT canvas and the JFreeChart drawing), as the jfreechart-swt library's SWTUtils provides them.
 */
public class SWTUtils extends org.jfree.experimental.swt.SWTUtils {
}
