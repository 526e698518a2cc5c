package com.jalrivio.ruskin.stubs.instruments;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Locale;

/**
 * Stand-in for a calibration bath controller and its SPRT thermometer, as the server's
 * TCalSocketCommandHandler reaches them: two TCP ports (bath 8000 and SPRT 8001 for Bath1; the
 * program tries 8002/8003, 8004/8005 and 8006/8007 for Bath2 to Bath4), one command a line.
 * Bath: "t" temperature, "s" set point, "s=X" new set point, "f1".."f4" heater high, cooler,
 * expansion valve, back pressure (0 or 1; "fN=V" sets), "sa"/"sa=N" sampling rate, "po" heater
 * duty cycle. SPRT: "tem" temperature. The bath moves towards its set point at 0.1 degree a second
 * and the SPRT reads the bath a hundredth of a degree low. Start it with
 * {@code java -cp com.jalrivio.ruskin.stubs.instruments-1.0.0.jar com.jalrivio.ruskin.stubs.instruments.TCalBath [bathPort [sprtPort]]};
 * the program finds it at the data plug-in's preference TCAL_BATH_HOST (default this machine).
 */
public class TCalBath {

    static final double RATE = 0.1;

    private double setPoint = 20.0;
    private double temperature = 20.0;
    private long since = System.currentTimeMillis();
    private final int[] flags = new int[5];
    private int samplingRate = 1;

    private final StandInServer bath;
    private final StandInServer sprt;

    public TCalBath(int bathPort, int sprtPort) throws IOException {
        bath = new StandInServer(bathPort, "TCal bath") {
            @Override
            void serve(InputStream in, OutputStream out) throws IOException {
                serveBath(in, out);
            }
        };
        sprt = new StandInServer(sprtPort, "TCal SPRT") {
            @Override
            void serve(InputStream in, OutputStream out) throws IOException {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                PrintStream writer = new PrintStream(out, true);
                for (String line; (line = reader.readLine()) != null;) {
                    if (line.trim().equals("tem")) {
                        writer.print(String.format(Locale.ROOT, "1: %.5fC\r\n", temperature() - 0.01));
                    }
                }
            }
        };
    }

    /** The bath temperature now, moved towards the set point since the last look */
    synchronized double temperature() {
        long now = System.currentTimeMillis();
        double step = RATE * (now - since) / 1000.0;
        since = now;
        temperature = Math.abs(setPoint - temperature) <= step ? setPoint : temperature + Math.signum(setPoint - temperature) * step;
        return temperature;
    }

    private void serveBath(InputStream in, OutputStream out) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        PrintStream writer = new PrintStream(out, true);
        for (String line; (line = reader.readLine()) != null;) {
            String answer = answer(line.trim());
            if (answer != null) {
                writer.print(answer + "\r\n");
            }
        }
    }

    /** The answer to one bath command; null for commands that set something or are unknown */
    synchronized String answer(String command) {
        if (command.equals("t")) {
            return String.format(Locale.ROOT, "t: %.4f C", temperature());
        }
        if (command.equals("s")) {
            return String.format(Locale.ROOT, "s: %.3f C", setPoint);
        }
        if (command.startsWith("s=")) {
            temperature();
            setPoint = Double.parseDouble(command.substring(2));
        } else if (command.matches("f[1-4]")) {
            return command + ": " + flags[command.charAt(1) - '0'];
        } else if (command.matches("f[1-4]=[01]")) {
            flags[command.charAt(1) - '0'] = command.charAt(3) - '0';
        } else if (command.equals("sa")) {
            return "sa: " + samplingRate;
        } else if (command.startsWith("sa=")) {
            samplingRate = Integer.parseInt(command.substring(3));
        } else if (command.equals("po")) {
            double error = setPoint - temperature();
            return "po: " + (int) Math.max(0, Math.min(100, 50 + 50 * error));
        }
        return null;
    }

    public int getBathPort() {
        return bath.getPort();
    }

    public int getSprtPort() {
        return sprt.getPort();
    }

    public void stop() throws IOException {
        bath.stop();
        sprt.stop();
    }

    public static void main(String[] args) throws Exception {
        TCalBath stand = new TCalBath(args.length > 0 ? Integer.parseInt(args[0]) : 8000, args.length > 1 ? Integer.parseInt(args[1]) : 8001);
        System.out.println("TCal bath stand-in: bath on port " + stand.getBathPort() + ", SPRT on port " + stand.getSprtPort());
        StandInServer.waitForever();
    }
}
