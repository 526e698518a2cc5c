package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Walks the entries of the dataset's zip file, then converts and derives the dataset's channels.
 */
public class ZipRSKFileDataReader extends AbstractFileDataReader {

	public ZipRSKFileDataReader(File inputFile) throws FileNotFoundException {
		super(inputFile);
	}

	@Override
	public void readData() throws RBRFileException {

		try (ZipFile zipFile = new ZipFile(new File(dataset.getFileFullPath()))) {

			Enumeration entries = zipFile.entries();

			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();

				long uncompressedSize = entry.getSize();
				String entryFilePath = entry.getName();

				// Intercept directories
				File entryFile = new File(entryFilePath);

				// continue skips only this entry and goes on with the remaining ones.
				if (entryFile.getParent() == null && entry.isDirectory()) {
					continue;
				}

				// Extension of the entry name
				String entryFileExtension = entryFile.getName().substring(
						entryFile.getName().lastIndexOf(".") + 1);

				InputStream entryInputStream = zipFile.getInputStream(entry);

				if (entryFileExtension.equals(RBRFileTypeID.HEX.getExtension())) {
					// Hex entries are not parsed here
				} else if (entryFileExtension.equals(RBRFileTypeID.TXT
						.getExtension())) {
					// Settings entries are not parsed here
				}
				entryInputStream.close();
			}

			// Runs even when no entry matched. IO failures below are only logged, so callers see
			// no exception.
			dataset.int2dataset();// Finally store this in the dataset
			dataset.deriveChannels();

		} catch (FileNotFoundException fne) {
			debugLogger.error(fne.getMessage());
		} catch (IOException ioe) {
			debugLogger.error(ioe.getMessage());
		}
	}
}
