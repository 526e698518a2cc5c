package com.jalrivio.ruskin.data.dataset;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;

/**
 * Dataset with the purpose to exemplify the following 
 * behaviour:
 * 		1) Duplicated times in subsequent (following) regions are to be shown at the correct times
 * 		2) The resolution of a following region is to be adjusted to match based upon the last measurement 
 * 			in the preceeding region
 * 
 * The time 8000 occurs twice: once with the last sample of the first
 * region and once with the null marking the start of the break.
 */
public class DummyDataset3 extends RuskinDataset {

	public DummyDataset3() {

		super();

		this.setLoggingStart(new LocalDateTime(1000));
		this.setLoggingEnd(new LocalDateTime(9000));

		MeasuredChannel tempChannel = new MeasuredChannel(
				ChannelKeyEnum.TEMPERATURE.getKey()
				);

		long seconds = 0;
    	// The pre-increment runs before seconds + 6 is read, so points go from (1000, 7) to (8000,
    	// 14).
    	tempChannel.add(1000 * ++seconds, seconds + 6);
    	tempChannel.add(1000 * ++seconds, seconds + 6);
    	tempChannel.add(1000 * ++seconds, seconds + 6);
    	tempChannel.add(1000 * ++seconds, seconds + 6);
    	tempChannel.add(1000 * ++seconds, seconds + 6);
    	tempChannel.add(1000 * ++seconds, seconds + 6);
    	tempChannel.add(1000 * ++seconds, seconds + 6);
    	tempChannel.add(1000 * ++seconds, seconds + 6);
    	// The null reuses time 8000, duplicating the last sample's time as the start of the break.
    	tempChannel.add(1000 * seconds, null);

		// Breaks in the dataset timeline
		final ArrayList<Break> breaks = new ArrayList<Break>();

    	// First break starts at the same time as the end of the first region
    	breaks.add(new Break(1000 * seconds, 21000L));

		// The single break runs from 8000 to 21000.
		this.setBreaks(breaks);

    	// After the break, values resume at 15 to 17, continuing on from 14.
    	tempChannel.add(21000, 15.0);
    	tempChannel.add(22000, 16.0);
    	tempChannel.add(23000, 17.0);

		this.addChannel(tempChannel);

	}

}
