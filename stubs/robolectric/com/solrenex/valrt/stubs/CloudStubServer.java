// Stands in for the cloud SMS service (SmsSender's POST) and the voice access-token service (AlertProgressActivity's GET), which cannot be reached here.
package com.solrenex.valrt.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A small HTTP server on 127.0.0.1. POST /CloudApp/rest/app/notification/message takes the SMS
 * form (numberOfSmsReceverOrEmergencyNumberList: comma-separated numbers, messageBodyContent,
 * serial_no, macId) and delivers the message to each number, one line "number<TAB>message" each,
 * into the delivery file (or standard output); a form without numbers or body gets HTTP 400.
 * GET /accessToken issues a new random access token. While refusing, both answer HTTP 503.
 * Usage: java CloudStubServer.java [port] [delivery file], then run the app with
 * -Dvalrt.sms.url=http://127.0.0.1:PORT/CloudApp/rest/app/notification/message
 * -Dvalrt.token.url=http://127.0.0.1:PORT/accessToken
 */
public class CloudStubServer {
    public static final String SMS_PATH = "/CloudApp/rest/app/notification/message";
    public static final String TOKEN_PATH = "/accessToken";

    private final HttpServer server;
    private final Path deliveryFile;
    private final List<String> delivered = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private volatile boolean refusing;

    public static void main(String[] args) throws IOException {
        CloudStubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                args.length > 1 ? Paths.get(args[1]) : null);
        System.out.println("-Dvalrt.sms.url=" + stub.smsUrl() + " -Dvalrt.token.url=" + stub.tokenUrl());
    }

    /** Starts the server on 127.0.0.1 at the port (0: any free port). */
    public static CloudStubServer start(int port, Path deliveryFile) throws IOException {
        return new CloudStubServer(port, deliveryFile);
    }

    private CloudStubServer(int port, Path deliveryFile) throws IOException {
        this.deliveryFile = deliveryFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(SMS_PATH, this::sms);
        server.createContext(TOKEN_PATH, this::token);
        server.start();
    }

    public String smsUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + SMS_PATH;
    }

    public String tokenUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + TOKEN_PATH;
    }

    /** The messages delivered so far, "number<TAB>message" each. */
    public synchronized List<String> delivered() {
        return new ArrayList<>(delivered);
    }

    /** While true, every request is refused with HTTP 503. */
    public void setRefusing(boolean refusing) {
        this.refusing = refusing;
    }

    public void stop() {
        server.stop(0);
    }

    private void sms(HttpExchange exchange) throws IOException {
        if (refusing || !"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, refusing ? 503 : 405, "refused");
            return;
        }
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        List<String> numbers = new ArrayList<>();
        for (String number : form.getOrDefault("numberOfSmsReceverOrEmergencyNumberList", "").split(",")) {
            if (!number.trim().isEmpty()) {
                numbers.add(number.trim());
            }
        }
        String message = form.getOrDefault("messageBodyContent", "").trim().replace('\n', ' ');
        if (numbers.isEmpty() || message.isEmpty()) {
            reply(exchange, 400, "numberOfSmsReceverOrEmergencyNumberList and messageBodyContent are required");
            return;
        }
        StringBuilder lines = new StringBuilder();
        synchronized (this) {
            for (String number : numbers) {
                delivered.add(number + "\t" + message);
                lines.append(number).append('\t').append(message).append('\n');
            }
            if (deliveryFile != null) {
                Files.writeString(deliveryFile, lines, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } else {
                System.out.print(lines);
                System.out.flush();
            }
        }
        reply(exchange, 200, "sent to " + numbers.size() + " number(s)");
    }

    private void token(HttpExchange exchange) throws IOException {
        if (refusing || !"GET".equals(exchange.getRequestMethod())) {
            reply(exchange, refusing ? 503 : 405, "refused");
            return;
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        reply(exchange, 200, token.toString());
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
