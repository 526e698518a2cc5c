/*
 * Defines a fixed set of named progress stages that are attached to IOProgressEvent instances.
 * Each constant wraps its own name as a string. The constructor is private, so the static fields
 * are the only instances. Listeners can compare stages with == against these constants, or with
 * equals, which matches any two instances holding the same name. toString returns that name, so a
 * stage can be logged or shown as is.
 */
package com.jalrivio.ruskin.data.io.event;

public class IOProgressEventType
{

    /**
     * Stages for reading and then parsing data. Each name string equals its field name, so
     * toString output can be matched back to the field.
     */
    public static final IOProgressEventType READING_HEADER = new IOProgressEventType("READING_HEADER");
    public static final IOProgressEventType READING_ASCII_DATA = new IOProgressEventType("READING_ASCII_DATA");
    public static final IOProgressEventType READING_HEX_DATA = new IOProgressEventType("READING_HEX_DATA");
    public static final IOProgressEventType READING_PROGRESS = new IOProgressEventType("READING_PROGRESS");
    public static final IOProgressEventType READING_DONE = new IOProgressEventType("READING_DONE");
    public static final IOProgressEventType PARSING_HEX_DATA = new IOProgressEventType("PARSING_HEX_DATA");
    public static final IOProgressEventType PARSING_PROGRESS = new IOProgressEventType("PARSING_PROGRESS");
    public static final IOProgressEventType PARSING_CHANNEL_ADDED = new IOProgressEventType("PARSING_CHANNEL_ADDED");
    public static final IOProgressEventType PARSING_FINISHED = new IOProgressEventType("PARSING_FINISHED");
    public static final IOProgressEventType READING_FINISHED = new IOProgressEventType("READING_FINISHED");
    
    public static final IOProgressEventType WRITING_HEADER = new IOProgressEventType("WRITING_HEADER");
    public static final IOProgressEventType BUILDING_HEX = new IOProgressEventType("BUILDING_HEX");
    public static final IOProgressEventType WRITING_HEX = new IOProgressEventType("WRITING_HEX");
    public static final IOProgressEventType WRITING_PROGRESS = new IOProgressEventType("WRITING_PROGRESS");
    public static final IOProgressEventType WRITING_FINISHED = new IOProgressEventType("WRITING_FINISHED");
    
    /**
     * Calibration expiry check and its two completion points: one after times are read and one
     * after coefficients are read.
     */
    public static final IOProgressEventType CHECKING_CAL_EXPIRY = new IOProgressEventType("CHECKING_CAL_EXPIRY");

    public static final IOProgressEventType CHECKING_CAL_EXPIRY_FINISHED_READING_TIMES = 
        new IOProgressEventType("CHECKING_CAL_EXPIRY_FINISHED_READING_TIMES");
    
    public static final IOProgressEventType CHECKING_CAL_EXPIRY_FINISHED_READING_COEFFS = 
        new IOProgressEventType("CHECKING_CAL_EXPIRY_FINISHED_READING_COEFFS");

    /**
     * Stages carrying the L2 prefix are ordinary values of this same type, so a single listener
     * receives them alongside all the others.
     */
    public static final IOProgressEventType L2_READING_HEADER = new IOProgressEventType("L2_READING_HEADER");
    
    public static final IOProgressEventType L2_ADDING_MEASURED_CHANNEL_CALIBRATIONS = new IOProgressEventType("L2_ADDING_MEASURED_CHANNEL_CALIBRATIONS");
    public static final IOProgressEventType L2_POPULATING_MEASURED_CHANNELS = new IOProgressEventType("L2_POPULATING_MEASURED_CHANNELS");
    public static final IOProgressEventType L2_CHANNEL_DATA_ADDED = new IOProgressEventType("L2_CHANNEL_DATA_ADDED");
    public static final IOProgressEventType L2_POPULATING_DERIVED_CHANNELS = new IOProgressEventType("L2_POPULATING_DERIVED_CHANNELS");
    
    public static final IOProgressEventType L2_RETRIEVING_MEASURED_CHANNEL_DATA = 
        new IOProgressEventType("L2_RETRIEVING_MEASURED_CHANNEL_DATA");
    public static final IOProgressEventType L2_ADDING_MEASURED_CHANNEL_DATA_TO_DATASET = 
        new IOProgressEventType("L2_ADDING_MEASURED_CHANNEL_DATA_TO_DATASET");
    
    public static final IOProgressEventType L2_READING_FINISHED = new IOProgressEventType("L2_READING_FINISHED");
    
    public static final IOProgressEventType L2_WRITING_RSK = new IOProgressEventType("L2_WRITING_RSK");
    public static final IOProgressEventType L2_WRITING_RSK_WROTE_CHUNK = new IOProgressEventType("L2_WRITING_RSK_WROTE_CHUNK");
    
    public static final IOProgressEventType L2_TCAL_UPLOADING_DATA = new IOProgressEventType("L2_TCAL_UPLOADING_DATA");
    public static final IOProgressEventType L2_TCAL_UPLOADED_SOME_DATA = new IOProgressEventType("L2_TCAL_UPLOADED_SOME_DATA");
    public static final IOProgressEventType L2_TCAL_FINISHED_UPLOADING_DATA = new IOProgressEventType("L2_TCAL_FINISHED_UPLOADING_DATA");
    public static final IOProgressEventType L2_TCAL_CREATING_IMMERSION = new IOProgressEventType("L2_TCAL_CREATING_IMMERSION");
    public static final IOProgressEventType L2_TCAL_FINISHED_TCAL = new IOProgressEventType("L2_TCAL_FINISHED_TCAL");

    /**
     * Further writing stages for events, data, waves, bursts, chunks and binary output.
     */
    public static final IOProgressEventType WRITING_EVENTS = new IOProgressEventType("WRITING_EVENTS");
    public static final IOProgressEventType WRITING_DATA = new IOProgressEventType("WRITING_DATA");
    public static final IOProgressEventType WRITING_WAVES = new IOProgressEventType("WRITING_WAVES");
    public static final IOProgressEventType WRITING_BURSTS = new IOProgressEventType("WRITING_BURSTS");    
    public static final IOProgressEventType WRITING_CHUNKS = new IOProgressEventType("WRITING_CHUNKS");
    public static final IOProgressEventType WRITING_BINARY = new IOProgressEventType("WRITING_BINARY");    
    
    /**
     * The stage's name, set once in the constructor and read by toString and equals.
     */
    private String type;

	/**
	 * Private, so no code outside this class can create new stages; adding a stage means adding a
	 * constant here.
	 */
	private IOProgressEventType(String type)
    {
		this.type = type;
	}

    public String toString()
    {
        return type;
    }
    
    /**
     * Two stages are equal when their names match; for example, READING_DONE equals any instance
     * whose toString gives READING_DONE. A null or non-IOProgressEventType argument fails the
     * instanceof check and gives false.
     */
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (!(obj instanceof IOProgressEventType)) return false;
        IOProgressEventType other = (IOProgressEventType)obj;
        // Compares against the other object's toString, which here returns its type field.
        if (!this.type.equals(other.toString())) return false;
        return true;
    }
}
