package com.jalrivio.ruskin.stubs.instruments;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Part of the instrument stand-ins: one listening TCP port that serves each client that connects on
 * a thread of its own, until stop.
 */
abstract class StandInServer {

    private final ServerSocket listener;

    StandInServer(int port, String name) throws IOException {
        listener = new ServerSocket(port);
        Thread accept = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket client = listener.accept();
                    Thread serve = new Thread(() -> {
                        try (Socket c = client) {
                            serve(c.getInputStream(), c.getOutputStream());
                        } catch (IOException e) {
                            // the client went away
                        }
                    }, name + " client");
                    serve.setDaemon(true);
                    serve.start();
                } catch (IOException e) {
                    // closed by stop
                }
            }
        }, name);
        accept.setDaemon(true);
        accept.start();
    }

    /** Answers one client until it closes the connection */
    abstract void serve(InputStream in, OutputStream out) throws IOException;

    public int getPort() {
        return listener.getLocalPort();
    }

    public void stop() throws IOException {
        listener.close();
    }

    /** Keeps a stand-in started from its main class running */
    static void waitForever() throws InterruptedException {
        Thread.currentThread().join();
    }
}
