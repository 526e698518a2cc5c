/*
 * Holds localized text as public static String fields that Eclipse NLS fills once, in the static
 * initializer, from the messages bundle when the class is first loaded; callers then read the
 * fields directly.
 */
package com.jalrivio.ruskin.server.l10n;

import org.eclipse.osgi.util.NLS;

/**
 * Class holding translation resources from messages.properties
 */
public class Messages extends NLS {
	/**
	 * Base name of the bundle: the messages.properties file in this package, plus any
	 * locale-specific variants that NLS chooses between at load time.
	 */
	private static final String BUNDLE_NAME = "com.jalrivio.ruskin.server.l10n.messages"; //$NON-NLS-1$

	/**
	 * Each field gets the value of the property key with exactly the same name, so renaming a
	 * field needs the same rename in every properties file.
	 */
	public static String RBRPhysicalLogger_SUCCESS_TABLE_WRITE;
	public static String RBRPhysicalLogger_FAIL_TABLE_WRITE;
	public static String RBRPhysicalLogger_NO_TRANSFERS_IN_PROGRESS;
	public static String RBRPhysicalLogger_WAITING_FOR_SENSOR_TO_INITIALIZE;
	public static String RBRPhysicalLogger_REQUESTING_TABLE_FROM_SENSOR;
	public static String RBRPhysicalLogger_RETRIEVING_TABLE_FROM_SENSOR;
	public static String RBRPhysicalLogger_TRANSFERING_TABLE_TO_SENSOR_CARD;
	public static String RBRPhysicalLogger_WAITING_FOR_SENSOR_ACK;
	public static String RBRPhysicalLogger_NOT_GENERIC_SERIAL;
	public static String RBRPhysicalLogger_INITIALISATION_FAILED;
	public static String RBRPhysicalLogger_FATAL_ERROR_DURING_TRANSFER;
	public static String RBRPhysicalLogger_TIMEOUT_DURING_TRANSFER;
	public static String RBRPhysicalLogger_TABLE_TOO_LARGE_FOR_BUFFER;
	public static String RBRPhysicalLogger_CONFIGURATION_FAILED;
	public static String RBRPhysicalLogger_HOST_ABORTED_TRANSFER;
	public static String RBRPhysicalLogger_CHECKSUM_ERROR;
	public static String RBRPhysicalLogger_CONFIGURATION_SUCCEEDED;
	public static String RBRPhysicalLogger_CHECKING_FOR_TRANSFERS_IN_PROGRESS;
	public static String RBRPhysicalLogger_WRITING_TABLE;
	public static String RBRPhysicalLogger_EMPTY_TABLE_REPORTED;
	public static String RBRPhysicalLogger_RETRIEVING_TABLE;
	public static String RBRPhysicalLogger_SUCCESS_TABLE_READ;
	public static String ServerClientChannel_MULTIPLE_INSTANCE_EXCEPTION_TITLE;
	public static String ServerClientChannel_MULTIPLE_INSTANCE_EXCEPTION_MESSAGE;
	public static String TCPIPTransport_MS310_CONNECTION_FAILED_DIALOG_MESSAGE;
	public static String TCPIPTransport_MS310_CONNECTION_FAILED_DIALOG_TITLE;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * No instances are needed, since every value is a static field.
	 */
	private Messages() {
	}
}
