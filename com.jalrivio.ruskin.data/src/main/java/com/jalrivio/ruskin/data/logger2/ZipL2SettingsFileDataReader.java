package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelMap;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Parses the text settings header from the stream into the dataset. The channel-count line creates
 * empty channels, and each later calibration entry fills the next one in order.
 */
public class ZipL2SettingsFileDataReader  {

	private Logger debugLogger = Log4JLogger.getDebugLogger();
	final DateTimeFormatter datetimeformatter = DateTimeFormat
			.forPattern("yy/MM/dd HH:mm:ss");
	InputStream is;
	L2Dataset dataset;

	/**
	 * Counts calibration entries read so far, so the nth entry fills the nth declared channel
	 * (1-based).
	 */
	protected int parsedCalibrationIndex = 0;

	/**
	 * Caps both the number of header lines read and the declared channel count.
	 */
	private static final int MAX_HEADER_LINES = 150000;

	public ZipL2SettingsFileDataReader(InputStream is, L2Dataset dataset)
			throws FileNotFoundException {

		this.is = is;
		this.dataset = dataset;
	}

	/*
	 * Read the settings header from the input stream into the dataset.
	 */
	public void readData() throws RBRFileException {

		// Read the file header
		// TODO: Determine if additional fields need to be parsed out
		InputStreamReader inputReader = new InputStreamReader(is);
		BufferedReader bufferedReader = new BufferedReader(inputReader);
		String headerLine;

		try {
			headerLine = bufferedReader.readLine();
		} catch (IOException e) {
			throw new RBRFileException("Unable to read from file");
		}
		if (headerLine == null) {
			throw new RBRFileException("Unable to read from file");
		}

		// Identify the logger type
		// Logger model will be first column
		String[] tmpfields = headerLine.split(" +");
		dataset.setLoggerModel(tmpfields[0]);

		// The version is columns 3-->end, so reconstruct this information from
		// parsed fields
		String version = "";
		// Tokens from index 3 on are rejoined with single spaces. Tokens [a,b,c,d,e] give "d e".
		// With fewer than four tokens the loop is skipped and the version is just the last token.
		for (int i = 3; i < tmpfields.length - 1; i++) {
			version = version + tmpfields[i] + " "; // adds back the spaces
													// removed in the earlier
													// split
		}
		version = version + tmpfields[tmpfields.length - 1];
		dataset.setVersion(version);

		// Parse all dataset metadata. The number of samples and the number of
		// channels are contained in the same line.
		List<RuskinChannel> temp = null;

		// Only read a safe max number of lines here
		// TODO: Improve safety by comparing to number of samples and number of
		// channels

		// TODO: Must parse lat/latref/lon/lonref fields into the dataset...
		boolean reachedEndOfHeaderBlock = false;
		// Starts at 1 because the first line was already consumed above, so the loop reads at most
		// MAX_HEADER_LINES - 1 more lines.
		int safelynreadlines = 1;

		final L2ChannelMap channelMap = L2ChannelMap.getInstance();

		while (!reachedEndOfHeaderBlock && safelynreadlines < MAX_HEADER_LINES) {

			try {
				headerLine = bufferedReader.readLine();
			} catch (IOException e) {
				throw new RBRFileException(
						"Could not read file: header terminated unexpectedly");
			}

			safelynreadlines++;
			// End of stream is the only thing that sets this flag. Otherwise the loop runs until
			// the line cap, and unmatched lines are ignored.
			if (headerLine == null) {
				debugLogger.error("Found null line");
				reachedEndOfHeaderBlock = true;
			} else {
				// Runs of spaces count as one separator. A leading space yields an empty first
				// token, so such a line matches no keyword.
				tmpfields = headerLine.split(" +");

				// Check for host time
				if (tmpfields[0].equalsIgnoreCase("host")
						&& tmpfields[1].equalsIgnoreCase("time")) {

					// Date and time are the third and fourth tokens
					String hosttime = tmpfields[2] + " " + tmpfields[3];

					dataset.setHostTime(datetimeformatter.parseDateTime(
							hosttime).toLocalDateTime());
				}

				// Check for channel count and samples
				else if (tmpfields[0].equalsIgnoreCase("number")
						&& tmpfields[1].equalsIgnoreCase("of")
						&& tmpfields[2].equalsIgnoreCase("channels")) {

					// Read number of channels
					// Number of samples is packed in this line as well
					if (tmpfields.length < 10) {
						throw new RBRFileException(
								"Malformed channel count line in header");
					}
					// Tokens 4 and 9 hold the channel and sample counts. Any text from a comma on
					// is dropped, so "3," gives 3.
					String ptf1 = tmpfields[4];
					String ptf2 = tmpfields[9];

					// Count channels
					int spl = Integer.valueOf(ptf1.split(",")[0]);
					// Keeps the list capacity non-negative and bounded; a negative capacity makes
					// ArrayList throw.
					if (spl < 0 || spl > MAX_HEADER_LINES) {
						throw new RBRFileException(
								"Invalid number of channels in header: " + spl);
					}
					// A later channel-count line replaces this list, discarding channels already
					// filled.
					temp = new ArrayList<RuskinChannel>(spl);

					for (int j = 0; j < spl; j++) {
						temp.add(new MeasuredChannel());
					}
					debugLogger.trace("setNSamples: " + dataset.getNSamples());
					dataset.setNSamples(Integer.valueOf(ptf2.split(",")[0]));
					debugLogger.trace("setNSamples: " + dataset.getNSamples());

					// Should be the last token here
					String logmode = "";
					// The mode is tokens 11 onward; it is empty when the line has 11 or fewer
					// tokens.
					for (int i = 11; i < tmpfields.length; i++) {
						logmode += tmpfields[i] + " ";
					}
					dataset.setMode(logmode.trim());
				}

				// Read calibration
				else if (tmpfields[0].equalsIgnoreCase("calibration")) {

					parsedCalibrationIndex++;

					double calT0 = 0, calA = 0, calB = 0, calC = 0;
					double calR0 = 0;
					double calBeta = 0;
					boolean isSC = false;

					// First coefficient comes from the calibration line itself
					double calD = Double.valueOf(tmpfields[2]);

					String[] calfields = null;

					// Parse calibration meta info
					// Specific coefficients packed over the following lines
					try {
						// Layout: the next two lines carry A and B in token 1. The third line
						// decides the shape. If it has exactly two tokens, it holds C and four
						// more lines follow. Otherwise it is itself the final line.
						calA = Double.valueOf(bufferedReader.readLine().split(
								" +")[1]);
						calB = Double.valueOf(bufferedReader.readLine().split(
								" +")[1]);
						calfields = bufferedReader.readLine().split(" +");

						// TODO: Check if other channel calibration types have
						// the same offset. It is important
						// to account for irregular line counts in calibration
						// details here otherwise parsing gets thrown off
						if (calfields.length == 2) {
							isSC = true;
							calC = Double.valueOf(calfields[1]);
							calT0 = Double.valueOf(bufferedReader.readLine()
									.split(" +")[1]);
							calR0 = Double.valueOf(bufferedReader.readLine()
									.split(" +")[1]);
							calBeta = Double.valueOf(bufferedReader.readLine()
									.split(" +")[1]);
							calfields = bufferedReader.readLine().split(" +");
						}
					} catch (IOException e) {
						throw new RBRFileException(
								"Could not read line from file");
					}

					// The final line must carry the coefficient in token 1 and the unit in token
					// 2.
					if (calfields == null || calfields.length < 3) {
						throw new RBRFileException(
								"Malformed calibration entry in header");
					}

					// The last coefficient comes from the final calibration
					// line unless it was already read above
					if (isSC) {
						calBeta = Double.valueOf(calfields[1]);
					} else {
						calC = Double.valueOf(calfields[1]);
					}

					// The type, calibration and key are finally updated
					// *here*

					// Retrieved based on array add order
					if (temp == null || parsedCalibrationIndex > temp.size()) {
						throw new RBRFileException(
								"Calibration found for undeclared channel");
					}
					MeasuredChannel tmpch = (MeasuredChannel) temp
							.get(parsedCalibrationIndex - 1);

					// Units match case-insensitively. Every branch passes coefficients in the
					// order D, A, B, C.
					if (calfields[2].equalsIgnoreCase("Degrees_C")) {

						// Use key here to map to channel type
						tmpch.setType(L2ChannelKeyEnum.TEMPERATURE.getKey());

						// Key is the 1-based index plus the calibration name, e.g. "2: " followed
						// by that name.
						tmpch.setKey(Integer.toString(parsedCalibrationIndex)
								+ ": "
								+ channelMap.get(L2ChannelKeyEnum.TEMPERATURE.getKey()).getCalibrationName()); // TODO:
																												// get
																												// channelTypeKey
																												// from
																												// channel
																												// type

						tmpch.setCalibration(new L2TemperatureCalibration(
								new Double[] { calD, calA, calB, calC }));

					}

					else if (calfields[2].equalsIgnoreCase("deciBars")) {
						tmpch.setType(L2ChannelKeyEnum.PRESSURE.getKey());
						tmpch.setKey(Integer.toString(parsedCalibrationIndex)
								+ ": "
								+ channelMap.get(L2ChannelKeyEnum.PRESSURE.getKey()).getCalibrationName()); // TODO:
																											// get
																											// channelTypeKey
																											// from
																											// channel
																											// type
						tmpch.setCalibration(new L2GenericCalibration(
								new Double[] { calD, calA, calB, calC }));

					} else {
						debugLogger.error("** Unknown calibration unit: "
								+ calfields[2]);

						// Use key here to map to channel type
						tmpch.setType(L2ChannelKeyEnum.UNKNOWN.getKey());

						tmpch.setKey(Integer.toString(parsedCalibrationIndex)
								+ ": "
								+ channelMap.get(L2ChannelKeyEnum.UNKNOWN.getKey()).getCalibrationName()); // TODO:
																											// get
																											// channelTypeKey
																											// from
																											// channel
																											// type

						tmpch.setCalibration(new L2GenericCalibration(
								new Double[] { calD, calA, calB, calC }));

					}
				}

				// TODO: Generic loop to overwrite any channel metadata
				// (channel type[Key], name)
				else if (tmpfields[0].equals("COMMENT:")) {
					// Catenate tokens
					dataset.setComment(catTokens(tmpfields, 1));
					debugLogger.error("setting comment: "
							+ dataset.getComment());
				}
				// "Memory type: "
				else if (tmpfields[0].equals("Memory")
						&& tmpfields[1].equals("type:")) {
					// Catenate tokens
					dataset.setLoggerMemoryType(catTokens(tmpfields, 2));
				}

				// Conductivity correction coefficients
				else if (tmpfields[0].equalsIgnoreCase("Correction")
						&& tmpfields[1].equalsIgnoreCase("to")
						&& tmpfields[2].equalsIgnoreCase("conductivity:")) {

					// Needs at least seven tokens: the four coefficients are tokens 3 to 6.
					Double[] condcorrcoeff = new Double[4];
					condcorrcoeff[0] = new Double(tmpfields[3]);
					condcorrcoeff[1] = new Double(tmpfields[4]);
					condcorrcoeff[2] = new Double(tmpfields[5]);
					condcorrcoeff[3] = new Double(tmpfields[6]);

					dataset.setCondCorrCoefficients(condcorrcoeff);
				}

			}
		}

		debugLogger.error("Last line was: " + headerLine);

		// Iterate over created channels and add them to the dataset
		if (temp == null) {
			// A header without a channel-count line is rejected. A count of 0 passes and adds no
			// channels.
			throw new RBRFileException("Header does not declare channels");
		}
		for (RuskinChannel chan : temp) {
			dataset.addChannel(chan);
		}

		debugLogger.error("Finished parsing header");

		// TODO: Synthesize calibration errors into the log summary here
		// TODO: Sanity check number of samples parsed is consistent with
		// header description...
	}

	/** Concatenate terminal tokens into a string... **/
	private final String catTokens(String[] tmpfields, int index) {
		// Rejoins tokens from index on with single spaces: (["COMMENT:","a","b"], 1) gives "a b".
		// An index past the end gives "".
		String catenated = "";
		if (index > tmpfields.length - 1) {
			return catenated;
		}
		for (int i = index; i < tmpfields.length - 1; i++) {
			catenated += tmpfields[i] + " ";
		}
		catenated += tmpfields[tmpfields.length - 1];
		return catenated;
	}
}
