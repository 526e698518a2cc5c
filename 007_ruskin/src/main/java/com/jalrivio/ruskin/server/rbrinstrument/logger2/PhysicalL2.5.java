package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.L2.common.SubSecondPeriod;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryDescription;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommCommandException;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Reads the sampling capabilities of the logger into description and factoryDescription. Every
 * method holds the commandhandler monitor so that each command and its response are not
 * interleaved with other users of the handler. The monitor is reentrant, so the nested calls to
 * the older read methods do not deadlock.
 */
public class PhysicalL2 implements IL2, IProtocol {
	private Logger debugLogger = Log4JLogger.getServerLogger();
	private L2CommandHandler commandhandler;
	private L2Description description;
	private L2FactoryDescription factoryDescription;
	/**
	 * Captures one response line up to the CRLF terminator.
	 */
	protected String generalReceiveExpression = "(.*)\r\n";
	/**
	 * The same timeout is used for every command in this class.
	 */
	private Integer timeout = L2CommandHandler.TIMEOUT_GENERAL;

	public void readAveragingDetails() throws InstrCommException {
		synchronized (commandhandler) {
			try {
				String response = commandhandler.readValueFromLogger(
						LoggerCommands.Command.AVERAGING, generalReceiveExpression, timeout);
				// The logger supports the averaging command; otherwise an exception would be
				// thrown
				factoryDescription.setCapableAveraging(true);

				HashMap<String, String> overallhash = commandhandler
						.parseKeyValuesFromResponse(
								LoggerCommands.Command.AVERAGING.toString(),
								response);

				// Does the logger allow averaging?
				if (overallhash.containsKey(LoggerCommands.Key.STATE
						.getLowerCaseText())) {
					// We have a state, so yes it's allowed
					String state = overallhash
							.get(LoggerCommands.Key.STATE.getLowerCaseText());
					if (state.equals(LoggerCommands.State.ON.getLowerCaseText())) {
						// Logger is set to Averaging as it's current logging mode
						description.setSamplingMode(L2SamplingMode.AVERAGE);
					}
					// Having a state key at all means averaging is allowed, whatever its value.
					factoryDescription.allowAveraging(true);

					description.setHasAveraging(factoryDescription
							.isAveragingAllowed());
				} else {
					// Logger doesn't allow averaging
					factoryDescription.allowAveraging(false);
					description.setHasAveraging(factoryDescription
							.isAveragingAllowed());
				}

				if (overallhash.containsKey(LoggerCommands.Key.INTERVAL
						.getLowerCaseText())) {
					// A non-numeric value throws NumberFormatException. Only
					// InstrCommCommandException is caught, so it leaves the method.
					Integer averageInterval = Integer
							.parseInt(overallhash
									.get(LoggerCommands.Key.INTERVAL
											.getLowerCaseText()));
					// A negative interval is forced to 1000ms with a count of 2. Which field takes
					// the 1000 depends on whether averaging is the current mode.
					if (averageInterval < 0) { // a dodgy logger
						// getSamplingMode() is dereferenced without a null check.
						// readAverageDetails sets it to CONTINUOUS when it is null before calling
						// here.
						if (description.getSamplingMode().equals(
								L2SamplingMode.AVERAGE)) {
							description.setLoggingSamplingPeriod(1000);
						} else {
							description.setBurstingInterval(1000);
						}
						this.debugLogger
								.info("Averaging interval seems bogus so we are setting it to 1000ms and count to 2");
						description.setBurstingCount(2);
					} else if (averageInterval < 1000) {
						// toofast ends true only when the interval matched a supported sub-second
						// period, meaning the value is kept.
						Boolean toofast = false;
						if (description.hasFastContinuous()) {
							for (SubSecondPeriod period : SubSecondPeriod
									.values()) {
								if (period.getPeriod().equals(averageInterval)) {
									toofast = true;
									if (description.getSamplingMode().equals(
											L2SamplingMode.AVERAGE)) {
										description
												.setLoggingSamplingPeriod(averageInterval);
									} else {
										description
												.setBurstingInterval(averageInterval);
									}
									break;
								}
							}

						}
						if (!toofast) {
							this.debugLogger
									.info("Averaging interval seems bogus so we are setting it to 1000ms and count to 2");
							if (description.getSamplingMode().equals(
									L2SamplingMode.AVERAGE)) {
								description.setLoggingSamplingPeriod(1000);
							} else {
								description.setBurstingInterval(1000);
							}
							description.setBurstingCount(2);
						}
					} else {
						// Intervals of 1000ms or more are taken as given.
						if (description.getSamplingMode().equals(
								L2SamplingMode.AVERAGE)) {
							description
									.setLoggingSamplingPeriod(averageInterval);
						} else {
							description.setBurstingInterval(averageInterval);
						}
					}
				}

				// The count is parsed after the interval, so it can replace the count of 2 forced
				// above. With interval -5, mode AVERAGE and count "8", the period becomes 1000 and
				// the count ends at 8, not 2.
				if (overallhash.containsKey(LoggerCommands.Key.COUNT
						.getLowerCaseText())) {
					String averageCount = overallhash
							.get(LoggerCommands.Key.COUNT
									.getLowerCaseText());
					// do we have a bursting count already?
					if ((description.getBurstingCount() == null)
							|| (description.getSamplingMode().equals(
							L2SamplingMode.AVERAGE))
							|| (description.getSamplingMode().equals(
							L2SamplingMode.TIDE))) {
						// No - so assume averageCount is both
						description.setBurstingCount(Integer
								.parseInt(averageCount));
					}
				}
			} catch (InstrCommCommandException e) {
				// Error code 9 means the command exists but is not permitted. Any other code is
				// treated as the command being unknown to this logger.
				if (e.getExceptionCode().intValue() == 9) {
					// Error code 9: capable of averaging, but not allowed.
					description.setHasAveraging(false);
					factoryDescription.setCapableAveraging(true);
					factoryDescription.allowAveraging(false);
				} else {
					description.setHasAveraging(false);
					factoryDescription.setCapableAveraging(false);
				}
			}
		}
	}

	public void readBurstingDetails() throws InstrCommException {
		synchronized (commandhandler) {
			try {
				String response = commandhandler.readValueFromLogger(
						LoggerCommands.Command.BURSTING, generalReceiveExpression, timeout);
				// The logger supports the burst command; otherwise an exception would be thrown
				factoryDescription.setCapableBursting(true);

				HashMap<String, String> overallhash = commandhandler
						.parseKeyValuesFromResponse(
								LoggerCommands.Command.BURSTING.toString(),
								response);

				// Does the logger allow burst sampling?
				if (overallhash.containsKey(LoggerCommands.Key.STATE
						.getLowerCaseText())) {
					// We have a state, so yes it's allowed
					String state = overallhash
							.get(LoggerCommands.Key.STATE.getLowerCaseText());
					if (state.equals(LoggerCommands.State.ON.getLowerCaseText())) {
						// Logger is set to burst as it's current logging mode
						description.setSamplingMode(L2SamplingMode.BURST);
					}
					// Having a state key at all means bursting is allowed, whatever its value.
					factoryDescription.allowBursting(true);

					description.setHasBursting(factoryDescription
							.isBurstingAllowed());
				} else {
					// Logger doesn't allow burst
					factoryDescription.allowBursting(false);
					description.setHasBursting(factoryDescription
							.isBurstingAllowed());
				}

				// The count is parsed before the interval here, the reverse of
				// readAveragingDetails, so a count of 2 forced by a bogus interval below wins.
				// With interval -1, mode BURST and count "8", the count ends at 2.
				if (overallhash.containsKey(LoggerCommands.Key.COUNT
						.getLowerCaseText())) {
					String burstCount = overallhash
							.get(LoggerCommands.Key.COUNT
									.getLowerCaseText());
					// do we have a bursting count already?
					if ((description.getBurstingCount() == null)
							|| (description.getSamplingMode().equals(
							L2SamplingMode.BURST))
							|| (description.getSamplingMode().equals(
							L2SamplingMode.WAVE))) {
						// No - so assume burstCount is both
						description.setBurstingCount(Integer
								.parseInt(burstCount));
					}
				}

				if (overallhash.containsKey(LoggerCommands.Key.INTERVAL
						.getLowerCaseText())) {
					// A non-numeric value throws NumberFormatException, which is not caught here.
					Integer burstInterval = Integer
							.parseInt(overallhash.get(LoggerCommands.Key.INTERVAL.getLowerCaseText()));
					if (burstInterval < 0) {
						burstInterval = 1000;
						this.debugLogger.info("Burst interval seems bogus so we are setting it to 1000ms and count to 2");
						description.setBurstingCount(2);
					} else if (burstInterval < 1000) {
						Boolean toofast = false;
						if (description.hasFastContinuous()) {
							for (SubSecondPeriod period : SubSecondPeriod.values()) {
								if (period.getPeriod().equals(burstInterval)) {
									toofast = true;
									break;
								}
							}
						}
						if (!toofast) {
							this.debugLogger.info("Burst interval seems bogus so we are setting it to 1000ms and count to 2");
							burstInterval = 1000;
							description.setBurstingCount(2);
						}
					}
					// In BURST mode the burst interval is the logging sampling period. In any
					// other mode it is stored as the bursting interval.
					if (description.getSamplingMode().equals(L2SamplingMode.BURST)) {
						description.setLoggingSamplingPeriod(burstInterval);
					} else {
						description.setBurstingInterval(burstInterval);
					}
				}

			} catch (InstrCommCommandException e) {
				if (e.getExceptionCode().intValue() == 9) {
					// Error code 9: capable of bursting, but not allowed.
					description.setHasBursting(false);
					factoryDescription.setCapableBursting(true);
					factoryDescription.allowBursting(false);
				} else {
					description.setHasBursting(false);
					factoryDescription.setCapableBursting(false);
				}
			}
		}
	}

	private void readContinuousDetails() throws InstrCommException {
		synchronized (commandhandler) {
			try {
				String response = commandhandler.readValueFromLogger(LoggerCommands.Command.FASTCONTINUOUS, generalReceiveExpression, timeout);
				// The logger supports fcsampling; otherwise an exception would
				// have been thrown.
				factoryDescription.setCapableFastContinuous(true);

				HashMap<String, String> overallhash = commandhandler.parseKeyValuesFromResponse(LoggerCommands.Command.FASTCONTINUOUS.toString(), response);

				// Only the presence of the permission key is checked here, not its value.
				if (overallhash.containsKey(LoggerCommands.Key.PERMISSION.getLowerCaseText())) {
					factoryDescription.allowFastContinuous(true);
					description.setHasFastConinuous(factoryDescription.isFastContinuousAllowed());
				} else {
					// Logger doesn't allow fast continuous sampling
					factoryDescription.allowFastContinuous(false);
					description.setHasFastConinuous(factoryDescription.isFastContinuousAllowed());
				}
			} catch (InstrCommCommandException e) {
				if (e.getExceptionCode().intValue() == 9) {
					// Error code 9: capable of fast continuous, but not allowed.
					factoryDescription.setCapableFastContinuous(true);
					factoryDescription.allowFastContinuous(false);
					description.setHasFastConinuous(false);
				} else {
					// The logger does not know the fast continuous command, so the older fast
					// sampling command is tried instead.
					readFastSamplingDetails();
				}
			}
		}
	}

	private void readFastSamplingDetails() throws InstrCommException {
		synchronized (commandhandler) {
			// The instrument doesn't support the new fast continuous command so we now have to see if it supports the
			// old fast sampling command.
			try {
				String response = commandhandler.readValueFromLogger(LoggerCommands.Command.FASTSAMPLING, generalReceiveExpression, timeout);
				// The logger supports fcsampling; otherwise an exception would
				// have been thrown.
				factoryDescription.setCapableFastContinuous(true);

				HashMap<String, String> overallhash = commandhandler.parseKeyValuesFromResponse(LoggerCommands.Command.FASTSAMPLING.toString(), response);

				// The older command reports permission through a state key rather than a
				// permission key.
				if (overallhash.containsKey(LoggerCommands.Key.STATE.getLowerCaseText())) {
					// We have a state, so yes it's allowed
					factoryDescription.allowFastContinuous(true);
					description.setHasFastConinuous(factoryDescription.isFastContinuousAllowed());
				} else {
					// Logger doesn't allow fcsampling
					factoryDescription.allowFastContinuous(false);
					description.setHasFastConinuous(factoryDescription.isFastContinuousAllowed());
				}
			} catch (InstrCommCommandException e) {
				if (e.getExceptionCode().intValue() == 9) {
					// Error code 9: capable of fast continuous sampling, but not allowed.
					factoryDescription.setCapableFastContinuous(true);
					factoryDescription.allowFastContinuous(false);
					description.setHasFastConinuous(false);
				} else {
					description.setHasFastConinuous(false);
					factoryDescription.setCapableFastContinuous(false);
				}
			}
		}
	}

	private void readAverageDetails() throws InstrCommException {
		synchronized (commandhandler) {
			try {
				String response = commandhandler.readValueFromLogger(LoggerCommands.Command.AVERAGE, generalReceiveExpression, timeout);
				// The logger supports the average command; otherwise an exception would be thrown
				factoryDescription.setCapableAveraging(true);

				HashMap<String, String> overallhash = commandhandler.parseKeyValuesFromResponse(LoggerCommands.Command.AVERAGE.toString(), response);

				// Does the logger allow average sampling?
				if (overallhash.containsKey(LoggerCommands.Key.PERMISSION.getLowerCaseText())) {
					// We have a permission, so check whether it's allowed
					String permission = overallhash.get(LoggerCommands.Key.PERMISSION.getLowerCaseText());
					// Averaging is allowed only when the permission value equals the allowed text.
					// Any other value disallows it.
					factoryDescription.allowAveraging(permission.equals(LoggerCommands.Permission.ALLOWED.getLowerCaseText()));

					description.setHasAveraging(factoryDescription.isAveragingAllowed());
				} else {
					// Logger doesn't allow average
					factoryDescription.allowAveraging(false);
					description.setHasAveraging(factoryDescription.isAveragingAllowed());
				}
			} catch (InstrCommCommandException e) {
				if (e.getExceptionCode().intValue() == 9) {
					// Error code 9: capable of average, but not allowed.
					factoryDescription.setCapableAveraging(true);
					factoryDescription.allowAveraging(false);
					description.setHasAveraging(false);
					// That also means that fast average is not allowed
					factoryDescription.setCapableFastAverage(true);
					factoryDescription.allowFastAverage(false);
					description.setHasFastAverage(false);
					// That is all
					return;
				} else {
					// The logger didn't recognize the command, we will now try the old set averaging command
					if (description.getSamplingMode() == null) {
						// readAveragingDetails dereferences getSamplingMode(), so a mode must
						// exist before the fallback call.
						description.setSamplingMode(L2SamplingMode.CONTINUOUS);
					}
					readAveragingDetails();
					factoryDescription.setCapableFastAverage(false);
					// With no separate fast average command, fast average follows fast continuous.
					// This relies on hasFastContinuous() having been read first.
					description.setHasFastAverage(description.hasFastContinuous());
					return;
				}
			}

			// This is reached only when the average command succeeded, because both catch branches
			// above return.
			try {
				String response = commandhandler.readValueFromLogger(LoggerCommands.Command.FASTAVERAGE, generalReceiveExpression, timeout);
				// The logger supports fast average
				factoryDescription.setCapableFastAverage(true);

				HashMap<String, String> overallhash = commandhandler.parseKeyValuesFromResponse(LoggerCommands.Command.FASTAVERAGE.toString(), response);

				// Does the logger allow fast average sampling?
				if (overallhash.containsKey(LoggerCommands.Key.PERMISSION.getLowerCaseText())) {
					// We have a permission, so yes it's allowed
					factoryDescription.allowFastAverage(true);

					description.setHasFastAverage(factoryDescription.isFastAverageAllowed());
				} else {
					// Logger doesn't allow fast average
					factoryDescription.allowFastAverage(false);
					description.setHasFastAverage(factoryDescription.isFastAverageAllowed());
				}
			} catch (InstrCommCommandException e) {
				if (e.getExceptionCode().intValue() == 9) {
					// Error code 9: capable of fast average, but not allowed.
					factoryDescription.setCapableFastAverage(true);
					factoryDescription.allowFastAverage(false);
					description.setHasFastAverage(false);
				} else {
					// The logger has no fast average command, so fast average follows fast
					// continuous.
					factoryDescription.setCapableFastAverage(false);
					description.setHasFastAverage(description.hasFastContinuous());
				}
			}
		}
	}

	private void readAltitudeDetails() throws InstrCommException {
		synchronized (commandhandler) {
			try {
				String response = commandhandler.readValueFromLogger(LoggerCommands.Command.ALTITUDE, generalReceiveExpression, timeout);
				String altitudeStr = commandhandler.parseValueFromResponse(LoggerCommands.Command.ALTITUDE.toString(), response);
				// A non-numeric altitude throws NumberFormatException. It escapes the catch below,
				// so the old altitude is not cleared.
				description.setInstrumentAltitude(Double.parseDouble(altitudeStr));
				description.setHasInstrumentAltitude(true);
			} catch (InstrCommCommandException e) {
				// Any command error, not only code 9, marks altitude as unavailable.
				description.setHasInstrumentAltitude(false);
				// clear any old
				description.setInstrumentAltitude(0.0);
			}
		}
	}

	private void readBurstDetails() throws InstrCommException {
		synchronized (commandhandler) {
			try {
				String response = commandhandler.readValueFromLogger(LoggerCommands.Command.BURST, generalReceiveExpression, timeout);
				// The logger supports the burst command; otherwise an exception would be thrown
				factoryDescription.setCapableBursting(true);

				HashMap<String, String> overallhash = commandhandler.parseKeyValuesFromResponse(LoggerCommands.Command.BURST.toString(), response);

				// Does the logger allow bursting?
				if (overallhash.containsKey(LoggerCommands.Key.PERMISSION.getLowerCaseText())) {
					// We have a permission, so check whether it's allowed
					String permission = overallhash.get(LoggerCommands.Key.PERMISSION.getLowerCaseText());
					// Bursting is allowed only when the permission value equals the allowed text.
					factoryDescription.allowBursting(permission.equals(LoggerCommands.Permission.ALLOWED.getLowerCaseText()));

					description.setHasBursting(factoryDescription.isBurstingAllowed());
				} else {
					// Logger doesn't allow Bursting
					factoryDescription.allowBursting(false);
					description.setHasBursting(factoryDescription.isBurstingAllowed());
				}
			} catch (InstrCommCommandException e) {
				if (e.getExceptionCode().intValue() == 9) {
					// Error code 9: capable of bursting, but not allowed.
					factoryDescription.setCapableBursting(true);
					factoryDescription.allowBursting(false);
					description.setHasBursting(false);
					// That also means that fast burst is not allowed
					factoryDescription.setCapableFastBurst(true);
					factoryDescription.allowFastBurst(false);
					description.setHasFastBurst(false);
					// That is all
					return;
				} else {
					// The logger didn't recognize the command, we will now try the old set bursting command
					if (description.getSamplingMode() == null) {
						// readBurstingDetails dereferences getSamplingMode(), so a mode must exist
						// before the fallback call.
						description.setSamplingMode(L2SamplingMode.CONTINUOUS);
					}
					readBurstingDetails();
					factoryDescription.setCapableFastBurst(false);
					// With no separate fast burst command, fast burst follows fast continuous.
					description.setHasFastBurst(description.hasFastContinuous());
					return;
				}
			}

			// This is reached only when the burst command succeeded, because both catch branches
			// above return.
			try {
				String response = commandhandler.readValueFromLogger(LoggerCommands.Command.FASTBURST, generalReceiveExpression, timeout);
				// The logger supports fast burst
				factoryDescription.setCapableFastBurst(true);

				HashMap<String, String> overallhash = commandhandler.parseKeyValuesFromResponse(LoggerCommands.Command.FASTBURST.toString(), response);

				// Does the logger allow fast burst sampling?
				if (overallhash.containsKey(LoggerCommands.Key.PERMISSION.getLowerCaseText())) {
					// We have a permission, so yes it's allowed
					factoryDescription.allowFastBurst(true);

					description.setHasFastBurst(factoryDescription.isFastBurstAllowed());
				} else {
					// Logger doesn't allow fast burst
					factoryDescription.allowFastBurst(false);
					description.setHasFastBurst(factoryDescription.isFastBurstAllowed());
				}
			} catch (InstrCommCommandException e) {
				if (e.getExceptionCode().intValue() == 9) {
					// Error code 9: capable of fast burst, but not allowed.
					factoryDescription.setCapableFastBurst(true);
					factoryDescription.allowFastBurst(false);
					description.setHasFastBurst(false);
				} else {
					// The logger has no fast burst command, so fast burst follows fast continuous.
					factoryDescription.setCapableFastBurst(false);
					description.setHasFastBurst(description.hasFastContinuous());
				}
			}
		}
	}

	private void readTideDetails() throws InstrCommException {
		synchronized (commandhandler) {
			try {
				String response = commandhandler.readValueFromLogger(LoggerCommands.Command.TIDE, generalReceiveExpression, timeout);
				// The logger supports the tide command; otherwise an exception would be thrown
				factoryDescription.setCapableTide(true);

				HashMap<String, String> overallhash = commandhandler.parseKeyValuesFromResponse(LoggerCommands.Command.TIDE.toString(), response);

				// Does the logger allow Tidal sampling?
				if (overallhash.containsKey(LoggerCommands.Key.PERMISSION.getLowerCaseText())) {
					// We have a permission, so check whether it's allowed
					String permission = overallhash.get(LoggerCommands.Key.PERMISSION.getLowerCaseText());
					// Tidal sampling is allowed only when the permission value equals the allowed
					// text.
					factoryDescription.allowTide(permission.equals(LoggerCommands.Permission.ALLOWED.getLowerCaseText()));

					description.setHasTides(factoryDescription.isTideAllowed());
				} else {
					// Logger doesn't allow tidal sampling
					factoryDescription.allowTide(false);
					description.setHasTides(factoryDescription.isTideAllowed());
				}
			} catch (InstrCommCommandException e) {
				if (e.getExceptionCode().intValue() == 9) {
					// Error code 9: capable of tidal sampling, but not allowed.
					factoryDescription.setCapableTide(true);
					factoryDescription.allowTide(false);
					description.setHasTides(false);
					// That also means that fast tide is not allowed
					factoryDescription.setCapableFastTide(true);
					factoryDescription.allowFastTide(false);
					description.setHasFastTide(false);
					// That is all
					return;
				} else {
					// The logger didn't recognize the command so Tidal must not be supported
					if (description.getSamplingMode() == null) {
						description.setSamplingMode(L2SamplingMode.CONTINUOUS);
					}
					factoryDescription.setCapableTide(false);
					factoryDescription.allowTide(false);
					description.setHasTides(false);
					factoryDescription.setCapableFastTide(false);
					// Fast tide follows fast continuous when the tide command is unknown.
					description.setHasFastTide(description.hasFastContinuous());
					return;
				}
			}

			// This is reached only when the tide command succeeded, because both catch branches
			// above return.
			try {
				String response = commandhandler.readValueFromLogger(LoggerCommands.Command.FASTTIDE, generalReceiveExpression, timeout);
				// The logger supports fast tide
				factoryDescription.setCapableFastTide(true);

				HashMap<String, String> overallhash = commandhandler.parseKeyValuesFromResponse(LoggerCommands.Command.FASTTIDE.toString(), response);

				// Does the logger allow fast tide sampling?
				if (overallhash.containsKey(LoggerCommands.Key.PERMISSION.getLowerCaseText())) {
					// We have a permission, so yes it's allowed
					factoryDescription.allowFastTide(true);

					description.setHasFastTide(factoryDescription.isFastTideAllowed());
				} else {
					// Logger doesn't allow fast tide
					factoryDescription.allowFastTide(false);
					description.setHasFastTide(factoryDescription.isFastTideAllowed());
				}
			} catch (InstrCommCommandException e) {
				if (e.getExceptionCode().intValue() == 9) {
					// Error code 9: capable of fast tide, but not allowed.
					factoryDescription.setCapableFastTide(true);
					factoryDescription.allowFastTide(false);
					description.setHasFastTide(false);
				} else {
					// The logger has no fast tide command, so fast tide follows fast continuous.
					factoryDescription.setCapableFastTide(false);
					description.setHasFastTide(description.hasFastContinuous());
				}
			}
		}
	}

}
