/*
 * Checks the calibration database round trip. A bath reading and five logger readings are written
 * first. An immersion, a marker and a calibration are then each created and looked up by ID before
 * the next is made, since each takes the ID of the one before. The query-page lookups must then
 * find them by serial, bath, time or calibration ID. A second test points the host preference at a
 * socket that closes every connection and counts how often a lookup connects in 2.5 s.
 */
package com.jalrivio.ruskin.data.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.DataTestSupport;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.preferences.PreferenceConstants;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.preference.IPreferenceStore;
import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The CCal calibration database on this machine (releng/mariadb.sh), written and searched through
 * CalibrationDBReaderWriter as the CCal query page does.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class CCalDatabaseTest {

    /**
     * An odd serial taken from the current second, in 100001..899999, so repeated runs write to
     * different loggers; for example a second count of 12345 in the cycle gives 100001 + 24690 =
     * 124691.
     */
    static final int SERIAL = 100001 + 2 * (int) (System.currentTimeMillis() / 1000 % 400000);
    /**
     * Two hours back, so the readings at T0..T0+4000 ms and the calibration time about 83 minutes
     * later all lie in the past.
     */
    static final long T0 = System.currentTimeMillis() - 7200000L;

    @BeforeAll
    static void database() throws Exception {
        DataTestSupport.requireDatabase(PreferenceConstants.CALIBRATION_DATABASE_HOST, "tcal", "calibration", "CHANGE_ME");
    }

    @Test
    void calibrationOfAnImmersionIsFoundBySerialDateAndId() {
        CalibrationDBReaderWriter db = new CalibrationDBReaderWriter();
        String bath = "CCal bath " + SERIAL, sprt = "CCal sprt " + SERIAL;
        // The bath and SPRT names carry the serial so the ID lookups below find this run's rows.
        db.writeBathReading(new DateTime(T0), bath, sprt, 10.0, 10.002, 10.001);

        RuskinDataset dataset = new RuskinDataset();
        dataset.setLoggerSerial(SERIAL);
        dataset.setLoggerModel("XR-620");
        dataset.setLoggerFirmware(6.2);
        dataset.addChannel(RuskinChannel.createChannel(ChannelKeyEnum.TEMPERATURE.getKey()));
        for (int i = 0; i < 5; i++) {
            // Five samples one second apart, valued 0.3 to 4.3; the one at T0+1000 (1.3) is the
            // logger value the marker records and that is read back at the end.
            dataset.getRawChannel(0).add((Number) Long.valueOf(T0 + i * 1000L), (Number) Double.valueOf(0.3 + i));
        }
        db.writeLoggerReadings(dataset);
        // Channel 1 here is raw channel 0; all five samples come back, so both ends of T0..T0+4000
        // are included.
        assertEquals(5, db.retrieveLoggerData(SERIAL, 1, T0, T0 + 4000L).getMeasuredChannels().get(0).getItemCount());

        Integer loggerID = db.getLoggerIDfromDB(SERIAL);
        db.createImmersion(loggerID, 1, db.getBathIDfromDB(bath), db.getSprtIDfromDB(sprt), T0, T0 + 4000L);
        Integer immersion = db.getImmersionID(loggerID, 1, T0, T0 + 4000L);
        db.createMarker(immersion, T0 + 1000L, 2, 10.001, 0.0001, 1.3, 0.01);
        Integer marker = db.getMarkerID(immersion, T0 + 1000L, 2);
        assertNotNull(marker);
        long calibrated = T0 + 5000333L;
        db.createCalibration(new Integer[] { marker }, new Double[] { 0.1, 0.2, 0.3, 0.4 }, calibrated);
        Integer calibration = db.getCalibrationID(new Timestamp(calibrated));
        assertNotNull(calibration);

        // the query page: serial and day, or a calibration id
        Object[] immersionRow = (Object[]) db.getImmersionDetails(SERIAL, null, bath, T0 - 1000L, null)[0];
        assertEquals(immersion, immersionRow[0]);
        assertEquals(ChannelKeyEnum.TEMPERATURE.getKey() + "1", immersionRow[2]);
        Object[] calibrationRow = (Object[]) db.getCalibrationDetails(SERIAL, null, bath, null, T0 + 2000L)[0];
        assertEquals(calibration, calibrationRow[0]);
        assertEquals(bath, calibrationRow[3]);
        assertEquals(immersion, ((Object[]) db.getImmersionDetails(null, calibration, null, null, null)[0])[0]);
        // A time past the immersion's end at T0+4000 finds no calibration and gives null, not an
        // empty array.
        assertNull(db.getCalibrationDetails(SERIAL, null, bath, null, T0 + 9000L));
        Object[] listed = (Object[]) db.getCalibrations(SERIAL, null, null, null)[0];
        // Column 5 of the listing holds the last of the four coefficients.
        assertEquals(0.4, listed[5]);
        assertEquals(1.3, ((Object[]) db.getCalibrationMarkerDetails(calibration)[0])[4]);
    }

    @Test
    void aServerThatIsDownIsTriedAgainOnceASecond() throws Exception {
        IPreferenceStore store = DataTestSupport.store();
        String host = store.getString(PreferenceConstants.CALIBRATION_DATABASE_HOST);
        // a server that closes each connection at once, as one that is not up yet
        try (ServerSocket down = new ServerSocket(0)) {
            store.setValue(PreferenceConstants.CALIBRATION_DATABASE_HOST, "127.0.0.1:" + down.getLocalPort());
            Thread query = new Thread(() -> new CalibrationDBReaderWriter().getLoggerIDfromDB(SERIAL));
            query.start();
            int tries = 0;
            // Accept waits at most 100 ms, so the loop checks its 2.5 s deadline between
            // connections.
            down.setSoTimeout(100);
            for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end;) {
                try {
                    down.accept().close();
                    tries++;
                } catch (SocketTimeoutException e) {
                    // none this moment
                }
            }
            // The host is restored before the join, and the join waits at most 10 s, so a query
            // thread still retrying does not hold the test.
            store.setValue(PreferenceConstants.CALIBRATION_DATABASE_HOST, host);
            query.join(10000);
            // Retrying once a second allows about three connections in 2.5 s; four leaves room for
            // an attempt at the very start.
            assertTrue(tries <= 4, tries + " tries in 2.5 s");
        }
    }
}
