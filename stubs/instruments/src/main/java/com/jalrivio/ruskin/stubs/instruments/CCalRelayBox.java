package com.jalrivio.ruskin.stubs.instruments;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the CCal relay box that the editor's CCal diagnostics page (CCalConfigurationPage)
 * switches the glycol chiller, glycol pump, seawater pump and glycol heater with: TCP port 2101,
 * commands of two bytes, 0xFE then 0x00+i (relay i off), 0x08+i (on) or 0x10+i (state). Each
 * command is answered with one byte, the relay's state after it: 0 off, 1 on. Start it with
 * {@code java -cp com.jalrivio.ruskin.stubs.instruments-1.0.0.jar com.jalrivio.ruskin.stubs.instruments.CCalRelayBox [port]};
 * the program finds it at the data plug-in's preference CCAL_RELAY_HOST (default this machine).
 */
public class CCalRelayBox extends StandInServer {

    private final boolean[] relays = new boolean[8];

    public CCalRelayBox(int port) throws IOException {
        super(port, "CCal relay box");
    }

    @Override
    void serve(InputStream in, OutputStream out) throws IOException {
        for (int b; (b = in.read()) != -1;) {
            if (b != 0xFE) {
                continue;
            }
            int command = in.read();
            if (command < 0 || command > 0x17) {
                continue;
            }
            synchronized (relays) {
                int relay = command & 0x07;
                if (command < 0x10) {
                    relays[relay] = command >= 0x08;
                }
                out.write(relays[relay] ? 1 : 0);
            }
            out.flush();
        }
    }

    public static void main(String[] args) throws Exception {
        CCalRelayBox box = new CCalRelayBox(args.length > 0 ? Integer.parseInt(args[0]) : 2101);
        System.out.println("CCal relay box stand-in on port " + box.getPort());
        waitForever();
    }
}
