package com.jalrivio.ruskin.charting.views;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;
import org.jfree.util.PublicCloneable;

/**
 * A shape and line renderer that merges points falling in the same pixel
 * column into a single vertical line.
 */
public class DownSampleXYLineAndShapeRender extends XYLineAndShapeRenderer
        implements XYItemRenderer, Cloneable, PublicCloneable, Serializable {

    private static final long serialVersionUID = 4798744380304423357L;

    public DownSampleXYLineAndShapeRender() {
        // Lines on, shapes off by default.
        super(true, false);
        // Drawing as a path is what routes every item through drawPrimaryLineAsPath.
        setDrawSeriesLineAsPath(true);
    }

    public DownSampleXYLineAndShapeRender(boolean lines, boolean shapes) {
        super(lines, shapes);
        setDrawSeriesLineAsPath(true);
    }

    @Override
    public XYItemRendererState initialise(Graphics2D g2,
            Rectangle2D dataArea,
            XYPlot plot,
            XYDataset data,
            PlotRenderingInfo info) {
        // A fresh state per drawing, holding the path built for the current series.
        State state = new State(info);
        state.seriesPath = new GeneralPath();

        return state;
    }

    /**
     * 
     * @param state
     *            the state (<code>null</code> not permitted).
     * @param g2
     *            the graphics device.
     * @param plot
     *            the plot (<code>null</code> not permitted).
     * @param dataset
     *            the dataset (<code>null</code> not permitted).
     * @param pass
     *            the pass index.
     * @param series
     *            the series index.
     * @param item
     *            the item index.
     * @param domainAxis
     *            the domain axis.
     * @param rangeAxis
     *            the range axis.
     * @param dataArea
     *            the area within which the plot is being drawn.
     */
    @Override
    protected void drawPrimaryLineAsPath(
            XYItemRendererState state,
            Graphics2D g2,
            XYPlot plot,
            XYDataset dataset,
            int pass,
            int series,
            int item,
            ValueAxis domainAxis,
            ValueAxis rangeAxis,
            Rectangle2D dataArea) {

        RectangleEdge domainAxisLocation = plot.getDomainAxisEdge();
        RectangleEdge rangeAxisLocation = plot.getRangeAxisEdge();

        double x1 = dataset.getXValue(series, item);
        double y1 = dataset.getYValue(series, item);

        double transX1 = domainAxis.valueToJava2D(x1, dataArea,
                domainAxisLocation);
        double transY1 = rangeAxis.valueToJava2D(y1, dataArea,
                rangeAxisLocation);

        State seriesState = (State) state;

        // A NaN coordinate breaks the line; the next good point begins a new subpath.
        if (!(Double.isNaN(transX1) || Double.isNaN(transY1))) {
            float fx1 = (float) transX1;
            float fy1 = (float) transY1;
            // In horizontal plots the coordinates are swapped, so binning is always on screen x.
            if (plot.getOrientation() == PlotOrientation.HORIZONTAL) {
                fy1 = (float) transX1;
                fx1 = (float) transY1;
            }

            if (seriesState.isLastPointGood()) {
                // set the first X and open Y the last one.
                if (Math.abs((int) fx1 - (int) seriesState.lastX) >= seriesState.dX
                        || seriesState.isFirstBlip()) {
                    // we have crossed a bin, so draw the vertical line
                    drawBinRange(seriesState);
                    // and complete the horizontal line to the new x position
                    seriesState.seriesPath.moveTo((float) seriesState.lastX,
                            (float) seriesState.closeY);
                    seriesState.seriesPath.lineTo(fx1, fy1);
                    seriesState.lastX = fx1;
                    seriesState.openY = fy1;
                    seriesState.highY = fy1;
                    seriesState.lowY = fy1;
                    seriesState.closeY = fy1;
                    seriesState.setFirstBlip(false);
                } else {
                    // we have a point in the same bin
                    seriesState.highY = Math.max(seriesState.highY, fy1); // highest
                    // point
                    seriesState.lowY = Math.min(seriesState.lowY, fy1); // lowest
                    // point
                    seriesState.closeY = fy1; // remember some stuff for the next
                    // round

                }
            } else {
                // First good point of a pass or after a gap: the subpath starts here with no line.
                seriesState.seriesPath.moveTo(fx1, fy1);
                seriesState.lastX = fx1;
                seriesState.openY = fy1;
                seriesState.highY = fy1;
                seriesState.lowY = fy1;
                seriesState.closeY = fy1;
            }

            seriesState.setLastPointGood(true);
        } else {
            seriesState.setLastPointGood(false);
            // The next good point after this one is forced to close a bin, even within the same
            // column.
            seriesState.setFirstBlip(true);
        }

        // on the last item, draw the accumulated path
        if (item == seriesState.getLastItemIndex()) {
            // flush the vertical range of the bin that is still open
            if (seriesState.isLastPointGood()) {
                drawBinRange(seriesState);
            }
            drawFirstPassShape(g2, pass, series, item, seriesState.seriesPath);
            
        }

    }

    /**
     * Adds the vertical line from the bin's lowest to its highest point at the bin's x, when the
     * bin spans more than one y.
     */
    private static void drawBinRange(State s) {
        if (s.lowY < s.highY) {
            s.seriesPath.moveTo((float) s.lastX, (float) s.lowY);
            s.seriesPath.lineTo((float) s.lastX, (float) s.highY);
        }
    }

    /**
     * Returns the pass count for drawing the series.
     * 
     * @return The pass count.
     */
    @Override
    public int getPassCount() {
        // A second pass is requested only when base shapes are visible.
        if (getBaseShapesVisible()) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Per-series drawing state for the pixel-column binning.
     */
    private static class State extends XYItemRendererState {

        public GeneralPath seriesPath;

        private boolean lastPointGood;

        double dX = 1.0; // minimum pixel distance that starts a new bin

        double lastX; // x position of last point

        double openY = 0.0; // open y for next bin start

        double highY = 0.0; // y for next bin high

        double lowY = 0.0; // y for next bin low

        double closeY = 0.0; // closey for next bin close

        public State(PlotRenderingInfo info) {
            super(info);

        }

        /**
         * Returns <code>true</code> if the last point was non-null,
         * <code>false</code> otherwise.
         * 
         * @return A boolean.
         */
        public boolean isLastPointGood() {
            return this.lastPointGood;
        }

        /**
         * Sets the flag that indicates that the last point was non-null.
         * 
         * @param last
         *            the flag.
         */
        public void setLastPointGood(boolean last) {
            this.lastPointGood = last;
        }

        /**
         * Sets the flag that indicates demarcs the first blip
         * 
         * @param first
         *            boolean that signifies its status
         */
        public void setFirstBlip(boolean first) {
            this.firstBlip = first;
        }

        /**
         * Returns the flag that indicates that its the first real point to be
         * plotted
         * 
         * @return A boolean.
         */
        public boolean isFirstBlip() {
            return this.firstBlip;
        }

        private boolean firstBlip;

        public void startSeriesPass(XYDataset dataset,
                int series,
                int firstItem,
                int lastItem,
                int pass,
                int passCount) {
            // Cleared at each series pass so one series' path is never joined onto another's.
            this.seriesPath.reset();
            this.lastPointGood = false;
            super.startSeriesPass(dataset, series, firstItem, lastItem, pass,
                    passCount);
        }

    }

}
