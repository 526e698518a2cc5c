/*
 * Sends cases, attachments and instrument records through SalesforceManager and
 * L2SalesforceManager, then reads them back with a separate EnterpriseConnection on the store that
 * DataTestSupport.start() brings up before each test. The feedback test checks case numbering, the
 * supplied email and an attachment's bytes. The two factory tests create an instrument, change it
 * and check which fields an update keeps. The L2 one also checks duplicate creation, firmware
 * updates, certificate attachments and the option lists the factory tab reads.
 */
package com.jalrivio.ruskin.data.database;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.DataTestSupport;
import com.jalrivio.ruskin.data.logger2.database.L2SalesforceManager;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryDescription;
import com.jalrivio.ruskin.instruments.FactoryDescription;
import com.sforce.soap.enterprise.EnterpriseConnection;
import com.sforce.soap.enterprise.sobject.Attachment;
import com.sforce.soap.enterprise.sobject.Case;
import com.sforce.soap.enterprise.sobject.Instrument__c;
import com.sforce.soap.enterprise.sobject.SObject;
import com.sforce.ws.ConnectorConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the feedback, calibration-quote, factory and firmware jobs send to the customer records,
 * read back from the store.
 */
class SalesforceManagerTest {

	@TempDir
	Path dir;
	private EnterpriseConnection records;

	@BeforeEach
	void setUp() throws Exception {
		DataTestSupport.start();
		// This connection is kept apart from the managers' own and is used only to query and edit
		// records directly.
		records = new EnterpriseConnection(new ConnectorConfig());
	}

	/**
	 * Scans every case for the first with this subject; orElseThrow fails the test when none
	 * matches.
	 */
	private Case caseWithSubject(String subject) throws Exception {
		return (Case) Arrays.stream(records.query("SELECT Id, Subject FROM Case").getRecords())
				.filter(c -> subject.equals(((Case) c).getSubject())).findFirst().orElseThrow();
	}

	@Test
	void feedbackCaseWithAttachmentsAndQuoteCase() throws Exception {
		SalesforceManager manager = new SalesforceManager();
		Integer caseNumber = manager.createSupportCase("Plot freezes", "It froze.", "Ann", "ann@example.org");
		assertTrue(manager.addAttachementToCase(caseNumber, "logs.zip", new byte[] { 1, 2, 3 }));

		Case feedback = caseWithSubject("Plot freezes");
		assertEquals(caseNumber, Integer.valueOf(feedback.getCaseNumber()));
		assertEquals("ann@example.org", feedback.getSuppliedEmail());
		SObject[] attachments = records.query("SELECT Name, Body FROM Attachment WHERE ParentId = '" + feedback.getId() + "'").getRecords();
		assertEquals(1, attachments.length);
		assertArrayEquals(new byte[] { 1, 2, 3 }, ((Attachment) attachments[0]).getBody());

		Integer quote = new SalesforceManager().createCalibrationRequestCase("Quote  XR-420 12345", "Please", "Bob", "bob@example.org", "12345");
		// Case numbers come out consecutive: the quote case is the feedback case's number plus
		// one.
		assertEquals(quote, caseNumber + 1);
		assertEquals("12345", caseWithSubject("Quote  XR-420 12345").getSerial_number__c());
		// An attachment for a case number that does not exist yet throws SalesForceException
		// instead of returning false.
		assertThrows(SalesForceException.class, () -> manager.addAttachementToCase(quote + 1, "x", new byte[0]));
	}

	@Test
	void legacyFactoryRecord() throws Exception {
		FactoryDescription factory = new FactoryDescription();
		// Leading zero: the record is named 12345, yet instrumentExists finds it by 012345.
		factory.setSerialNumber("012345");
		factory.setModel("XR-420");
		factory.setFirmwareVersion(6.4);
		SFDescription description = new SFDescription();
		description.setThermistorType("T1");

		SalesforceManager manager = new SalesforceManager();
		assertTrue(manager.createInstrument(factory, description));
		assertTrue(manager.instrumentExists("012345"));
		Instrument__c made = (Instrument__c) records.query("SELECT Id FROM Instrument__c WHERE Name = '12345'").getRecords()[0];
		// The manufacture date is set in the store itself, outside the manager, to check that
		// updateInstrument leaves it as it is.
		made.setDate_manufactured__c(new GregorianCalendar(2014, 0, 1));
		records.update(new SObject[] { made });
		description.setComment("checked");
		assertTrue(manager.updateInstrument(factory, description));
		Instrument__c record = (Instrument__c) records.query("SELECT Id FROM Instrument__c WHERE Name = '12345'").getRecords()[0];
		assertEquals(2014, record.getDate_manufactured__c().get(Calendar.YEAR));
		// The firmware given as the double 6.4 is stored as the text 6.4.
		assertEquals("6.4", record.getFirmware_version__c());
		assertEquals("T1", record.getThermistor_type__c());
		assertEquals("checked", record.getComment__c());
	}

	@Test
	void factoryRecordIsCreatedUpdatedAndItsFirmwareKept() throws Exception {
		L2FactoryDescription factory = new L2FactoryDescription();
		factory.setSerialID("054321");
		factory.setModel("RBRduo");
		factory.setFirmwareVersion("1.100");
		factory.setSystemLatency(10);
		factory.setSystemConversionDelay(20);
		factory.setChannelTypes(new String[] { "temp09", "pres19" });
		factory.setChannelAddresses(new Integer[] { 1, 2 });
		factory.setMemoryType("flash");
		factory.setMemoryCapacity(128 * 1024 * 1024);
		SFDescription description = new SFDescription();
		description.setBodyType("Plastic body 054321");
		description.setComment("first");
		// A small certificate file in the temp directory, to be attached to the instrument record.
		Path certificate = Files.write(dir.resolve("054321.pdf"), new byte[] { 37, 80, 68, 70 });
		description.setCertificatePath(certificate.toString());

		L2SalesforceManager manager = new L2SalesforceManager();
		// Serials are passed here without the leading zero the description carries.
		assertFalse(manager.instrumentExists("54321"));
		assertTrue(manager.createInstrument(factory, description));
		assertTrue(manager.instrumentExists("54321"));
		// Creating the same serial a second time throws SalesForceException.
		assertThrows(SalesForceException.class, () -> manager.createInstrument(factory, description));

		description.setComment("second");
		assertTrue(manager.updateInstrument(factory, description));
		// The firmware is updated by numeric serial and replaces the 1.100 the description holds.
		assertTrue(manager.updateInstrumentFirmware("1.200", 54321));

		Instrument__c record = (Instrument__c) records.query("SELECT Id FROM Instrument__c WHERE Name = '54321'").getRecords()[0];
		assertEquals("1.200", record.getFirmware_version__c());
		assertEquals("second", record.getComment__c());
		assertTrue(record.getFactory_description__c().contains("CHANNEL2: pres19 | MODULE2"), record.getFactory_description__c());
		// Two attachments are on the record after the create and the update.
		assertEquals(2, records.query("SELECT Id FROM Attachment WHERE ParentId = '" + record.getId() + "'").getSize());

		// the factory tab offers the lists and shows what the record holds
		L2SalesforceManager next = new L2SalesforceManager();
		// Loads the option lists before the getters read them; the body type written above must be
		// among them.
		next.setupFactoryListOptions();
		assertTrue(Arrays.asList(next.getBodyTypeListOptions()).contains("Plastic body 054321"));
		assertNotNull(next.getPressureRatingListOptions());
		assertNotNull(next.getThermistorTypeListOptions());
		assertEquals("second", next.getSFDescription("54321").getComment());
		// An unknown serial gives a description whose comment is null, not a null description.
		assertEquals(null, next.getSFDescription("99999").getComment());
	}
}
