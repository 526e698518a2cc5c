/*
 * Names the preference keys and the default channel colours used with the preference store; the
 * key strings, not the constant names, are what gets stored, so editing a string orphans the
 * values saved under the old one.
 */
package com.jalrivio.ruskin.common.preferences;

import org.eclipse.swt.graphics.RGB;

/**
 * Constants used for preference storage and retrieval.
 */
public class PreferenceConstants
{
    public static final String LOG_FILE_SIZE = "LOG_FILE_SIZE";
    
    /**
     * Parallel to CHANNELS_RGB_DEFAULTS: index i names the colour key of channel i+1, and the
     * initializer indexes the colour array with each index of this one, so this array must never
     * be the longer of the two.
     */
    public static final String[] CHANNELS_KEY = {
    "CHANNEL_1",
    "CHANNEL_2",
    "CHANNEL_3",
    "CHANNEL_4",
    "CHANNEL_5",
    "CHANNEL_6",
    "CHANNEL_7",
    "CHANNEL_8"
    };
    
    public static final RGB[] CHANNELS_RGB_DEFAULTS = {
        new RGB(0xFF, 0x00, 0x00),
        new RGB(0x00, 0x87, 0x00),
        new RGB(0x00, 0xFF, 0x00),
        new RGB(0x80, 0x42, 0x00),
        new RGB(0x00, 0x00, 0x00),
        new RGB(0x00, 0x00, 0xFF),
        new RGB(0xFF, 0xC8, 0x00),
        new RGB(0xFF, 0x00, 0xFF),
        };
    
    public static final String HIDE_MEASURED_CHANNELS = "HIDE_MEASURED_CHANNELS_KEY";
    
    public static final String DEFAULT_SHOW_TIME_STAMPS = "DEFAULT_SHOW_TIME_STAMPS_KEY";
    public static final String DEFAULT_SHOW_LOGGER_ERRORS = "DEFAULT_SHOW_LOGGER_ERRORS_KEY";
    public static final String DEFAULT_THUMBNAIL_SHOW_TIME_STAMPS = "DEFAULT_THUMBNAIL_SHOW_TIME_STAMPS";
    public static final String DEFAULT_THUMBNAIL_SHOW_LOGGER_ERRORS = "DEFAULT_THUMBNAIL_SHOW_LOGGER_ERRORS";
    
    public static final String SAVE_LIVE_DATA_AUTOMATICALLY = "SAVE_LIVE_DATA_AUTOMATICALLY";

}
