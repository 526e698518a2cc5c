package com.jalrivio.ruskin.data.dataset;

import com.jalrivio.ruskin.data.cal.AbstractCalibration;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;
import com.jalrivio.ruskin.data.twr.Burst;

import org.jfree.data.time.FixedMillisecond;
import org.joda.time.LocalDateTime;

/**
 * Reads TWR memory directly. Plain values between stamps are ignored; a zero followed by a code
 * starts a burst or a two-value TIM sample.
 */
public class TWRDatasetReader extends DatasetReader {

	@Override
	public void readDataset(int[] memory, RuskinDataset dataset) {
		// READS TWR INSTRUMENTS IN A SEPARATE FORMAT
        // Number of ints in memory array before actual instrument readings start
	    int nValuesInHeader = dataset.getNBytesInMemoryHeader()/3;
	    
    // Creates a date object to start the logging
		LocalDateTime startTime =  dataset.getLoggingStart(); // with no time zone
		// The logging start has no zone, so it is converted using the default time zone.
		FixedMillisecond current = new FixedMillisecond(startTime.toDateTime().toDate().getTime());
		// read in the data
	
		int k = nValuesInHeader ;
		int highestYetPercent = 0;
	    
		AbstractCalibration cal1;
		AbstractCalibration cal2;

		// Channel 0's calibration converts temperature; channel 1's converts both depth and burst
		// values.
		cal1  = (AbstractCalibration)((MeasuredChannel)dataset.getMeasuredChannel(0)).getCalibration();
		cal2  = (AbstractCalibration)((MeasuredChannel)dataset.getMeasuredChannel(1)).getCalibration();	    
	    
		// Reading stops channel count plus one entries before the end of memory.
		while (k< memory.length - dataset.getMeasuredChannelCount() -1 ) {
	    
	        // MONITOR WHERE THIS IS IN PERCENT
	        if ((memory.length - dataset.getMeasuredChannelCount()-nValuesInHeader-1)/100 > 0
	        		&& k % ((memory.length - dataset.getMeasuredChannelCount()-nValuesInHeader-1)/100) >= highestYetPercent) {
	        	highestYetPercent = k % ((memory.length - dataset.getMeasuredChannelCount()-nValuesInHeader-1)/100);
	        }
	    
	    
			// Pull from the memory array
			int thisVal = memory[k++];
			
		    // check if it is a number or
	        if ((thisVal < 0x00FFFFF8) & (thisVal > 0))
	        {
	        	// still a number
	        }
	        else if (thisVal == 0)
	        {
	            // a zero is followed by a stamp code
	        	int thisCode = memory[k++];
	        	  
	            // Unknown codes are consumed with no effect and do not advance time.
	            switch (thisCode) {
	                case 0x425354:
	                	// BST: a wave burst follows
	                	dataset.getTimestamps().add(new RuskinEvent(current.getFirstMillisecond(), RuskinTimestamp.BST, 0));
	                	Burst wave = new Burst(dataset.getWaveBurstSampleLength());
	                	
	                	// A burst that runs past memory is dropped and time does not advance, but
	                	// its BST event is already recorded.
	                	try {
		                	for (int j = 0; j < dataset.getWaveBurstSampleLength(); j++) {
		                		thisVal = memory[k++];
		                		wave.getData()[j][0] = j;
		                		wave.getData()[j][1] = cal2.computeValueFromInt(thisVal);	                	
		                	}	
	                	} catch (ArrayIndexOutOfBoundsException e) {
	                		// an unfinished burst is dropped
	                		continue;
	                	}
	                	dataset.getBursts().add(wave);
	                	
	            		// increment the time by one sample spacing
	                	startTime = startTime.plus(dataset.getSamplePeriod());
	                	current = new FixedMillisecond(startTime.toDateTime().getMillis());
	                	
	                	break;
	                
	                case 0x54494D:
	                	// TIM: followed by one value for each of the two channels
	                	Integer temp = memory[k++];
	                	// Temperature comes first, then depth; both points and the TIM event use
	                	// the time from before the advance.
	                	Integer depth = memory[k++];
	                	
	                	double convertedTemp = cal1.computeValueFromInt(temp);
	                	double convertedDepth = cal2.computeValueFromInt(depth);
	                	
	                	((MeasuredChannel)dataset.getEngineeringChannel(0)).add(startTime.toDateTime().getMillis(), convertedTemp);
	                	((MeasuredChannel)dataset.getEngineeringChannel(1)).add(startTime.toDateTime().getMillis(), convertedDepth);
	                	((RawChannel)dataset.getRawChannel(0)).add(startTime.toDateTime().getMillis(), toVoltageRatio(temp));
	                	((RawChannel)dataset.getRawChannel(1)).add(startTime.toDateTime().getMillis(), toVoltageRatio(depth));
	                	dataset.getTimestamps().add(new RuskinEvent(current.getFirstMillisecond(), RuskinTimestamp.TIM, 0));

	                	// increment the time by one sample spacing
	                	startTime = startTime.plus(dataset.getSamplePeriod());
	                	current = new FixedMillisecond(startTime.toDateTime().getMillis());

	                	break;
	
	                default:
	                	break;
	                } // end switch
	
	        }
	        else
	        {
	        	// Negative values and values at or above 0x00FFFFF8 are logged and skipped.
	        	debugLogger.error("COULD NOT DEAL WITH ERROR STAMP");
	        }
	        
		}	
	}
}
