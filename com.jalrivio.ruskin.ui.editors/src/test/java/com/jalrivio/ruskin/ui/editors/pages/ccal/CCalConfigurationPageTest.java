/*
 * Drives CCalConfigurationPage against servers on localhost: the CCalRelayBox and CCalController
 * classes for the working paths, and bare ServerSockets that refuse, stay silent, reset the
 * connection or split a reply. Each test starts Plugins, gets or creates an SWT Display, builds
 * the page with a null parent, points its public modBusPort field or connectToBath at a local
 * port, and disposes the Display in a finally block. The relay side is reached through the private
 * connectToBath by reflection, and the register side through writeRegisterValue and
 * readRegisterState.
 */
package com.jalrivio.ruskin.ui.editors.pages.ccal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.data.preferences.PreferenceConstants;
import com.jalrivio.ruskin.stubs.instruments.CCalController;
import com.jalrivio.ruskin.stubs.instruments.CCalRelayBox;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/**
 * The CCal diagnostics page against the relay box and controller stand-ins on this machine, at
 * the hosts the data plug-in's preferences name: relays switched and read back, the glycol
 * register written and read back over Modbus/TCP.
 */
class CCalConfigurationPageTest {

    @Test
    void relaysAndGlycolRegisterFollowThePage() throws Exception {
        Plugins.start();
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        store.setValue(PreferenceConstants.CCAL_RELAY_HOST, "localhost");
        store.setValue(PreferenceConstants.CCAL_CONTROLLER_HOST, "localhost");
        // Reuses the thread's Display when one exists, since SWT allows only one Display per
        // thread, and otherwise creates one.
        Display display = Display.getCurrent() != null ? Display.getCurrent() : new Display();
        // Port 0 lets the operating system pick a free port for each server, and getPort reads it
        // back.
        CCalRelayBox box = new CCalRelayBox(0);
        CCalController controller = new CCalController(0);
        try {
            CCalConfigurationPage page = new CCalConfigurationPage(null, "Diagnostics", "Diagnostics");
            page.modBusPort = controller.getPort();
            // connectToBath is private and declared with a boxed Integer port, so it is fetched by
            // reflection with Integer.class; int.class would not match and would throw
            // NoSuchMethodException.
            Method connect = CCalConfigurationPage.class.getDeclaredMethod("connectToBath", String.class, Integer.class);
            connect.setAccessible(true);
            assertEquals(true, connect.invoke(page, store.getString(PreferenceConstants.CCAL_RELAY_HOST), box.getPort()));

            // Relay 1 is switched on, and relay 3 on and then off again, so only the entry at
            // index 1 stays true and reads On in the text array.
            page.enableRelay(1);
            page.enableRelay(3);
            page.disableRelay(3);
            assertArrayEquals(new Boolean[] { false, true, false, false }, page.getAllRelayStates());
            assertArrayEquals(new String[] { "Off", "On", "Off", "Off" }, page.getAllRelayStateText());

            // Each write returns the value the controller echoes, here the value written; reading
            // two registers from 0x0a then gives 0x0a and 0x0b in address order.
            assertEquals(3000, page.writeRegisterValue((char) 0x0a, 3000));
            assertEquals(7, page.writeRegisterValue((char) 0x0b, 7));
            assertArrayEquals(new Integer[] { 3000, 7 }, page.readRegisterState((char) 0x0a, 2));
            // a low byte between 0x80 and 0x9F goes out as that byte too
            assertEquals(0x180, page.writeRegisterValue((char) 0x0a, 0x180));
        } finally {
            // The servers are stopped and the Display disposed even when an assertion fails, so
            // neither the ports nor the Display carry over into later tests.
            box.stop();
            controller.stop();
            display.dispose();
        }
    }

    @Test
    void unreachableControllerGivesNoReading() throws Exception {
        Plugins.start();
        Activator.getDefault().getPreferenceStore().setValue(PreferenceConstants.CCAL_CONTROLLER_HOST, "localhost");
        Display display = Display.getCurrent() != null ? Display.getCurrent() : new Display();
        try {
            CCalConfigurationPage page = new CCalConfigurationPage(null, "Diagnostics", "Diagnostics");
            // freePort gives a port with nothing listening, so the connection is refused; a read
            // then yields an array of two nulls, one per register asked for, and a write yields
            // null.
            page.modBusPort = Plugins.freePort();
            assertArrayEquals(new Integer[2], page.readRegisterState((char) 0x0a, 2));
            assertNull(page.writeRegisterValue((char) 0x0a, 3000));
        } finally {
            display.dispose();
        }
    }

    @Test
    void silentControllerGivesNoReadingWithinSeconds() throws Exception {
        Plugins.start();
        Activator.getDefault().getPreferenceStore().setValue(PreferenceConstants.CCAL_CONTROLLER_HOST, "localhost");
        Display display = Display.getCurrent() != null ? Display.getCurrent() : new Display();
        // the controller takes the connection but never answers
        try (ServerSocket silent = new ServerSocket(0)) {
            CCalConfigurationPage page = new CCalConfigurationPage(null, "Diagnostics", "Diagnostics");
            page.modBusPort = silent.getLocalPort();
            // assertTimeoutPreemptively runs the block on another thread and abandons it after 10
            // seconds, so the page must give up on the silent socket by itself.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
                assertArrayEquals(new Integer[2], page.readRegisterState((char) 0x0a, 2));
                assertNull(page.writeRegisterValue((char) 0x0a, 3000));
            });
        } finally {
            display.dispose();
        }
    }

    @Test
    void bathThatResetsTheConnectionGivesNoRelayOn() throws Exception {
        Plugins.start();
        Display display = Display.getCurrent() != null ? Display.getCurrent() : new Display();
        // the bath takes the first command and then resets the connection
        try (ServerSocket bath = new ServerSocket(0)) {
            // Accepts one client, reads one byte of its first command, and then sets SO_LINGER to
            // zero so that closing the socket sends a reset rather than an orderly close; an
            // IOException just ends the thread.
            new Thread(() -> {
                try (Socket client = bath.accept()) {
                    client.getInputStream().read();
                    client.setSoLinger(true, 0);
                } catch (IOException e) {
                    // the test ends
                }
            }).start();
            CCalConfigurationPage page = new CCalConfigurationPage(null, "Diagnostics", "Diagnostics");
            Method connect = CCalConfigurationPage.class.getDeclaredMethod("connectToBath", String.class, Integer.class);
            connect.setAccessible(true);
            // The connection itself succeeds, so connectToBath returns true; the relay queries
            // then meet the reset, and the page reports every state false and every text Unknown.
            assertEquals(true, connect.invoke(page, "localhost", bath.getLocalPort()));
            assertArrayEquals(new Boolean[] { false, false, false, false }, page.getAllRelayStates());
            assertArrayEquals(new String[] { "Unknown", "Unknown", "Unknown", "Unknown" }, page.getAllRelayStateText());
        } finally {
            display.dispose();
        }
    }

    @Test
    void registerWriteWhileTheUpdateLoopReadsKeepsEachReply() throws Exception {
        Plugins.start();
        Activator.getDefault().getPreferenceStore().setValue(PreferenceConstants.CCAL_CONTROLLER_HOST, "localhost");
        Display display = Display.getCurrent() != null ? Display.getCurrent() : new Display();
        CCalController controller = new CCalController(0);
        try {
            CCalConfigurationPage page = new CCalConfigurationPage(null, "Diagnostics", "Diagnostics");
            page.modBusPort = controller.getPort();
            // Register 0x0b is set to 7 first, so every read of two registers from 0x0a must show
            // 7 in its second entry; a reply that belonged to the concurrent write would break
            // that.
            assertEquals(7, page.writeRegisterValue((char) 0x0b, 7));
            // the scale is released again and again while the update loop reads the registers
            int[] echoed = new int[1];
            Thread releases = new Thread(() -> {
                for (int i = 0; i < 200; i++) {
                    if (Integer.valueOf(3000).equals(page.writeRegisterValue((char) 0x0a, 3000))) {
                        echoed[0]++;
                    }
                }
            });
            releases.start();
            for (int i = 0; i < 200; i++) {
                Integer[] registers = page.readRegisterState((char) 0x0a, 2);
                assertEquals(7, registers[1]);
            }
            // join waits for all 200 writes and makes the thread's count visible here; each write
            // must have echoed 3000.
            releases.join();
            assertEquals(200, echoed[0]);
        } finally {
            controller.stop();
            display.dispose();
        }
    }

    @Test
    void registerReplyInTwoPiecesIsReadWhole() throws Exception {
        Plugins.start();
        Activator.getDefault().getPreferenceStore().setValue(PreferenceConstants.CCAL_CONTROLLER_HOST, "localhost");
        Display display = Display.getCurrent() != null ? Display.getCurrent() : new Display();
        // the controller's reply (registers 3000 and 7) reaches the page as its header and then its data
        try (ServerSocket controller = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket client = controller.accept()) {
                    // With Nagle's algorithm off and a 50 ms pause between them, the header and
                    // the data leave as separate writes, so the page receives the reply in two
                    // pieces; readNBytes(12) first waits for the whole 12-byte request.
                    client.setTcpNoDelay(true);
                    client.getInputStream().readNBytes(12);
                    client.getOutputStream().write(new byte[] { 0, 0, 0, 0, 0, 7, 1, 4, 4 });
                    Thread.sleep(50);
                    client.getOutputStream().write(new byte[] { 0x0b, (byte) 0xb8, 0, 7 });
                    client.getInputStream().read();
                } catch (IOException | InterruptedException e) {
                    // the test ends
                }
            }).start();
            CCalConfigurationPage page = new CCalConfigurationPage(null, "Diagnostics", "Diagnostics");
            page.modBusPort = controller.getLocalPort();
            assertArrayEquals(new Integer[] { 3000, 7 }, page.readRegisterState((char) 0x0a, 2));
        } finally {
            display.dispose();
        }
    }
}
