/*
 * Builds instrument records from a factory description plus a sales description, then creates or
 * updates them through the inherited record calls. For both create and update,
 * populateInstrumentDescription fills the record and createFactoryDescriptionSection builds its
 * text block. When the description has a certificate path, that file is attached and the
 * attachment result becomes the return value. A connection failure is rethrown as
 * SalesForceException; updateInstrumentFirmware changes only the firmware field of an existing
 * record.
 */
package com.jalrivio.ruskin.data.logger2.database;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.database.ISalesforceManager;
import com.jalrivio.ruskin.data.database.SFDescription;
import com.jalrivio.ruskin.data.database.SalesForceException;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryDescription;
import com.sforce.soap.enterprise.sobject.Instrument__c;
import com.sforce.ws.ConnectionException;

import java.util.Calendar;

import org.apache.log4j.Logger;

public class L2SalesforceManager extends SalesforceManager  implements
		ISalesforceManager {

	/**
	 * Connection errors are logged here before being rethrown in createInstrument and
	 * updateInstrumentFirmware; updateInstrument rethrows without logging.
	 */
	private Logger debugLogger = Log4JLogger.getClientLogger();

	public L2SalesforceManager() throws SalesForceException {
		super();
	}

	@Override
	public Boolean createInstrument(L2FactoryDescription factory,
			SFDescription description) throws SalesForceException {

		try {
			// A duplicate serial is an error, not a false result, so callers must use
			// updateInstrument for existing records.
			if (instrumentExists(factory.getSerialID())) {
				throw new SalesForceException("Instrument "
						+ factory.getSerialID() + " already exists in SF");
			}
			String instrumentID = createInstrumentRecord(populateInstrumentDescription(
					factory, description, new Instrument__c()));
			// A null record ID means the create did not succeed, so the method returns false and
			// skips the attachment.
			if (instrumentID != null) {
				if (description.getCertificatePath() != null) {
					return addAttachementToInstrument(
							instrumentID,
							factory.getSerialID(),
							description.getCertificatePath());
				} else {
					return true;
				}
			}
			return false;
		} catch (ConnectionException e) {
			debugLogger.error(e.getMessage());
			throw new SalesForceException(e.getMessage());
		}
	}

	@Override
	public Boolean updateInstrument(L2FactoryDescription factory,
			SFDescription description) throws SalesForceException {

		try {
			// The parseInt round trip normalizes the serial, e.g. "0042" becomes "42", to match
			// the Name set in populateInstrumentDescription; a non-numeric serial throws
			// NumberFormatException, which is not caught here.
			Instrument__c inst = getInstrument(Integer.valueOf(
					Integer.parseInt(factory.getSerialID())).toString());
			if (inst == null) {
				return false;
			}
			String instrumentID = updateInstrumentRecord(populateInstrumentDescription(
					factory,
					description,
					inst));
			if (instrumentID != null) {
				if (description.getCertificatePath() != null) {
					return addAttachementToInstrument(
							instrumentID,
							factory.getSerialID(),
							description.getCertificatePath());
				} else {
					return true;
				}
			}
			return false;
		} catch (ConnectionException e) {
			throw new SalesForceException(e.getMessage());
		}
	}

	private Instrument__c populateInstrumentDescription(
			L2FactoryDescription factory, SFDescription description,
			Instrument__c inst) {

		// Uses the same normalized serial as the lookup in updateInstrument, so a record created
		// here can be found again.
		inst.setName(Integer.valueOf(Integer.parseInt(factory.getSerialID()))
				.toString());
		inst.setBody_type__c(description.getBodyType());
		String model = factory.getModel();

		// The product type is set only when the model matches one of productTypeOptions; otherwise
		// the field keeps whatever the record already had.
		for (int i = 0; i < productTypeOptions.length; i ++){
			if (productTypeOptions[i].equals(model)){
				inst.setProduct_type__c(model);
				break;
			}
		}

		inst.setFirmware_version__c(factory.getFirmwareVersion().toString());
		// This is stamped with the current time on every populate, so an update also resets the
		// manufacture date.
		inst.setDate_manufactured__c(Calendar.getInstance());

		inst.setPressure_rating__c(description.getPressureRating());
		inst.setThermistor_type__c(description.getThermistorType());
		inst.setFactory_description__c(createFactoryDescriptionSection(factory,
				description));
		if (description.getComment() != null) {
			inst.setComment__c(description.getComment());
		}
		return inst;
	}

	/**
	 * Each entry ends in CRLF, e.g. "LATENCY = 5\r\nREADTIME = 2\r\n" before the channel lines.
	 */
	private String createFactoryDescriptionSection(L2FactoryDescription factory,
			SFDescription description) {

		String fdString = "";

		fdString += "LATENCY = " + factory.getSystemLatency() + "\r\n";
		fdString += "READTIME = " + factory.getSystemConversionDelay() + "\r\n";

		Integer[] channelAddresses = factory.getChannelAddresses();
		String[] channelTypes = factory.getChannelTypes();

		// Indexing channelAddresses by channelTypes length assumes the addresses array is at least
		// as long as the types array.
		for (int i = 0; i < channelTypes.length; i++) {
			fdString += "CHANNEL" + (i + 1) + ": " + channelTypes[i]
					+ " | MODULE" + channelAddresses[i].toString() + "\r\n";
		}

		fdString += "MEMORY_TYPE: "
				+ factory.getMemoryType() + "\r\n";
		// Integer division truncates: 3145728 bytes gives 3 MB, and anything under 1048576 bytes
		// shows 0 MB.
		fdString += ("MEMORY_SIZE: "
				+ (factory.getMemoryCapacity().intValue() / 1024) / 1024 + " MB\r\n");

		Object subAssemblies = description.getSubAssemlyInfo();
		if (subAssemblies != null) {
			// Each sub-assembly must be an Object[] of at least three Strings, or the casts and
			// indexing throw.
			Object[] subAssemblyArray = (Object[]) subAssemblies;
			for (int i = 0; i < subAssemblyArray.length; i++) {
				Object[] description_array = (Object[]) subAssemblyArray[i];
				String item1 = (String) description_array[0];
				String item2 = (String) description_array[1];
				String item3 = (String) description_array[2];
				fdString += ("SUBASSEMBLY: " + item1 + " | " + item2 + " | " + item3);
				fdString += "\r\n";
			}
		}

		Object sensorSA = description.getSensorInfo();
		if (sensorSA != null) {
			// Sensor entries need only two String items, unlike sub-assemblies.
			Object[] subAssemblyArray = (Object[]) sensorSA;
			for (int i = 0; i < subAssemblyArray.length; i++) {
				Object[] description_array = (Object[]) subAssemblyArray[i];
				String item1 = (String) description_array[0];
				String item2 = (String) description_array[1];
				fdString += "SENSOR: " + item1 + " | " + item2;
				fdString += "\r\n";
			}
		}
		return fdString;
	}

	@Override
	public Boolean updateInstrumentFirmware(final String firmware,final Integer serialNumber)throws SalesForceException {
		try{
			Instrument__c inst = getInstrument(serialNumber.toString());
			if(inst!=null){
				inst.setFirmware_version__c(firmware);
				// Success means the update returned a record ID; a missing instrument or a null ID
				// both give false.
				if(updateInstrumentRecord(inst)!=null){
					return true;
				}
			}
			return false;
		}catch(ConnectionException e){
			debugLogger.error(e.getMessage());
			throw new SalesForceException(e.getMessage());
		}
	}


}
