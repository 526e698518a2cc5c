/*
 * Builds a dataset with one temperature channel split into four regions by three breaks. Each
 * sample's time is in milliseconds and its value is that time in seconds. A null sample closes
 * each region before its break is recorded. The constructor then hands the breaks and the channel
 * to the dataset.
 */
package com.jalrivio.ruskin.data.dataset;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;

public class DummyDataset extends RuskinDataset {

	public DummyDataset() {

		super();

		this.setLoggingStart(new LocalDateTime(1000));
		// The logging window is set on its own, apart from the samples below, which run up to
		// 34000 ms.
		this.setLoggingEnd(new LocalDateTime(9000));

		MeasuredChannel tempChannel = new MeasuredChannel(
				ChannelKeyEnum.TEMPERATURE.getKey()
				);

		// Breaks in the dataset timeline
		final ArrayList<Break> breaks = new ArrayList<Break>();

		if (false) {
			/*
			 * -- Breaks example:
			 * Trivial case: Breaks on all channels at the same moments in time:
			 * 
			 * Example of breaks:
			 * 
			 * 		1000,	1.000						
			 * 		2000,	2.000						
			 * 		3000,   3.000						
			 * 		4000,	4.000						
			 * 		5000,	n/a						
			 * 		6000,	n/a						
			 * 		7000,	7.000						
			 * 		8000,	8.000						
			 * 		9000,	9.000						
			 * 		10000,	n/a						
			 * 		11000,	n/a						
			 * 		12000,	n/a						
			 * 		13000,	n/a						
			 * 		14000,	14.000						
			 * 		15000,	15.000				
			 */
			tempChannel.add(1000, 1.0);
			tempChannel.add(2000, 2.0);
			tempChannel.add(3000, 3.0);
			tempChannel.add(4000, 4.0);
			tempChannel.add(5000, null);
			tempChannel.add(7000, 7.0);
			tempChannel.add(8000, 8.0);
			tempChannel.add(9000, 9.0);
			tempChannel.add(9001, null);
			tempChannel.add(14000, 14.0);
			tempChannel.add(15000, 15.0);
			breaks.add(new Break(5000L, 6000L));
			breaks.add(new Break(10000L, 13000L));

		} else {
			/*
			 * Four regions of samples, each value equal to its time in seconds,
			 * separated by three breaks.
			 */

			long seconds = 0, endOfLastDiscontinuity = 1, endOfCurrentDiscontinuity = 1;

			// First region
			{
				// Java evaluates arguments left to right, so x takes 1000*seconds before seconds++
				// advances it, and y equals x/1000. This region yields (0,0), (1000,1) and
				// (2000,2).
				tempChannel.add(1000 * seconds, seconds++);
				tempChannel.add(1000 * seconds, seconds++);
				tempChannel.add(1000 * seconds, seconds++);
				tempChannel.add(1000 * seconds, null);
				endOfCurrentDiscontinuity = 10;
				// endOfLastDiscontinuity stays 1, so this adds Break(3000, 1000*(10-1) = 9000).
				// The trailing seconds++ has no effect because the next region resets seconds.
				breaks.add(new Break(1000 * seconds++, 1000 * (endOfCurrentDiscontinuity - endOfLastDiscontinuity)));
			}
			// Second region
			{
				// Each region resumes at the previous endOfCurrentDiscontinuity. Here that gives
				// samples at 10000 to 14000 ms, a null at 15000, then Break(15000, 19000).
				seconds = endOfCurrentDiscontinuity;
				tempChannel.add(1000 * seconds, seconds++);
				tempChannel.add(1000 * seconds, seconds++);
				tempChannel.add(1000 * seconds, seconds++);
				tempChannel.add(1000 * seconds, seconds++);
				tempChannel.add(1000 * seconds, seconds++);
				tempChannel.add(1000 * seconds, null);
				endOfCurrentDiscontinuity = 20;
				breaks.add(new Break(1000 * seconds++, 1000 * (endOfCurrentDiscontinuity - endOfLastDiscontinuity)));
			}
			// Third region
			{
				// This region gives samples at 20000 to 24000 ms, a null at 25000, then
				// Break(25000, 29000).
				seconds = endOfCurrentDiscontinuity;
				tempChannel.add(1000 * seconds, seconds++);
				tempChannel.add(1000 * seconds, seconds++);
				tempChannel.add(1000 * seconds, seconds++);
				tempChannel.add(1000 * seconds, seconds++);
				tempChannel.add(1000 * seconds, seconds++);
				tempChannel.add(1000 * seconds, null);
				endOfCurrentDiscontinuity = 30;
				breaks.add(new Break(1000 * seconds++, 1000 * (endOfCurrentDiscontinuity - endOfLastDiscontinuity)));
			}
			// Fourth region
			{
				// The last region has no closing null and no break: samples at 30000 to 34000 ms,
				// with values 30 to 34.
				seconds = endOfCurrentDiscontinuity;
				tempChannel.add(1000 * seconds, seconds++);
				tempChannel.add(1000 * seconds, seconds++);
				tempChannel.add(1000 * seconds, seconds++);
				tempChannel.add(1000 * seconds, seconds++);
				tempChannel.add(1000 * seconds, seconds++);
			}
		}

		this.setBreaks(breaks);

		this.addChannel(tempChannel);

	}

}
