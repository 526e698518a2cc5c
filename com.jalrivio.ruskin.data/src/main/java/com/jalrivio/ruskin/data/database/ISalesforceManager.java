/*
 * Declares the support-case operations: creating support or calibration request cases, each
 * returning an Integer, listing body type options, and attaching bytes to a case by Integer id.
 */
package com.jalrivio.ruskin.data.database;

public interface ISalesforceManager {
	
	String[] getBodyTypeListOptions();

	Integer createSupportCase(String summary, String description,
			String userName, String userEmailAddress) throws SalesForceException;

	Boolean addAttachementToCase(Integer caseID, String title,
			byte[] attachment) throws SalesForceException;

	Integer createCalibrationRequestCase(String summary,
			String description, String userName,
			String userEmailAddress, String serial) throws SalesForceException;

	
}
