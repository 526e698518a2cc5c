package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.common.AutoRangingInfo;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommIOException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNoAnswerException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Caps;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Talks to one physical instrument over a transport and caches its identity, configuration tables
 * and streamed data. Most getters read these caches and are valid only after the matching read.
 */
public class RBRPhysicalLogger implements IRBRLogger, IProtocol{

	// The main server logger
	protected Logger debugLogger = Log4JLogger.getServerLogger();

	// The time required for a single sample to be performed
	protected Integer instrSampleLatency;
	// The time required for a single serial conversation to occur between the server
	// and instrument
	protected Integer instrSampleConversationDelay;

	// data download thread, used for download history
	protected SerialInstrumentDataDownloadThread downloadThread = 
			new SerialInstrumentDataDownloadThread(this);

	// the transport used to communicate with the instrument
	protected ITransport transport;
	public RBRCommandHandler commandhandler;

	// the pump
	protected ITransport ms310PumpTransport;
	// autoranging information
	protected AutoRangingInfo[] autoranginginfo = null;
	// a flag storing the connection status - true if connected over
	// the network
	protected Boolean isConnectedViaNetwork;
	// the streaming data buffer
	FixedLengthFIFO<Object[]> streamingBuffer;
	// battery voltage buffer
	FixedLengthFIFO<Object[]> streamingBatteryVoltageBuffer;
	// wave burst buffer
	FixedLengthFIFO<Object[]> streamingWaveBurstBuffer;
	// the model type of the connected logger
	protected String model;
	// the SerialID of the sensor
	protected String serialID;
	// the firmware version (String)
	protected String firmwareString;
	// the firmware version (Double)
	protected Double firmwareVersion;
	// true if the sensor is a developer version
	protected Boolean developerVersion;
	// the number of channels that the logger has
	protected Integer numberOfChannels;
	// minimum sampling period
	protected Integer minimumIntegerSamplingPeriod;
	// the minimum sampling rate when waking from a power cycling mode
	protected Integer minimumIntegerSamplingPeriodWithPowerCycling;
	// contains the channel keys (in an array from 0..n-1)
	protected String[] channels;
	// contains the channel address linked with 
	// the items in the channel array
	protected char[] channelAddress;
	// instrument capability values, indexed by Caps addresses
	protected Integer[] capabilities = null;
	// last streamed timestamp; repeated timestamps are offset
	// by multiples of 166 ms
	protected long previousdatemillis = 0L;
	// if there is an existing date, this is the multiplicative factor this is multiplied
	//  by to create the sequence.
	protected int multiple = 1;

	/**
	 * Kept apart from previousdatemillis and multiple so that burst stamps and sample stamps are
	 * offset independently.
	 */
	protected long bstPreviousdatemillis = 0L;
	protected int bstMultiple = 1;

	// the channel index of the slowest channel
	protected Integer autoslowestchannelindex;
	// true if and only if the instrument has a generic channel
	protected boolean hasGenericCard = false; 

	/**
	 * Burst assembly state lives in fields rather than locals, so a burst whose lines span several
	 * reads is still joined.
	 */
	int expectedEUarySeqNdx = 1; 
	int actualEUSequenceNdx = 0;
	ArrayList tmpBurst = new ArrayList();
	Long burstDate = null;

	protected IPortIO portIO;
	// the basic configuration table - holds the average sample 
	// measurement time and the instrument latency
	protected char[] basic_configuration_table = null;
	// the extended per channel config table
	protected char[] extended_per_channel_config_table = null;
	// the advanced feature bitmask
	protected char[] advancedFeatureBitMask = null;
	// modem configuration table
	protected char[] modem_configuration_table = null;

	
	/**
	 * Reads engineering-unit streaming lines (TIM, SEQ and BST records) from
	 * the serial port and stores them in the streaming and wave burst buffers.
	 * @throws InstrCommNullReturnException if no data was read or a line
	 * could not be parsed
	 */
	protected final void readAndStoreEngineeringStreamingData() throws InstrCommNullReturnException{
		ArrayList<String> streamingData = new ArrayList<String>();

		Long streamingDate = null;

		Object[] streamingBatteryVoltage = null;

		Integer numberOfInstrumentChannels = getNumberOfInstrumentChannels();

		// read matching lines until a read times out; once something
		// has been read, the timeout drops to 10ms
		boolean keepgoing = true;
		// The first read waits up to 2 s. After any match the timeout drops to 10 ms, so the loop
		// drains lines already waiting and stops at the first read that returns nothing.
		int timeoutInMs = 2000; 
		while(keepgoing){
			String[] temparray = portIO.readRegExps(
					"((TIM|BST|SEQ) .* FET)\r\n" , timeoutInMs);
			if (temparray != null){
				streamingData.addAll(Arrays.asList(temparray));
				timeoutInMs = 10;
			} else{
				keepgoing = false;
			}
		}

		Object[] streamingdata;
		StringBuffer marker = new StringBuffer();
		String[] splitDataArray;
		if (streamingData.size() > 0){
			Iterator itr = streamingData.iterator();
			// Read all the streaming data until the iterator runs out
			while (itr.hasNext()){
				String rbrNativeResponse = (String)itr.next();

				try{
					splitDataArray = null;
					splitDataArray = rbrNativeResponse.split(" ");

					debugLogger.trace("collected reading: "+ rbrNativeResponse);
					// Tags that map to none of the cases below fall to the default branch and are
					// ignored.
					switch( RuskinTimestamp.get(splitDataArray[0])){ 
					case SERIAL_TIMESTAMP:
						streamingDate = RBRUtilities.convertRBRStringToDate(
								splitDataArray[1]).getTime();

						// Repeated or earlier TIM stamps are spread in 166 ms steps so each record
						// gets a distinct time. previousdatemillis moves only on a strictly later
						// stamp, so three readings stamped 1000 become 1000, 1166 and 1332, and
						// multiple ends at 3.
						if (streamingDate <= previousdatemillis) {
							streamingDate = streamingDate + multiple*166;
							multiple++;        
						} 
						else {
							previousdatemillis = streamingDate;
							multiple = 1;
						}

						// Slot 0 holds the timestamp as a string, and slots 1 to n hold the
						// channel values in channel order.
						streamingdata = new Object[numberOfInstrumentChannels + 1];
						debugLogger.info("adding value at date " + streamingDate +"::"+ previousdatemillis);
						streamingdata[0] = streamingDate.toString();

						if(isBatteryVoltageDuringRealtimeEnabled()){
							streamingBatteryVoltage = new Object[2];
							streamingBatteryVoltage[0] = streamingDate.toString();
							try {
								// Fields are tag, date, one value per channel, one more field,
								// then battery voltage. With 3 channels the voltage is field 6. A
								// bad voltage is logged and left null, but the record is still
								// stored.
								streamingBatteryVoltage[1] = 
										new Double(Double.valueOf(splitDataArray[2+numberOfInstrumentChannels+1]));
							}
							catch(NumberFormatException nfe) {
								debugLogger.fatal("failed to read BV value from " + splitDataArray[2+numberOfInstrumentChannels+1]);
							}
						}

						for (int position = 0; position < numberOfInstrumentChannels; position++) {
							// a value that cannot be parsed raises an exception
							try {
								// With a generic card the values stay raw strings; otherwise each
								// must parse as a double.
								if(hasGenericCard)
									streamingdata[position + 1] = splitDataArray[position + 2];
								else
									streamingdata[position + 1] = 
											new Double(Double.valueOf(splitDataArray[position+2]));
							}
							catch(NumberFormatException nfe) {
								// One unparsable value ends the whole batch. Records already
								// stored stay, and later lines are dropped.
								throw new InstrCommNullReturnException("Could not parse position: " +
										position + " ***" + rbrNativeResponse.trim() + "***");
							}
						}
						storeStreamingData(streamingdata, streamingBatteryVoltage);
						break;
					case EU_SEQ_TIMESTAMP: 
						// Each SEQ line carries two samples, so the expected index grows by 2 per
						// line. The actual index comes from the first four hex digits of the
						// second field. After a BST and five SEQ lines, expected is 11, which
						// matches a last SEQ of "000B".
						expectedEUarySeqNdx = expectedEUarySeqNdx + 2;
						actualEUSequenceNdx = Integer.parseInt(splitDataArray[1].substring(0, 4), 16);
						debugLogger.trace("SEQ index expected: " + expectedEUarySeqNdx +
								", actual: " + actualEUSequenceNdx);
						Double sample1 = Double.parseDouble(splitDataArray[2]);
						Double sample2 = Double.parseDouble(splitDataArray[3]);
						tmpBurst.add(sample1);
						tmpBurst.add(sample2);
						break;
					case EU_END_SAMPLE_TIMESTAMP:
						debugLogger.trace("actual expected matching: " + actualEUSequenceNdx +
								":" + expectedEUarySeqNdx + ", tmpBurst.size(): " + tmpBurst.size());
						// A burst is stored only when the next BST arrives and the last SEQ index
						// equals the expected one, so a burst with a dropped SEQ line is
						// discarded. The final burst of a stream stays pending in tmpBurst until a
						// later BST.
						if (actualEUSequenceNdx == expectedEUarySeqNdx &&
						tmpBurst.size() > 0) {                               
							debugLogger.error("Finished last BST from time " + burstDate +
									", collected " + tmpBurst.size() + " burst samples");
							storeWaveBurst(burstDate, tmpBurst);
						} 
						tmpBurst.clear();
						expectedEUarySeqNdx = 1; // reset
						marker.append("!!BST!! "); // start of a new burst
						try {
							streamingDate = RBRUtilities.convertRBRStringToDate(splitDataArray[1]).getTime();
							if (streamingDate <= bstPreviousdatemillis) {
								streamingDate = streamingDate + bstMultiple*166;
								bstMultiple++;       
							} 
							else {
								bstPreviousdatemillis = streamingDate;
								bstMultiple = 1;
							}
						} catch (RBRIllegalArgumentException riae) {
							debugLogger.error("Date conversion failure");
						}
						burstDate = streamingDate;
						double sample1f = Double.parseDouble(splitDataArray[2]);
						double sample2f = Double.parseDouble(splitDataArray[3]);  
						tmpBurst.add(sample1f);
						tmpBurst.add(sample2f);
						break;

					default:
						break;
					}
				}catch(RBRIllegalArgumentException e){
					debugLogger.warn("Had trouble parsing the date: "+ e.getMessage());
					//there was something wrong with the data - kick back
					//that this stream may be faulty
					throw new InstrCommNullReturnException("Could not parse serial output");
				}

			}
		}else{
			// An empty read is treated as a lost instrument.
			debugLogger.warn("There are no values in the streaming buffer...instrument disconnected ");
			throw new InstrCommNullReturnException("No data in the buffer");
		}
	}
	/**
	 * This function stores the streaming data object into the streaming data
	 * buffer (a FIFO).
	 * <p>
	 * object[0] is the timestamp, and object[1], object[2] ... onwards
	 * are the data
	 * @param streamingdata
	 */
	protected final void storeStreamingData(Object[] streamingdata, Object[] streamingBV){

		// Writes hold the buffer's own monitor; any other access to these FIFOs should lock the
		// same object.
		synchronized(streamingBuffer){
			// add the new streaming record
			streamingBuffer.offer(streamingdata);
		}

		// The voltage record is offered only when the instrument can report it and it is enabled,
		// so the two buffers need not hold the same number of records.
		if(hasBatteryVoltageDuringRealtime() && isBatteryVoltageDuringRealtimeEnabled()){
			synchronized(streamingBatteryVoltageBuffer){
				streamingBatteryVoltageBuffer.offer(streamingBV);
			}
		}

		debugLogger.trace("sbuffer size: " + streamingBuffer.size());

	}
	protected final void storeWaveBurst(Long timestamp, ArrayList wavedat) {
		// Slot 0 is the burst time as a string, followed by the samples in arrival order; 12
		// samples give 13 slots.
		Object[] streamingdata = new Object[wavedat.size()+1];
		streamingdata[0] = timestamp.toString();
		for (int wi = 0; wi < wavedat.size(); wi++) {
			streamingdata[wi+1] = wavedat.get(wi);
		} 
		synchronized(streamingWaveBurstBuffer) {
			streamingWaveBurstBuffer.offer(streamingdata);
		}
		debugLogger.trace("wbuffer size: " + streamingWaveBurstBuffer.size());

	}


	/**
	 * The enabled output format decides which parser reads the port.
	 */
	public final void readStreamingData() throws InstrCommNullReturnException{
		if(isBinaryOutputStreamingEnabled())
			readAndStoreBinaryStreamingData();
		else
			readAndStoreEngineeringStreamingData();
	}

	/**
	 * The download thread stops before the transport is disconnected. isConnectedViaNetwork must
	 * be set by now, since unboxing a null Boolean throws.
	 */
	public void shutdown() {
		debugLogger.warn("Instrument shutdown");
		// shutdown the download thread for this instrument
		downloadThread.shutdown();
		// shutdown the transport layer that the instrument
		// was using
		transport.disconnectInstrument();

		// shutdown all network objects
		if(isConnectedViaNetwork){
			if (ms310PumpTransport != null){
				ms310PumpTransport.disable();
				ms310PumpTransport = null;
			}

			// The transport is shut down only if it still reports itself enabled.
			if (transport.isEnabled())
				transport.shutdown();
		}
	}
	public Boolean isConnected() {
		String instrumentString = null;
		try {
			instrumentString = commandhandler.command_A(2);
		} catch (InstrCommNoAnswerException icnae) {
			// failed to establish instrument connection
			instrumentString = "";
		} catch (InstrCommIOException icioe) {
			// IO exception
			debugLogger.error(icioe.getMessage());
			instrumentString = "";
		} catch (InstrCommNullReturnException icnre) {
			// null return exception
			instrumentString = "";
		} catch (InstrCommUnknownCommandException icuce) {
			debugLogger.error(icuce.getMessage());
			instrumentString = "";
		} catch (InstrCommBusyException icube) { 
			// instrument is busy
			debugLogger.error(icube.getMessage());
			instrumentString = "";
		}

		// Every communication failure above becomes an empty string, so the search class alone
		// decides whether an instrument answered.
		if ( transport.getSearchClass().readInstrumentNameDetails(instrumentString) ) {
			// With commas dropped, the space-separated fields are 1 model, 2 firmware and 3 serial
			// (first 6 chars kept). An X in the firmware marks a developer build and is read as a
			// decimal point, so "1X05" gives 1.05, while firmwareString keeps the raw form.
			instrumentString = instrumentString.replace(",", "");
			String[] splitStr = instrumentString.split(" ");
			model = splitStr[1];
			serialID = splitStr[3].substring(0, 6);
			firmwareString = splitStr[2];
			developerVersion = splitStr[2].toUpperCase().contains("X");
			splitStr[2] = splitStr[2].toUpperCase().replace("X", ".");
			firmwareVersion = Double.parseDouble(splitStr[2]);
			return true;
		}
		return false;
	}

	//----------------------------------------------------------------------
	// CONFIGURATION TABLE RELATED FUNCTIONS (UPPER IO)
	//----------------------------------------------------------------------

	/**
	 * Reads the autoranging configuration information.
	 * <p>
	 * This must be run before the configuration table is read.
	 * <p>
	 * This command re-reads everything.
	 * @throws InstrCommException 
	 */
	protected void readAutoRangingInformation() throws InstrCommException{
		/** char[] that holds the pure auto-ranging table
		 */
		char[] autorangingtable = null;

		try{
			autorangingtable = commandhandler.command_R_CharArray("0500");
		} catch(InstrCommException ice){
			debugLogger.warn("Unable to read AutoRangingInformation from logger - assuming it is not capable: "+ ice.getMessage());
			// set up autoranging as no autoranging capable.
			autoranginginfo = new AutoRangingInfo[24];
			for (int i = 0; i < 24; i++){
				// assume no autoranging
				autoranginginfo[i] = new AutoRangingInfo();
			}
			throw ice;
		}
		if(autorangingtable != null){
			// no error thrown - finish reading in data
			autoslowestchannelindex = (int)autorangingtable[0];

			autoranginginfo = new AutoRangingInfo[24];
			for (int i = 0; i < 24; i++){
				autoranginginfo[i] = new AutoRangingInfo((char)autorangingtable[i+1]);
			}
		}
		else{
			// something is wrong, log it.
			debugLogger.warn("Unable to reading AutoRangingInformation from logger");
		}
	}
	
	/**
	 * Reads a particular channel on the autoranging gain
	 * @param channelIndex
	 * @return
	 */
	public final Integer getAutoRangingFixedgain(int channelIndex){
		return autoranginginfo[channelIndex].getFixedGain();
	}
	
	/**
	 * Reads a particular channel on its autoranging gain switching mode
	 * @param channelIndex
	 * @return
	 */
	public final Integer getAutoRangingGainSwitchingMode(int channelIndex){
		return autoranginginfo[channelIndex].getGainSwitchingModeValue();
	}
	
	/**
	 * Reads a particular channel on its autoranging sensor type
	 * @param channelIndex
	 * @return
	 */
	public final Integer getAutoRangingSensorType(int channelIndex){
		return autoranginginfo[channelIndex].getSensorTypeValue();
	}
	
	/**
	 * Sets the instruments (RAM memory only) autoranging fixed-gain parameter
	 * for the specified channel
	 * <p>
	 * Should only be performed if the instrument has autoranging capability.
	 * @param channelIndex
	 * @param gainIndex - the gain index for the specific channel.
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public void setAutoRangingFixedgain(int channelIndex, int gainIndex) throws InstrCapabilityUnsupportedException{
		if (!hasAutoranging()){
			throw new InstrCapabilityUnsupportedException("This instrument does not support Autoranging.");
		}
		autoranginginfo[channelIndex].setNumericFixedGain(gainIndex);
	}

	/**
	 * Sets the instruments (RAM memory only) autoranging gain-switching mode 
	 * for the specific channel
	 * @param channelIndex
	 * @param mode - index into AutoRangingInfo.GainSwitchingMode
	 * @throws InstrCapabilityUnsupportedException
	 */
	public void setAutoRangingGainSwitchingMode(int channelIndex, int mode) throws InstrCapabilityUnsupportedException{
		if (!hasAutoranging()){
			throw new InstrCapabilityUnsupportedException("This instrument does not support Autoranging.");
		}
		// mode indexes GainSwitchingMode.values(), and a value outside it throws
		// ArrayIndexOutOfBoundsException.
		autoranginginfo[channelIndex].setGainSwitchingMode(AutoRangingInfo.GainSwitchingMode.values()[mode]);
	}
	/**
	 * Sets the instruments (RAM memory only) autoranging sensor type for the specific channel.
	 * <p>
	 * The sensor type enums are:
	 * <ol>
	 * <li>0: 		NON_SWITCHING
	 * <li>1: 		TURBIDITY
	 * <li>2: 		FLUORESCENCE
	 * </ol>
	 * @param channelIndex
	 * @param mode - 0: Non switching, 1: turbidity, 2: fluorescence
	 * @throws InstrCapabilityUnsupportedException
	 */
	public void setAutoRangingSensorType(int channelIndex, int mode) throws InstrCapabilityUnsupportedException{
		if (!hasAutoranging()){
			throw new InstrCapabilityUnsupportedException("This instrument does not support Autoranging.");
		}
		// mode must be 0, 1 or 2 to index SensorType.values().
		autoranginginfo[channelIndex].setSensorType(AutoRangingInfo.SensorType.values()[mode]);
	}

	/**
	 * Read the modem configuration table.
	 * Calling this function re-reads the table from the logger.
	 * If no table has been read, a zero-filled table is used.
	 * @throws InstrCommException 
	 */
	public synchronized void readModemConfigurationTable() throws InstrCommException {
		// Get the modem configuration table
		try{
			modem_configuration_table = commandhandler.command_R_CharArray("0800");
		} catch(InstrCommException ice){
			debugLogger.error(ice.getMessage());
		}
		// When the read throws, the field keeps any earlier table. A 6-byte zero table is put in
		// only while the field is null, which makes every modem getter return 0.
		if(modem_configuration_table == null){
			// and if we fail, then the table is assumed to have
			// never been read.   
			modem_configuration_table = new char[6];
			for(int i = 0; i < modem_configuration_table.length; i++){
				modem_configuration_table[i] = 0;
			}
			return;
		}
	}

	/**
	 * Return front porch time in millisecond
	 * Note: valid only after the instrument returns
	 * a modem configuration table
	 * @return front porch
	 */
	public Integer getModemFrontPorch(){
		// Bytes 0 and 1 form a little-endian count of 5 ms steps. 0x2C, 0x01 gives 300, so 1500
		// ms.
		return (((short)modem_configuration_table[1] << 8 ) |((short)modem_configuration_table[0] & 0xff)) * 5;
	}
	/**
	 * Return back porch time in millisecond
	 * Note: valid only after the instrument returns
	 * a modem configuration table
	 * @return back porch
	 */
	public Integer getModemBackPorch(){
		return (((short)modem_configuration_table[3] << 8 ) | ((short)modem_configuration_table[2]& 0xff)) * 5;
	}
	/**
	 * Return Active level of the modem
	 * Note: valid only after the instrument returns
	 * a modem configuration table
	 * @return modem active level
	 */
	public Integer getModemActiveLevel(){
		// Byte 4 holds the active level in bit 0 and the inactive level in bit 1.
		return ((short)modem_configuration_table[4] ) & 0x01;
	}
	/**
	 * Return the Inactive level of the modem
	 * Note: valid only after the instrument returns
	 * a modem configuration table
	 * @return modem inactive level
	 */
	public Integer getModemInactiveLevel(){
		return ((short)modem_configuration_table[4] >> 1) & 0x01;
	}

	/**
	 * Read the configuration table from the instrument
	 * This must be run after readAutoRangingInformation 
	 * since it contains information used in reading and 
	 * constructing the channel information.
	 * <p>
	 * It is not automatically read on calling readAutoRangingInformation.
	 * @throws InstrCommException 
	 */
	protected synchronized void readConfigurationTable() throws InstrCommException{
		// Precondition: readAutoRangingInformation must have filled the table, since channel
		// sensor types below are read from it.
		if(autoranginginfo[0] == null){
			throw new InstrCommException("Must read autoranging information prior to configuration table");
		}
		basic_configuration_table = commandhandler.command_R_CharArray("0100");

		// & binds tighter than |, so this is (high << 8) | (low & 0xFF), a little-endian 16-bit
		// value. Bytes 1 and 2 give latency times 10, and bytes 3 and 4 give the conversation
		// delay times 100. Low 0x32 with high 0x00 gives 500.
		instrSampleLatency = 	((short)basic_configuration_table[2] << 8
				| (short)basic_configuration_table[1] & 0xFF) * 10;
		instrSampleConversationDelay = 	((short)basic_configuration_table[4] << 8
				| (short)basic_configuration_table[3] & 0xFF ) * 100;
		// Byte 0 is the channel count. From byte 5 each channel takes a pair of key and address,
		// so channel 2 reads bytes 9 and 10. The table needs at least 5 + 2n bytes, and n may not
		// exceed the 24 autoranging entries.
		numberOfChannels = (int)basic_configuration_table[0];


		channels = new String[numberOfChannels];
		channelAddress = new char[numberOfChannels];
		debugLogger.debug("instrument channels: ");
		for (int i = 0; i < numberOfChannels; i++){
			channels[i] = Character.toString(basic_configuration_table[(i*2) + 5]);
			channelAddress[i] =	basic_configuration_table[(i*2) + 6];
			// Only channels the instrument reports as switching are retyped. Fluorometry keys
			// become type 2 and turbidity becomes type 1; other channels keep the reported type.
			if (autoranginginfo[i].getSensorType() != AutoRangingInfo.SensorType.NON_SWITCHING){
				try{
					// make sure the sensor type setting is correct for fluorometry or turbidity
					if ((channels[i].equals(ChannelKeyEnum.FLUOROMETRY_UV.getKey())) ||
							(channels[i].equals(ChannelKeyEnum.FLUOROMETRY_PHYCOERYTHRIN.getKey())) ||
							(channels[i].equals(ChannelKeyEnum.FLUOROMETRY_RHODAMINE.getKey())) ||
							(channels[i].equals(ChannelKeyEnum.FLUOROMETRY_CHLOROPHYLL.getKey()))){
						// set the sensortype to fluorometry for this channel
						setAutoRangingSensorType(i, 2);
					}
					if ((channels[i].equals(ChannelKeyEnum.TURBIDITY.getKey()))){
						// set the sensortype to turbidity for this channel
						setAutoRangingSensorType(i, 1);
					}
				}
				catch(InstrCapabilityUnsupportedException icue){
					debugLogger.error(icue.getMessage());
				}
			}
		}

		// Both minimum sampling periods are fixed at 1, whatever the table holds.
		minimumIntegerSamplingPeriod = 1;
		minimumIntegerSamplingPeriodWithPowerCycling = 1;
	}

	/**
	 * hasGenericCard is set to true only when a GENERIC channel is found. A channel list without
	 * one leaves the earlier value.
	 */
	protected void initHasGenericCard(){
		Object channels[] = getInstrumentChannels();

		if (channels == null){
			//not ready yet.  Return
			hasGenericCard = false;
			return;
		}

		// actually look for the GENERIC key in the
		// list of channels
		for (int i = 0; i < channels.length; i++){
			if (channels[i].equals(ChannelKeyEnum.GENERIC.getKey())){
				hasGenericCard = true;
				break;
			}
		}
	}


	/**
	 * Read the advanced feature bitmask table.
	 * <p>
	 * If it cannot read this information, then it throws an exception
	 * detailing the exception.
	 * @throws InstrCommException 
	 */
	protected synchronized void readAdvancedFeatureConfigTable() throws InstrCommException{
		try{
			advancedFeatureBitMask = commandhandler.command_R_CharArray("0700");
		} catch(InstrCommException ice){
			throw ice;
		}
	}

	/////////////////////////////////////////////////////////////
	// Advanced Feature - Special - WRITING Status
	// -------------------------------
	//      WRITE THESE WITH GREAT CARE.
	//      INTENDED FOR USE BY PRODUCTION
	//
	/////////////////////////////////////////////////////////////
	/**
	 * This function writes the advanced feature bitmask to the
	 * instrument, with a freshly calculated checksum.
	 */
	public synchronized void factoryWriteAdvancedFeatureConfigTable(){
		try {

			String rbrNativeResponse;
			// calculate the checksum and store it in the table
			int checksum = RBRUtilities.calculateChks( new String( advancedFeatureBitMask ) );

			advancedFeatureBitMask[4] = (char) (checksum & 0xFF);
			// single character ACK OK
			rbrNativeResponse = commandhandler.command_S("0700","05");

			if(rbrNativeResponse.charAt(0) == RBRCommandHandler.ACK_OK){
				rbrNativeResponse = commandhandler.genericCommand(                        
						RBRUtilities.getSubCharArray(advancedFeatureBitMask, 0, 5),
						1,
						200, 1);
			}
			if(rbrNativeResponse.charAt(0) != RBRCommandHandler.ACK_OK){
				debugLogger.error("ACK OK in response to S0700XX failed");
				debugLogger.error("Unable to write Advanced feature settings to instrument: ACK OK in response to S0700XX failed");
			}
		}   
		catch (InstrCommException ice) {                
			debugLogger.error("Unable to write Advanced feature settings to instrument: " + ice);
		}
		catch (RBRIllegalArgumentException iae){
			debugLogger.error("Unable to write Advanced feature settings to instrument: " + iae);            
		}
	}

	/**
	 * Set whether an instrument has a Serial streaming interface.
	 * @param enable - true to enable the serial interface, false to disable it
	 */
	public synchronized void factorySetHasGenericSerial(Boolean enable){
		if (enable){
			// Bit 1 of byte 0 marks generic serial. These setters change only the cached table;
			// factoryWriteAdvancedFeatureConfigTable sends it.
			advancedFeatureBitMask[0] = (char)RBRUtilities.setBit(advancedFeatureBitMask[0], 1);
		}
		else{
			advancedFeatureBitMask[0] = (char)RBRUtilities.clearBit(advancedFeatureBitMask[0], 1);
		}

		// make sure bit 2 and 3 are set in the default manner
		factorySetAsciiData(enable);
	}

	/**
	 * Set whether an instrument has ASCII output.
	 * @param enable - true to enable ASCII interface, false to disable it
	 */
	protected synchronized void factorySetAsciiData(Boolean enable){
		// Bits 2 and 3 are always set opposite each other: enabled gives bit 2 clear and bit 3
		// set.
		if (enable){
			// set to 0
			advancedFeatureBitMask[0] = (char)RBRUtilities.clearBit(advancedFeatureBitMask[0],2);
			// and to 1
			advancedFeatureBitMask[0] = (char)RBRUtilities.setBit(advancedFeatureBitMask[0],3);
		}
		else{
			advancedFeatureBitMask[0] = (char)RBRUtilities.setBit(advancedFeatureBitMask[0],2);
			advancedFeatureBitMask[0] = (char)RBRUtilities.clearBit(advancedFeatureBitMask[0],3);
		}
	}



	/**
	 * Read the extended per channel configuration table from the instrument
	 * Calling this function essentially rereads and updates the table
	 * @throws InstrCommException 
	 */
	protected synchronized void readExtendedPerChannelConfigTable() throws InstrCommException{
		try{
			extended_per_channel_config_table = commandhandler.command_R_CharArray("0400");
		} catch(InstrCommException ice){
			throw ice;
		}
	}	
	
	/**
	 * @return true if the instrument has a battery which can be read
	 * <p>
	 * Note: the instrument must be read prior to testing this function
	 */
	public final synchronized Boolean hasBatteryVoltage(){
		// Precondition: capabilities must have been read. A value above 0 means the battery can be
		// read.
		if (capabilities[Caps.BATTERY.Address()] > 0){
			return true;
		}
		else
			return false;
	}

	/**
	 * @return true if the instrument has a minimum windows version requirement
	 * <p>
	 * Note: the instrument capabilities must be read prior to testing this function
	 */
	public final synchronized Boolean hasMinimumWinVersionRequired(){
		if (capabilities[Caps.WINDOWS.Address()] == 0){
			return false;
		}
		else return true;
	}
	/**
	 * @return the minimum version of Windows required to make this
	 * instrument work correctly, read with the IW command
	 * @throws InstrCapabilityUnsupportedException
	 * @throws InstrCommException
	 */
	public Double getMinimumWinVersionRequired()
	throws InstrCapabilityUnsupportedException, InstrCommException{
		if (!hasMinimumWinVersionRequired()){
			throw new InstrCapabilityUnsupportedException(
					"Instrument does not support the feature: Minimum RBR" +
					" Windows s/w Version Required ");
		}
		Double windowsVersionDbl = 0.0;
		String rbrNativeResponse;
		try{
			rbrNativeResponse = commandhandler.command_IW();
		} catch (InstrCommNullReturnException icnre){ 
			throw new InstrCommException(icnre.toString());
		} catch (InstrCommNoAnswerException icnae){
			throw new InstrCommException(icnae.toString());
		} catch (InstrCommUnknownCommandException icuce) {
			throw new InstrCommException(icuce.toString());
		} catch (InstrCommBusyException icube){
			throw new InstrCommException(icube.toString());
		} catch (InstrCommIOException icioe){
			throw new InstrCommException(icioe.toString());
		}

		// The reply gives the major number in char 0 and the minor in chars 2 and 3, so "1.05"
		// gives 1 + 5/100 = 1.05.
		String major = rbrNativeResponse.substring(0,1);
		String minor = rbrNativeResponse.substring(2,4);

		windowsVersionDbl = Integer.parseInt(major) + Integer.parseInt(minor)/100.0;
		return windowsVersionDbl;
	}

	/**
	 * @return the battery voltage of the logger in mV, mapped from the
	 * two hex digits at the start of the ID command response.
	 * 
	 * @throws InstrCommException
	 * @throws InstrCapabilityUnsupportedException 
	*/
	public final synchronized Integer getBatteryVoltage()
	throws InstrCommException, InstrCapabilityUnsupportedException {

		if (!hasBatteryVoltage()){
			throw new InstrCapabilityUnsupportedException("This model cannot report the battery voltage");
		}

		String rbrNativeResponse = commandhandler.command_ID();

		Integer batteryVoltageInt = 0;
		Float batteryVoltageFlt = 0.0f;
		// extracting the details specific to the battery voltage range -
		// hex from 00 to FF 
		try{
			// The first two hex digits, 00 to FF, map linearly to volts. "80" is 128: 128 ×
			// 0.0816485 + 0.25417 ≈ 10.705 V, truncated to 10705 mV. The range runs from about 254
			// to 21074 mV.
			batteryVoltageInt = Integer.valueOf(
					rbrNativeResponse.substring(0,
							2), 16);
		}catch(NumberFormatException nfe){
			throw new InstrCommException("[getBatteryVoltage] - " +
					"String conversation failed: " + nfe.toString());
		}

		// linear mapping from the hex value to volts, then to mV
		batteryVoltageFlt = (batteryVoltageInt * 0.0816485f + 0.25417f) * 1000.0f;
		return batteryVoltageFlt.intValue();
	}	
}
