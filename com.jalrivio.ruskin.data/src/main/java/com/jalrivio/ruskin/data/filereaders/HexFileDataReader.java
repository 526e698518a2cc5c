/*
 * Loads a hex memory dump. After the header, the next line is read as one hex string, checked
 * against the memory-header checksum, turned into an int array memory image, and unpacked by the
 * dataset into channels. The dataset then compensates and derives channels, and runs wave analysis
 * when it holds wave data. While unpacking, progress events from the dataset are forwarded to this
 * reader's listeners, and the reader's own stage events mark each step.
 */
package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.ruskin.common.LineTerminatorFilterReader;
import com.jalrivio.ruskin.common.RBRCommonUtilities;
import com.jalrivio.ruskin.data.io.HexUtils;
import com.jalrivio.ruskin.data.io.event.IOProgressEvent;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.IOProgressListener;
import com.jalrivio.ruskin.data.twr.Waves;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.joda.time.Duration;

public class HexFileDataReader extends AbstractRBRLegacyFileDataReader {
    public HexFileDataReader(File file) throws FileNotFoundException {
        super(file);
    }

    public HexFileDataReader(InputStream s) {
        super(s);
    }

    @Override
    public void readData() throws RBRFileException {
        fireIOProgress(IOProgressEventType.READING_HEADER);
        super.readHeader(false);

        fireIOProgress(IOProgressEventType.READING_HEX_DATA);
        // Only one line is read after the header, and it must hold the whole memory dump. The
        // wrapper is closed straight after.
        BufferedReader is = new BufferedReader(new LineTerminatorFilterReader(this));
        String line = null;
        try {
            line = is.readLine();
            is.close();
        } catch (IOException e) {
            throw new RBRFileException("Unable to read line from file");
        }
        if (line == null) {
            throw new RBRFileException("Unable to read line from file");
        }

        // Header length is in bytes, and each byte is two hex characters. The header's last byte
        // is compared with calculateCheckSum of the preceding bytes, masked to 8 bits.
        Integer headerLength = dataset.getNBytesInMemoryHeader();
        debugLogger.info("Checking hex file for valid header");
        // A dump shorter than the header gets headerLength zero bytes prepended, e.g. 48 bytes
        // become 96 '0' characters, so the image still starts with a header-sized block.
        if (line.length() < headerLength * 2) {
            debugLogger.error("Memory map size is smaller than header size");
            for (int j = 0; j < headerLength; j++) {
                line = "00" + line;
            }
            debugLogger.error("Added place holder for header");
        } else {
            // For a header of n bytes, headerHex is the first 2n - 2 characters and temp is the
            // next two, the stored checksum byte. With n = 48 these are characters 0 to 93 and 94
            // to 95.
            String headerHex = line.substring(0, headerLength * 2 - 2);

            // An all-zero string as long as headerHex, used both to test for a zeroed header and
            // as padding.
            String tempstring = "";
            for (int i = 0; i < headerHex.length(); i++) {
                tempstring += "0";

            }
            String temp = line.substring(headerLength * 2 - 2, headerLength * 2);

            Integer headerChecksumPart = Integer.parseInt(temp, 16);
            debugLogger.info("FILE CHECKSUM:  " + headerChecksumPart + "  (" + temp + ")");

            try {
                Integer headerChecksum = Integer.valueOf(RBRCommonUtilities.calculateCheckSum(headerHex)).intValue() & 0xFF;
                debugLogger.info("CALCULATED CHECKSUM: " + headerChecksum);
                if (!headerChecksum.equals(headerChecksumPart)) {
                    // A bad checksum on a non-zero header is treated as a missing header.
                    // Prepending tempstring plus "00" inserts a full n-byte zero header in front
                    // of the data.
                    if (!headerHex.equals(tempstring)) {
                        debugLogger.error("Checksum did not match calculated checksum");
                        line = tempstring + "00" + line;
                        debugLogger.error("Added place holder for header");
                    } else {
                        debugLogger.error("Header is all zeros");
                        // A zeroed header is checked for a real header behind it. The second
                        // n-byte block is tested the same way, and if its checksum matches, the
                        // zero block is dropped.
                        String headerHex2 = line.substring(headerLength * 2, headerLength * 4 - 2);

                        String temp2 = line.substring(headerLength * 4 - 2, headerLength * 4);
                        Integer headerChecksumPart2 = Integer.parseInt(temp2, 16);
                        debugLogger.info("FILE CHECKSUM:  " + headerChecksumPart2 + "  (" + temp2 + ")");
                        Integer headerChecksum2 = Integer.valueOf(RBRCommonUtilities.calculateCheckSum(headerHex2)).intValue() & 0xFF;
                        debugLogger.info("CALCULATED CHECKSUM: " + headerChecksum2);
                        if (!headerChecksum2.equals(headerChecksumPart2)) {
                            debugLogger.error("No extra header detected");
                        } else {
                            debugLogger.error("Real header detected....removing placeholder header");
                            line = line.substring(headerLength * 2);
                        }

                    }
                } else {
                    debugLogger.info("Checksum matched calculated checksum....header ok.");
                }
            } catch (Exception e) {
                debugLogger.error(e.getMessage());
            }
        }

        fireIOProgress(IOProgressEventType.READING_DONE);
        dataset.setMemoryImage(HexUtils.hexstring2intarray(line));

        fireIOProgress(IOProgressEventType.PARSING_HEX_DATA);
        // The forwarder covers only int2dataset and is removed before compensation and derivation.
        dataset.setProgressListener(new IOProgressListener() {
            @Override
            public void IOProgress(IOProgressEvent ev) {
                fireIOProgress(ev.getType());
            }
        });
        dataset.int2dataset();
        dataset.setProgressListener(null);

        dataset.performDataCompensation();

        dataset.deriveChannels();

        //
        // done with the data now do the wave analysis
        //
        if (dataset.hasWaveData())
            Waves.analyzeWaveData(dataset);

        // A dataset loaded from a file is marked neither streaming nor live, with a one-second
        // fetching rate.
        dataset.setIsStreaming(false);
        dataset.setFetchingRate(new Duration(1000L));
        dataset.setIsLive(false);
    }
}
