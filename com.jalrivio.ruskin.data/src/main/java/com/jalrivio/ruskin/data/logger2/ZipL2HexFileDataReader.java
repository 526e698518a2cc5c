package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.L2.common.L2HeaderParser;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.joda.time.Duration;

public class ZipL2HexFileDataReader {

	private Logger debugLogger = Log4JLogger.getDebugLogger();

	// The stream to read information from.
	InputStream is;

	// The dataset to store stuff in.
	L2Dataset dataset;

	// Size of the file to read; used to create buffer in input stream.
	Integer sizeOfFile;

	public ZipL2HexFileDataReader(InputStream _is, Integer _size,
			L2Dataset dataSet) throws FileNotFoundException {
		this.is = _is;
		this.dataset = dataSet;
		this.sizeOfFile = _size;
	}

	/**
	 * This method must be called within a try catch statement.
	 * 
	 * @throws RBRFileException
	 */
	public void readData() throws RBRFileException {

		try {

			// sizeOfFile must be the exact length of the stream. A null size throws on unboxing.
			byte[] memory = new byte[sizeOfFile];

			int offset = 0;
			int numRead = 0;
			// read may return fewer bytes than requested, so the loop repeats until the buffer is
			// full or read returns -1 at end of stream.
			while (offset < memory.length
					&& (numRead = is.read(memory, offset, memory.length
							- offset)) >= 0) {
				offset += numRead;
			}

			// Test whether everything was read
			if (offset < memory.length) {
				// This exception is caught below, logged and rethrown as an RBRFileException.
				throw new IOException("Could not completely read file");
			}

			dataset.setMemoryImage(L2HexUtilities.bytearray2intarray(memory));

			// Close the input stream
			is.close();

			// Parse header
			parseHeaderInfo(L2HexUtilities.intarray2bytearray(dataset
					.getMemoryImage()));

			// A file holds a finished image, so the dataset is marked as neither streaming nor
			// live, with a fixed one-second fetching rate.
			dataset.setIsStreaming(false);
			dataset.setFetchingRate(new Duration(1000L));
			dataset.setIsLive(false);

		} catch (IOException e) {
			debugLogger.error(e.getMessage());
			throw new RBRFileException(e.getMessage());
		}

	}

	private void parseHeaderInfo(byte[] topBytes) {
		// Get the header info
		L2HeaderParser header = new L2HeaderParser(topBytes);

		dataset.setLoggerFirmware(header.getVersion());
		dataset.setDeveloperFirmwareVersion(header.isDeveloperVersion());
		dataset.setLoggerSerial(header.getSerial());
		dataset.setLoggerTime(header.getLoggerTime());
		dataset.setLoggingStart(header.getStartTime());
		dataset.setLoggingEnd(header.getEndTime());
		dataset.setNBytesInMemoryHeader(header.getHeaderLength());
		// The sampling period from the header is taken as milliseconds, since that is the unit of
		// the Duration constructor.
		dataset.setSamplePeriod(new Duration(header.getSamplingPeriod().longValue()));
		dataset.setLoggerFirmware(header.getVersion());

	}
}
