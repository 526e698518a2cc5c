package com.jalrivio.ruskin.views.liveplot;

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
 * Date axis whose first horizontal tick label always shows the full date, whatever date format
 * override is set.
 */
public class CustomDateAxis extends DateAxis {
	private static final long serialVersionUID = -2128570689509719908L;

	public CustomDateAxis(String label) {
		super(label, TimeZone.getDefault());
	}

	/**
	 * Builds the horizontal ticks in the same way as DateAxis, except that the
	 * first tick label always uses the "dd-MMM-yyyy" format while the others
	 * use the date format override, if any.
	 */
	protected List refreshTicksHorizontal(Graphics2D g2, Rectangle2D dataArea,
			RectangleEdge edge) {
		List ticks = new ArrayList();
		g2.setFont(getTickLabelFont());
		if (isAutoTickUnitSelection()) {
			selectAutoTickUnit(g2, dataArea, edge);
		}
		DateTickUnit unit = getTickUnit();
		Date tickDate = calculateLowestVisibleTickValue(unit);
		Date upperDate = getMaximumDate();
		// The comparison is strict, so a tick falling exactly on the maximum date is not drawn.
		while (tickDate.before(upperDate)) {
			if (!isHiddenValue(tickDate.getTime())) {
				// work out the value, label and position
				DateFormat formatter = getDateFormatOverride();
				// Only ticks actually added count, so the full date goes on the first visible
				// tick; hidden dates before it are skipped and do not take it.
				if (ticks.size() == 0) {
					// the first label always shows the full date
					formatter = new SimpleDateFormat("dd-MMM-yyyy");
				}
				String tickLabel;
				if (formatter != null) {
					tickLabel = formatter.format(tickDate);
				} else {
					tickLabel = getTickUnit().dateToString(tickDate);
				}
				Date anchorDate = null;
				TextAnchor textAnchor = null;
				TextAnchor rotationAnchor = null;
				double angle = 0.0;
				// Vertical labels are turned 90 degrees, with the direction depending on which
				// edge the axis sits on.
				if (isVerticalTickLabels()) {
					textAnchor = TextAnchor.CENTER_RIGHT;
					rotationAnchor = TextAnchor.CENTER_RIGHT;
					if (edge == RectangleEdge.TOP) {
						angle = Math.PI / 2.0;
					} else {
						angle = -Math.PI / 2.0;
					}
				} else {
					if (edge == RectangleEdge.TOP) {
						textAnchor = TextAnchor.BOTTOM_CENTER;
						rotationAnchor = TextAnchor.BOTTOM_CENTER;
					} else {
						textAnchor = TextAnchor.TOP_CENTER;
						rotationAnchor = TextAnchor.TOP_CENTER;
					}
				}
				Tick tick = new DateTick(tickDate, tickLabel, textAnchor,
						rotationAnchor, angle);
				ticks.add(tick);
				// move along one tick
				tickDate = unit.addToDate(tickDate);
				// realign year and month ticks to the tick mark position
				switch (unit.getUnit()) {
				case DateTickUnit.YEAR:
					tickDate = calculateDateForPosition(new Year(tickDate),
							getTickMarkPosition());
					break;
				case DateTickUnit.MONTH:
					tickDate = calculateDateForPosition(new Month(tickDate),
							getTickMarkPosition());
					break;
				}
			} else {
				// A hidden date adds no tick; the date is rolled forward and tested again.
				tickDate = unit.rollDate(tickDate);
			}
		}
		return ticks;
	}

	/**
	 * Private method to apply the tick marker position information.
	 * 
	 * @param period
	 *            the time period
	 * @param position
	 *            the tick mark position within the period
	 * 
	 * @return the date at the given position of the period
	 */
	private Date calculateDateForPosition(RegularTimePeriod period,
			DateTickMarkPosition position) {
		if (position == null) {
			throw new IllegalArgumentException("Null 'position' argument.");
		}
		// Stays null only if the position is none of START, MIDDLE or END.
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
