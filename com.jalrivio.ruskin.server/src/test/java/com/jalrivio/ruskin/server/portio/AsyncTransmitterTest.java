/*
 * Checks that a transmitter whose stream fails on each byte written still lets a later drain
 * return: the first send fails, the writer thread is joined, and a second send followed by
 * waitForEmpty must finish within five seconds.
 */
package com.jalrivio.ruskin.server.portio;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jalrivio.ruskin.data.Plugins;

import java.io.IOException;
import java.io.OutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The writer thread of a port, as the port's send, drain and baud-rate change use it. */
class AsyncTransmitterTest {

    @BeforeAll
    static void setUp() throws Exception {
        Plugins.start();
    }

    @Test
    void drainingAfterAFailedWriteReturns() throws Exception {
        AsyncTransmitter transmitter = new AsyncTransmitter(new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("port gone");
            }
        }, "failing port");
        transmitter.transmit("A\r");
        transmitter.join(5000);
        transmitter.transmit("B\r");
        // Drain runs on its own thread, so a hang shows up as a live thread after the timed join
        // instead of blocking the test.
        Thread drain = new Thread(transmitter::waitForEmpty);
        drain.start();
        drain.join(5000);
        assertFalse(drain.isAlive(), "drain returned");
    }
}
