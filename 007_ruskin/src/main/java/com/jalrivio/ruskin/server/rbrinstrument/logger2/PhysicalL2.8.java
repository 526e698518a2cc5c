package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.L2.common.L2CalibrationUtil;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.logger2.AbstractL2Calibration;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryDescription;
import com.jalrivio.ruskin.instruments.InvalidDescriptionException;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrMemoryEmptyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.TransportEnum;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.joda.time.LocalDateTime;

public class PhysicalL2 implements IL2, IProtocol {
	private Logger debugLogger = Log4JLogger.getServerLogger();
	protected ITransport transport;

	// executes commands on the logger and reads back the responses
	private L2CommandHandler commandhandler;

	// the moment to moment description of the logger. Should be read from logger
	// everytime it needs to change
	private L2Description description;
	private L2FactoryDescription factoryDescription;
	protected ICalibration[] calibration;

	private Boolean hasPowerCapacityCommand = false;

	// When false, set commands are treated as fire-and-forget and no
	// response message is expected
	protected Boolean expectResponseFromSetCommands = true;

	protected FixedLengthFIFO<Object[]> streamingBuffer;// The buffer that
														// users can access if
														// they want to
														// keep moving data from
														// the logger to the
														// user

	// Serial ports are sometimes spammed with garbage. Almost always they end
	// with CRLF, so start with a regular expression
	protected String generalReceiveExpression = "(.*)\r\n";

	private L2DataDownloadThread downloadThread;

	protected String lastReceivedCRC;

	/**
	 * Requests numOfBytes from memoryBank at start and reads the reply under the command handler
	 * lock, so no other exchange can interleave with the binary payload. It returns null on no
	 * response, an empty bank or any mismatch. On success it returns numOfBytes + 2 chars, or
	 * fewer when the read falls short.
	 */
	public char[] downloadCharArray(Integer memoryBank, Integer start, Integer numOfBytes, Integer timeout,
			Integer baud) throws InstrCommException {
		char[] chars = null;
		synchronized (commandhandler) {
			String response = null;
			Integer location = null;

			response = commandhandler.readBinaryDataReturnedLength(memoryBank, start, numOfBytes, "(.*)\r\n",
					timeout);
			if (response == null) {
				debugLogger.error("WHERE IS MY RESPONSE????");
				commandhandler.purgeRX();
				return chars;
			}

			String[] arr = response.split(" ");
			// The reply header is split on single spaces. Field 2 is the byte count actually sent
			// and the optional field 3 is its start location; a header with fewer than three
			// fields throws here.
			Integer returnednumOfBytes = Integer.parseInt(arr[2]);
			if (arr.length > 3) {
				location = Integer.parseInt(arr[3]);
			}

			// This will happen if we ask for bytes when there's nothing left in
			// memory.
			if (returnednumOfBytes == 0) {
				// chars stays null in this case, so the check below purges RX and null is
				// returned.
				debugLogger.error("No BYTES LEFT IN MEMORY FOR SOME REASON");
			} else {
				// On a count or location mismatch the pending payload is never handed back. It is
				// either aborted or read and dropped, so its bytes are not taken as the reply to
				// the next command.
				if (!returnednumOfBytes.equals(numOfBytes)) {
					debugLogger.error("WHY IS THE LOGGER SENDING ME " + returnednumOfBytes
							+ " bytes WHEN I ASKED FOR " + numOfBytes + " bytes????");
					if (description.getFirmwareVersion() >= 10.555) {
						// Worked number: at baud 9600, 512 / 960 = 0.533 s, times 1000 times 2
						// gives 1066 ms, which is added to TIMEOUT_GENERAL before the abort.
						Double bounceRate = (512 / (baud / 10.0));
						// time to receive one packet at this baud rate
						// (10 bits per byte), doubled as a margin
						Integer timefor1Packet = (int) (bounceRate * 1000 * 2);

						commandhandler.abortCommand(timefor1Packet + L2CommandHandler.TIMEOUT_GENERAL);
					} else {
						// Here the wait scales with the count the logger announced, e.g. 256 bytes
						// at 9600 baud gives 256 / 960 * 2000 = 533 ms.
						Double bounceRate = (returnednumOfBytes / (baud / 10.0));
						// time to receive one packet at this baud rate
						// (10 bits per byte), doubled as a margin
						Integer timefor1Packet = (int) (bounceRate * 1000 * 2);

						commandhandler
								.readFixedLengthCharArrayFromRXBuffer(returnednumOfBytes + 2, timefor1Packet, true);
						debugLogger.error("The data returned might be bad so I'm throwing it away");
					}
					return null;
				}

				if (location != null && !location.equals(start)) {
					debugLogger.error("WHY IS THE LOGGER SENDING ME DATA AT " + location
							+ " WHEN I ASKED FOR LOCATION " + start + " ????");
					if (description.getFirmwareVersion() >= 10.555) {
						Double bounceRate = (512 / (baud / 10.0));
						// time to receive one packet at this baud rate
						// (10 bits per byte), doubled as a margin
						Integer timefor1Packet = (int) (bounceRate * 1000 * 2);

						commandhandler.abortCommand(timefor1Packet + L2CommandHandler.TIMEOUT_GENERAL);
					} else {
						Double bounceRate = (returnednumOfBytes / (baud / 10.0));
						// time to receive one packet at this baud rate
						// (10 bits per byte), doubled as a margin
						Integer timefor1Packet = (int) (bounceRate * 1000 * 2);

						commandhandler
								.readFixedLengthCharArrayFromRXBuffer(returnednumOfBytes + 2, timefor1Packet, true);
						debugLogger.error("The data returned might be bad so I'm throwing it away");
					}
					return null;
				}

				chars = commandhandler.readFixedLengthCharArrayFromRXBuffer(returnednumOfBytes + 2, timeout, true);
			}
			// A short read purges RX but still returns the short array, so its length can be below
			// numOfBytes + 2.
			if (chars == null || chars.length == 0 || chars.length < returnednumOfBytes + 2) {
				debugLogger.error("WHERE IS MY DATA???? start: " + start + " numOfBytes: " + numOfBytes);
				commandhandler.purgeRX();
			}
		}
		return chars;
	}

	public String getLastRecivedCRC() {
		return lastReceivedCRC;
	}

	/**
	 * Throws NullPointerException if no download thread has been assigned.
	 */
	public final synchronized Integer getDownloadSecondsRemaining() throws InstrCommException {
		return downloadThread.reportDownloadSecondsRemaining();
	}

	public void startDownloadFullMemory(boolean fullReset) throws InstrMemoryEmptyException {
	}

	public final FixedLengthFIFO<Object[]> getStreamingBuffer() {
		return streamingBuffer;
	}

	public synchronized Object[] sampleAllChannels() throws InstrCommException, InstrNotCalibratedException {
		Object[] data = new Object[description.getChannels().length + 1];
		String response = null;

		synchronized (commandhandler) {
			response = commandhandler.readValueFromLogger(LoggerCommands.Command.FETCH, description.getOutputFormat()
					.getReceiveExpression(), L2CommandHandler.TIMEMOUT_FETCH);
			debugLogger.info("    RESPONSE: " + response);

			data = parseIncomingData(response);
		}

		return data;
	}

	public L2FactoryDescription getL2FactoryDescription() {
		return factoryDescription;
	}

	/**
	 * lockOn runs even when lockOff failed, so the logger is always left locked afterwards.
	 */
	private void readFactoryConfiguration() throws InstrCommException {
		synchronized (commandhandler) {
			String response = null;

			if (lockOff()) {
				response = commandhandler.readValueFromLogger(LoggerCommands.Command.MEMINFO, LoggerCommands.Key.TYPE,
						generalReceiveExpression);
				String newtype = commandhandler.parseValueFromResponse(LoggerCommands.Command.MEMINFO.toString() + " "
						+ LoggerCommands.Key.TYPE.toString(), response);
				factoryDescription.setMemoryType(newtype);

				readContinuousDetails();
				readAverageDetails();
				readBurstDetails();
				readWaveDetails();
				readTideDetails();

				readLoggerFeatures();
				readFEBaud();
			}
			lockOn();
		}
	}

	/**
	 * Writes channels, then ID, then permissions and baud settings, stopping at the first failure.
	 * The cached descriptions are replaced only when every step succeeds.
	 */
	public Boolean writeFactoryDescriptionToLogger(L2FactoryDescription factoryDesctiption) throws InstrCommException,
			RBRIllegalArgumentException {
		if (setChannels(factoryDesctiption) && setIDParameters(factoryDesctiption)) {

			if (lockOff()) {

				// Older firmware uses a different set of permission commands
				if (description.getFirmwareVersion() <= 10.22) {
					// The && chain short-circuits, so permissions after the first failed one are
					// not written.
					if (setAveragingPermission(factoryDesctiption) && setBurstingPermission(factoryDesctiption)
							&& setFastSamplingPermission(factoryDesctiption)) {
					} else {
						return false;
					}
				} else {
					if (setAveragePermission(factoryDesctiption) && setBurstPermission(factoryDesctiption)
							&& setTidePermission(factoryDesctiption) && setWavePermission(factoryDesctiption)
							&& setFastContinuousPermission(factoryDesctiption)
							&& setExternalDetails(factoryDesctiption)) {
					} else {
						return false;
					}
				}

				if (!setFEBaud(factoryDesctiption)) {
					return false;
				}

				if (hasPowerCapacityCommand) {
					if (!setPowerCapacity(factoryDesctiption)) {
						return false;
					}
				}
			}

			// This step runs outside the lockOff block, so it is attempted even when lockOff
			// returned false.
			if (description.getFirmwareVersion() >= 10.508) {
				if (!setSerialConnectionSpeed(factoryDesctiption)) {
					return false;
				}
			}

			description.setChannels(factoryDesctiption.getChannelTypes());

			try {
				// If the new description is rejected, the error is only logged; the old
				// factoryDescription is kept and true is still returned.
				factoryDescription = new L2FactoryDescription(factoryDesctiption.getMap());
			} catch (InvalidDescriptionException e) {
				debugLogger.error(e.getMessage());
			}
			return true;
		}
		return false;
	}

	private Boolean setIDParameters(L2FactoryDescription factoryDesctiption) throws InstrCommException {
		debugLogger.info("setIDParameters: ");

		String serial = factoryDesctiption.getSerialID();
		// Left-pads with zeros to at least six characters, e.g. "42" becomes "000042". Longer
		// serials are sent unchanged, while the unpadded value is what gets stored locally.
		while (serial.length() < 6) {
			serial = "0" + serial;
		}

		synchronized (commandhandler) {
			if (lockOff()) {
				debugLogger.info("Serial:  " + serial);
				if (commandhandler.writeSingleValueToLogger(LoggerCommands.Command.ID, LoggerCommands.Key.SERIAL, serial,
						expectResponseFromSetCommands)) {
					// Local copies are updated only after the logger accepted each value; a failed
					// model write leaves the new serial already stored.
					description.setSerialID(factoryDesctiption.getSerialID());
					factoryDescription.setSerialID(factoryDesctiption.getSerialID());
				} else {
					return false;
				}

				if (commandhandler.writeSingleValueToLogger(LoggerCommands.Command.ID, LoggerCommands.Key.MODEL,
						factoryDesctiption.getModel(), expectResponseFromSetCommands)) {
					description.setModel(factoryDesctiption.getModel());
					factoryDescription.setModel(factoryDesctiption.getModel());
				} else {
					return false;
				}

				transport.setStatus(TransportEnum.CONNECTED, this.getInstrumentName());
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * Each calibration is attempted even after an earlier one fails; the result is false if any
	 * write failed or threw. Entries that are not AbstractL2Calibration throw ClassCastException,
	 * which is not caught.
	 */
	public Boolean setCalibrationCoefficients(ICalibration[] cals) throws InstrCommException {
		debugLogger.info("setCalibrations: ");
		Boolean passed = true;
		HashMap<String, String> data = null;

		for (int i = 0; i < cals.length; i++) {
			try {
				AbstractL2Calibration cal = (AbstractL2Calibration) cals[i];
				Double[] coeffs = cal.getCoefficients();

				data = new HashMap<String, String>();
				// Coefficients go out as keys c0, c1, ... in English locale, so the decimal
				// separator is a point whatever the default locale is.
				data.put(LoggerCommands.Key.DATETIME.toString(), L2Utilities.convertLocalDateTimetoRBRLogger2String(cal
						.getCalibrationTime()));
				for (int j = 0; j < coeffs.length; j++) {

					data.put("c" + j,
							L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(coeffs[j], Locale.ENGLISH));
				}

				synchronized (commandhandler) {
					// The write is attempted only when the permit reply equals the lower-case
					// command name; otherwise passed is left unchanged for this entry.
					if (commandhandler.permitCommand(LoggerCommands.Command.CALIBRATION, expectResponseFromSetCommands).equals(
							LoggerCommands.Command.CALIBRATION.toString().toLowerCase())) {
						if (!commandhandler.writeMulipleValuesToLogger(LoggerCommands.Command.CALIBRATION,
								cal.getChannelIndex() + 1, data, expectResponseFromSetCommands)) {
							passed = false;
						}
					}
				}
			} catch (InstrCommException e) {
				debugLogger.error(e.getMessage());
				passed = false;
			}
		}

		// Calibrations are re-read from the logger even when some writes failed.
		readCalibrationInformation();
		return passed;
	}

	/**
	 * Makes the logger's channel list match factoryDesctiption. Every failure path re-reads
	 * channel information first, so the cached description reflects whatever partial change
	 * reached the logger.
	 */
	private Boolean setChannels(L2FactoryDescription factoryDesctiption) throws InstrCommException {
		debugLogger.info("setChannels: ");

		HashMap<String, String> data = null;
		String order = null;
		Object[] transportConnectedChannelTypes = this.description.getChannels();
		Integer[] transportConnectedChannelAddresses = factoryDescription.getChannelAddresses();
		Integer[] factoryChannelAddresses = factoryDesctiption.getChannelAddresses();
		String[] factoryChannelTypes = factoryDesctiption.getChannelTypes();
		synchronized (commandhandler) {
			if (lockOff()) {
				// Easy case: Set all the channels if there are none
				if (description.getChannels().length == 0) {
					for (int i = 0; i < factoryChannelAddresses.length; i++) {
						debugLogger.error("Address = " + factoryChannelAddresses[i]);
						if (commandhandler.writeSingleValueToLogger(LoggerCommands.Command.CREATECHANNEL,
								LoggerCommands.Key.MODULE, factoryChannelAddresses[i].toString(),
								expectResponseFromSetCommands) == false) {
							debugLogger.warn("channel addresses were not set correctly");
							readChannelInformation();
							return false;
						} else {
							if (expectResponseFromSetCommands) {
								debugLogger.info("channel address " + factoryChannelAddresses[i]
										+ " was set correctly");
							} else {
								debugLogger.info("No verification that channel address "
										+ factoryChannelAddresses[i] + " was set correctly yet");
							}
						}

						data = new HashMap<String, String>();
						for (L2ChannelKeyEnum type : L2ChannelKeyEnum.values()) {
							if (type.getKey().toLowerCase().equals(factoryChannelTypes[i].toLowerCase())) {
								data.put(LoggerCommands.Key.TYPE.toString(), type.getKey());
								data.put(LoggerCommands.Key.LATENCY.toString(), factoryDesctiption
										.getChannelLatencies()[i].toString());
								data.put(LoggerCommands.Key.READTIME.toString(), factoryDesctiption
										.getChannelReadTimes()[i].toString());
								break;
							}
						}

						// Channel indices sent to the logger are 1-based, so array slot i is
						// channel i + 1.
						if (commandhandler.writeMulipleValuesToLogger(LoggerCommands.Command.CHANNEL, i + 1, data,
								expectResponseFromSetCommands) == false) {
							readChannelInformation();
							return false;
						}
					}
				}
				// Harder: Channels already exist. Do smart things by comparing
				// to current channels
				else {
					// If the current and new addresses do not match, then:
					// First Delete anything in the current set that isn't in
					// the new set
					// Second, add anything in the new set that isn't in the
					// current set
					// Third, reorder if necessary
					if (!Arrays.equals(transportConnectedChannelAddresses, factoryChannelAddresses)) {
						debugLogger.info("New and Current logger channel ADRESSES don't match ");
						// First - delete the difference. It's empty if they
						// already match
						for (int i = 0; i < transportConnectedChannelAddresses.length; i++) {
							// Deletions run before creations, and both only when the address
							// arrays differ in content or order.
							Boolean isInNewChannels = false;
							for (int j = 0; j < factoryChannelAddresses.length; j++) {
								if (transportConnectedChannelAddresses[i].equals(factoryChannelAddresses[j])) {
									isInNewChannels = true;
									break;
								}
							}
							if (isInNewChannels == false) {
								debugLogger.info("Deleting channel: " + transportConnectedChannelAddresses[i]);
								if (commandhandler.writeSingleValueToLogger(LoggerCommands.Command.DELETECHANNEL,
										LoggerCommands.Key.MODULE, transportConnectedChannelAddresses[i].toString(),
										expectResponseFromSetCommands) == false) {
									readChannelInformation();
									return false;
								}
							}
						}
						// Second - Add channels that aren't in the set currently.
						// This will be empty if they already match
						for (int i = 0; i < factoryChannelAddresses.length; i++) {
							Boolean isInCurrentChannels = false;
							for (int j = 0; j < transportConnectedChannelAddresses.length; j++) {
								if (factoryChannelAddresses[i].equals(transportConnectedChannelAddresses[j])) {
									isInCurrentChannels = true;
									break;
								}
							}
							if (isInCurrentChannels == false) {
								debugLogger.info("Adding channel: " + factoryChannelAddresses[i]);
								if (commandhandler.writeSingleValueToLogger(LoggerCommands.Command.CREATECHANNEL,
										LoggerCommands.Key.MODULE, factoryChannelAddresses[i].toString(),
										expectResponseFromSetCommands) == false) {
									readChannelInformation();
									return false;
								}
							}
						}
					}
					// Only positions up to the current channel count are compared; any mismatch,
					// or a new list shorter than the current one, sends the full new order.
					boolean needsReordered = false;
					for (int i = 0; i < transportConnectedChannelAddresses.length; i++) {
						if (factoryChannelAddresses.length <= i
								|| transportConnectedChannelAddresses[i].equals(factoryChannelAddresses[i]) == false) {
							needsReordered = true;
							break;
						}
					}

					if (needsReordered) {
						debugLogger.info("We need to reorder the channel ADRESSES");
						// Builds a space-separated list of all new addresses in order, e.g.
						// addresses 3, 1, 2 give "3 1 2".
						for (int i = 0; i < factoryChannelAddresses.length; i++) {
							if (order == null) {
								order = factoryChannelAddresses[i].toString();
							} else {
								order = order + " " + factoryChannelAddresses[i].toString();
							}
						}

						if (commandhandler.writeSingleStateToLogger(LoggerCommands.Command.CHANNELORDER, order,
								expectResponseFromSetCommands) == false) {
							readChannelInformation();
							return false;
						}
					}

					// Regardless of whether channels are the same, might need
					// to set other parameters
					readChannelInformation();
					// Types are re-read after the add, delete and reorder steps, so the comparison
					// below is against the logger's post-change state.
					transportConnectedChannelTypes = this.description.getChannels();

					// channel specific
					debugLogger.info("Setting channel specific parameters");
					for (int i = 0; i < factoryChannelAddresses.length; i++) {
						data = new HashMap<String, String>();
						for (L2ChannelKeyEnum type : L2ChannelKeyEnum.values()) {
							if (type.getKey().toLowerCase().equals(factoryChannelTypes[i].toLowerCase())) {
								// only send the type when it differs from the current one
								if (transportConnectedChannelTypes.length <= i
										|| !transportConnectedChannelTypes[i].equals(factoryChannelTypes[i])) {
									// A new type that matches no L2ChannelKeyEnum key leaves data
									// empty, and an empty CHANNEL write is still sent.
									data.put(LoggerCommands.Key.TYPE.toString(), type.getKey());
								}

								data.put(LoggerCommands.Key.LATENCY.toString(), factoryDesctiption
										.getChannelLatencies()[i].toString());
								data
										.put(LoggerCommands.Key.READTIME.toString(), factoryDesctiption
												.getChannelReadTimes()[i].toString());
								break;
							}
						}

						if (commandhandler.writeMulipleValuesToLogger(LoggerCommands.Command.CHANNEL, i + 1, data,
								expectResponseFromSetCommands) == false) {
							readChannelInformation();
							return false;
						}
					}
				}
			} else {
				return false;
			}
		}

		readChannelInformation();
		return true;
	}

	// If no calibrations yet, make new ones. Otherwise make sure new
	// calibrations line up with old ones
	@SuppressWarnings("unused")
	private void updateCalibrations(L2FactoryDescription factoryConfiguraiton, Object[] oldChannelTypes,
			Integer[] oldChannelAdresses) {

		// matches[j] holds the old index whose address equals new address j. A reused calibration
		// also needs the same type at that index; any other new channel gets default coefficients
		// and is marked uncalibrated. Example: old addresses 5, 7 and new 7, 9 give matches {1,
		// null}.
		String[] newChannelTypes = factoryConfiguraiton.getChannelTypes();
		Boolean[] calibrationstatus = new Boolean[newChannelTypes.length];
		Integer[] newChannelAddresses = factoryConfiguraiton.getChannelAddresses();
		ICalibration[] newCalibration = null;

		if (calibration == null || calibration.length == 0) {
			// If newChannelTypes is empty the loop never runs and the description stays marked
			// calibrated.
			description.setIsCalibrated(true);
			calibration = new ICalibration[newChannelTypes.length];
			for (int j = 0; j < newChannelTypes.length; j++) {
				calibrationstatus[j] = false;
				description.setIsCalibrated(false);
				calibration[j] = new L2GenericCalibration(getDefaultCalibrationCoefficients(j), new LocalDateTime(),
						j);
			}
		} else {
			Boolean[] oldCalibrationStatus = description.areChannelsCalibrated();

			newCalibration = new ICalibration[newChannelTypes.length];
			// match the matching addresess
			Integer[] matches = new Integer[newChannelTypes.length];
			for (int i = 0; i < oldChannelAdresses.length; i++) {
				for (int j = 0; j < newChannelAddresses.length; j++) {
					if (oldChannelAdresses[i].equals(newChannelAddresses[j])) {
						matches[j] = i;
						break;
					}
				}
			}

			// match the matching types, if can't, re initalize
			for (int j = 0; j < matches.length; j++) {
				// do you possibly have a match? if no, next
				if (matches[j] != null) {
					// do the types for the addresses match? if yes, reuse old
					// calibration
					if (newChannelTypes[j].equals((String) oldChannelTypes[matches[j]])) {
						// just copy it over
						newCalibration[j] = calibration[matches[j]];
						calibrationstatus[j] = oldCalibrationStatus[matches[j]];
					} else {
						matches[j] = null;
					}
				}
				// else or now no match do a new channel calibration
				if (matches[j] == null) {
					calibrationstatus[j] = false;
					description.setIsCalibrated(false);
					newCalibration[j] = new L2GenericCalibration(getDefaultCalibrationCoefficients(j),
							new LocalDateTime(), j);
				}
			}

			calibration = new ICalibration[newCalibration.length];
			for (int i = 0; i < calibration.length; i++) {
				calibration[i] = newCalibration[i];
			}
		}

		description.setCalibrations(calibration);
		description.setAreChannelsCalibrated(calibrationstatus);

	}
}
