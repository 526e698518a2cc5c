/*
 * Fills an L2Description with fixed defaults for a simulated instrument: generic model and serial,
 * serial link without network, no channels, internal power, a one-hour continuous logging window
 * starting at construction, and all streaming and fast modes off. The simulated model descriptions
 * share this map and override model, serial, channels, latency and read time.
 */
package com.jalrivio.ruskin.data.logger2.simulation;

import com.jalrivio.ruskin.L2.common.Link;
import com.jalrivio.ruskin.common.Version;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;

import java.util.Date;

@SuppressWarnings("serial")
public class CreateGenericL2Instrument extends L2Description{
	
	public CreateGenericL2Instrument() {
		setModel("Generic");				// 01
		setSerialID("999999");				// 02
		setFirmwareVersion(Version.MAX_L2_SUPPORTED_FIRMWARE_VERSION);		// 03
		setIsDeveloperVersion(false);		// 04
		setLink(Link.SERIAL.toString());	// 05
		setisPublic(true);					// 06
		setIsSimulated(true);				// 07
		setisConnectedViaNetwork(false);	// 08
		// Zero channels here, so latency and read time stay 0; model descriptions replace this
		// array and recompute both from it.
		setChannels(new String[0]);			// 09
		
		setLatency(0);			// 11
		setReadingTime(0);		// 12
		setMinimumSamplingPeriod(1000);		// 13
		setSerialConnectionSpeed(115200);	//in baud	// 14
		setPowerSource(L2Power.Source.INT);		// 15
		setInternalPower(12.0);					// 16
		setExternalPower(0.0);					// 17
		setPowerCapacity(L2Power.Capacity.cap24WH);	// one carriage, as the physical driver assumes: the set-up page's battery estimate needs it
		setMemoryCapacity(134217728);		// 18	
		setMemoryHeaderLength(512);			// 19
		
		setLoggingStartTime(new Date());													// 20
		// Reads back the start time set just above, so that call must come first; 3600 * 1000 ms
		// puts the end one hour later.
		setLoggingEndTime(new Date(getLoggingStartTime().getTime() + (3600 * 1000))); 		// 21
		// Matches the minimum sampling period of 1000 set earlier.
		setLoggingSamplingPeriod(1000);																// 22
		setSamplingMode(L2SamplingMode.CONTINUOUS); 													// 23
		
		setHasRS232Streaming(false); 		// 24
		setHasUSBStreaming(false);			// 25
		setIsRS232StreamingEnabled(false);	// 26
		setIsUSBStreamingEnabled(false);	// 27
		setOutputFormat(L2OutputFormat.RAWTEXT01);	// 28
		
		setIsCalibrated(false);			// 29
		setSVNVersion(0);				// 30
		setHasAveraging(false);			// 31
		setHasBursting(false);			// 32
		setHasTides(false);				// 33
		setHasWaves(false);				// 34
		setHasFastConinuous(false);		// 35
		setHasFastAverage(false);		// 36
		setHasFastBurst(false);			// 37
		setHasFastTide(false);			// 38
		setHasFastWave(false);			// 39
		setHasInstrumentAltitude(false);// 40
	}

}
