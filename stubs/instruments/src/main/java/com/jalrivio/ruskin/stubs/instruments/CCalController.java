package com.jalrivio.ruskin.stubs.instruments;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the CCal controller whose glycol registers the CCal diagnostics page
 * (CCalConfigurationPage) reads and writes over Modbus/TCP (port 502): function 3 or 4 reads
 * registers, function 6 writes one (answered with the request's echo); any other function gets the
 * Modbus "illegal function" exception. Registers hold what was last written to them, 0 before.
 * Start it with
 * {@code java -cp com.jalrivio.ruskin.stubs.instruments-1.0.0.jar com.jalrivio.ruskin.stubs.instruments.CCalController [port]}
 * (port 502 needs root); the program finds it at the data plug-in's preference CCAL_CONTROLLER_HOST
 * (default this machine).
 */
public class CCalController extends StandInServer {

    private final Map<Integer, Integer> registers = new HashMap<Integer, Integer>();

    public CCalController(int port) throws IOException {
        super(port, "CCal controller");
    }

    @Override
    void serve(InputStream in, OutputStream out) throws IOException {
        DataInputStream data = new DataInputStream(in);
        while (true) {
            byte[] header = new byte[7];
            try {
                data.readFully(header);
            } catch (IOException e) {
                return;
            }
            byte[] pdu = new byte[((header[4] & 0xFF) << 8 | (header[5] & 0xFF)) - 1];
            data.readFully(pdu);
            byte[] answer = answer(pdu);
            byte[] frame = new byte[7 + answer.length];
            System.arraycopy(header, 0, frame, 0, 7);
            frame[4] = (byte) ((answer.length + 1) >> 8);
            frame[5] = (byte) (answer.length + 1);
            System.arraycopy(answer, 0, frame, 7, answer.length);
            out.write(frame);
            out.flush();
        }
    }

    /** The answer to one request (function code and data) */
    synchronized byte[] answer(byte[] pdu) {
        int function = pdu[0] & 0xFF;
        int address = (pdu[1] & 0xFF) << 8 | (pdu[2] & 0xFF);
        int value = (pdu[3] & 0xFF) << 8 | (pdu[4] & 0xFF);
        if (function == 3 || function == 4) {
            byte[] answer = new byte[2 + 2 * value];
            answer[0] = (byte) function;
            answer[1] = (byte) (2 * value);
            for (int i = 0; i < value; i++) {
                int register = registers.getOrDefault(address + i, 0);
                answer[2 + 2 * i] = (byte) (register >> 8);
                answer[3 + 2 * i] = (byte) register;
            }
            return answer;
        }
        if (function == 6) {
            registers.put(address, value);
            return pdu.clone();
        }
        return new byte[] { (byte) (function | 0x80), 1 };
    }

    public static void main(String[] args) throws Exception {
        CCalController controller = new CCalController(args.length > 0 ? Integer.parseInt(args[0]) : 502);
        System.out.println("CCal controller stand-in (Modbus/TCP) on port " + controller.getPort());
        waitForever();
    }
}
