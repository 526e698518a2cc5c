package com.jalrivio.ruskin.charting.views;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTick;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.Tick;
import org.jfree.data.time.Month;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.Year;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

/**
 * Date axis whose first tick label shows the full date and whose second tick
 * label is left blank.
 */
public class CustomDateAxis extends DateAxis {

	/**
	 * Fixed serialization id, since DateAxis is Serializable.
	 */
	private static final long serialVersionUID = -2128570689509719908L;

	public CustomDateAxis(String label, TimeZone zone) {
		super(label, zone);
	}

	/**
	 * Rebuilds the ticks. This has been overridden to label the first tick
	 * with the full date and leave the second tick unlabelled.
	 * 
	 * @param g2
	 *            the graphics device.
	 * @param dataArea
	 *            the plot area.
	 * @param edge
	 *            the edge along which the axis lies.
	 * 
	 * @return A list of ticks.
	 */
	@Override
	protected List refreshTicksHorizontal(final Graphics2D g2,
			final Rectangle2D dataArea, final RectangleEdge edge) {

		// Ticks are collected in order, so the list size also gives the index of the next visible
		// tick.
		List list = new ArrayList();

		Font tickLabelFont = getTickLabelFont();
		g2.setFont(tickLabelFont);

		// The tick unit must be chosen before the lowest visible tick is computed from it.
		if (isAutoTickUnitSelection()) {
			selectAutoTickUnit(g2, dataArea, edge);
		}

		DateTickUnit tickUnit = getTickUnit();
		Date tickDate = calculateLowestVisibleTickValue(tickUnit);
		Date upperDate = getMaximumDate();
		// Ticks are made only strictly before the maximum date, so the upper bound never gets a
		// tick.
		while (tickDate.before(upperDate)) {

			// Hidden dates are skipped without a tick and do not count toward the first or second
			// tick index.
			if (!isHiddenValue(tickDate.getTime())) {

				// work out the tick label for this date
				DateFormat formatter = getDateFormatOverride();

				// Only the first visible tick is forced to the day-month-year pattern; from the
				// third on, any date format override applies.
				int tickNumber = list.size();
				switch (tickNumber) {
				case 0:
					formatter = new SimpleDateFormat("dd-MMM-yyyy");
					formatter.setTimeZone(getTimeZone());
					break;
				case 1:
					// show no string
					break;
				}

				String tickLabel;
				// The second tick still gets a tick mark, but its label is an empty string.
				if (tickNumber == 1)
					tickLabel = new String();
				else if (formatter != null) {
					tickLabel = formatter.format(tickDate);
				} else {
					// With no override, the label comes from the current tick unit's own format.
					tickLabel = getTickUnit().dateToString(tickDate);
				}

				TextAnchor anchor = null;
				TextAnchor rotationAnchor = null;
				double angle = 0.0;
				// Vertical labels are rotated a quarter turn, one way for the top edge and the
				// other way for the bottom edge.
				if (isVerticalTickLabels()) {
					anchor = TextAnchor.CENTER_RIGHT;
					rotationAnchor = TextAnchor.CENTER_RIGHT;
					if (edge == RectangleEdge.TOP) {
						angle = Math.PI / 2.0;
					} else {
						angle = -Math.PI / 2.0;
					}
				} else {
					if (edge == RectangleEdge.TOP) {
						anchor = TextAnchor.BOTTOM_CENTER;
						rotationAnchor = TextAnchor.BOTTOM_CENTER;
					} else {
						anchor = TextAnchor.TOP_CENTER;
						rotationAnchor = TextAnchor.TOP_CENTER;
					}
				}

				Tick tick = new DateTick(tickDate, tickLabel, anchor,
						rotationAnchor, angle);
				list.add(tick);
				tickDate = tickUnit.addToDate(tickDate);
				// Years and months vary in length, so for these units the date is snapped back to
				// the tick mark position in the new period rather than left where the added unit
				// put it.
				switch (tickUnit.getUnit()) {
				case DateTickUnit.YEAR:
					tickDate = calculateDateForPosition(new Year(tickDate),
							getTickMarkPosition());
					break;
				case DateTickUnit.MONTH:
					tickDate = calculateDateForPosition(new Month(tickDate),
							getTickMarkPosition());
					break;
				default:
					// do nothing
				}
			} else {
				// A hidden date is rolled on by the unit, and no tick is added.
				tickDate = tickUnit.rollDate(tickDate);
			}

		}
		return list;

	}

	/**
	 * Calculates the date for the tick mark associated with a time period.
	 * 
	 * @param period
	 *            the time period.
	 * @param position
	 *            the position.
	 * 
	 * @return The date.
	 */
	private Date calculateDateForPosition(final RegularTimePeriod period,
			final DateTickMarkPosition position) {
		// Rejects a null position; any other position that is not START, MIDDLE or END gives null.
		if (position == null) {
			throw new IllegalArgumentException("Null 'position' argument.");
		}
		Date result = null;
		if (position == DateTickMarkPosition.START) {
			result = new Date(period.getFirstMillisecond());
		} else if (position == DateTickMarkPosition.MIDDLE) {
			result = new Date(period.getMiddleMillisecond());
		} else if (position == DateTickMarkPosition.END) {
			result = new Date(period.getLastMillisecond());
		}
		return result;
	}

}
