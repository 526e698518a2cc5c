/*
 * Maps dates to pixel positions on a horizontal date axis while collapsing the time covered by a
 * sorted list of breaks. The private helpers convert values between data time and break-free
 * "screen" time by subtracting or adding break intervals. valueToJava2D, java2DToValue, zoomRange,
 * autoAdjustRange and the one-argument resizeRange work in that break-free time before scaling to
 * pixels or setting the range. refreshTicksHorizontal adds unlabelled ticks at break starts and
 * blanks crowded labels. drawTickMarksAndLabels then draws a gap and slanted marks on the axis
 * line at each break it meets. Every one of them reads the single breaks list set by addBreaks.
 */
package com.jalrivio.ruskin.charting.views;

import com.jalrivio.ruskin.data.dataset.Break;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTick;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.Tick;
import org.jfree.chart.axis.ValueTick;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.ValueAxisPlot;
import org.jfree.data.Range;
import org.jfree.data.time.DateRange;
import org.jfree.data.time.Month;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.Year;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

/**
 * Date axis that hides the time covered by a list of breaks, so that the
 * intervals of data on either side of a break are drawn next to each other.
 */
public class SegmentedDateAxis extends DateAxis implements Cloneable, Serializable
{
	/**
	 * Shared by all instances and written to only by the resizeRange overloads.
	 */
	static Logger debugLogger = Logger.getLogger("ruskin.client");	
	
	private static final long serialVersionUID = 2805933088476185789L;

	/**
	 * Starts empty, so every conversion below returns its input unchanged until addBreaks is
	 * called.
	 */
	private ArrayList<Break> breaks = new ArrayList<Break>();

	public SegmentedDateAxis(String label, TimeZone zone)
	{
		super(label, zone);
	}//SegmentedDateAxis(String label, TimeZone zone)

	/**
	 * Keeps a reference to the caller's list and sorts it in place, so the caller's list is
	 * reordered and later changes to it reach this axis; the helper loops rely on this sorted
	 * order.
	 */
	public void addBreaks(ArrayList<Break> b)
	{
		this.breaks = b;
		Collections.sort(this.breaks);
	}

	/**
	 * blank time before the data value is removed to give the screen equivalent;
	 * a value inside a break only loses the part of that break before it
	 */
	private double calculateScreenXCumulativeBreaks(double dataX)
	{
		// Example with one break from 100 to 200 whose interval is 100: 250 loses the whole
		// interval and becomes 150, while 150 lies inside the break, loses only 50 and becomes
		// 100.
		return dataX - calculateCumulativeDelta((long) dataX);
    }//calculateScreenXCumulativeBreaks()

	/**
	 * blank time is added in to the screen X coordinates
	 */
	private double calculateDataXCumulativeBreaks(double screenX)
	{
		// The partial-break delta is computed on the screen value itself; autoAdjustRange and
		// resizeRange use this to spread a range out before applying margins or scaling, then map
		// back with calculateScreenXCumulativeBreaks.
		return screenX + calculateCumulativeDelta((long) screenX);
    }//calculateDataXCumulativeBreaks()

	/**
	 * blank time is removed from the data X coordinates
	 */
	private double calculateScreenXEntireBreaks(double dataX)
	{
		// Unlike the cumulative version, a value inside a break loses the whole interval, so with
		// the break from 100 to 200 (interval 100), 150 becomes 50.
		return dataX - calculateEntireBreaksDelta((long)dataX);
	}
	
	/**
	 * the full duration of every break reached from the screen X value is added back
	 */
	private double calculateDataXPreviousBreak(double screenX)
	{
		// Inverse used for pixel-to-value conversion: with the break from 100 to 200 (interval
		// 100), screen 150 becomes data 250, which calculateScreenXEntireBreaks maps back to 150.
		return screenX + calculatePreviousBreakOnlyDelta((long) screenX);
	}
	

	/**
	 * sums the durations of the breaks reached from the given value; each break
	 * that is reached pushes the value further along, so later breaks may be reached too
	 */
	private double calculatePreviousBreakOnlyDelta(long duration)
	{
		long filterDelta = 0;
		long possibleDuration = duration;
		for (Break b : breaks)
		{
			// Stops at the first break starting beyond the current window, so a break that sorts
			// before one it should follow would be missed.
			if (possibleDuration < b.getStart())
			{
				//we've reached one after the duration window
				break;
			} else
			{
				filterDelta += b.getInterval();
				// Moving the window forward by the time already skipped lets a following break
				// that starts within that distance be counted too: screen 150 with breaks starting
				// at 100 (interval 100) and 220 reaches the second break once the window grows to
				// 250.
				possibleDuration = duration + filterDelta;
			}
		}
		return filterDelta;
	}

	private double calculateEntireBreaksDelta(long duration)
	{
		long filterDelta = 0;
		for (Break b : breaks)
		{
			// The comparison is strict, so a value exactly at a break start loses nothing for that
			// break.
			if (duration>b.getStart())
			{
				filterDelta += b.getInterval();
			}
		}
		return filterDelta;
	}
	
	private double calculateCumulativeDelta(long duration)
	{
		long filterDelta = 0;
		for (Break b : breaks)
		{
			if (duration < b.getStart())
			{
				// Because the list is sorted, every later break also starts after the value, so
				// the loop adds nothing more.
				continue;// we've reached one after the duration window
			} else
			{
				// The end is inclusive, so a value equal to the end loses everything up to it, the
				// same as the full interval when the interval equals end minus start.
				if (duration<=b.getEnd())
				{
					// we're inside the break - only the part before the value is removed
					filterDelta += (duration - b.getStart());
					break;
				}else
				{
					filterDelta += b.getInterval();
				}
			}
		}
		return filterDelta;
	}

	/**
	 * Both ends are inclusive; returns the start of the first break containing the value, or -1
	 * when there is none, and callers treat only a positive result as a hit.
	 */
	private Long isExcluded(long duration)
	{
		for (Break b : breaks)
		{
			if ((duration >= b.getStart()) && (duration <= b.getEnd()) )
			{
				return b.getStart();
			}
		}
		return -1l;
	}

	/**
	 * Both bounds are strict; returns the start of the first break whose start or end lies
	 * strictly between the two times, or null when there is none.
	 */
	private Long containsExclusion(long startMillis, long matchToMS)
	{
		for (Break b : breaks)
		{
			if ((b.getStart() > startMillis) && (b.getStart() < matchToMS))
			{
				return b.getStart();
			}
			if ((b.getEnd() > startMillis) && (b.getEnd() < matchToMS))
			{
				return b.getStart();
			}
		}
		return null;
	}

	@Override
	protected AxisState drawTickMarksAndLabels(Graphics2D outerG2, double cursor, Rectangle2D plotArea, Rectangle2D dataArea,
			RectangleEdge edge)
	{
		// The standard ticks and labels are drawn first; this method only overlays break markers
		// on the result.
		AxisState outerState = super.drawTickMarksAndLabels(outerG2, cursor, plotArea, dataArea, edge);
		
		List<ValueTick> ticks = outerState.getTicks();
		if (ticks.size()==0)
		{
			return outerState;
		}
		
		// Seeding with the first tick makes the first iteration compare a tick with itself, which
		// containsExclusion never matches because its bounds are strict.
		ValueTick lastTick = ticks.get(0);
		for (ValueTick tick : ticks)
		{
			float[] r = this.calculateAnchorPoint(tick, cursor, dataArea, edge);
			// A tick inside a break places the marker at the pixel of that break's start.
			Long t = isExcluded((long) tick.getValue());
			double x1  = -1;
			if(t> 0)
			{
				x1 = this.valueToJava2D(t, dataArea, edge);			
			}else{
				// Otherwise, a break that starts or ends between the previous tick and this one is
				// marked at its start.
				t = containsExclusion((long)lastTick.getValue(), (long)tick.getValue());
				if(t!=null)
				{
					x1 = this.valueToJava2D(t, dataArea, edge);								
				}
			}
			// -1 means no break was found; a break landing on pixel 0 is also skipped.
			if(x1>0)
			{
				double x = x1;
				double y = r[1];
				// A 2-pixel white segment erases a short gap in the axis line at the cursor, then
				// two parallel slanted strokes in the axis line paint form the break symbol beside
				// the tick's label anchor.
				outerG2.setStroke(new BasicStroke(2));
				outerG2.setPaint(Color.WHITE);
				outerG2.setPaintMode();
				outerG2.draw(new Line2D.Double(x-1, cursor, x, cursor));
				outerG2.setPaint(this.getAxisLinePaint());
				outerG2.draw(new Line2D.Double(x-3, y+2, x-1, y-10));
				outerG2.draw(new Line2D.Double(x, y+2, x+2, y-10));
			}
			lastTick = tick;
		}
		return outerState;
	}

	/**
	 * Builds the horizontal ticks, adding an unlabelled tick at the start of each break
	 * and blanking labels that would overlap the previous label.
	 */
	protected List<Tick> refreshTicksHorizontal(Graphics2D g2, Rectangle2D dataArea, RectangleEdge edge)
	{
		// Holds DateTick objects only; the raw type allows the cast when a label is blanked.
		List result = new ArrayList();
		Font tickLabelFont = getTickLabelFont();
		g2.setFont(tickLabelFont);
		// Must run before getTickUnit so the unit matches the current area and font.
		if (isAutoTickUnitSelection())
		{
			selectAutoTickUnit(g2, dataArea, edge);
		}
		DateTickUnit unit = getTickUnit();
		double angle = 0.0;
		TextAnchor anchor;
		TextAnchor rotationAnchor;
		if (isVerticalTickLabels())
		{
			anchor = TextAnchor.CENTER_RIGHT;
			rotationAnchor = TextAnchor.CENTER_RIGHT;
			if (edge == RectangleEdge.TOP)
			{
				angle = Math.PI / 2;
			} else
			{
				angle = -Math.PI / 2;
			}
		} else if (edge == RectangleEdge.TOP)
		{
			anchor = TextAnchor.BOTTOM_CENTER;
			rotationAnchor = TextAnchor.BOTTOM_CENTER;
		} else
		{
			anchor = TextAnchor.TOP_CENTER;
			rotationAnchor = TextAnchor.TOP_CENTER;
		}

		Date tickDate = calculateLowestVisibleTickValue(unit);
		Date previousDate = tickDate;
		Date upperDate = getMaximumDate();
		// The width of the label for the maximum date is used as the minimum pixel distance
		// between two labels.
		double labelWidth = g2.getFontMetrics(tickLabelFont).stringWidth(getTickUnit().dateToString(upperDate));
		// No label has been placed yet, so the first label is not spaced against anything.
		double lastLabelX = Double.NEGATIVE_INFINITY;
		// True while consecutive ticks fall inside the same run of break time, so only the first
		// of them adds a break tick.
		boolean inBreak = false;
		for (; tickDate.before(upperDate); tickDate = unit.addToDate(tickDate))
		{
			String label = getTickUnit().dateToString(tickDate);
			Long breakStart = isExcluded(tickDate.getTime());
			if (breakStart > 0)
			{
				// only the first tick falling inside a break marks it
				if (!inBreak)
				{
					Date breakDate = new Date(breakStart);
					double previousX = valueToJava2D(previousDate.getTime(), dataArea, edge);
					double breakX = valueToJava2D(breakStart, dataArea, edge);
					// If the break starts closer than one label width to the previous tick, that
					// tick is replaced by an unlabelled copy; the size check keeps this from
					// touching an empty list.
					if (breakX - previousX < labelWidth && result.size() > 0)
					{
						DateTick last = (DateTick) result.remove(result.size() - 1);
						result.add(new DateTick(last.getDate(), "", anchor, rotationAnchor, angle));
					}
					// The break position counts as a label position when far enough from the last
					// label, so following labels keep clear of the break symbol; a first break
					// always qualifies because the last position starts at negative infinity.
					if (!(breakX - lastLabelX < labelWidth))
					{
						lastLabelX = breakX;
					}
					result.add(new DateTick(breakDate, "", anchor, rotationAnchor, angle));
					inBreak = true;
				}
			} else
			{
				// A tick outside any break may still have crossed one since the previous tick; an
				// unlabelled tick is added at that break's start.
				Long crossedBreak = containsExclusion(previousDate.getTime(), tickDate.getTime());
				if (crossedBreak != null)
				{
					Date breakDate = new Date(crossedBreak);
					double breakX = valueToJava2D(crossedBreak, dataArea, edge);
					if (!(breakX - lastLabelX < labelWidth))
					{
						lastLabelX = breakX;
					}
					result.add(new DateTick(breakDate, "", anchor, rotationAnchor, angle));
				}
				double tickX = valueToJava2D(tickDate.getTime(), dataArea, edge);
				// Labels closer than one label width to the last placed label are blanked but the
				// tick is still kept.
				if (tickX - lastLabelX < labelWidth)
				{
					label = "";
				} else
				{
					lastLabelX = tickX;
				}
				result.add(new DateTick(tickDate, label, anchor, rotationAnchor, angle));
				inBreak = false;
				// For year and month units the next date is snapped to the tick mark position of
				// the period containing this tick, so ticks stay at the chosen start, middle or
				// end of each period.
				switch (unit.getUnit())
				{
					case DateTickUnit.YEAR:
						tickDate = calculateDateForPosition(new Year(tickDate), getTickMarkPosition());
						break;
					case DateTickUnit.MONTH:
						tickDate = calculateDateForPosition(new Month(tickDate), getTickMarkPosition());
						break;
					default:
						break;
				}
			}
			// Updated for ticks inside breaks too, so the next break check starts from the last
			// tick tried.
			previousDate = tickDate;
		}
		return result;
	}

	 /**
     * Rescales the axis to ensure that all data is visible.
     */
    protected void autoAdjustRange() {
        Plot plot = getPlot();
        if (plot == null) {
            return;  // no plot, no data
        }

        if (plot instanceof ValueAxisPlot) {

            // ask the plot for the data range...
            ValueAxisPlot vap = (ValueAxisPlot) plot;
            Range r = vap.getDataRange(this);

            if (r == null) {
                // no data for this axis, so use the default auto range
                r = getDefaultAutoRange();
            }

            double upper = r.getUpperBound();
            double lower = r.getLowerBound();
            double length = upper - lower;
            // A fixed auto range keeps the upper bound and skips both the minimum size and the
            // margins.
            if (getFixedAutoRange() > 0.0) {
                lower = upper - getFixedAutoRange();
            }
            else {
                double minRange = getAutoRangeMinimumSize();
                if (length < minRange) {
                    double percent = (minRange - length) / 2.0;
                    upper = upper + percent;
                    lower = lower - percent;
                    if (lower == upper) {
                        double delta = Math.abs(lower) / 10.0;
                        lower = lower - delta;
                        upper = upper + delta;
                    }
                }
                
            	
            	// Margins are taken as fractions of the span after calculateDataXCumulativeBreaks,
            	// then each widened bound is mapped back through calculateScreenXCumulativeBreaks.
            	double unmargineddupper = calculateDataXCumulativeBreaks(upper);
            	double unmarginedlower = calculateDataXCumulativeBreaks(lower);
            	double fudgedupper = unmargineddupper + (unmargineddupper - unmarginedlower) * getUpperMargin();
                double fudgedlower = unmarginedlower - (unmargineddupper - unmarginedlower) * getLowerMargin();

                upper = calculateScreenXCumulativeBreaks(fudgedupper);
                lower = calculateScreenXCumulativeBreaks(fudgedlower);
            }
            // Passing false for both flags keeps auto range on and sends no change event.
            setRange(new Range(lower, upper), false, false);
        }
    }


	@Override
	public double java2DToValue(double java2DValue, Rectangle2D area, RectangleEdge edge)
	{
        final double min = area.getX();
        final double max = area.getMaxX();

        final Range range = getRange();
        
        // Example with area 0 to 100 pixels, range 0 to 400 and a break from 100 to 200 (interval
        // 100): the break-free span is 0 to 300, pixel 50 gives fraction 0.5, screen 150 and data
        // 250.
        final double minScreenWithoutBreaks = calculateScreenXCumulativeBreaks(range.getLowerBound());
        final double maxScreenWithoutBreaks = calculateScreenXCumulativeBreaks(range.getUpperBound());
        
        final double screenSpanWithoutBreaks = maxScreenWithoutBreaks - minScreenWithoutBreaks;

        final double percentToMin = (java2DValue - min) / (max - min);
        
        final double screenAddedToMinWithoutBreaks = percentToMin * screenSpanWithoutBreaks;
        
        final double recalculateMinScreenWithoutBreaks = minScreenWithoutBreaks + screenAddedToMinWithoutBreaks;
        
        final double dataX = calculateDataXPreviousBreak(recalculateMinScreenWithoutBreaks);

        return dataX;
	}

	
    public double valueToJava2D(double value, Rectangle2D area, RectangleEdge edge)
    {

        final Range range = getRange();

        // The range bounds lose only the part of any break before them, while the value below
        // loses whole breaks.
        final double minScreenWithoutBreaks = calculateScreenXCumulativeBreaks(range.getLowerBound());
        final double maxScreenWithoutBreaks = calculateScreenXCumulativeBreaks(range.getUpperBound());

      
        final double screen = calculateScreenXEntireBreaks(value);
       
        
        final double min = area.getX();
        final double max = area.getMaxX();

        // Continuing the example, value 250 gives screen 150 and pixel 0 + 150 / 300 * 100 = 50.
        return min + (((screen-minScreenWithoutBreaks)/(maxScreenWithoutBreaks-minScreenWithoutBreaks)) * (max - min));
    }//valueToJava2D
	 
	 public void zoomRange(double lowerPercent, double upperPercent)
	 {
	        Range range = getRange();
	        double minScreen = calculateScreenXCumulativeBreaks(range.getLowerBound());
	        double maxScreen = calculateScreenXCumulativeBreaks(range.getUpperBound());
	        // The percentages are fractions of the break-free span, so a zoom never allots width
	        // to hidden time.
	        double zoomMinScreen = minScreen + (lowerPercent * (maxScreen - minScreen));
	        double zoomMaxScreen = minScreen + (upperPercent * (maxScreen - minScreen));
	        double zoomMinData = calculateDataXPreviousBreak(zoomMinScreen);
	        double zoomMaxData = calculateDataXPreviousBreak(zoomMaxScreen);
	        setRange(zoomMinData, zoomMaxData);
	 }

	private Date calculateDateForPosition(RegularTimePeriod period, DateTickMarkPosition position) {
		  
		  // START, MIDDLE and END choose the period's first, middle or last millisecond; a
		  // position matching none leaves the result null.
		  if (position == null) {
		      throw new IllegalArgumentException("Null 'position' argument.");   
		  }
		  
		  Date result = null;
		  if (position == DateTickMarkPosition.START) {
		      result = new Date(period.getFirstMillisecond()); 
		  }
		  else if (position == DateTickMarkPosition.MIDDLE) {
		     result = new Date(period.getMiddleMillisecond());
		  }
		  else if (position == DateTickMarkPosition.END) {
		      result = new Date(period.getLastMillisecond());
		  }
		  return result;
		

	}

	public Date getMinimumDate()
	{
		Range r = this.getRange();
		Date startDate = null;
		// Any other range is read as milliseconds, with the fraction dropped by the cast.
		if (r instanceof DateRange)
		{
			startDate = ((DateRange) r).getLowerDate();
		} else
		{
			startDate = new Date((long) r.getLowerBound());
		}
		return startDate;
	}
	
	
    public void resizeRange(double factor) {
    	debugLogger.error("SDA special resizeRange");
    	Range r = this.getRange();
    	
    	// startTime holds the upper bound and endTime the lower, so the Range built below keeps
    	// the lower value first.
    	double startTime = r.getUpperBound();
    	double endTime = r.getLowerBound();
    	
    	startTime = calculateDataXCumulativeBreaks(startTime);
    	endTime = calculateDataXCumulativeBreaks(endTime);
    	
    	double centreTime = (startTime + endTime) / 2;
    	// Scales both ends about the centre: factor 2 doubles the span and 0.5 halves it.
    	startTime = centreTime + (startTime - centreTime) * factor;
    	endTime = centreTime + (endTime - centreTime) * factor;

    	startTime = calculateScreenXCumulativeBreaks(startTime);
    	endTime = calculateScreenXCumulativeBreaks(endTime);

    	setRange(new Range(endTime, startTime), false, false);
    }//resizeRange

    public void resizeRange(double factor, double anchorTime) {
    	debugLogger.error("SDA special resizeRange around anchor");
        if (factor > 0.0) {
            // Works on the plain range length with no break conversion, centring the new range on
            // the anchor.
            double halflength = (factor * this.getRange().getLength()) / 2;
            setRange(new Range(anchorTime - halflength,
                    anchorTime + halflength));
        }
        else {
        	// A factor of zero or less restores automatic range selection instead.
        	this.setAutoRange(true);
        }
    }//resizeRange


}//SegmentedDateAxis
