package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class L2BinaryDataWriter {

	private Logger debugLogger = Log4JLogger.getDebugLogger();	
	private String fileName;

	public static String getExtension() {
		return RBRFileTypeID.TXT.getExtension();
	}

    OutputStream out;


	/**
	 * Constructs an L2BinaryDataWriter with input filename string;
	 * 
	 */
	public L2BinaryDataWriter(String filename) throws IOException {
		super();
		this.fileName = filename;
        // The file is created or truncated here and stays open until finishWrite.
        out = new FileOutputStream (filename);
	}


	/**
	 * write out logger2's binary blob received from serial or USB
	 * @param: binary blob received from serial or USB
	 * @exception IOException
	 * 
	 */
	public void writeData(byte[] binaryblob) throws IOException {

		// Bytes are written as given, unbuffered; successive calls append in order.
		out.write(binaryblob);
		debugLogger.info("binary blob written to: " + fileName);

	}

	/**
	 * Must be called to release the file; writeData cannot be used afterwards.
	 */
	public void finishWrite() throws IOException {
        out.close();
	}

}
