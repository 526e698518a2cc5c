/*
 * Drives the text command set of an MLM logger over an IPortIO. Each command is an ASCII line
 * ending in a carriage return, sent through sendAndReceiveRegExp with a regular expression whose
 * first group is the part of the reply the method uses. Most queries follow one pattern: a null
 * capture throws InstrCommNullReturnException, a capture containing "unknown command" throws
 * InstrCommUnknownCommandException, and otherwise the text is parsed into an Integer, Double, flag
 * or array. EE parameters come in read/write overload pairs, where the writer validates or clamps
 * its argument, sends "EE <name> <value>" and returns true once an acceptable reply arrives.
 * Several timing parameters travel in 10 ms units and are converted to and from seconds. Most
 * methods are synchronized, so they share the handler's monitor and their port exchanges do not
 * interleave with each other.
 */
package com.jalrivio.ruskin.server.rbrinstrument.mlm;

import com.jalrivio.ruskin.server.common.ICommandHandler;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.portio.SerialPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.MLMBaudrates;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;

import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The MLMCommandHandler handles the command interface to the actual MLM logger. It implements the ICommandHandler interface.
 */

public class MLMCommandHandler extends RBRCommandHandler implements ICommandHandler {

    /**
     * Idle window in milliseconds for PNOW. Collection continues while the time since the
     * acknowledgement, or since the last received line, stays below this value, measured against
     * System.currentTimeMillis.
     */
    protected static final Integer TIMEOUT_POLL = 40000;
    /**
     * Reply timeout handed to the port for DISC, both for its first reply and for each further
     * discovery line, and for the EE HWF query.
     */
    protected static final Integer TIMEOUT_DISCOVERY = 45000;
    /**
     * Reply timeout for each single attempt of the X connect command. With N attempts the total
     * wait can reach N times this value plus the 3 s pauses between them.
     */
    protected static final Integer TIMEOUT_CONNECTION = 6000;
    /**
     * Marker text the instrument puts in a reply when it does not recognise a command. Every
     * checked method tests the captured reply for it with contains and throws
     * InstrCommUnknownCommandException.
     */
    protected static final String UNKNOWN_COMMAND = "unknown command";
    /**
     * Carriage return that terminates each command line; send_wakeup sends it on its own.
     */
    protected static final char CR = '\r';

    /**
     * The port is handed to RBRCommandHandler, which holds it as the portIO field that every
     * command here writes to and reads from. The inherited timeouts and debugLogger used below
     * also come from there.
     */
    public MLMCommandHandler(final IPortIO portIO) throws IOException {
        super(portIO);
    }

    // ****************************************************************
    // * commands
    public void send_wakeup() {
        // Sends a bare carriage return and reads nothing back. send_SSM_prefix calls this before
        // sending its "." prefix.
        portIO.transmit(String.valueOf(CR));
    }

    /**
     * Sends BV and parses, as a Double, the text between ": " and the "V\r\n" that closes the
     * reply line.
     */
    public synchronized Double command_MLM_BV(final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String regexp = ": (.*)V\r\n";
        String command = "BV";

        String measurementString = null;
        // The caller's timeOut is passed through as the port call's fourth argument, while
        // TIMEOUT_MEDIUM is the reply timeout. A null result means no line matched the expression.
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'BV' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'BV' command");
        }

        // When the captured text holds '<' or '>', its first two characters are dropped before
        // parsing, so the marker and the character after it never reach parseDouble. A capture
        // that is still not a number throws NumberFormatException rather than one of the declared
        // exceptions.
        if (measurementString.contains("<") || measurementString.contains(">")) {
            measurementString = measurementString.substring(2);
        }

        return Double.parseDouble(measurementString);

    }

    /**
     * Reads the stored baud setting with "EE BAUD" and no value. The text after ": " must be a
     * plain integer, or Integer.parseInt throws NumberFormatException. The baud-changing methods
     * below call this with 2 as their fallback check.
     */
    public synchronized Integer command_MLM_BAUD(final Integer channelTimeout) throws InstrCommUnknownCommandException, InstrCommNullReturnException {
        String regexp = ": (.*)\r\n";
        String command = "EE BAUD";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, channelTimeout);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE BAUD' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE BAUD' command");
        }

        return Integer.parseInt(measurementString);

    }

    /**
     * Sends "X K" and reports whether the channel ended up closed. The first reply is any full
     * line; a "kill open channel" reply triggers a second wait for a line starting with "channel
     * closed".
     */
    public synchronized Boolean command_MLM_XK() throws InstrCommUnknownCommandException, InstrCommNullReturnException {

        String regexp = "(.*\r\n)";
        String command = "X K";

        String regexp_kc = "(channel closed.*)\r\n";

        String status = null;
        // Uses TIMEOUT_LONG with a fixed fourth argument of 1, unlike the EE commands, which pass
        // the caller's value through.
        status = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_LONG, regexp, 1);

        if (status == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'XK' command");
        } else if (status.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'XK' command");
        }

        // The first line only acknowledges the kill request, and the closing line may come later,
        // so up to 2 * TIMEOUT_VERYLONG is allowed for it. If that read returns null, the method
        // ends with false after the pause.
        if (status.contains("kill open channel")) {
            status = portIO.readRegExp(regexp_kc, 2 * TIMEOUT_VERYLONG);
        }

        // A fixed 3 s pause runs on every path that gets this far, before the result is checked,
        // so each completed call takes at least 3 s. An interrupt only logs its message and skips
        // the rest of the pause.
        try {
            Thread.sleep(3000);
        } catch (final InterruptedException e) {
            debugLogger.error(e.getMessage());
        }

        // True when the final line says the channel was closed or was not open. Any other text, or
        // null from the second read, gives false rather than an exception.
        if (status != null && (status.contains("channel closed") || status.contains("channel is not open"))) {
            return true;
        }

        return false;
    }

    /**
     * Connects to one remote unit by its six-character serial ID with "x <id>", retrying, and
     * returns true on the first reply that contains "GRANTED".
     */
    public synchronized Boolean command_MLM_X(final String ssmSerialID, final Integer maxNumberOfAttempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
        final String regexp = "(.*)\r\n";
        final String command = "x ";

        // Only the length is checked, not the characters. A null ID throws NullPointerException
        // here, before anything is sent.
        if (ssmSerialID.length() != 6) {
            throw new RBRIllegalArgumentException("ssmSerialID " + ssmSerialID + " is not 6 characters long");
        }

        String status = null;

        // Each attempt waits up to TIMEOUT_CONNECTION for a line, and every failed attempt,
        // including the last, is followed by a 3 s pause. Example: 3 attempts that all time out
        // take about 3 * (6 s + 3 s) = 27 s before the exception below.
        for (Integer i = 0; i < maxNumberOfAttempts; i++) {
            status = portIO.sendAndReceiveRegExp(command + ssmSerialID + CR, TIMEOUT_CONNECTION, regexp, 1);

            if (status != null && status.contains("GRANTED")) {
                return true;
            }
            try {
                Thread.sleep(3000);
            } catch (final InterruptedException e) {
                debugLogger.error(e.getMessage());
            }
        }


        // Only the last attempt's reply decides the outcome. With maxNumberOfAttempts of zero or
        // less the loop never runs, status stays null, and InstrCommNullReturnException is thrown
        // without anything being sent. A non-null reply with neither "GRANTED" nor the marker
        // gives false.
        if (status == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'X' command");
        } else if (status.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'X' command");
        }

        return false;
    }



    /**
     * Sends "x? " and takes values out of the single reply line by token position. Parentheses are
     * stripped, the text is split on single spaces, and which tokens are kept depends on whether
     * "group" and/or "ssm" appear in the line.
     */
    public synchronized String[] command_MLM_XQ() throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String regexp = "(.*)\r\n";
        final String command = "x? ";

        String measurementString = null;
        final String[] interrogateResult ;

        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, 1);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'X?' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'X?' command");
        }

        // Both words present: tokens 1 and 6 go into a two-element result. A line with fewer
        // tokens than that throws ArrayIndexOutOfBoundsException.
        if (measurementString.contains("group") && measurementString.contains("ssm")) {
            final String[] splitString;
            interrogateResult = new String[2];
            splitString = measurementString.replace("(", "").replace(")", "").split(" ");
            interrogateResult[0] = splitString[1];
            interrogateResult[1] = splitString[6];

        } else  if (measurementString.contains("ssm")) {
            final String[] splitString;
            interrogateResult = new String[1];
            splitString = measurementString.replace("(", "").replace(")", "").split(" ");
            interrogateResult[0] = splitString[4];

        } else if (measurementString.contains("group")) {
            final String[] splitString;
            interrogateResult = new String[1];

            splitString = measurementString.replace("(", "").replace(")", "").split(" ");
            interrogateResult[0] = splitString[1];

        } else {
            interrogateResult = new String[0];
        }

        return interrogateResult;
    }


    /**
     * Leaves pass-through mode by sending the escape character three times followed by CR; for
     * example, '+' sends "+++\r". The result is true only if the reply line contains "command
     * mode", otherwise false.
     */
    public synchronized Boolean command_MLM_exitPassthrough(final char escChar) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String regexp = "(.*)\r\n";
        final String command = "" + escChar + escChar + escChar + CR;

        String measurementString = null;
        // TIMEOUT_A is the reply timeout here, not the medium timeout the EE commands use.
        measurementString = portIO.sendAndReceiveRegExp(command, TIMEOUT_A, regexp, 1);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the exitTransparentMode '" + escChar + escChar + escChar + "' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'exitTransparentMode '" + escChar + escChar + escChar + "' command");
        }

        if (measurementString.contains("command mode")) {
            return true;
        }

        return false;
    }


    /**
     * Enters transparent mode with TP. The reply wait is 2 * TIMEOUT_VERYLONG, and the result is
     * true only if the line contains "transparent mode".
     */
    public synchronized Boolean command_MLM_TP() throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String regexp = "(.*)\r\n";
        final String command = "TP" + CR;


        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command, 2 * TIMEOUT_VERYLONG, regexp, 1);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'TP' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'TP' command");
        }

        if (measurementString.contains("transparent mode")) {
            return true;
        }
        return false;
    }

    /**
     * Returns EE MDOCDUR in seconds. The stored number is in 10 ms units, so result = raw * 10 /
     * 1000; for example, raw 250 gives 2.5.
     */
    public synchronized Double command_MLM_MDOCDUR(final Integer timeout) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String regexp = ": (.*)\r\n";
        String command = "EE MDOCDUR";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, timeout);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE MDOCDUR' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE MDOCDUR' command");
        }

        // A non-numeric capture throws NumberFormatException here, not one of the declared
        // exceptions.
        final double result = Double.parseDouble(measurementString);

        final double result_s = (result * 10) / 1000;
        return result_s;
    }

    /**
     * Writes EE MDOCDUR from seconds. seconds * 1000 is cast to int and then divided by 10 in
     * integer arithmetic, so anything below 10 ms is cut off: 2.5 s becomes 2500 and then 250, and
     * 0.259 s becomes 259 and then 25. A null seconds throws NullPointerException on unboxing.
     */
    public synchronized Boolean command_MLM_MDOCDUR(final Double seconds, final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
        final Integer time = ((int) (seconds * 1000)) / 10;

        // The accepted range is 25..0xFFFF (65535) units, that is 0.25 s to 655.35 s. Anything
        // outside it throws before any I/O.
        if (time > 0xFFFF) {
            throw new RBRIllegalArgumentException("channelTimeout " + seconds + " is bigger than 655.350s");
        }
        if (time < 25) {
            throw new RBRIllegalArgumentException("channelTimeout " + seconds + " is less than 0.250s");
        }

        String regexp = ": (.*)\r\n";
        String command = "EE MDOCDUR";

        String measurementString = null;
        // The command line is "EE MDOCDUR <units>", for example "EE MDOCDUR 250\r". The reply is
        // checked only for null and the marker before true is returned; the echoed value is not
        // compared with what was sent.
        measurementString = portIO.sendAndReceiveRegExp(command + " " + time + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE MDOCDUR' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE MDOCDUR' command");
        }
        return true;
    }

    /**
     * Same truncating conversion as the MDOCDUR setter, but the range is 100..0xFFFE (65534)
     * units, that is 1.0 s to 655.34 s. For example, 1.0 s gives 100 and passes, while 0.999 s
     * gives 999 and then 99 and is rejected.
     */
    public synchronized Boolean command_MLM_ZTO(final Double seconds, final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
        final Integer time = ((int) (seconds * 1000)) / 10;

        if (time > 0xFFFE) {
            throw new RBRIllegalArgumentException("channelTimeout " + seconds + " is bigger than 655.340s");
        }
        if (time < 100) {
            throw new RBRIllegalArgumentException("channelTimeout " + seconds + " is less than 1.0s");
        }

        String regexp = ": (.*)\r\n";
        String command = "EE ZTO";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + " " + time + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE ZTO' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE ZTO' command");
        }
        return true;
    }

    /**
     * Reads EE ZTO and converts its 10 ms units to seconds as raw * 10 / 1000.0, so raw 100 gives
     * 1.0.
     */
    public synchronized Double command_MLM_ZTO(final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String regexp = ": (.*)\r\n";
        String command = "EE ZTO";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE ZTO' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE ZTO' command");
        }

        final double timeout = Double.parseDouble(measurementString);

        final double result_s = (timeout * 10) / 1000.0;
        return result_s;
    }

    /**
     * Runs discovery. The first reply must be a tab-indented line that arrives within
     * TIMEOUT_DISCOVERY. After it, further tab-indented lines are read, and each one that is
     * exactly six characters long is collected as a serial ID, in arrival order.
     */
    public synchronized String[] command_MLM_DISC(final Integer timeout) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String regexp = "\t(.*)\r\n";
        String command = "DISC";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_DISCOVERY, regexp, timeout);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'DISC' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'DISC' command");
        }

        // The first matched line serves only the null and marker checks and is not added, even if
        // it is six characters long.
        final ArrayList<String> serialIDs = new ArrayList<String>();

        // The loop ends in two ways. A read that returns null jumps via continue to the condition,
        // which then fails; a line containing "complete" breaks out. Lines of any other length
        // without "complete" are skipped.
        while (measurementString != null) {

            measurementString = portIO.readRegExp(regexp, TIMEOUT_DISCOVERY);

            if (measurementString == null) {
                continue;
            }
            if (measurementString.length() == 6) {
                serialIDs.add(measurementString);
                continue;
            }

            if (measurementString.contains("complete")) {
                break;
            }
        }


        // Copies the list into an array. With no IDs found, the result is empty, not null.
        final String[] result = new String[serialIDs.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = serialIDs.get(i);
        }

        return result;
    }

    /**
     * Lists remote units with SSM, collecting every matching reply line at once through
     * sendAndReceiveRegExps.
     */
    public synchronized String[] command_MLM_SSM(final Integer timeout) throws InstrCommNullReturnException, InstrCommUnknownCommandException {

        String regexp = "(.*)\r\n";
        String command = "SSM";

        final String measurementString = null;
        String[] measurementStrings = null;
        measurementStrings = portIO.sendAndReceiveRegExps(command + CR, TIMEOUT_MEDIUM, regexp, timeout);

        if (measurementStrings == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'SSM' command");
        } else if (measurementStrings[0].contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'SSM' command");
        }

        final ArrayList<String> serialIDs = new ArrayList<String>();

        if (measurementStrings.length > 1) {
            for (int i = 1; i < measurementStrings.length; i++) {
                final String[] tmp = measurementStrings[i].replace("\t", "").split(", ");
                for (int j = 0; j < tmp.length; j++) {
                    serialIDs.add(tmp[j]);
                }
            }
        }
        // When no entries were collected, an empty array is returned.
        if (serialIDs.size() == 0) {
            return new String[] {};
        }


        final String[] result = new String[serialIDs.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = serialIDs.get(i);
        }

        return result;
    }

    /**
     * Transmits "reset" with CR and returns at once, without reading a reply.
     */
    public synchronized void command_MLM_RESET() {
        String command = "reset";
        portIO.transmit(command + CR);
    }


    /**
     * Reads EE MDRTRY and parses the text after ": " as an integer.
     */
    public synchronized Integer command_MLM_MDRTRY(final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String regexp = ": (.*)\r\n";
        String command = "EE MDRTRY";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE MDRTRY' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE MDRTRY' command");
        }

        return Integer.parseInt(measurementString);
    }

    /**
     * Out-of-range counts are clamped, not rejected: values above 5 become 5 and values below 0
     * become 0, so -3 sends "EE MDRTRY 0". A null count throws on unboxing.
     */
    public synchronized Boolean command_MLM_MDRTRY(Integer repeats, final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        if (repeats > 5) {
            repeats = 5;
        } else if (repeats < 0) {
            repeats = 0;
        }

        String regexp = ": (.*)\r\n";
        String command = "EE MDRTRY";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + " " + repeats + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE MDRTRY' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE MDRTRY' command");
        }
        return true;
    }

    /**
     * Reads EE TPMXC and parses the text after ": " as an integer.
     */
    public synchronized Integer command_MLM_TPMXC(final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String regexp = ": (.*)\r\n";
        String command = "EE TPMXC";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE TPMXC' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE TPMXC' command");
        }

        return Integer.parseInt(measurementString);
    }

    /**
     * Clamps the value to 8..1024 before sending, so 2000 sends 1024 and 4 sends 8.
     */
    public synchronized Boolean command_MLM_TPMXC(Integer value, final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        if (value > 1024) {
            value = 1024;
        } else if (value < 8) {
            value = 8;
        }

        String regexp = ": (.*)\r\n";
        String command = "EE TPMXC";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + " " + value + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE TPMXC' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE TPMXC' command");
        }
        return true;
    }

    /**
     * Reads EE TPSNDC. The expression requires an "x" right after ": ", and only the text
     * following it is returned, with no numeric parsing.
     */
    public synchronized String command_MLM_TPSNDC(final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String regexp = ": x(.*)\r\n";
        String command = "EE TPSNDC";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE TPSNDC' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE TPSNDC' command");
        }

        return measurementString;
    }

    /**
     * Sends the value string exactly as given after "EE TPSNDC ", without validation. The reply
     * must also match ": x…", or the port call yields null and this method throws.
     */
    public synchronized Boolean command_MLM_TPSNDC(final String value, final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String regexp = ": x(.*)\r\n";
        String command = "EE TPSNDC";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + " " + value + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE TPSNDC' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE TPSNDC' command");
        }
        return true;
    }


    /**
     * Reads EE TPSNDEN as a flag: a reply of 1 gives true, any other integer gives false, and
     * non-numeric text throws NumberFormatException.
     */
    public synchronized Boolean command_MLM_TPSNDEN(final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String regexp = ": (.*)\r\n";
        String command = "EE TPSNDEN";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE TPSNDEN' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE TPSNDEN' command");
        }

        final boolean result;
        if (Integer.parseInt(measurementString) == 1) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Maps the flag to 1 or 0 for "EE TPSNDEN <n>"; a null flag throws NullPointerException on
     * unboxing. Returns true whenever a reply without the marker arrives.
     */
    public synchronized Boolean command_MLM_TPSNDEN(final Boolean enabled, final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        Integer tmp = 0;
        if (enabled) {
            tmp = 1;
        }
        final Integer value = tmp;

        String regexp = ": (.*)\r\n";
        final String command = "EE TPSNDEN";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + " " + value + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE TPSNDEN' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE TPSNDEN' command");
        }
        return true;
    }


    /**
     * Same 1-or-other reading as EE TPSNDEN, applied to EE TPSNDC2.
     */
    public synchronized Boolean command_MLM_TPSNDC2(final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String regexp = ": (.*)\r\n";
        String command = "EE TPSNDC2";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE TPSNDC2' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE TPSNDC2' command");
        }

        final boolean result;
        if (Integer.parseInt(measurementString) == 1) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Same 1/0 write as the TPSNDEN setter, applied to EE TPSNDC2.
     */
    public synchronized Boolean command_MLM_TPSNDC2(final Boolean enabled, final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        Integer tmp = 0;
        if (enabled) {
            tmp = 1;
        }
        final Integer value = tmp;

        String regexp = ": (.*)\r\n";
        final String command = "EE TPSNDC2";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + " " + value + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE TPSNDC2' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE TPSNDC2' command");
        }
        return true;
    }

    /**
     * Reads EE TPCTO in 10 ms units and returns seconds, so raw 100 gives 1.0.
     */
    public synchronized Double command_MLM_TPCTO(final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String regexp = ": (.*)\r\n";
        String command = "EE TPCTO";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE TPCTO' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE TPCTO' command");
        }

        final double result = Double.parseDouble(measurementString);

        final double result_s = (result * 10) / 1000;
        return result_s;
    }

    /**
     * After the same truncating conversion, the range is 3..0xFE (254) units, that is 0.03 s to
     * 2.54 s. For example, 0.029 s gives 29 and then 2 and is rejected, while 2.545 s gives 2545
     * and then 254 and passes.
     */
    public synchronized Boolean command_MLM_TPCTO(final Double seconds, final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
        final Integer time = ((int) (seconds * 1000)) / 10;

        if (time > 0xFE) {
            throw new RBRIllegalArgumentException("channelTimeout " + seconds + " is bigger than 2.54s");
        }
        if (time < 3) {
            throw new RBRIllegalArgumentException("channelTimeout " + seconds + " is less than 0.03s");
        }

        String regexp = ": (.*)\r\n";
        String command = "EE TPCTO";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + " " + time + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE TPCTO' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE TPCTO' command");
        }
        return true;
    }


    /**
     * Reads EE TPCTOEN as a flag; a reply of 1 means true.
     */
    public synchronized Boolean command_MLM_TPCTOEN(final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String regexp = ": (.*)\r\n";
        String command = "EE TPCTOEN";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE TPCTOEN' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE TPCTOEN' command");
        }

        final boolean result;
        if (Integer.parseInt(measurementString) == 1) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Writes EE TPCTOEN as 1 or 0 and returns true on any reply without the marker.
     */
    public synchronized Boolean command_MLM_TPCTOEN(final Boolean enabled, final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        Integer tmp = 0;
        if (enabled) {
            tmp = 1;
        }
        final Integer value = tmp;

        String regexp = ": (.*)\r\n";
        final String command = "EE TPCTOEN";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + " " + value + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE TPCTOEN' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE TPCTOEN' command");
        }
        return true;
    }


    /**
     * Reads EE TPESCC and returns the text after ": x" unparsed.
     */
    public synchronized String command_MLM_TPESCC(final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String regexp = ": x(.*)\r\n";
        String command = "EE TPESCC";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE TPESCC' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE TPESCC' command");
        }

        return measurementString;
    }

    /**
     * Sends the given string after "EE TPESCC " unchecked; the reply must match ": x…" or this
     * throws the null-return exception.
     */
    public synchronized Boolean command_MLM_TPESCC(final String value, final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String regexp = ": x(.*)\r\n";
        String command = "EE TPESCC";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + " " + value + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE TPESCC' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE TPESCC' command");
        }
        return true;
    }

    /**
     * Reads EE TPESCCCNT and parses the text after ": " as an integer.
     */
    public synchronized Integer command_MLM_TPESCCCNT(final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String regexp = ": (.*)\r\n";
        String command = "EE TPESCCCNT";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE TPESCCCNT' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE TPESCCCNT' command");
        }

        return Integer.parseInt(measurementString);
    }

    /**
     * Clamps the value to 1..5 before sending, so 0 sends 1 and 9 sends 5.
     */
    public synchronized Boolean command_MLM_TPESCCCNT(Integer value, final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        if (value > 5) {
            value = 5;
        } else if (value < 1) {
            value = 1;
        }

        String regexp = ": (.*)\r\n";
        String command = "EE TPESCCCNT";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + " " + value + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE TPESCCCNT' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE TPESCCCNT' command");
        }
        return true;
    }



    /**
     * Reads EE TPACK as a flag; a reply of 1 means true, any other integer false.
     */
    public synchronized Boolean command_MLM_TPACK(final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String regexp = ": (.*)\r\n";
        String command = "EE TPACK";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE TPACK' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE TPACK' command");
        }

        final boolean result;
        if (Integer.parseInt(measurementString) == 1) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Writes EE TPACK as 1 or 0; a null flag throws on unboxing.
     */
    public synchronized Boolean command_MLM_TPACK(final Boolean enabled, final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        Integer tmp = 0;
        if (enabled) {
            tmp = 1;
        }
        final Integer value = tmp;

        String regexp = ": (.*)\r\n";
        final String command = "EE TPACK";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + " " + value + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in respnonse to the 'EE TPACK' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE TPACK' command");
        }
        return true;
    }


    /**
     * Reads EE TPACKDSP as a flag; a reply of 1 means true.
     */
    public synchronized Boolean command_MLM_TPACKDSP(final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String regexp = ": (.*)\r\n";
        String command = "EE TPACKDSP";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE TPACKDSP' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE TPACKDSP' command");
        }

        final boolean result;
        if (Integer.parseInt(measurementString) == 1) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Writes EE TPACKDSP as 1 or 0 and returns true on any reply without the marker.
     */
    public synchronized Boolean command_MLM_TPACKDSP(final Boolean enabled, final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        Integer tmp = 0;
        if (enabled) {
            tmp = 1;
        }
        final Integer value = tmp;

        String regexp = ": (.*)\r\n";
        final String command = "EE TPACKDSP";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + " " + value + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE TPACKDSP' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE TPACKDSP' command");
        }
        return true;
    }

    /**
     * Reads EE TPNAKDSP as a flag; a reply of 1 means true.
     */
    public synchronized Boolean command_MLM_TPNAKDSP(final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String regexp = ": (.*)\r\n";
        String command = "EE TPNAKDSP";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE TPNAKDSP' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE TPNAKDSP' command");
        }

        final boolean result;
        if (Integer.parseInt(measurementString) == 1) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Writes EE TPNAKDSP as 1 or 0 and returns true on any reply without the marker.
     */
    public synchronized Boolean command_MLM_TPNAKDSP(final Boolean enabled, final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        Integer tmp = 0;
        if (enabled) {
            tmp = 1;
        }
        final Integer value = tmp;

        String regexp = ": (.*)\r\n";
        final String command = "EE TPNAKDSP";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + " " + value + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE TPNAKDSP' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE TPNAKDSP' command");
        }
        return true;
    }


    /**
     * Transmits "ZZZ" with no trailing CR and reads nothing back. The method is not synchronized,
     * so it does not wait for the handler's monitor.
     */
    public void command_MLM_ZZZ() {
        portIO.transmit("ZZZ");
    }


    /**
     * The carriage-return wakeup goes out first, then "."; neither step waits for a reply.
     */
    public void send_SSM_prefix() {
        send_wakeup();
        portIO.transmit(".");
    }


    /**
     * Sends A and returns the first line starting with "RBR ", keeping that prefix because it lies
     * inside the group. Unlike the other queries, a missing reply returns null instead of
     * throwing, and the marker is not checked.
     */
    public synchronized String command_MLM_A(final Integer timeOut) {
        String regexp = "(RBR .*)\r\n";
        String command = "A";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        return measurementString;
    }


    /**
     * Changes the link speed. It sends "EE BAUD <rate>" at the current speed, waits, switches the
     * local serial port to the new rate, and then reads the reply at the new rate. portIO must be
     * a SerialPortIO, or the cast throws ClassCastException.
     */
    public synchronized void command_MLM_BAUD(final Integer baudRate, Integer timeOut_intern, final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException, UnsupportedCommOperationException {

        Integer min_timeout_int = 0;

        final Integer currentBaud = ((SerialPortIO)portIO).getBaud();

        // Looks up the current speed in MLMBaudrates to get its response-time multiplier. If no
        // entry matches, the multiplier stays 0 and the caller's timeOut_intern is used unchanged.
        for (final MLMBaudrates rate_tmp : MLMBaudrates.values()) {

            if (rate_tmp.getBaud().equals(currentBaud)) {
                min_timeout_int = rate_tmp.getResponseTimeMultiplier();
                break;
            }

        }

        // The wait multiplier is raised to at least the table value, never lowered: if the table
        // gives 3, a caller value of 1 becomes 3, while 5 stays 5.
        if (min_timeout_int > timeOut_intern) {
            timeOut_intern = min_timeout_int;
        }

        final String command = "EE BAUD";


        portIO.transmit(command + " " + baudRate + CR);


        String regexp;
        try {
            // The pause lasts TIMEOUT_MEDIUM * timeOut_intern ms. The port is switched only after
            // it, so everything up to that point runs at the old rate.
            Thread.sleep(TIMEOUT_MEDIUM * timeOut_intern);
        } catch (final InterruptedException e) {
            debugLogger.error(e.getMessage());
        }
        ((SerialPortIO)portIO).setBaud(baudRate);
        regexp = ": (.*)\r\n";

        // This read already runs at the new rate set just above.
        final String measurementString = portIO.readRegExp(regexp, TIMEOUT_MEDIUM);

        // With no reply, the fallback query command_MLM_BAUD(2) runs at the new rate. It throws
        // InstrCommNullReturnException if it also gets nothing, and its returned value is ignored,
        // so any reply lets this method return normally.
        if (measurementString == null) {
            command_MLM_BAUD(2);
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE BAUD' command");
        }
    }



    /**
     * Sends "EE BAUD <rate>" and reads the reply without changing the local port speed and without
     * pausing first, unlike command_MLM_BAUD above. A missing reply falls back to the same baud
     * query with 2.
     */
    public synchronized void command_MLM_SSM_BAUD(final Integer baudRate, final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException, UnsupportedCommOperationException {

        portIO.transmit("EE BAUD" + " " + baudRate + CR);

        String regexp;
        regexp = ": (.*)\r\n";

        final String measurementString = portIO.readRegExp(regexp, TIMEOUT_MEDIUM);

        if (measurementString == null) {
            command_MLM_BAUD(2);
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE BAUD' command");
        }
    }


    /**
     * Reads EE LIDEN as a flag; a reply of 1 means true, any other integer false.
     */
    public synchronized Boolean command_MLM_LIDEN(final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String regexp = ": (.*)\r\n";
        String command = "EE LIDEN";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE LIDEN' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE LIDEN' command");
        }

        final boolean result;
        if (Integer.parseInt(measurementString) == 1) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Writes EE LIDEN as 1 or 0; a null flag throws on unboxing.
     */
    public synchronized Boolean command_MLM_LIDEN(final Boolean enabled, final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        Integer tmp = 0;
        if (enabled) {
            tmp = 1;
        }
        final Integer value = tmp;

        String regexp = ": (.*)\r\n";
        final String command = "EE LIDEN";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + " " + value + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE LIDEN' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE LIDEN' command");
        }
        return true;
    }

    /**
     * Reads EE PINT and parses the text after ": " as an integer.
     */
    public synchronized Integer command_MLM_PINT(final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String regexp = ": (.*)\r\n";
        String command = "EE PINT";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE PINT' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE PINT' command");
        }

        return Integer.parseInt(measurementString);
    }


    /**
     * Minutes must be in 5..0xFFFF (65535) and are sent as given, with no unit conversion. A value
     * outside that range throws before sending.
     */
    public synchronized Boolean command_MLM_PINT(final Integer minutes, final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
        if (minutes > 0xFFFF) {
            throw new RBRIllegalArgumentException("channelTimeout " + minutes + " is bigger than 65535 minutes");
        }
        if (minutes < 5) {
            throw new RBRIllegalArgumentException("channelTimeout " + minutes + " is less than 5 minutes");
        }

        String regexp = ": (.*)\r\n";
        String command = "EE PINT";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + " " + minutes + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE PINT' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE PINT' command");
        }
        return true;
    }


    /**
     * Reads EE PEN as a flag; a reply of 1 means true.
     */
    public synchronized Boolean command_MLM_PEN(final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String regexp = ": (.*)\r\n";
        String command = "EE PEN";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE PEN' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE PEN' command");
        }

        final boolean result;
        if (Integer.parseInt(measurementString) == 1) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Writes EE PEN as 1 or 0 and returns true on any reply without the marker.
     */
    public synchronized Boolean command_MLM_PEN(final Boolean enabled, final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        Integer tmp = 0;
        if (enabled) {
            tmp = 1;
        }
        final Integer value = tmp;

        String regexp = ": (.*)\r\n";
        final String command = "EE PEN";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + " " + value + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE PEN' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE PEN' command");
        }
        return true;
    }

    /**
     * Requests a poll with PNOW and waits for "poll requested". It then gathers every following
     * line until "poll complete" appears or TIMEOUT_POLL passes without a new line. Unlike most
     * methods here, it is not synchronized.
     */
    public String[] command_MLM_PNOW(final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String regexp = "(poll requested)\r\n";
        String command = "PNOW";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'PNOW' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'PNOW' command");
        }

        final ArrayList<String> lines = new ArrayList<String>();
        String[] inputStrings;
        Boolean found = false;

        // aTime starts at the acknowledgement and is reset on each received line, so the 40 s
        // limit is an idle limit, not a total.
        long aTime = System.currentTimeMillis();

        while (System.currentTimeMillis() - aTime < TIMEOUT_POLL && !found) {
            // Each read is also given TIMEOUT_POLL as its own timeout, and the elapsed-time check
            // is made only between reads.
            inputStrings = portIO.readRegExps("(.*\r\n)", TIMEOUT_POLL);
            if (inputStrings != null) {
                for (int j = 0; j < inputStrings.length; j++) {
                    // Every line is logged at fatal level before the end check, including "poll
                    // complete" itself.
                    debugLogger.fatal(inputStrings[j]);
                    // every received line restarts the poll timeout
                    aTime = System.currentTimeMillis();
                    measurementString = inputStrings[j];
                    // The "poll complete" line is not kept, and the break drops any lines after it
                    // in the same batch.
                    if (measurementString.contains("poll complete")) {
                        found = true;
                        break;
                    }
                    lines.add(measurementString);
                }
            }
        }

        // An empty collection becomes a one-element array holding "No data retrieved", so this
        // method never returns an empty array and callers must tell that text apart from data.
        if (lines.size() == 0) {
            return new String[] {"No data retrieved"};
        }

        final String[] lineStrings = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            lineStrings[i] = lines.get(i);
            // Lines without "\r\n" get one appended, so "abc" becomes "abc\r\n" and every returned
            // line contains the line break.
            if (!lineStrings[i].contains("\r\n")) {
                lineStrings[i] += "\r\n";
            }
        }

        return lineStrings;
    }

    /**
     * Reads EE HWF as a flag, using TIMEOUT_DISCOVERY as the reply timeout instead of the medium
     * timeout the other EE reads use.
     */
    public boolean command_MLM_HWF(final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String regexp = ": (.*)\r\n";
        String command = "EE HWF";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_DISCOVERY, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in respnonse to the 'EE HWF' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE HWF' command");
        }

        final boolean result;
        if (Integer.parseInt(measurementString) == 1) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Writes EE HWF as 1 or 0 with the medium timeout; a null flag throws on unboxing.
     */
    public Boolean command_MLM_HWF(final Boolean enabled, final Integer timeOut) throws InstrCommNullReturnException,
    InstrCommUnknownCommandException {
        Integer tmp = 0;
        if (enabled) {
            tmp = 1;
        }
        final Integer value = tmp;

        String regexp = ": (.*)\r\n";
        final String command = "EE HWF";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + " " + value + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE HWF' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE HWF' command");
        }
        return true;
    }


    /**
     * Sets the time with "T <date>", passing the date string as given. The reply only has to
     * contain some text after a space, and its content is not checked beyond the marker.
     */
    public Boolean command_MLM_T(final String date, final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String regexp = " (.*)\r\n";
        final String command = "T";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + " " + date + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'T' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'T' command");
        }
        return true;
    }

    /**
     * Reads the time with a bare T and returns the text of the first tab-indented line, unparsed.
     */
    public String command_MLM_T(final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String regexp = "\t(.*)\r\n";
        final String command = "T";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'T' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'T' command");
        }

        return measurementString;
    }


    /**
     * Reads one group slot. The groupId is appended with no space, so 3 sends "EE GID3", and the
     * reply is parsed as an integer.
     */
    public Integer command_MLM_SSM_GID(final Integer groupId, final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {

        String regexp = ": (.*)\r\n";
        String command = "EE GID" + groupId;

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in respnonse to the 'EE GID" + groupId + "' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE GID" + groupId + "' command");
        }

        return Integer.parseInt(measurementString);
    }


    /**
     * Writes one group slot. ssmId must be in 0..32 and is zero-padded to two digits, so groupId 3
     * with ssmId 7 sends "EE GID3 07". groupId itself is not checked.
     */
    public Boolean command_MLM_SSM_GID(final Integer groupId, final Integer ssmId, final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
        String regexp = ": (.*)\r\n";
        String command;

        String ssmId_string = "";

        if (ssmId > 32 || ssmId < 0) {
            throw new RBRIllegalArgumentException("groupID " + ssmId + " is out of valid range 0 - 32");
        }
        if (ssmId < 10) {
            ssmId_string = "0";
        }
        ssmId_string += ssmId.toString();

        command = "EE GID" + groupId + " " + ssmId_string;

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in respnonse to the 'EE GID" + groupId + "' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE GID" + groupId + "' command");
        }
        return true;
    }


    /**
     * Sends "INFO " and parses the first line starting with '#', split on ", ", into a map with
     * the keys serialID, hwVersion and fwVersion.
     */
    public HashMap<String, String> command_MLM_INFO(final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String regexp = "#(.*)\r\n";
        final String command = "INFO ";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'INFO' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'INFO' command");
        }

        final HashMap<String, String> managerInfo = new HashMap<String, String>();
        final String[] tmp = measurementString.split(", ");
        // Token 0 is stored as is, hwVersion is the text after "HW rev." in token 1, and fwVersion
        // is token 2 with "FW rev." removed, cut at its first space. Fewer than three tokens, or
        // no "HW rev." in token 1, throws ArrayIndexOutOfBoundsException.
        managerInfo.put("serialID", tmp[0]);
        managerInfo.put("hwVersion", tmp[1].split("HW rev.")[1]);
        managerInfo.put("fwVersion", tmp[2].replace("FW rev.", "").split(" ")[0]);

        return managerInfo;
    }

    /**
     * Converts whole seconds to 10 ms units as valueInSeconds * 100 in integer arithmetic, then
     * checks the result against 0x32..0xBB8 (50..3000). Because the input is whole seconds, 1 to
     * 30 pass (100..3000), while 0 or 31 throw.
     */
    public Boolean command_MLM_PDEL(final Integer valueInSeconds, final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
        final Integer value = ((valueInSeconds * 1000) / 10);

        if (value > 0xBB8) {
            throw new RBRIllegalArgumentException("channelTimeout " + valueInSeconds + " is bigger than 30s");
        }
        if (value < 0x32) {
            throw new RBRIllegalArgumentException("channelTimeout " + valueInSeconds + " is less than 0.5s");
        }

        String regexp = ": (.*)\r\n";
        String command = "EE PDEL";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + " " + value + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE PDEL' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE PDEL' command");
        }
        return true;
    }


    /**
     * Reads EE PDEL (the command string ends in a space) and converts 10 ms units to whole seconds
     * with integer division, so raw 150 gives 1500 / 1000 = 1 and any fraction is dropped.
     */
    public Integer command_MLM_PDEL(final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String regexp = ": (.*)\r\n";
        String command = "EE PDEL ";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE PDEL' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'EE PDEL' command");
        }

        final int timeout = Integer.parseInt(measurementString);

        final int result_s = (timeout * 10) / 1000;
        return result_s;
    }

    public void command_MLM_XS() {
    }


    /**
     * Sends LID and returns the text after ": " as is.
     */
    public synchronized String command_MLM_LID(final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String regexp = ": (.*)\r\n";
        String command = "LID";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'LID' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'LID' command");
        }

        return measurementString;
    }

    /**
     * Same as LID, with the G argument.
     */
    public synchronized String command_MLM_LIDG(final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String regexp = ": (.*)\r\n";
        String command = "LID G";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'LID G' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'LID G' command");
        }

        return measurementString;
    }

    /**
     * Sends "LID R" and only checks that a reply arrived and was not the marker; the reply text is
     * discarded.
     */
    public synchronized void command_MLM_LIDR(final Integer timeOut) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String regexp = ": (.*)\r\n";
        String command = "LID R";

        String measurementString = null;
        measurementString = portIO.sendAndReceiveRegExp(command + CR, TIMEOUT_MEDIUM, regexp, timeOut);

        if (measurementString == null) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'LID R' command");
        } else if (measurementString.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received 'unknown command' in response to the 'LID R' command");
        }
    }
}
