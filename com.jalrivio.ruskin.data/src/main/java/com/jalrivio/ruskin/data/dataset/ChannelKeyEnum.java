/*
 * Defines a fixed catalog of measurement channel kinds. Each constant pairs a lookup key with a
 * sensor model, a long and a short name, a plain-text and a display unit, a polarity, a derived
 * flag, a ranging mode and a calibration interval. All values are set once, through the single
 * constructor, when the constants are built; the constructor changes only a null calibration
 * interval, which it stores as 0. The getters return the stored values without computing anything.
 * Single-character keys mostly mark non-derived entries, and multi-character keys mostly mark
 * derived ones.
 */
package com.jalrivio.ruskin.data.dataset;

import static com.jalrivio.ruskin.data.dataset.ChannelType.Polarity.PERCENT875;
import static com.jalrivio.ruskin.data.dataset.ChannelType.Polarity.PERCENT99;
import static com.jalrivio.ruskin.data.dataset.ChannelType.Polarity.UNIPOLAR;

import com.jalrivio.ruskin.data.dataset.ChannelType.Polarity;
import com.jalrivio.ruskin.data.dataset.ChannelType.Ranging;

/**
 * Every constant passes its ten arguments in constructor order. Names are not unique across
 * entries: only the key differs between every pair of constants defined here.
 */
public enum ChannelKeyEnum {

    /**
     * The Turner keys run "0" to "9" and then go on with ":", ";" and "<", the characters that
     * follow '9' in ASCII, so each key stays one character long.
     */
    TURNER_CHLOROPHYLL_A
    (
        "0",
        "Turner",
        "Chlorophyll a", "TFlC",
        "ug/l", "\u00B5g/l",
        PERCENT99,
        false,
        Ranging.NA,
        0

    ),
    TURNER_CDOM
    (
        "1",
        "Turner",
        "CDOM", "CDOM",
        "ppb", "ppb",
        PERCENT99,
        false,
        Ranging.NA,
        0

    ),
    TURNER_CRUDE_OIL
    (
        "2",
        "Turner",
        "Crude Oil", "CrdOil",
        "ppb", "ppb",
        PERCENT99,
        false,
        Ranging.NA,
        0

    ),
    TURNER_CYANOBACTERIA
    (
        "3",
        "Turner",
        "Cyanobacteria", "TFlCy",
        "cells/ml", "cells/ml",
        PERCENT99,
        false,
        Ranging.NA,
        0

    ),
    TURNER_OPTICAL_BRIGHTENERS
    (
        "4",
        "Turner",
        "Optical brighteners", "TFlOB",
        "ppb", "ppb",
        PERCENT99,
        false,
        Ranging.NA,
        0

    ),
    TURNER_FLUOROESCEIN_DYE
    (
        "5",
        "Turner",
        "Fluoroescein", "TFlF",
        "ppb", "ppb",
        PERCENT99,
        false,
        Ranging.NA,
        0

    ),
    TURNER_RHODAMINE_DYE
    (
        "6",
         "Turner",
         "Rhodamine", "TFlR",
         "ppb", "ppb",
         PERCENT99,
         false,
         Ranging.NA,
         0

    ),
    TURNER_TURBIDITY
    (
        "7",
        "Turner",
        "Turbidiy", "TTurb",
        "NTU", "NTU",
        PERCENT99,
        false,
        Ranging.NA,
        0

    ),
    TURNER_REFINED_FUELS
    (
        "8",
        "Turner",
        "Refined fuels", "Ref_Fuels",
        "ppb", "ppb",
        PERCENT99,
        false,
        Ranging.NA,
        0

    ),
    TURNER_BTEX
    (
        "9",
         "Turner",
         "BTEX", "BTEX",
         "ppm", "ppm",
         PERCENT99,
         false,
         Ranging.NA,
        0

    ),
    TURNER_PHYCOCYANIN
    (
        ":",
        "Turner",
        "Phycocyanin","TFlP",
        "cells/ml","cells/ml",
        PERCENT99,
        false,
        Ranging.NA,
        0

    ),
    TURNER_PHYCOERYTHRIN
    (
        ";",
        "Turner",
        "Phycoerythrin","TFlE",
        "cells/ml","cells/ml",
        PERCENT99,
        false,
        Ranging.NA,
        0

    ),
    TURNER_GENERIC
    (
        "<",
        "Turner",
        "Custom fluorometer","TFlX",
        "V","V",
        PERCENT99,
        false,
        Ranging.NA,
        0

    ),
    /**
     * DEPTH is the only entry with a single-character key that passes true for the derived flag.
     */
    DEPTH
    (
        "A",
        "",
        "Depth","Depth",
        "m","m",
        PERCENT99,
        true,
        Ranging.NA,
        0

    ),
    GENERIC
    (
        "B",
        "",
        "Generic","Generic",
        "n/a","n/a",
        UNIPOLAR,
        false,
        Ranging.NA,
        0

    ),
    /**
     * Only this entry, PRESSURE, CONDUCTIVITIY_INDUCTIVE and TEMPERATURE pass a calibration
     * interval of 12. Every other entry passes 0 or null, and both of those read back as 0.
     */
    CONDUCTIVITY_ELECTRODE
    (
        "C",
        "AMT",
        "Conductivity","Cond",
        "uS/cm","\u00B5S/cm",
        PERCENT99,
        false,
        Ranging.NA,
        12

    ),
    DISOLVED_O2_OXYGUARD_SAT
    (
        "D",
        "Oxyguard",
        "Dissolved O\u2082","D_O2",
        "percent","%",
        PERCENT875,
        false,
        Ranging.NA,
        0

    ),
    FLUOROMETRY_CHLOROPHYLL
    (
        "F",
        "Seapoint",
        "Fluorometry-Chlorophyll","FlC",
        "ug/l","\u00B5g/l",
        PERCENT99,
        false,
        Ranging.NA,
        0

    ),
    FLUOROMETRY_RHODAMINE
    (
        "G",
        "Seapoint",
        "Fluorometry-Rhodamine","FlR",
        "ug/l","\u00B5g/l",
        PERCENT99,
        false,
        Ranging.NA,
        0

    ),
    PH
    (
        "H",
        "AMT",
        "pH","pH",
        "pH_units","pH_units",
        PERCENT875,
        false,
        Ranging.NA,
        0

    ),
    /**
     * The plain-text and display units here differ by more than spelling ("FlUV_units" against
     * "µg/l"), so the two unit fields can't be derived from each other.
     */
    FLUOROMETRY_UV
    (
        "I",
        "Seapoint",
        "Fluorometry-UV","FlUV",
        "FlUV_units","\u00B5g/l",
        PERCENT99,
        false,
        Ranging.NA,
        0

    ),
    DISOLVED_O2_OPTODE_CON
    (
        "J",
        "Optode",
        "Dissolved O\u2082 concentration","Optd_uMol",
        "uMol/l","\u00B5mol/l",
        UNIPOLAR,
        false,
        Ranging.NA,
        0

    ),
    DISOLVED_O2_OPTODE_SAT
    (
        "K",
        "Optode",
        "Dissolved O\u2082 saturation","Optd",
        "optode_sat_units","%",
        UNIPOLAR,
        false,
        Ranging.NA,
        0

    ),
    /**
     * This entry and PRESSURE share the calibration name "Pressure", and the two conductivity
     * entries share the short name "Cond". A lookup by either name can therefore match more than
     * one constant, while a lookup by key matches one.
     */
    PAROSCIENTIFIC
    (
        "L",
        "Paroscientific",
        "Pressure","Paro",
        "Paro","dBar",
        UNIPOLAR,
        false,
        Ranging.NA,
        0

    ),
    VOLTAGE_UNIPOLAR
    (
        "M",
        "RBR unipolar",
        "Voltage","Vlt",
        "V","V",
        UNIPOLAR,
        false,
        Ranging.NA,
        0

    ),
    TRANSMITTANCE
    (
        "N",
        "Wetlabs",
        "Transmittance","Trans",
        "trans_unit","trans_unit",
        UNIPOLAR,
        false,
        Ranging.NA,
        0

    ),
    RINKO_DISOLVED_O2
    (
        "O",
        "JFE Alec",
        "Rinko Dissolved O\u2082","R_D_O2",
        "percent","%",
        UNIPOLAR,
        false,
        Ranging.NA,
        0

    ),
    /**
     * Plain-text unit "deciBars" and display unit "dBar" name the same unit in different forms.
     */
    PRESSURE
    (
        "P",
        "RBR",
        "Pressure", "Pres",
        "deciBars",  "dBar",
        PERCENT875,
        false,
        Ranging.NA,
        12

    ),
    PAR
    (
        "R",
        "Licor/Biospherical",
        "PAR","PAR",
        "uMol.m-2.s-1","\u00B5Mol/m\u00B2/s",
        PERCENT875,
        false,
        Ranging.NA,
        0

    ),
    CONDUCTIVITIY_INDUCTIVE
    (
            "S",
            "RBR",
            "Conductivity", "Cond",
            "mS/cm", "mS/cm",
            PERCENT99,
            false,
            Ranging.NA,
        12
    ),
    TEMPERATURE
    (
            "T",
            "RBR",
            "Temperature", "Temp",
            "Degrees_C",  "\u00B0C",
            UNIPOLAR,
            false,
            Ranging.NA,
            12

    ),
    VOLTAGE_BIPOLAR
    (
        "V",
        "RBR bipolar",
        "Voltage","Volt",
        "V","V",
        PERCENT875,
        false,
        Ranging.NA,
        0

    ),
    RINKO_TEMPERATURE
    (
        "W",
        "JFE Alec",
        "Rinko Temperature","R_Temp",
        "Degrees_C","\u00B0C",
        UNIPOLAR,
        false,
        Ranging.NA,
        0

    ),
    TURBIDITY
    (
        "Y",
        "Seapoint",
        "Turbidity","Turb",
        "NTU","NTU",
        PERCENT99,
        false,
        Ranging.NA,
        0

    ),
    FLUOROMETRY_PHYCOERYTHRIN
    (
        "Z",
        "Seapoint",
        "Fluorometry-Phycoerythrin","FlPe",
        "ug/l","\u00B5g/l",
        PERCENT99,
        false,
        Ranging.NA,
        0

    ),
    /**
     * RAW is the only entry that passes a null polarity, so getPolarity returns null for it. Its
     * null calibration interval is stored as 0.
     */
    RAW
    (
        "raw",
        "",
        "Raw [type]","Raw",
        "voltage ratio","voltage ratio",
        null,
        false,
        Ranging.NA,
        null

    ),
    /**
     * From here through CONDUCTIVITY_CORRECTION_S, every entry has a multi-character key, passes
     * true for the derived flag and passes null for the calibration interval, which reads back as
     * 0.
     */
    SPECIFIC_CONDUCTIVITY
    (
        "specC",
        "",
        "Specific Conductivity", "SpecCond",
        "\u00B5S/cm", "\u00B5S/cm",
        PERCENT875,
        true,
        Ranging.NA,
        null
    ),
    DENSITY_ANOMOLY
    (
        "DEN",
        "",
        "Density Anomaly", "DensAnom",
        "n/a", "n/a",
        PERCENT875,
        true,
        Ranging.NA,
        null
    ),
    SALINITY
    (
        "dS",
        "",
        "Salinity", "Salin",
        "PSU", "PSU",
        PERCENT99,
        true,
        Ranging.NA,
        null
    ),
    SALINITY_AVERAGED
    (
        "dSa",
        "",
        "Average Salinity", "aSalin",
        "PSU", "PSU",
        PERCENT99,
        true,
        Ranging.NA,
        null
    ),
    TEMPERATURE_AVERAGED
    (
        "dTa",
        "",
        "Average Temperature", "aTemp",
        "Degrees_C", "\u00B0C",
        UNIPOLAR,
        true,
        Ranging.NA,
        null
    ),
    /**
     * The three speed-of-sound entries share calibration name, units and polarity. They differ
     * only in key, sensor model and short name, so the short name is what sets them apart in a
     * display.
     */
    SPEED_OF_SOUND_UNESCO
    (
        "sosU",
        "UN algorithm",
        "Speed of sound", "SoS (UN)",
        "m/s", "m/s",
        PERCENT875,
        true,
        Ranging.NA,
        null
    ),
    SPEED_OF_SOUND_DELGROSSO
    (
        "sosD",
        "del Grosso algorithm",
        "Speed of sound", "SoS (Grs)",
        "m/s", "m/s",
        PERCENT875,
        true,
        Ranging.NA,
        null
    ),
    SPEED_OF_SOUND_WILSON
    (
        "sosW",
        "Wilson algorithm",
        "Speed of sound", "SoS (Wil)",
        "m/s", "m/s",
        PERCENT875,
        true,
        Ranging.NA,
        null
    ),
    /**
     * This entry, XDOC and RDOC pass empty strings for both unit fields, so any caller that shows
     * a unit for them gets an empty string rather than null.
     */
    DISOLVED_O2_OPTODE_CON_DERIVED
    (
        "DOC",
        "",
        "Dissolved O\u2082 concentration", "dO2C",
        "", "",
        PERCENT99,
        true,
        Ranging.NA,
        null
    ),
    DISOLVED_O2_OPTODE_SAT_DERIVED
    (
        "DOS",
        "",
        "Dissolved O\u2082 saturation", "dO2S",
        "percent","%",
        PERCENT99,
        true,
        Ranging.NA,
        null
    ),
    DISOLVED_O2_OXYGUARD_CON_DERIVED
    (
        "XDOC",
        "",
        "Dissolved O\u2082 concentration", "xdO2C",
        "", "",
        PERCENT99,
        true,
        Ranging.NA,
        null
    ),
    DISOLVED_02_RINKO_CON_DERIVED
    (
        "RDOC",
        "",
        "Rinko Dissolved O\u2082 concentration", "rdO2C",
        "", "",
        PERCENT99,
        true,
        Ranging.NA,
        null
    ),
    SIGNIFICANT_WAVE_HEIGHT
    (
        "SWH",
        "",
        "Significant wave height", "Sig wave",
        "m", "m",
        PERCENT99,
        true,
        Ranging.NA,
        null
    ),
    ONETENTH_WAVE_HEIGHT
    (
        "OTWH",
        "",
        "1/10 wave height", "1/10 wave",
        "m", "m",
        PERCENT99,
        true,
        Ranging.NA,
        null
    ),
    MAX_WAVE_HEIGHT
    (
        "MWH",
        "",
        "Maximum wave height", "Max wave",
        "m", "m",
        PERCENT99,
        true,
        Ranging.NA,
        null
    ),
    AVG_WAVE_HEIGHT
    (
        "AWH",
        "",
        "Average wave height", "Avg wave",
        "m", "m",
        PERCENT99,
        true,
        Ranging.NA,
        null
    ),
    WAVE_ENERGY
    (
        "WE",
        "",
        "Wave energy", "Wave energy",
        "J/m-2", "J/m\u00B2",
        PERCENT99,
        true,
        Ranging.NA,
        null
    ),
    TIDAL_SLOPE
    (
        "TDS",
        "",
        "Tidal slope", "Td_slope",
        "m/hour", "m/hour",
        PERCENT99,
        true,
        Ranging.NA,
        null
    ),
    CONDUCTIVITY_CORRECTION_C
    (
        "CCorr",
        "AMT",
        "Corrected Conductivity", "CondCorr (C)",
        "uS/cm","\u00B5S/cm",
        PERCENT99,
        true,
        Ranging.NA,
        null
    ),
    CONDUCTIVITY_CORRECTION_S
    (
        "SCorr",
        "RBR",
        "Corrected Conductivity", "CondCorr (S)",
        "mS/cm","mS/cm",
        PERCENT99,
        true,
        Ranging.NA,
        null

    ),
    /**
     * UNKNOWN uses the single-character key "U", is not derived and has an empty sensor model.
     */
    UNKNOWN
    (
        "U",
        "",
        "Unknown",
        "Unknown",
        "Unknown",
        "n/a",
        PERCENT875,
        false,
        Ranging.NA,
        null
    );

    /**
     * Holds a value that differs for every constant in this enum; values include both single
     * characters such as "P" and longer strings such as "sosU".
     */
    String key;
    /**
     * Holds an empty string, not null, where an entry names no sensor, as for DEPTH, GENERIC, RAW,
     * UNKNOWN and most derived entries.
     */
    String sensorModel;
    String calibrationName;
    String shortName;
    /**
     * Holds an ASCII spelling of the unit, such as "ug/l" or "Degrees_C", where unit holds "µg/l"
     * or "°C" with the micro and degree signs.
     */
    String unitPlainText;
    String unit;
    /**
     * Holds one of UNIPOLAR, PERCENT99 or PERCENT875 for every entry except RAW, which holds null.
     */
    Polarity polarity;
    boolean isDerived;
    /**
     * Holds Ranging.NA for every constant defined here.
     */
    Ranging rangingMode;
    /**
     * Boxed Integer so entries can pass null. The constructor replaces that null with 0 before
     * storing it.
     */
    Integer calibrationInterval;

    /**
     * Stores each argument as given, with no validation; only calibrationInterval is altered.
     * Several neighbouring parameters are Strings, so swapping calibrationName with shortName or
     * unitPlainText with unit still compiles; keep argument order when adding entries.
     */
    ChannelKeyEnum(String key, String sensorModel, String calibrationName, String shortName, String unitPlainText, String unit, Polarity polarity, boolean isDerived, Ranging rangingMode, Integer calibrationInterval) {
         this.key = key;
         this.sensorModel = sensorModel;
         this.calibrationName = calibrationName;
         this.shortName = shortName;
         this.unitPlainText = unitPlainText;
         this.unit = unit;
         this.polarity = polarity;
         this.isDerived = isDerived;
         this.rangingMode = rangingMode;
        // Maps null to 0. SALINITY, which passes null, and TURNER_CDOM, which passes 0, both end
        // up with 0, so callers can't tell the two cases apart.
        this.calibrationInterval = calibrationInterval == null ? 0 : calibrationInterval;
    }

    public String getKey() {
        return key;
    }

    public String getSensorModel() {
        return sensorModel;
    }

    public String getCalibrationName() {
        return calibrationName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getUnitPlainText() {
        return unitPlainText;
    }

    public String getUnit() {
        return unit;
    }

    /**
     * Returns null for RAW. A switch on this value or a call through it needs a null check first
     * when RAW can reach it.
     */
    public Polarity getPolarity() {
        return polarity;
    }

    /**
     * Returns true for DEPTH and for every multi-character-keyed entry except RAW.
     */
    public boolean isDerived() {
        return isDerived;
    }

    public Ranging getRangingMode() {
        return rangingMode;
    }

    /**
     * For the entries defined here this is 0 or 12, with the null-passing entries returning 0.
     */
    public Integer getCalibrationInterval() {
        return calibrationInterval;
    }
}
