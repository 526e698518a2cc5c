package com.jalrivio.ruskin.stubs.factory;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the factory sign-in web service that data.factory.StartUpFactory posts the factory
 * password to (form field "password"; the service answers a line "true" to accept). This stand-in
 * refuses every password: it answers "false". Start it with
 * {@code java -jar com.jalrivio.ruskin.stubs.factory-1.0.0.jar [port]} (default port 8088, where the
 * data plug-in's preference FACTORY_AUTHENTICATION_URL points).
 */
public class FactorySignIn {

    public static final String PATH = "/factory/authenticate.php";

    private final HttpServer server;

    public FactorySignIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext(PATH, exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] answer = "false\n".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        FactorySignIn signIn = new FactorySignIn(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("Factory sign-in stand-in (refuses every password) at http://localhost:" + signIn.getPort() + PATH);
    }
}
