/*
 * Holds localized UI strings: the static block has NLS fill each public static String field from
 * the messages bundle entry whose key matches the field name, so a field and its bundle key must
 * be renamed together.
 */
package com.jalrivio.ruskin.common.l10n;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.jalrivio.ruskin.common.l10n.messages"; //$NON-NLS-1$

	public static String RBRInstrumentState0;
    public static String RBRInstrumentState1;
    public static String RBRInstrumentState2;
    public static String RBRInstrumentState3;
    public static String RBRInstrumentState4;
    public static String RBRInstrumentState5;
	public static String RBRInstrumentState6;
    public static String RBRInstrumentState7;
    public static String RBRInstrumentState8;
    public static String RBRInstrumentState9;    
    public static String RBRInstrumentState10;
    public static String RBRInstrumentState12;

    public static String L2State1;
    
    public static String Log4JLogger_OUTGOING_DATA_PORT_ERROR;
    
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The private constructor keeps the class a holder of static fields only.
	 */
	private Messages() {
	}
}
