package com.jalrivio.ruskin.data.filereaders;

/**
 * Fields match the top-level JSON keys; the serial number is kept as a string, as in the file.
 */
public class RuskinDatasetJSON {

	Double fileVersion;
	String instrumentModel;
	Double instrumentFirmwareVersion;
	String instrumentSerialNumber;
	String dataFormat;
	String data; //all of the memory map data

}
