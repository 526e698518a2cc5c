/*
 * Creates support and calibration-request cases, attaches files to them, and creates, reads and
 * updates instrument records over an enterprise SOAP connection. Every ConnectionException is
 * rethrown as a SalesForceException that keeps only the message. A new case is saved, its
 * CaseNumber is queried back, and the number-to-id pair is remembered so that attachments can be
 * added only to cases created by this object. Instrument records are found by their name, which is
 * the serial number without leading zeros. setupFactoryListOptions must run before a create or
 * update can set the product type. After a record is saved, saved attaches the certificate if one
 * is given. The L2FactoryDescription overloads always throw.
 */
package com.jalrivio.ruskin.data.database;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryDescription;
import com.jalrivio.ruskin.instruments.FactoryDescription;
import com.sforce.soap.enterprise.EnterpriseConnection;
import com.sforce.soap.enterprise.Field;
import com.sforce.soap.enterprise.PicklistEntry;
import com.sforce.soap.enterprise.QueryResult;
import com.sforce.soap.enterprise.SaveResult;
import com.sforce.soap.enterprise.sobject.Attachment;
import com.sforce.soap.enterprise.sobject.Case;
import com.sforce.soap.enterprise.sobject.Instrument__c;
import com.sforce.soap.enterprise.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Support and calibration-quote cases with their attachments, and the instrument records of the
 * factory, kept in the customer relationship service.
 */
public class SalesforceManager implements ISalesforceManager {

	private Logger debugLogger = Log4JLogger.getClientLogger();

	protected EnterpriseConnection connection;

	/** Product types the instrument record accepts, filled by setupFactoryListOptions */
	protected String[] productTypeOptions = new String[0];
	/**
	 * The option arrays start empty, so their getters return an empty array until
	 * setupFactoryListOptions has filled them.
	 */
	private String[] bodyTypeOptions = new String[0];
	private String[] pressureRatingOptions = new String[0];
	private String[] thermistorTypeOptions = new String[0];

	/** Record ids of the cases created here, by case number */
	private Map<Integer, String> caseIDs = new HashMap<Integer, String>();

	public SalesforceManager() throws SalesForceException {
		try {
			// The connection is built from a ConnectorConfig with nothing set on it here.
			connection = new EnterpriseConnection(new ConnectorConfig());
		} catch (ConnectionException e) {
			throw new SalesForceException(e.getMessage());
		}
	}

	@Override
	public Integer createSupportCase(String summary, String description, String userName,
			String userEmailAddress) throws SalesForceException {
		Case c = new Case();
		c.setType("Support");
		c.setSubject(summary);
		c.setDescription(description);
		c.setSuppliedName(userName);
		c.setSuppliedEmail(userEmailAddress);
		return createCase(c);
	}

	@Override
	public Integer createCalibrationRequestCase(String summary, String description, String userName,
			String userEmailAddress, String serial) throws SalesForceException {
		Case c = new Case();
		c.setType("Calibration request");
		c.setSubject(summary);
		c.setDescription(description);
		c.setSuppliedName(userName);
		c.setSuppliedEmail(userEmailAddress);
		c.setSerial_number__c(serial);
		return createCase(c);
	}

	/**
	 * @return the number of the new case, or null if it was not saved
	 */
	private Integer createCase(Case c) throws SalesForceException {
		try {
			// One record is sent, so only the first save result is read.
			SaveResult result = connection.create(new SObject[] { c })[0];
			if (!result.isSuccess()) {
				// A failed save gives null instead of an exception.
				return null;
			}
			// The save result carries only the record id, so the case number is read back with a
			// query on that id.
			QueryResult query = connection.query("SELECT CaseNumber FROM Case WHERE Id = '" + result.getId() + "'");
			Integer caseNumber = Integer.valueOf(((Case) query.getRecords()[0]).getCaseNumber());
			// Kept only in this object's memory; a new instance knows of no earlier cases.
			caseIDs.put(caseNumber, result.getId());
			return caseNumber;
		} catch (ConnectionException e) {
			debugLogger.error(e.getMessage());
			throw new SalesForceException(e.getMessage());
		}
	}

	@Override
	public Boolean addAttachementToCase(Integer caseID, String title, byte[] attachment)
			throws SalesForceException {
		// Attachments are accepted only for case numbers that createCase stored in caseIDs.
		if (!caseIDs.containsKey(caseID)) {
			throw new SalesForceException("Case " + caseID + " was not created here");
		}
		// Case attachments get a null description; instrument attachments get "Instrument "
		// followed by the serial.
		return addAttachment(caseIDs.get(caseID), title, null, attachment);
	}

	private Boolean addAttachment(String parentID, String name, String description, byte[] body)
			throws SalesForceException {
		Attachment a = new Attachment();
		a.setParentId(parentID);
		a.setName(name);
		a.setDescription(description);
		a.setBody(body);
		try {
			return connection.create(new SObject[] { a })[0].isSuccess();
		} catch (ConnectionException e) {
			throw new SalesForceException(e.getMessage());
		}
	}

	/**
	 * Attaches the file at path (a certificate) to the instrument record.
	 */
	protected Boolean addAttachementToInstrument(String instrumentID, String serial, String path)
			throws SalesForceException {
		try {
			File file = new File(path);
			// The whole file is read into memory. The file's own name becomes the attachment name.
			return addAttachment(instrumentID, file.getName(), "Instrument " + serial, Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			throw new SalesForceException(e.getMessage());
		}
	}

	/**
	 * Reads the options of the instrument record's lists.
	 */
	public void setupFactoryListOptions() throws SalesForceException {
		try {
			for (Field field : connection.describeSObject("Instrument__c").getFields()) {
				PicklistEntry[] entries = field.getPicklistValues();
				String[] values = new String[entries.length];
				for (int i = 0; i < entries.length; i++) {
					values[i] = entries[i].getValue();
				}
				// Each field's picklist values are read, but only these four field names are kept;
				// the values of any other field are dropped.
				if (field.getName().equals("Product_type__c")) {
					productTypeOptions = values;
				} else if (field.getName().equals("Body_type__c")) {
					bodyTypeOptions = values;
				} else if (field.getName().equals("Pressure_rating__c")) {
					pressureRatingOptions = values;
				} else if (field.getName().equals("Thermistor_type__c")) {
					thermistorTypeOptions = values;
				}
			}
		} catch (ConnectionException e) {
			throw new SalesForceException(e.getMessage());
		}
	}

	@Override
	public String[] getBodyTypeListOptions() {
		return bodyTypeOptions;
	}

	public String[] getPressureRatingListOptions() {
		return pressureRatingOptions;
	}

	public String[] getThermistorTypeListOptions() {
		return thermistorTypeOptions;
	}

	/**
	 * @return the description held by the instrument's record, empty if it has none
	 */
	public SFDescription getSFDescription(String serial) throws SalesForceException {
		// If no record matches the serial, the description is returned with all its fields unset.
		SFDescription description = new SFDescription();
		try {
			Instrument__c inst = getInstrument(serial);
			if (inst != null) {
				description.setBodyType(inst.getBody_type__c());
				description.setPressureRating(inst.getPressure_rating__c());
				description.setThermistorType(inst.getThermistor_type__c());
				description.setComment(inst.getComment__c());
			}
		} catch (ConnectionException e) {
			throw new SalesForceException(e.getMessage());
		}
		return description;
	}

	public Boolean instrumentExists(String serial) throws SalesForceException {
		try {
			return getInstrument(serial) != null;
		} catch (ConnectionException e) {
			throw new SalesForceException(e.getMessage());
		}
	}

	/**
	 * A record is named by the serial's number, without leading zeros.
	 */
	private static String recordName(String serial) {
		// For example, "000123" becomes "123". A serial that is not a whole number in int range
		// throws NumberFormatException.
		return String.valueOf(Integer.parseInt(serial));
	}

	/**
	 * @return the record of the instrument with this serial, or null
	 */
	protected Instrument__c getInstrument(String serial) throws ConnectionException {
		QueryResult result = connection.query("SELECT Id, Name, Body_type__c, Product_type__c, Firmware_version__c, "
				+ "Pressure_rating__c, Thermistor_type__c, Factory_description__c, Comment__c FROM Instrument__c "
				+ "WHERE Name = '" + recordName(serial) + "'");
		// When several records share the name, the first one returned is used.
		if (result.getSize() == 0) {
			return null;
		}
		return (Instrument__c) result.getRecords()[0];
	}

	/**
	 * @return the id of the new record, or null if it was not saved
	 */
	protected String createInstrumentRecord(Instrument__c inst) throws ConnectionException {
		SaveResult result = connection.create(new SObject[] { inst })[0];
		return result.isSuccess() ? result.getId() : null;
	}

	/**
	 * @return the id of the updated record, or null if it was not saved
	 */
	protected String updateInstrumentRecord(Instrument__c inst) throws ConnectionException {
		SaveResult result = connection.update(new SObject[] { inst })[0];
		return result.isSuccess() ? result.getId() : null;
	}

	public Boolean createInstrument(FactoryDescription factory, SFDescription description)
			throws SalesForceException {
		// The existence check is a separate query made before the create.
		if (instrumentExists(factory.getSerialNumber())) {
			throw new SalesForceException("Instrument " + factory.getSerialNumber() + " already exists in SF");
		}
		try {
			return saved(createInstrumentRecord(populateInstrumentDescription(factory, description, new Instrument__c())),
					factory.getSerialNumber(), description);
		} catch (ConnectionException e) {
			throw new SalesForceException(e.getMessage());
		}
	}

	public Boolean updateInstrument(FactoryDescription factory, SFDescription description)
			throws SalesForceException {
		try {
			Instrument__c inst = getInstrument(factory.getSerialNumber());
			// A serial with no record gives false, not an exception.
			if (inst == null) {
				return false;
			}
			return saved(updateInstrumentRecord(populateInstrumentDescription(factory, description, inst)),
					factory.getSerialNumber(), description);
		} catch (ConnectionException e) {
			throw new SalesForceException(e.getMessage());
		}
	}

	/**
	 * Attaches the certificate, if any, once the record is saved.
	 */
	private Boolean saved(String instrumentID, String serial, SFDescription description) throws SalesForceException {
		if (instrumentID == null) {
			return false;
		}
		// With a certificate, the result of the attachment becomes the result of the whole save.
		if (description.getCertificatePath() != null) {
			return addAttachementToInstrument(instrumentID, serial, description.getCertificatePath());
		}
		return true;
	}

	private Instrument__c populateInstrumentDescription(FactoryDescription factory, SFDescription description,
			Instrument__c inst) {
		inst.setName(recordName(factory.getSerialNumber()));
		inst.setBody_type__c(description.getBodyType());
		// The product type is set only when the model equals an option exactly. With no options
		// loaded, or no match, it is left as it was: unset on a new record, unchanged on an
		// update.
		for (String productType : productTypeOptions) {
			if (productType.equals(factory.getModel())) {
				inst.setProduct_type__c(productType);
			}
		}
		if (factory.getFirmwareVersion() != null) {
			inst.setFirmware_version__c(factory.getFirmwareVersion().toString());
		}
		// Only a record without an Id, that is a new one, gets the current time as its manufacture
		// date.
		if (inst.getId() == null) {
			inst.setDate_manufactured__c(Calendar.getInstance());
		}
		inst.setPressure_rating__c(description.getPressureRating());
		inst.setThermistor_type__c(description.getThermistorType());
		// The factory description is stored as the string form of its map.
		inst.setFactory_description__c(factory.toMap().toString());
		// A null comment leaves an existing comment in place.
		if (description.getComment() != null) {
			inst.setComment__c(description.getComment());
		}
		return inst;
	}

	/**
	 * Records of logger 2 instruments are kept by L2SalesforceManager.
	 */
	public Boolean createInstrument(L2FactoryDescription factory, SFDescription description)
			throws SalesForceException {
		// Always throws; L2 instrument records are handled by L2SalesforceManager, as the message
		// says.
		throw new SalesForceException("Logger 2 instruments are recorded through L2SalesforceManager");
	}

	public Boolean updateInstrument(L2FactoryDescription factory, SFDescription description)
			throws SalesForceException {
		throw new SalesForceException("Logger 2 instruments are recorded through L2SalesforceManager");
	}

	public Boolean updateInstrumentFirmware(String firmware, Integer serialNumber) throws SalesForceException {
		throw new SalesForceException("Logger 2 instruments are recorded through L2SalesforceManager");
	}
}
