/*
 * Renderer for dataset plots built on the down-sampling line renderer, with a shared table of 22
 * series colours. The default constructor draws lines without shapes.
 */
package com.jalrivio.ruskin.charting.views;

import java.awt.Color;

import org.jfree.chart.ChartColor;

public class RuskinDatasetRenderer extends DownSampleXYLineAndShapeRender {

    public static Color[] colors = new Color[] { new Color(255, 51, 51),
            new Color(51, 51, 255), ChartColor.VERY_DARK_CYAN,
            ChartColor.VERY_LIGHT_RED, ChartColor.VERY_DARK_BLUE,
            ChartColor.VERY_DARK_GREEN, ChartColor.DARK_MAGENTA,
            ChartColor.DARK_CYAN, Color.gray, ChartColor.VERY_DARK_YELLOW,
            ChartColor.VERY_DARK_MAGENTA, new Color(51, 255, 51),
            new Color(255, 85, 255), ChartColor.VERY_DARK_RED,
            ChartColor.DARK_RED, ChartColor.DARK_BLUE, ChartColor.DARK_GREEN,
            Color.darkGray, ChartColor.LIGHT_RED, ChartColor.LIGHT_BLUE,
            ChartColor.LIGHT_GREEN, ChartColor.LIGHT_MAGENTA };

    public RuskinDatasetRenderer() {
        super();
    }

    /**
     * Returns the pass count for drawing the series.
     * 
     * @return The pass count.
     */
    @Override
    public int getPassCount() {
        // Shapes get a second pass so they are drawn after the lines of the first pass; with
        // shapes off one pass suffices.
        if (getBaseShapesVisible()) {
            return 2;
        } else {
            return 1;
        }
    }

}
