/*
 * Drives MLMCommandHandler against ScriptedPort, a fake IPortIO that answers each pattern exchange
 * from one fixed reply and records the last string sent. One test checks that the ZTO setter sends
 * its value in hundredths and that the getter reads it back, and that PEN reports success on the
 * same reply. The other checks that an unknown-command reply, no reply and a value of 0.5 each
 * raise their own exception.
 */
package com.jalrivio.ruskin.server.rbrinstrument.mlm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.portio.IPortIO;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The HEM setters as the physical MLM driver calls them: success, refusal, silence, range. */
class MLMCommandHandlerTest {

    /** A port whose every exchange gets the one reply given, and which keeps what was sent. */
    static class ScriptedPort implements IPortIO {
        /**
         * A null reply stands for silence: it is matched as an empty string.
         */
        String reply;
        /**
         * Last string given to transmit or sendAndReceiveRegExp; null until anything is sent.
         */
        String sent;

        ScriptedPort(String reply) {
            this.reply = reply;
        }

        public String sendAndReceiveRegExp(String s, Integer timeout, String regExp, Integer attempts) {
            sent = s;
            // The handler's pattern must have a capture group, since group(1) throws when the
            // pattern has none.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile(regExp).matcher(reply == null ? "" : reply);
            // Timeout and attempts are ignored; no match returns null, which is how silence
            // reaches the handler.
            return m.find() ? m.group(1) : null;
        }

        public void close() {}
        public void transmit(String str) { sent = str; }
        /**
         * The remaining port methods are inert, and any that return a value return null.
         */
        public void transmit(byte[] bytes) {}
        public void transmit(char[] cbuf) {}
        public void purgeReceiver() {}
        public void drainTransmitter() {}
        public Date getLastSpokenTo() { return null; }
        public Date getLastHeardFrom() { return null; }
        public String readFixedLength(int sz, int timeout, boolean isBinary) { return null; }
        public char[] readFixedLengthCharArray(int sz, int timeout, boolean isBinary) { return null; }
        public String[] readRegExps(String regExp, int timeout) { return null; }
        public String readRegExp(String regExp, int timeout) { return null; }
        public String[] sendAndReceiveRegExps(String s, Integer timeout, String regExp, Integer attempts) { return null; }
        public String sendAndReceiveFixedLength(String s, Integer timeout, Integer sz, Integer attempts) { return null; }
        public String sendAndReceiveFixedLength(byte[] s, Integer timeout, Integer sz, Integer attempts) { return null; }
        public void setRFLatency(int rfLatency) {}
    }

    @BeforeAll
    static void setUp() throws Exception {
        Plugins.start();
    }

    @Test
    void hemSettersReportSuccessAndSendTheValueInTheirUnits() throws Exception {
        // The one reply serves as both the setter's acknowledgement and the getter's answer.
        ScriptedPort port = new ScriptedPort("EE ZTO: 150\r\n");
        MLMCommandHandler handler = new MLMCommandHandler(port);
        assertTrue(handler.command_MLM_ZTO(1.5, 2));
        // 1.5 goes out as 150, in hundredths, ended by a carriage return alone.
        assertEquals("EE ZTO 150\r", port.sent);
        // The getter turns the 150 in the reply back into 1.5.
        assertEquals(1.5, handler.command_MLM_ZTO(2), 1e-9);
        // The same canned ZTO reply also answers the PEN exchange.
        assertTrue(handler.command_MLM_PEN(true, 2));
    }

    @Test
    void hemSettersRaiseOnRefusalSilenceAndRange() throws Exception {
        assertThrows(InstrCommUnknownCommandException.class,
                () -> new MLMCommandHandler(new ScriptedPort("EE ZTO: unknown command\r\n")).command_MLM_ZTO(2.0, 2));
        // No reply makes the port return null, which the handler reports as a null return.
        assertThrows(InstrCommNullReturnException.class,
                () -> new MLMCommandHandler(new ScriptedPort(null)).command_MLM_ZTO(2.0, 2));
        ScriptedPort port = new ScriptedPort("EE ZTO: 50\r\n");
        assertThrows(RBRIllegalArgumentException.class, () -> new MLMCommandHandler(port).command_MLM_ZTO(0.5, 2));
        // The 0.5 is refused before anything reaches the port.
        assertNull(port.sent);
    }
}
