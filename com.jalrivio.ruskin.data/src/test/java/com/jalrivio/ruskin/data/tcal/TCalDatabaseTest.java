/*
 * Runs DatabaseWriter's temperature-calibration operations against a live database, which
 * requireDatabase checks once before the tests. One test stores bath readings and reads them back
 * as a dataset. The other uploads a logger's data, adds an immersion, markers and a calibration,
 * and then runs the search queries over them. Serials, bath and SPRT names derive from SERIAL so
 * that repeated runs do not collide, and all times are offsets from T0, one hour before the run.
 * Each test is limited to 60 seconds.
 */
package com.jalrivio.ruskin.data.tcal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.DataTestSupport;
import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.preferences.PreferenceConstants;

import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The TCal jobs against the calibration database on this machine (releng/mariadb.sh), through
 * DatabaseWriter as the bath server, the download, the calibration plot and the search page use it.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class TCalDatabaseTest {

    /** Unique per run (even, the CCal test takes odd ones), so that runs against the same database do not meet */
    static final int SERIAL = 100000 + 2 * (int) (System.currentTimeMillis() / 1000 % 400000);
    /**
     * One hour back, so the largest offset used, 3000125 ms (about 50 minutes), still lies before
     * the run.
     */
    static final long T0 = System.currentTimeMillis() - 3600000L;

    @BeforeAll
    static void database() throws Exception {
        // Takes the host preference key, database name, user and password used by every test
        // below.
        DataTestSupport.requireDatabase(PreferenceConstants.TCAL_DATABASE_HOST, "tcal", "tcal_user", "<DB_PASSWORD>");
    }

    @Test
    void bathReadingsAreStoredAndReadBackForTheHartExport() {
        DatabaseWriter db = new DatabaseWriter();
        String bath = "Bath" + SERIAL, sprt = "Sprt" + SERIAL;
        for (int i = 0; i < 3; i++) {
            // Three readings 1.5 s apart, with the last two arguments growing by i. At i = 1 (T0 +
            // 1500 ms), the dataset reads back 20.999 (last argument) in channel 0, 21.001 in
            // channel 1 and 20.0 (fourth argument) in channel 2.
            db.writeBathReading(new DateTime(T0 + i * 1500L), bath, sprt, 20.0, 20.001 + i, 19.999 + i);
        }
        // a NaN reading is refused and stores nothing
        db.writeBathReading(new DateTime(T0 + 4500L), bath, sprt, 20.0, Double.NaN, 20.0);

        // The window T0 to T0 + 5000 ms covers all four writes, yet only three readings come back
        // because the NaN was refused.
        RuskinDataset data = (RuskinDataset) db.retrieveBathData(T0, T0 + 5000L, bath, sprt);
        IRuskinChannel sprtChannel = data.getMeasuredChannels().get(0);
        assertEquals(3, sprtChannel.getItemCount());
        assertEquals(T0 + 1500L, sprtChannel.getX(1).longValue());
        assertEquals(20.999, sprtChannel.getY(1).doubleValue(), 1e-9);
        assertEquals(21.001, data.getMeasuredChannels().get(1).getY(1).doubleValue(), 1e-9);
        assertEquals(20.0, data.getMeasuredChannels().get(2).getY(1).doubleValue(), 1e-9);
        // An empty window or an unknown bath name gives null, not an empty dataset.
        assertNull(db.retrieveBathData(T0 + 10000L, T0 + 20000L, bath, sprt));
        assertNull(db.retrieveBathData(T0, T0 + 5000L, "no such bath", sprt));
    }

    @Test
    void uploadedLoggerGetsImmersionMarkersAndCalibrationThatTheSearchFinds() throws Exception {
        DatabaseWriter db = new DatabaseWriter();
        String bath = "Bath" + (SERIAL + 1), sprt = "Sprt" + (SERIAL + 1);
        db.writeBathReading(new DateTime(T0), bath, sprt, 5.0, 5.001, 5.002);

        // the download uploads the logger's temperature channel (the second channel here)
        RuskinDataset dataset = new RuskinDataset();
        dataset.setLoggerSerial(SERIAL);
        dataset.setLoggerModel("XR-420");
        dataset.setLoggerFirmware(6.13);
        dataset.addChannel(RuskinChannel.createChannel(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()));
        dataset.addChannel(RuskinChannel.createChannel(ChannelKeyEnum.TEMPERATURE.getKey()));
        for (int i = 0; i < 20; i++) {
            // Twenty raw values 10 s apart, from 0.50 to 0.69, so index 3 holds 0.53. The last one
            // lies at T0 + 190000 ms.
            dataset.getRawChannel(1).add((Number) Long.valueOf(T0 + i * 10000L), (Number) Double.valueOf(0.5 + i / 100.0));
        }
        db.startLoggerDataUpload(dataset);
        // The test polls the upload progress for up to 30 s before reading anything back.
        Plugins.waitFor(() -> db.getUploadProgress() >= 100, 30000);
        assertEquals(100.0, db.getUploadProgress());
        Integer loggerID = db.getLoggerIDfromDB(SERIAL);
        // The temperature channel is second in the dataset and is stored with index 2, counted
        // from 1.
        assertArrayEquals(new Integer[] { 2 }, db.getChannelIndex(ChannelKeyEnum.TEMPERATURE.getKey(), loggerID));
        assertEquals(6.13, db.getLoggerFirmwareVersion(SERIAL), 1e-9);
        // The window ends at the time of the twentieth reading, T0 + 190000 ms, so all twenty are
        // returned.
        ITCalDataset readings = db.retrieveLoggerData(SERIAL, 2, T0, T0 + 190000L);
        IRuskinChannel raw = ((RuskinDataset) readings).getMeasuredChannels().get(0);
        assertEquals(20, raw.getItemCount());
        assertEquals(0.53, raw.getY(3).doubleValue(), 1e-9);

        // uploading the same data again adds nothing
        db.writeLoggerReadings(dataset);
        // Writing the same readings again leaves the count at 20.
        assertEquals(20, ((RuskinDataset) db.retrieveLoggerData(SERIAL, 2, T0, T0 + 190000L)).getMeasuredChannels().get(0).getItemCount());

        // the download's immersion, then two markers and a calibration saved from the plot
        db.createImmersion(loggerID, 2, db.getBathIDfromDB(bath), db.getSprtIDfromDB(sprt), T0, T0 + 190000L);
        Integer immersion = db.getImmersionID(loggerID, 2, T0, T0 + 190000L);
        assertNotNull(immersion);
        db.createMarker(immersion, T0 + 20250L, 20, 5.001, 0.0001, 0.52, 0.001);
        db.createMarker(immersion, T0 + 120500L, 20, 25.001, 0.0002, 0.62, 0.002);
        // Markers are found again by immersion, time and the 20 passed when they were created.
        Integer m1 = db.getMarkerID(immersion, T0 + 20250L, 20);
        Integer m2 = db.getMarkerID(immersion, T0 + 120500L, 20);
        assertNotNull(m2);
        assertEquals(immersion, db.getImmersionID(m1));
        long calibrated = T0 + 3000125L;
        // A calibration from the two markers with four coefficients. It is looked up by the same
        // timestamp it was saved with.
        db.createCalibration(new Integer[] { m1, m2 }, new Double[] { 1.5, 2.5, 3.5, 4.5 }, calibrated);
        Integer calibration = db.getCalibrationID(new Timestamp(calibrated));
        assertNotNull(calibration);
        assertEquals(m1, db.getFirstMarkerID(calibration));
        assertArrayEquals(new Integer[] { calibration }, db.getAllCalibrationIDs(m2));
        Object[] coefficients = db.getCoefficients(calibration);
        // coefficients[0] is the calibration time and indexes 1 to 4 hold the four values, so [4]
        // is 4.5.
        assertEquals(calibrated, ((Timestamp) coefficients[0]).getTime());
        assertEquals(4.5, coefficients[4]);

        // the search page: by logger serial, by bath, and the immersion and markers of the result
        Object[] bySerial = (Object[]) db.getCalibrationDetails(SERIAL, null, null, null, null)[0];
        assertEquals(calibration, bySerial[0]);
        assertEquals(SERIAL, bySerial[1]);
        assertEquals(ChannelKeyEnum.TEMPERATURE.getKey() + "2", bySerial[2]);
        assertEquals(bath, bySerial[3]);
        assertEquals(T0 + 190000L, bySerial[5]);
        // Searching by bath with a time finds the calibration at T0 + 1000 ms but gives null at T0
        // + 200000 ms, past the immersion end of T0 + 190000 ms.
        assertEquals(calibration, ((Object[]) db.getCalibrationDetails(null, null, bath, null, T0 + 1000L)[0])[0]);
        assertNull(db.getCalibrationDetails(null, null, bath, null, T0 + 200000L));
        Object[] immersionRow = (Object[]) db.getImmersionDetails(calibration, null, null, null, null)[0];
        assertEquals(immersion, immersionRow[0]);
        // Index 4 of the immersion row is its start, T0.
        assertEquals(T0, immersionRow[4]);
        Object[] markers = db.getCalibrationMarkerDetails(calibration);
        assertEquals(2, markers.length);
        assertEquals(T0 + 20250L, ((Object[]) markers[0])[0]);
        // The first marker's row starts with its time. The second row holds 0.62 at index 4, which
        // was its sixth createMarker argument.
        assertEquals(0.62, ((Object[]) markers[1])[4]);
        // the instrument's calibration page lists it with its coefficients
        Object[] listed = (Object[]) db.getCalibrations(SERIAL, null, null, null)[0];
        // A listed row holds the channel index at 1, the first coefficient at 2 and the
        // calibration ID at 6. A time window after all the test data lists nothing and gives null.
        assertEquals(2, listed[1]);
        assertEquals(1.5, listed[2]);
        assertEquals(calibration, listed[6]);
        assertTrue(db.getCalibrations(SERIAL, null, T0 + 200000L, T0 + 300000L) == null);
    }
}
