package com.jalrivio.ruskin.data.dataset;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;

public class DummyDataset2 extends RuskinDataset {

	public DummyDataset2() {

		/*
		 * Two regions of temperature samples, each value equal to its
		 * time in seconds, separated by a single break.
		 */

		super();

		this.setLoggingStart(new LocalDateTime(1000));
		this.setLoggingEnd(new LocalDateTime(9000));

		MeasuredChannel tempChannel = new MeasuredChannel(
				ChannelKeyEnum.TEMPERATURE.getKey()
				);

		/*
		 * Add a series of data to the channel - First region
		 */
		long seconds = 1;
		// Eight samples from (1000, 1) to (8000, 8).
		tempChannel.add(1000 * seconds, seconds++);
		tempChannel.add(1000 * seconds, seconds++);
		tempChannel.add(1000 * seconds, seconds++);
		tempChannel.add(1000 * seconds, seconds++);
		tempChannel.add(1000 * seconds, seconds++);
		tempChannel.add(1000 * seconds, seconds++);
		tempChannel.add(1000 * seconds, seconds++);
		tempChannel.add(1000 * seconds, seconds++);
		// The null at 8500 ends the first region. The break then runs from 9000 to 11000.
		tempChannel.add(8500, null);

		// Breaks in the dataset timeline
		final ArrayList<Break> breaks = new ArrayList<Break>();
		breaks.add(new Break(9000L, 11000L));

		this.setBreaks(breaks);

		// Second region
		seconds = 11;
		// The second region continues at 11000 to 13000 with values 11 to 13.
		tempChannel.add(1000 * seconds, seconds++);
		tempChannel.add(1000 * seconds, seconds++);
		tempChannel.add(1000 * seconds, seconds++);

		this.addChannel(tempChannel);

	}

}
