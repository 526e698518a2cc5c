package com.jalrivio.ruskin.server.rbrinstrument.tcal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.preferences.PreferenceConstants;
import com.jalrivio.ruskin.data.tcal.DatabaseWriter;
import com.jalrivio.ruskin.stubs.instruments.TCalBath;

import gnu.io.RXTXPort;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * The bath server's model of one calibration bath against the bath and SPRT stand-in on this
 * machine: it checks both sockets, drives set point and cooler, polls the temperatures and, once
 * a run is started, records the readings in the calibration database (releng/mariadb.sh).
 */
class TCalBathTest {

    /** The Set point configuration page shows the bath temperature as soon as the bath connects. */
    @Test
    void bathTemperatureIsReadAsSoonAsTheBathConnects() throws Exception {
        Plugins.start();
        // The model connects to whatever ports the stub reports through getBathPort and
        // getSprtPort.
        TCalBath bath = new TCalBath(0, 0);
        TCalModel model = new TCalModel("Bath1", "localhost", bath.getBathPort(), bath.getSprtPort(), false);
        try {
            // getCurrentTemperatures stays null until the first poll lands; the wait allows up to
            // 5 s.
            assertTrue(Plugins.waitFor(() -> model.getCurrentTemperatures() != null, 5000));
            // The first reading must be a real number, not NaN.
            assertFalse(model.getCurrentTemperatures()[0].isNaN());
        } finally {
            // Sockets are closed and the stub stopped even when an assertion fails, so nothing is
            // left listening.
            model.getBathSocket().close();
            model.getSprtSocket().close();
            bath.stop();
        }
    }

    /** A bath that does not answer is given up after ten empty reads and counts as disconnected. */
    @Test
    void aBathThatDoesNotAnswerCountsAsDisconnected() throws Exception {
        Plugins.start();
        // These sockets never accept, so no data ever comes back on a connection to them.
        try (ServerSocket bath = new ServerSocket(0); ServerSocket sprt = new ServerSocket(0)) {
            TCalSocketCommandHandler handler = new TCalSocketCommandHandler("localhost", bath.getLocalPort(), sprt.getLocalPort());
            // assertTimeoutPreemptively aborts after 30 s, so a handler that keeps retrying fails
            // the test instead of hanging it; an unanswered query yields null.
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertNull(handler.isCoolerEnabled()));
            // The failed query must also leave the handler reporting itself disconnected.
            assertFalse(handler.isConnected());
            handler.getBathSocket().close();
            handler.getSPRTSocket().close();
        }
    }

    /** A bath on a serial port (a pseudo-terminal that socat joins to a socket here) answers its set point with the number alone. */
    @Test
    void aSerialSetPointReplyKeepsItsLeadingDigit() throws Exception {
        // The test is skipped, not failed, where socat is not at this path.
        assumeTrue(new File("/usr/bin/socat").canExecute(), "socat");
        Plugins.start();
        File tty = new File(Plugins.logs(), "ttyTCal");
        try (ServerSocket bath = new ServerSocket(0)) {
            // socat makes a raw pseudo-terminal with echo off, linked at tty, and joins its other
            // side to the local server socket, so bytes written to the serial port arrive on the
            // accepted socket.
            Process socat = new ProcessBuilder("/usr/bin/socat", "pty,link=" + tty + ",raw,echo=0", "tcp:localhost:" + bath.getLocalPort()).start();
            try (Socket s = bath.accept()) {
                // The link appears only once socat has set it up; up to 15 s is allowed.
                assertTrue(Plugins.waitFor(tty::exists, 15000), "pseudo-terminal");
                // The handler gets no port through its constructor; the test assigns the serial
                // port field directly.
                TCalSerialCommandHandler handler = new TCalSerialCommandHandler(null);
                handler.serialport = new RXTXPort(tty.getPath());
                new Thread(() -> {
                    try {
                        // Skips the command up to its carriage return (13), then answers with the
                        // bare number, as such a bath does.
                        while (s.getInputStream().read() != 13) {
                        }
                        s.getOutputStream().write("25.5\r".getBytes());
                    } catch (Exception e) {
                    }
                }).start();
                // 25.5 must come back whole; losing its leading digit would give a different
                // value.
                assertEquals(25.5, assertTimeoutPreemptively(Duration.ofSeconds(10), handler::getSetPoint), 1e-9);
                handler.serialport.close();
            } finally {
                // Destroying socat also removes the pseudo-terminal link.
                socat.destroy();
            }
        }
    }

    @Test
    void startedBathRecordsItsReadingsInTheDatabase() throws Exception {
        Plugins.start();
        // The calibration database writer looks up its host in this preference.
        Activator.getDefault().getPreferenceStore().setValue(PreferenceConstants.TCAL_DATABASE_HOST, "localhost");
        // Bounds the connection probe below at 5 s.
        DriverManager.setLoginTimeout(5);
        try (Connection c = DriverManager.getConnection("jdbc:mysql://localhost/tcal", "tcal_user", "<DB_PASSWORD>")) {
            // the writer retries a refused connection for ever: fail here instead
        }
        // Starting one second back keeps readings logged just after the start inside the query
        // window.
        long start = System.currentTimeMillis() - 1000;
        String bathName = "Bath " + start, sprtName = "Sprt " + start;
        TCalBath bath = new TCalBath(0, 0);
        TCalModel model = new TCalModel(bathName, "localhost", bath.getBathPort(), bath.getSprtPort(), false);
        try {
            assertTrue(model.isBathGood());
            assertTrue(model.isSPRTGood());
            model.setBathID(bathName);
            model.setSPRTID(sprtName);
            model.setSetPoint(25.5);
            model.enableCooler(true);
            assertTrue(model.isCoolerEnabled());
            // Recording into the database begins only once the run is started.
            model.setStarted(true);

            DatabaseWriter db = new DatabaseWriter();
            // retrieveBathData returns null until readings exist in the window; up to 40 s is
            // allowed.
            assertTrue(Plugins.waitFor(() -> db.retrieveBathData(start, System.currentTimeMillis(), bathName, sprtName) != null, 40000));
            RuskinDataset readings = (RuskinDataset) db.retrieveBathData(start, System.currentTimeMillis(), bathName, sprtName);
            // Channel 2 holds the set point, so its first value must be exactly 25.5.
            assertEquals(25.5, readings.getMeasuredChannels().get(2).getY(0).doubleValue(), 1e-9);
            double bathTemperature = readings.getMeasuredChannels().get(1).getY(0).doubleValue();
            assertTrue(bathTemperature >= 20.0 && bathTemperature < 25.5, "between the start and the set point: " + bathTemperature);
            // The model's second current reading must have been filled in by the polling.
            assertNotNull(model.getCurrentTemperatures()[1]);
        } finally {
            // The run is stopped before the sockets close, so recording ends first.
            model.setStarted(false);
            model.getBathSocket().close();
            model.getSprtSocket().close();
            bath.stop();
        }
    }
}
