/*
 * Supplies the simulator's user-facing text as static string fields that Eclipse's NLS mechanism
 * fills from a properties bundle when the class is first loaded. Callers read a field such as
 * Messages.SimulateInstrumentDialog_TITLE directly. No lookup call is needed, and the class is
 * never instantiated.
 */
package com.jalrivio.ruskin.simulator.l10n;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS lets the static initializer below bind each public static String field by
 * reflection to the bundle key with the same name.
 */
public class Messages extends NLS {
    /**
     * The base name is dot-separated and resolved on the classpath. NLS picks locale-specific
     * variants of this bundle using the usual suffix rules before falling back to the default
     * file.
     */
    private static final String BUNDLE_NAME = "com.jalrivio.ruskin.simulator.l10n.messages";
    /**
     * These fields are deliberately not final because NLS assigns them at class load. Each field
     * name must equal a key in the properties file, so renaming a field without renaming its key
     * leaves that text unresolved.
     */
    public static String ConfigureSimulatedInstrumentAction_TEMP;
    public static String ConfigureSimulatedInstrumentAction_COND_INDUCTIVE;
    public static String ConfigureSimulatedInstrumentAction_PRESS_PARO;
    public static String ConfigureSimulatedInstrumentAction_PRESS_GENERIC;
    public static String ConfigureSimulatedInstrumentAction_FAST;
    public static String ConfigureSimulatedInstrumentAction_PAR_LICOR;
    public static String ConfigureSimulatedInstrumentAction_PAR_BIOSPHERICAL;
    public static String ConfigureSimulatedInstrumentAction_PH;
    public static String ConfigureSimulatedInstrumentAction_DISOLVEDO2_OPTODE;
    public static String ConfigureSimulatedInstrumentAction_DISOLVEDO2_RINKO;
    public static String ConfigureSimulatedInstrumentAction_DISOLVEDO2_OXYGUARD;
    public static String ConfigureSimulatedInstrumentAction_FLUORO_CHLOROPHYLL;
    public static String ConfigureSimulatedInstrumentAction_FLUORO_RHODAMINE;
    public static String ConfigureSimulatedInstrumentAction_FLUORO_UV;
    public static String ConfigureSimulatedInstrumentAction_FLUORO_CHLORO_AUTORANGING;
    public static String ConfigureSimulatedInstrumentAction_FLUORO_RHODA_AUTORANGING;
    public static String ConfigureSimulatedInstrumentAction_FLUORO_UV_AUTORANGING;
    public static String ConfigureSimulatedInstrumentAction_TURBIDITY;
    public static String ConfigureSimulatedInstrumentAction_TURB_AUTORANGING;
    public static String ConfigureSimulatedInstrumentAction_TRANSMISSOMETER;
    public static String ConfigureSimulatedInstrumentAction_WAVE;
    public static String ConfigureSimulatedInstrumentAction_TIDE;
    public static String ConfigureSimulatedInstrumentAction_VIRTUOSO;
    public static String ConfigureSimulatedInstrumentAction_DUO;
    public static String ConfigureSimulatedInstrumentAction_HOUSING;
    public static String ConfigureSimulatedInstrumentAction_SINGLE_CARRIAGE;
    public static String ConfigureSimulatedInstrumentAction_DUAL_CARRIAGE;
    public static String ConfigureSimulatedInstrumentAction_CONCERTO;
    public static String ConfigureSimulatedInstrumentAction_SIMULATE_BUTTON;
    public static String ConfigureSimulatedInstrumentAction_CANCEL_BUTTON;
    public static String ConfigureSimulatedInstrumentAction_CONFIGURE_INSTRUMENT_TITLE;
    public static String ConfigureSimulatedInstrumentAction_STREAMING;
    public static String ConfigureSimulatedInstrumentAction_SAMPLING_LED;
    public static String ConfigureSimulatedInstrumentAction_KEEP_AWAKE;
    public static String ConfigureSimulatedInstrumentAction_DATA_STORAGE;
    public static String ConfigureSimulatedInstrumentAction_OPTIONS;
    public static String ConfigureSimulatedInstrumentAction_LOGGER_TYPE;
    public static String ConfigureSimulatedInstrumentAction_LOGGER_CHANNELS;
    public static String ConfigureSimulatedInstrumentAction_ENG_UNITS;
    public static String ConfigureSimulatedInstrumentAction_EXTERNAL_DATA;
    public static String ConfigureSimulatedInstrumentAction_SIMULATE_INSTRUMENT_MENU_ITEM;
    public static String ConfigureSimulatedInstrumentAction_SELECT_ONE_CHANNEL_MSG;
    /**
     * These two prefixes differ from each other and from the action prefix above. Each must still
     * match its bundle key exactly as written.
     */
    public static String SimulateInstrumentDialog_TITLE;
    public static String SimulatedInstrumentDialog_MAX24;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }
    
    /**
     * The private constructor blocks instantiation, since every message is reached through the
     * static fields.
     */
    private Messages() { }

}
