package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.L2.common.L2State;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryDescription;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrMemoryEmptyException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommParameterException;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.log4j.Logger;

public class PhysicalL2 implements IL2, IProtocol {
	private Logger debugLogger = Log4JLogger.getServerLogger();
	/**
	 * Locale.ENGLISH keeps '.' as the decimal separator in values sent to the logger, whatever the
	 * default locale.
	 */
	DecimalFormat threeDec = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);

	protected ITransport transport;
	private L2CommandHandler commandhandler; 
	private L2Description description;
	private L2FactoryDescription factoryDescription;

	protected Boolean expectResponseFromSetCommands = true;

	protected FixedLengthFIFO<Object[]> streamingBuffer;
	/**
	 * One reply line ends in CR LF; the group captures the line without them.
	 */
	protected String generalReceiveExpression = "(.*)\r\n";

	public boolean stopDownloading = true;
	public boolean downloadCanceled =  false;
	private boolean uploadEnabled = false;
	private String bathName;

	private L2DataDownloadThread downloadThread;
	protected boolean fullspeeddownload;
	private Integer timeout = L2CommandHandler.TIMEOUT_GENERAL;
	private String PROMPTTEXT = "Ready: ";

	private Boolean hasPowerCapacityCommand = false;

	/**
	 * Timestamp state kept across streaming batches; see parseIncomingData.
	 */
	protected long previousdatemillis = 0L;
	protected int multiple = 1;
	private Boolean startNow = false;

	//Reads the system and per-channel information from the logger into the descriptions.
	private void readChannelInformation() throws InstrCommException{
		String[] channelNames = null;
		Integer[] channelAddresses = null;
		Integer[] channelLatencies = null;
		Integer[] channelReadTimes = null;

		try{	
			HashMap<String, String> keyValues;

			synchronized(commandhandler){

				String response = commandhandler.readValueFromLogger(LoggerCommands.Command.CHANNELS, generalReceiveExpression, timeout);
				keyValues = commandhandler.parseKeyValuesFromResponse(LoggerCommands.Command.CHANNELS.toString(), response);
			}
			if(keyValues.containsKey(LoggerCommands.Key.COUNT.getLowerCaseText())){
				// COUNT sizes all four arrays. Without it they stay null, the per-channel loop is
				// skipped, and nulls reach the factory description.
				channelNames = new String[Integer.parseInt(keyValues.get(LoggerCommands.Key.COUNT.getLowerCaseText()))];
				channelAddresses = new Integer[channelNames.length];
				channelLatencies = new Integer[channelNames.length];
				channelReadTimes = new Integer[channelNames.length];

				description.setChannels(channelNames);
			}
			if(keyValues.containsKey(LoggerCommands.Key.LATENCY.getLowerCaseText())){
				// The "ms" suffix is removed, so "250ms" is read as 250. MINPERIOD is parsed as it
				// comes.
				String latency = keyValues.get(LoggerCommands.Key.LATENCY.getLowerCaseText()).replace("ms", "");
				description.setLatency(Integer.parseInt(latency));
			}
			if(keyValues.containsKey(LoggerCommands.Key.READTIME.getLowerCaseText())){
				String readTime = keyValues.get(LoggerCommands.Key.READTIME.getLowerCaseText()).replace("ms", "");
				description.setReadingTime(Integer.parseInt(readTime));
			}
			if(keyValues.containsKey(LoggerCommands.Key.MINPERIOD.getLowerCaseText())){
				String minPeriod = keyValues.get(LoggerCommands.Key.MINPERIOD.getLowerCaseText());
				description.setMinimumSamplingPeriod(Integer.parseInt(minPeriod));
			}
			if(channelNames != null && channelNames.length!=0){
				synchronized(commandhandler){

					for(int i=0;i<channelNames.length;i++){
						// Channels are addressed from 1, so i = 0 asks for channel 1.
						String response = commandhandler.readValueFromLogger(LoggerCommands.Command.CHANNEL, (i+1), generalReceiveExpression);
						HashMap<String, String> channelKeyValues = commandhandler.parseKeyValuesFromResponse(LoggerCommands.Command.CHANNEL.toString()+" "+(i+1), response);

						if(channelKeyValues.containsKey(LoggerCommands.Key.TYPE.getLowerCaseText())){
							String channelType = channelKeyValues.get(LoggerCommands.Key.TYPE.getLowerCaseText());
							description.setHasParosChannel(false);
							for(L2ChannelKeyEnum key:L2ChannelKeyEnum.values()){
								if(key.getKey().toLowerCase().equals(channelType.toLowerCase())){
									// A type is stored in the enum's own spelling. A type matching
									// no key leaves the name null.
									channelNames[i] = key.getKey();
									if(key.equals(L2ChannelKeyEnum.PRESSURE_PARO)){
										description.setHasParosChannel(true);
									}
									break;
								}
							}
						}
						if(channelKeyValues.containsKey(LoggerCommands.Key.MODULE.getLowerCaseText())){
							String module = channelKeyValues.get(LoggerCommands.Key.MODULE.getLowerCaseText());
							channelAddresses[i] = Integer.parseInt(module);
						}
						if(channelKeyValues.containsKey(LoggerCommands.Key.LATENCY.getLowerCaseText())){
							String latency = channelKeyValues.get(LoggerCommands.Key.LATENCY.getLowerCaseText());
							channelLatencies[i] = Integer.parseInt(latency);

						}
						if(channelKeyValues.containsKey(LoggerCommands.Key.READTIME.getLowerCaseText())){
							String readTime = channelKeyValues.get(LoggerCommands.Key.READTIME.getLowerCaseText());
							channelReadTimes[i] = Integer.parseInt(readTime);
						}
					}
				}
				description.setChannels(channelNames);
			}
		}catch (Exception e) {
			debugLogger.error(("FAILED TO READ CHANNEL INFO: " + e.getMessage()));
			channelNames = new String[0];
			channelAddresses = new Integer[0];
			channelLatencies = new Integer[0];
			channelReadTimes = new Integer[0];
			description.setChannels(channelNames);
		}
		factoryDescription.setSystemLatency(description.getLatency());
		factoryDescription.setSystemConversionDelay(description.getReadingTime());
		factoryDescription.setChannelTypes(channelNames);
		factoryDescription.setChannelAddresses(channelAddresses);
		factoryDescription.setChannelLatencies(channelLatencies);
		factoryDescription.setChannelReadTimes(channelReadTimes);
	}

	private void readMemoryInformation() throws InstrCommException{
		HashMap<String, String> keyValues;
		Integer memoryRemaining = 0;
		Integer memoryUsed = 0;
		Integer memoryCapacity = 0;
		Integer memorySize = 0;
		try{
			debugLogger.info("Memmory:");
			synchronized(commandhandler){
				String response = commandhandler.readValueFromLogger(LoggerCommands.Command.MEMINFO, generalReceiveExpression, timeout);
				keyValues = commandhandler.parseKeyValuesFromResponse(LoggerCommands.Command.MEMINFO.toString(), response);
			}
			if(keyValues.containsKey(LoggerCommands.Key.SIZE.getLowerCaseText())){
				String size = keyValues.get(LoggerCommands.Key.SIZE.getLowerCaseText());
				size = size.replace(" bytes", "");
				memorySize=Integer.parseInt((size));
			}				

			if(keyValues.containsKey(LoggerCommands.Key.USED.getLowerCaseText())){
				String memUsed = keyValues.get(LoggerCommands.Key.USED.getLowerCaseText());
				memUsed = memUsed.replace(" bytes", "");
				memoryUsed = Integer.parseInt(memUsed);
			}

			// A bad REMAINING value is only logged, so the capacity steps still run.
			try{
				if(keyValues.containsKey(LoggerCommands.Key.REMAINING.getLowerCaseText())){
					String memRemaining = keyValues.get(LoggerCommands.Key.REMAINING.getLowerCaseText());
					memRemaining = memRemaining.replace(" bytes", "");
					memoryRemaining = Integer.parseInt(memRemaining);        
					// A first capacity of used + remaining, e.g. 1000 + 3000 = 4000. It is always
					// overwritten below, either by CAPACITY or by getMemoryCapacity().
					description.setMemoryCapacity(memoryRemaining+memoryUsed);
				}	
			}catch (Exception e) {
				debugLogger.error("ERROR:   remaining = "+ e.getMessage());
			}
			if(keyValues.containsKey(LoggerCommands.Key.CAPACITY.getLowerCaseText())){
				String memCapacity = keyValues.get(LoggerCommands.Key.CAPACITY.getLowerCaseText());
				memCapacity = memCapacity.replace(" bytes", "");
				memoryCapacity = Integer.parseInt(memCapacity);
				description.setMemoryCapacity(memoryCapacity);
			}else{
				memoryCapacity = getMemoryCapacity();
				description.setMemoryCapacity(memoryCapacity);
			}
		}
		catch (Exception e) {
			debugLogger.error(e.getMessage());
			throw new InstrCommException(e.getMessage());
		}
		// The factory description gets the reported size, not the capacity; it is 0 when SIZE is
		// absent. It is not reached when an exception is rethrown above.
		factoryDescription.setMemoryCapacity(memorySize);
	}

	//Reads power source, voltages and capacity from the logger.
	private void readPowerInformation() throws InstrCommException{
		try {
			HashMap<String, String> keyValues;

			synchronized(commandhandler){
				String response = commandhandler.readValueFromLogger(LoggerCommands.Command.POWERSTATUS, generalReceiveExpression, timeout);
				keyValues = commandhandler.parseKeyValuesFromResponse(LoggerCommands.Command.POWERSTATUS.toString(), response);

			}
			if(keyValues.containsKey(LoggerCommands.Key.SOURCE.getLowerCaseText())){
				String source = keyValues.get(LoggerCommands.Key.SOURCE.getLowerCaseText());
				description.setPowerSource(L2Power.Source.stringToSource(source));
			}
			if(keyValues.containsKey(LoggerCommands.Key.INT.getLowerCaseText())){
				String internal = keyValues.get(LoggerCommands.Key.INT.getLowerCaseText());
				try {
					// "12.5V" becomes "12.5". Without a V, indexOf gives -1, substring throws, and
					// the whole string is parsed.
					internal = internal.substring(0, internal.indexOf("V"));
				} catch (java.lang.StringIndexOutOfBoundsException e) {
					//catch it if we doesn't find a V in the string.
				}
				Double internalPower = Double.parseDouble(internal);
				description.setInternalPower(internalPower);
			}
			if(keyValues.containsKey(LoggerCommands.Key.EXT.getLowerCaseText())){
				String external = keyValues.get(LoggerCommands.Key.EXT.getLowerCaseText());
				try {
					external = external.substring(0, external.indexOf("V"));
				} catch (java.lang.StringIndexOutOfBoundsException e) {
					//catch it if we doesn't find a V in the string. Do nothing!
				}
				Double externalPower = Double.parseDouble(external);
				description.setExternalPower(externalPower);
			}
			if(keyValues.containsKey(LoggerCommands.Key.CAPACITY.getLowerCaseText())){
				String capacity = (keyValues.get(LoggerCommands.Key.CAPACITY.getLowerCaseText()));
				description.setPowerCapacity(L2Power.Capacity.doubleToCapacity(Double.parseDouble(capacity)));

				//sets power capacity in factory description. 
				factoryDescription.setPowerCapacity(description.getPowerCapacity());

				// Set only when the logger reports a capacity; it is never reset to false here.
				hasPowerCapacityCommand = true;
			}
		}
		catch (Exception e) {
			debugLogger.error(e.getMessage());
			throw new InstrCommException(e.getMessage());
		}
	}

	private Boolean setPowerCapacity(L2FactoryDescription description) throws InstrCommException{
		synchronized(commandhandler){
			if(commandhandler.writeSingleValueToLogger(LoggerCommands.Command.POWERSTATUS, LoggerCommands.Key.CAPACITY, threeDec.format(description.getPowerCapacity().getCapacity()), expectResponseFromSetCommands))
			{
				if(expectResponseFromSetCommands){
					debugLogger.warn("POWERSTATUS CAPACITY was set correctly");
				}else{
					debugLogger.warn("No verification that POWERSTATUS CAPACITY was set correctly yet");
				}
				return true;
			}
			else{
				debugLogger.warn("POWERSTATUS CAPACITY was not set correctly");
				return false;
			}
		}
	}

	//Writes the deployment settings to the logger and verifies that it reports logging or pending.
	public Boolean writeDescriptionToLogger(L2Description description) throws InstrCommException, RBRIllegalArgumentException {
		// The steps run in order and the first that returns false ends the method with false;
		// later settings are not written.
		startNow = description.getStartNow();
		if(setLoggingStartTime(description.getLoggingStartTime())){
			if(setLoggingEndTime(description.getLoggingEndTime())){					

				if(setSampling(description)){
					if(setStreamingDetails(description)){
						if(setSerialConnectionSpeed(description)){
							synchronized(commandhandler){

								try {
									String response = commandhandler.readValueFromLogger(LoggerCommands.Command.VERIFY, generalReceiveExpression, timeout);
									String state = commandhandler.parseValueFromResponse(LoggerCommands.Command.VERIFY.toString(), response);
									if(L2State.StringToState(state).equals(L2State.LOGGING) ||  L2State.StringToState(state).equals(L2State.PENDING)){
										return true;
									}
								} catch (InstrCommParameterException exception) {
									// An error with code 2 is accepted as success.
									if(exception.getExceptionCode()==2){
										return true;
									}
									//a non-empty error log is read and then cleared
									if(exception.getMessage().toLowerCase().contains(LoggerCommands.Command.ERRORLOG.toString().toLowerCase())){
										// The RX buffer is purged first so leftover bytes do not
										// mix into the error log reply. The result of the clear
										// command decides the return value.
										commandhandler.purgeRX();
										String response = commandhandler.readValueFromLogger(LoggerCommands.Command.ERRORLOG, generalReceiveExpression, timeout);
										debugLogger.error("Logger error log not empty:  " + response);
										if(commandhandler.permitCommand(LoggerCommands.Command.ERRORLOG, expectResponseFromSetCommands).equals(LoggerCommands.Command.ERRORLOG.toString().toLowerCase())){
											debugLogger.info(LoggerCommands.Command.ERRORLOG.toString()); 
											if(commandhandler.writeSingleValueToLogger(LoggerCommands.Command.ERRORLOG, LoggerCommands.Key.CLEAR.toString(),expectResponseFromSetCommands)){
												return true;
											}
											return false;
										}
									}
									//throw Exception if status reads no logging/pending
									String[] responses = exception.getMessage().split(",");
									if(responses.length>1){
										responses[1] = commandhandler.parseValueFromResponse(LoggerCommands.Command.VERIFY.toString(), responses[1]);
										if(L2State.StringToState(responses[1]).equals(L2State.LOGGING) ||  L2State.StringToState(responses[1]).equals(L2State.PENDING)){
											return true;
										}
									}
									// The rethrown exception leaves the method; the catch below
									// does not take it.
									throw exception;
								}catch(InstrCommException exception){
									// Other communication failures give false.
									return false;
								}
							}
							this.description = description;
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	//Collects the streamed lines from the command handler and stores them in the streaming buffer.
	public final void readStreamingData() throws InstrCommException {

		ArrayList<String> streamResponse = new ArrayList<String>();
		boolean status = true;
		// This local timeout shadows the field. The short wait lets the loop end soon after the
		// logger stops sending.
		int timeout = 10; 

		String receiveExpression = description.getOutputFormat().getReceiveExpression();

		// The handler lock is held while draining, so no other command reads the RX buffer in
		// between. rawStreamingBuffer is locked inside it.
		synchronized (commandhandler) {
			//collect streamed lines already buffered by the command handler
			synchronized (commandhandler.rawStreamingBuffer) {
				while(commandhandler.rawStreamingBuffer.size()>0){
					String buffer = commandhandler.rawStreamingBuffer.removeFirst();
					if(buffer!=null)streamResponse.add(buffer);
				}
			}
			//now collect streamingdata remaining on buffer
			try{
				while (status) {
					String response = commandhandler.readValueFromRXBuffer(receiveExpression, timeout);
					if(response!=null){
						debugLogger.debug("SD: "+response);
						streamResponse.add(response);
					} else {
						// Either a null reply or InstrCommNullReturnException ends the collection.
						status = false; //means response from logger was null
					}
				}
			} catch (InstrCommNullReturnException exception) {
				//ends the collection
			}
		}

		//finish remaining collected streamed data
		storeStreamedData(streamResponse);
	}

	private void storeStreamedData(ArrayList<String> streamResponse) throws InstrCommNullReturnException {
		Object[] newInstrumentData = null;

		//Handle and parse new read data
		if(streamResponse.size() > 0){
			for(String response:streamResponse){

				//a streamed line is not expected to contain a logger command
				for(LoggerCommands.Command loggercommand:LoggerCommands.Command.values()){
					// Such a line is only logged; it is still parsed below.
					if(response.contains(loggercommand.toString().toLowerCase())){
						debugLogger.fatal("HOW DID THIS GET HERE???");
					}
				}

				newInstrumentData = parseIncomingData(response);

				if(newInstrumentData != null){
					//Add data to Streamingbuffer
					synchronized (streamingBuffer) {
						streamingBuffer.offer(newInstrumentData);
					}
				}
			}
		}
	}

	//Parses a streamed line into a timestamp followed by one value per channel.
	private Object[] parseIncomingData(String responseString) throws InstrCommNullReturnException {
		Long previousdatemillisperdata = null;
		Object[] newData = null;
		Integer amountOfChannels = getNumberOfInstrumentChannels();
		try {
			String[] responseData = null;
			// "TIM " and commas are removed, and the first prompt is removed (replaceFirst treats
			// the prompt as a regex). The rest is split on single spaces.
			String strippedResponse = responseString.replace("TIM ", "");

			strippedResponse = strippedResponse.replaceFirst(PROMPTTEXT, "");
			strippedResponse = strippedResponse.replaceAll(",", "");
			responseData = strippedResponse.split(" ");
			// The field count is checked on the raw line, which still has "TIM " and commas, not
			// on the stripped fields. Both formats need 2 + channel count space-separated fields
			// after the prompt; with 3 channels that is 5. Lines of any other length give null and
			// are dropped.
			if(!isOfExpectedStreamedFormat(responseString, amountOfChannels)){
				return null;
			}
			//datetime
			if(description.getOutputFormat().equals(L2OutputFormat.BETA)){													
				Date newTime = L2Utilities.convertRBRLogger2StringToDate(responseData[0]);
				previousdatemillisperdata = newTime.getTime();
			}else if(description.getOutputFormat().equals(L2OutputFormat.RAWTEXT01)){
				Date newTime = L2Utilities.convertRBRLogger2RAWTEXT01StringToDate(responseData[0] + " " + responseData[1]);
				previousdatemillisperdata = newTime.getTime();
			}

			//a timestamp that does not advance is shifted by a multiple of the sampling period
			if(previousdatemillisperdata<=previousdatemillis){
				previousdatemillisperdata = previousdatemillisperdata+(multiple*description.getLoggingSamplingPeriod());
				multiple++;
			}else{
				previousdatemillis = previousdatemillisperdata;
				multiple = 1;
			}

			//set new data to be added to streamingbuffer
			newData = new Object[amountOfChannels+1];
			// The timestamp goes in as a String of milliseconds and each channel value as an
			// Integer.
			newData[0] = previousdatemillisperdata.toString();
			//sensors
			for(int i=0;i<amountOfChannels;i++){
				try{
					if(description.getOutputFormat().equals(L2OutputFormat.BETA)){
						newData[i+1]= (new Integer(responseData[i+1]));
					}else if(description.getOutputFormat().equals(L2OutputFormat.RAWTEXT01)){
						newData[i+1]= (new Integer(responseData[i+2]));
					}
				}catch (NumberFormatException exception) {
					// This propagates out of storeStreamedData, so the remaining lines of the same
					// batch are not stored.
					throw new InstrCommNullReturnException("Could not parse position: "+i+" ***"+ responseString.trim()+"***");
				}
			}

		} catch (RBRIllegalArgumentException exception) {
			debugLogger.error(exception.getMessage());
		}
		return newData;
	}

	private Boolean isOfExpectedStreamedFormat(String streamedText, Integer amountofchannels) {
		streamedText = streamedText.replaceFirst(PROMPTTEXT, "");
		String[] temp = streamedText.split(" ");
		if(description.getOutputFormat().equals(L2OutputFormat.BETA)){
			if(temp.length!=2+amountofchannels){
				return false;
			}
		}else if(description.getOutputFormat().equals(L2OutputFormat.RAWTEXT01)){
			if(temp.length!=2+amountofchannels){
				return false;
			}
		}

		return true;

	}


	protected final void readAndStoreBinaryStreamingData() throws InstrCommNullReturnException{

		ArrayList<String> stringResponse = new ArrayList<String>();


		Integer amountOfChannels = getNumberOfInstrumentChannels();
		// Fixed record length in bytes: 8 plus 4 per channel, so 3 channels give 20.
		int endIndex = 8+amountOfChannels.intValue()*4;
		int timeout = 200; 
		synchronized (commandhandler) {

			String receiveExpression = commandhandler.readFixedLengthFromRXBuffer(endIndex, timeout, true);
			// Only the first record gets the longer 200 wait; later reads use 10 so the loop ends
			// soon after the RX buffer runs dry.
			timeout = 10; 
			while(receiveExpression!=null){
				stringResponse.add(receiveExpression);
				debugLogger.info("collected fixedlength: "+receiveExpression);
				receiveExpression = commandhandler.readFixedLengthFromRXBuffer(endIndex, timeout, true);
			}
		}
		storeStreamedData(stringResponse);

	}

	public void clearStreamingBuffer() {
		streamingBuffer.clear();
	}

	/**
	 * Marks the run as canceled as well as stopped, so wasDownloadCanceled reports true
	 * afterwards.
	 */
	public final synchronized void stopDownload() {
		stopDownloading = true;
		downloadCanceled = true; 
	}

	public boolean isDownloading(){
		return !stopDownloading;
	}

	public boolean wasDownloadCanceled(){
		return downloadCanceled;
	}

	public boolean isUploadEnabled(){
		return uploadEnabled;
	}

	public String getBathName(){
		return bathName;
	}

	/**
	 * Memory use is read before anything else and may throw. Full speed is kept only when the
	 * transport supports a variable baud rate. Fewer used bytes than the header length throws
	 * InstrMemoryEmptyException, and no thread is made. The flags are cleared only just before the
	 * thread starts.
	 */
	public final synchronized void startDownload(boolean fullspeeddownload, String lcdbgp1, String lcdbgp2, String fileLocation) throws InstrCommException, InstrMemoryEmptyException
	{
		int memoryUsed = getMemoryUsed();
		uploadEnabled = false;
		if(transport.supportsVariableBaud())
			this.fullspeeddownload = fullspeeddownload;
		//else disable full speed mode
		else this.fullspeeddownload = false;

		if(memoryUsed < description.getMemoryHeaderLength()){
			throw new InstrMemoryEmptyException();
		}

		downloadThread= new L2DataDownloadThread(this, memoryUsed, lcdbgp1, lcdbgp2, fileLocation);

		downloadCanceled=false;
		stopDownloading=false;
		downloadThread.start();
	}

	/**
	 * Same as startDownload, but with upload enabled and the bath name stored, both set before the
	 * empty-memory check.
	 */
	public final synchronized void startDownloadWithUpload(boolean fullspeeddownload, String lcdbgp1, String lcdbgp2, String fileLocation, String bathName) throws InstrCommException, InstrMemoryEmptyException
	{
		int memoryUsed = getMemoryUsed();
		uploadEnabled = true;
		this.bathName = bathName;
		if(transport.supportsVariableBaud())
			this.fullspeeddownload = fullspeeddownload;
		//else disable full speed mode
		else this.fullspeeddownload = false;

		if(memoryUsed < description.getMemoryHeaderLength()){
			throw new InstrMemoryEmptyException();
		}

		downloadThread= new L2DataDownloadThread(this, memoryUsed, lcdbgp1, lcdbgp2, fileLocation);

		downloadCanceled=false;
		stopDownloading=false;
		downloadThread.start();
	}

	public final boolean isFullSpeedDownload() {
		return this.fullspeeddownload;
	}
}
