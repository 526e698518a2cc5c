/*
 * Maps millisecond times onto a shortened timeline for JFreeChart's Timeline interface by cutting
 * out excluded ranges. Callers register ranges with addExclusionRange, then toTimelineValue
 * subtracts the excluded time lying before a value, and the containsDomain methods report whether
 * a value or range falls inside an exclusion. The exclusion list is the only state and is read by
 * all of these methods.
 */
package cyvavio;

import java.util.ArrayList;
import java.util.Date;

import org.jfree.chart.axis.Timeline;

/**
 * A timeline that allows arbitrary ranges to be excluded.
 * 
 * TODO implement matching equals and hashCode
 */
public class DiscontinuousTimeline implements Timeline {
	ArrayList<Exclusion> exclusions = new ArrayList<>();

	public void addExclusionRange(long greaterThanMillisecond, long lessThaMillisecond) {
		this.exclusions.add(new Exclusion(greaterThanMillisecond, lessThaMillisecond));
	}

	public boolean containsDomainRange(long domainValue1, long domainValue2) {
		boolean contained = true;

		for (Exclusion exclusion : exclusions) {
			// A range counts as excluded only when both ends lie strictly inside one single
			// exclusion, so a range crossing an edge, or a single value equal to a bound, is still
			// contained.
			if (domainValue1 > exclusion.getLowerBound() && domainValue2 < exclusion.getUpperBound()) {
				contained = false;
				break;
			}
		}

		return contained;
	}

	public boolean containsDomainRange(Date domainDate1, Date domainDate2) {
		return containsDomainRange(domainDate1.getTime(), domainDate2.getTime());
	}

	public boolean containsDomainValue(long domainValue) {
		return containsDomainRange(domainValue, domainValue);
	}

	public boolean containsDomainValue(Date domainDate) {
		return containsDomainRange(domainDate.getTime(), domainDate.getTime());
	}

	public long toMillisecond(long timelineValue) {
		// TODO somehow we need to populate the milliseconds
		return 0L;
	}

	public long toTimelineValue(long millisecond) {
		long timeSkippedDue = 0l;
		// Each exclusion is subtracted on its own: with exclusion (100, 200), 250 gives 250 - 100
		// = 150, 150 gives 150 - 50 = 100, and 100 stays 100.
		for (Exclusion exclusion : exclusions)
			if (millisecond > exclusion.getLowerBound())
				if (millisecond > exclusion.getUpperBound()) {
					timeSkippedDue += exclusion.getUpperBound() - exclusion.getLowerBound();
				} else
					timeSkippedDue += millisecond - exclusion.getLowerBound();

		// then our timeline is only as long as our original timeline minus the excluded chunks
		return millisecond - timeSkippedDue;
	}

	public long toTimelineValue(Date date) {
		return this.toTimelineValue(date.getTime());
	}

	private class Exclusion {
		long greaterThanMillisecond;
		long lessThaMillisecond;

		Exclusion(long greaterThanMillisecond, long lessThaMillisecond) {
			this.greaterThanMillisecond = greaterThanMillisecond;
			this.lessThaMillisecond = lessThaMillisecond;
		}

		boolean insideExclusion(long checkedMillisecond) {
			if (checkedMillisecond < greaterThanMillisecond && checkedMillisecond > lessThaMillisecond)
				return true;
			else
				return false;
		}

		long getLowerBound() {
			return greaterThanMillisecond;
		}
		
		long getUpperBound() {
			return lessThaMillisecond;
		}
	}
}
