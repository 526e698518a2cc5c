/*
 * Exercises the SQLite dataset manager on a test.rsk file in a JUnit temporary directory. Each
 * test writes through one manager and closes its connection. Where a test checks that data
 * persists, it then opens a second manager on the same path and reads the data back.
 */
package com.jalrivio.ruskin.database.sqlite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SQLiteDatasetManagerTest {

	/**
	 * JUnit gives each test its own empty directory, so no test starts with a test.rsk left by
	 * another.
	 */
	@TempDir
	Path dir;

	/**
	 * Returns the same path on every call within a test, so the writing and the reading managers
	 * share one file.
	 */
	private String rsk() {
		return new File(dir.toFile(), "test.rsk").getPath();
	}

	@Test
	void createStoreAndReadBackSamples() {
		// The 2 matches the two measured values each sample carries below, as the 1 does in the
		// tests whose samples carry one value.
		SQLiteDatasetManager db = SQLiteDatasetManager.openNewDatabaseForDownload(rsk(), "deployment", 2);
		HashMap<Integer, SampleData> samples = new HashMap<Integer, SampleData>();
		// Map keys 0 and 1 pair with timestamps 1000 and 2000; the read-back expects the sample
		// keyed 0 at position 0.
		samples.put(1, new SampleData(2000L, 3.5, 4.5));
		samples.put(0, new SampleData(1000L, 1.5, 2.5));
		db.insertSampleDataMap(samples);
		db.insertDownloadPart(1, new byte[] { 1, 2, 3 });
		db.updateDeploymentComment("first cast");
		db.closeConnection();

		SQLiteDatasetManager read = SQLiteDatasetManager.openExistingDatabaseForDataset(rsk(), "deployment");
		// The schema version stored when the file was created must equal the current one after
		// reopening.
		assertEquals(DBVersion.CURRENTVERSION.toString(), read.selectDBInfo().toString());
		assertEquals(2, read.countSampleData());
		Vector<SampleData> data = read.selectSampleData(2);
		assertEquals(1000L, data.get(0).getTstamp());
		// Measured values are read with 1-based indices: index 2 of the first sample is its second
		// value 2.5, and index 1 of the second sample is 3.5.
		assertEquals(2.5, data.get(0).getMeasuredValue(2));
		assertEquals(3.5, data.get(1).getMeasuredValue(1));
		assertEquals(1, read.countNumberOfDownloadParts());
		// The three-byte chunk stored as part 1 comes back at its full length.
		assertEquals(3, read.selectDownloadDataChunk(1).length);
		assertEquals("first cast", read.retrieveDeploymentComment());
		read.closeConnection();
	}

	@Test
	void reopeningForDownloadKeepsTheSchemaAndDeployment() {
		SQLiteDatasetManager db = SQLiteDatasetManager.openNewDatabaseForDownload(rsk(), "deployment", 1);
		HashMap<Integer, SampleData> samples = new HashMap<Integer, SampleData>();
		SampleData s = new SampleData(5L);
		s.addMeasuredValue(7.0);
		samples.put(0, s);
		db.insertSampleDataMap(samples);
		db.closeConnection();

		// Opening for download on an existing file keeps its contents: the one sample written
		// earlier is still counted.
		SQLiteDatasetManager again = SQLiteDatasetManager.openNewDatabaseForDownload(rsk(), "deployment", 1);
		assertEquals(1, again.countSampleData());
		again.closeConnection();
	}

	@Test
	void sampleCommentsAreStoredUpdatedAndRemoved() {
		SQLiteDatasetManager db = SQLiteDatasetManager.openNewDatabaseForDownload(rsk(), "deployment", 1);
		Vector<SampleComment> added = new Vector<SampleComment>();
		added.add(new SampleComment(3, 3000L, "spike"));
		added.add(new SampleComment(8, 8000L, "bubble"));
		// The arguments are changed comments, added comments, removed ids and two strings, which
		// are empty here.
		db.updateSampleComments(new Vector<SampleComment>(), added, new Vector<Integer>(), "", "");

		Vector<SampleComment> stored = db.retrieveSampleComments();
		assertEquals(2, stored.size());
		// The order of retrieval is not assumed, so the two comments are told apart by their text.
		SampleComment spike = stored.get(0).getComment().equals("spike") ? stored.get(0) : stored.get(1);
		SampleComment bubble = spike == stored.get(0) ? stored.get(1) : stored.get(0);
		assertEquals(3, spike.getindex());
		assertEquals(8000L, bubble.getSampleDateTime());

		spike.setComment("real spike");
		Vector<SampleComment> changed = new Vector<SampleComment>();
		changed.add(spike);
		Vector<Integer> removed = new Vector<Integer>();
		// Removal goes by the id of the stored comment, taken from the object that was read back.
		removed.add(bubble.getId());
		db.updateSampleComments(changed, new Vector<SampleComment>(), removed, "", "");

		stored = db.retrieveSampleComments();
		assertEquals(1, stored.size());
		assertEquals("real spike", stored.get(0).getComment());
		// The edited comment keeps a valid database id after the update.
		assertTrue(stored.get(0).hasValidID());
		db.closeConnection();
	}

	@Test
	void removingASecondCommentOnASampleKeepsTheFirst() {
		SQLiteDatasetManager db = SQLiteDatasetManager.openNewDatabaseForDownload(rsk(), "deployment", 1);
		Vector<SampleComment> added = new Vector<SampleComment>();
		added.add(new SampleComment(3, 3000L, "spike"));
		db.updateSampleComments(new Vector<SampleComment>(), added, new Vector<Integer>(), "", "");
		// A second comment on the same sample index and time. Both must be stored separately, or
		// the removal below could not leave exactly one.
		added.set(0, new SampleComment(3, 3000L, "bubble"));
		db.updateSampleComments(new Vector<SampleComment>(), added, new Vector<Integer>(), "", "");

		Vector<Integer> removed = new Vector<Integer>();
		for (SampleComment comment : db.retrieveSampleComments())
			if (comment.getComment().equals("bubble")) removed.add(comment.getId());
		db.updateSampleComments(new Vector<SampleComment>(), new Vector<SampleComment>(), removed, "", "");

		Vector<SampleComment> stored = db.retrieveSampleComments();
		assertEquals(1, stored.size());
		assertEquals("spike", stored.get(0).getComment());
		db.closeConnection();
	}

	@Test
	void writesAfterStoringEventsAreKept() {
		SQLiteDatasetManager db = SQLiteDatasetManager.openNewDatabaseForDownload(rsk(), "deployment", 1);
		ArrayList<Event> events = new ArrayList<Event>();
		events.add(new Event(1, 1000L, 0));
		db.insertEvents(events);
		db.updateDeploymentComment("after events");
		db.closeConnection();

		SQLiteDatasetManager read = SQLiteDatasetManager.openExistingDatabaseForDataset(rsk(), "deployment");
		assertEquals(1, read.selectEvents().size());
		assertEquals("after events", read.retrieveDeploymentComment());
		read.closeConnection();
	}
}
