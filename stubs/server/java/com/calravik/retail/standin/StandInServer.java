// Stand-in for the library's HTTP back end ({base} = .../v2/client), which can't be had here: a
// small server on 127.0.0.1 that checks the Basic-auth token, keeps the events it receives, answers
// POST {base}/storeEventsAndLoadNotifications with the campaigns of a data file near the posted
// location (as a FlatBuffers reply) and POST {base}/storeEvents with {"success":true}.
package com.calravik.retail.standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The data file is a JSON list of campaigns, read again on every data update:
 * <pre>
 * [ {"id": "dam-square", "message": "Welcome to Dam Square", "data": "https://example.com/dam",
 *    "latitude": 52.3731, "longitude": 4.8926, "radius": 150} ]
 * </pre>
 * id, latitude and longitude are required. Optional: message, data, radius (metres), geofenceId
 * (default the id), regionLabel, beaconUuid, beaconMajor, beaconMinor, triggerOnExit,
 * ignoreAppCooldown, dwellingMinutes, handlerType ("default", "landingPage", "applink",
 * "geotrigger", "contextualPage" or its number), experimentId, experimentMessageId,
 * startTimestamp, endTimestamp (epoch ms), timespans ([{"start": ms, "end": ms}]) and
 * cooldownSeconds (a cooldown group for the campaign). A data update gets the campaigns whose
 * centre lies within 5 km of its location.
 */
public final class StandInServer {
    private static final Gson GSON = new Gson();

    public static final String BASE_PATH = "/v2/client";

    private final Path dataFile;
    private final int port;
    private final String token;
    private final List<Map<String, Object>> events = new ArrayList<>();
    private final Set<Object> eventIds = new LinkedHashSet<>();
    private final List<Integer> batchSizes = new ArrayList<>();
    private volatile Object segmentationProperties;
    private HttpServer server;
    private PrintStream log;

    /**
     * port 0 takes a free port; token is the public token the library sends as its password.
     */
    public StandInServer(Path dataFile, int port, String token) {
        this.dataFile = dataFile;
        this.port = port;
        this.token = token;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext(BASE_PATH + "/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * "http://127.0.0.1:port/v2/client", the base URL to configure in the library.
     */
    public synchronized String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
    }

    /**
     * The events received so far through either endpoint, in order, each as its JSON object
     * (localId, eventType, secondsAgo, extra); an event sent again with the same localId is kept
     * once.
     */
    public List<Map<String, Object>> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /**
     * How many events each request carried, in order.
     */
    public List<Integer> getBatchSizes() {
        synchronized (events) {
            return new ArrayList<>(batchSizes);
        }
    }

    /**
     * The segmentationProperties of the last data update (null when it had none).
     */
    public Object getSegmentationProperties() {
        return segmentationProperties;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String endpoint = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
            boolean dataUpdate = endpoint.equals("/storeEventsAndLoadNotifications");
            if (log != null) {
                log.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            }
            if (!dataUpdate && !endpoint.equals("/storeEvents")) {
                fail(exchange, 404, "NotFound", "No such endpoint: " + endpoint);
                return;
            }
            if (!exchange.getRequestMethod().equals("POST")) {
                fail(exchange, 405, "MethodNotAllowed", "Use POST");
                return;
            }
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                fail(exchange, 401, "InvalidToken", "Missing or wrong public token");
                return;
            }

            Map<?, ?> request;
            try {
                request = (Map<?, ?>) Objects.requireNonNull(GSON.fromJson(new String(body, StandardCharsets.UTF_8), Object.class));
            } catch (RuntimeException e) {
                fail(exchange, 400, "BadRequest", "Body is not a JSON object: " + e.getMessage());
                return;
            }
            keepEvents(request.get("events"));

            if (dataUpdate) {
                segmentationProperties = request.get("segmentationProperties");
                byte[] reply;
                try {
                    reply = dataUpdate(request);
                } catch (IOException | RuntimeException e) {
                    fail(exchange, 500, "ServerError", "Cannot build the reply from " + dataFile + ": " + e);
                    return;
                }
                respond(exchange, 200, "application/octet-stream", reply);
            } else {
                respond(exchange, 200, "application/json", "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private byte[] dataUpdate(Map<?, ?> request) throws IOException {
        double[] location = null;
        if (request.get("location") instanceof Map) {
            Map<?, ?> l = (Map<?, ?>) request.get("location");
            location = new double[]{((Number) l.get("latitude")).doubleValue(), ((Number) l.get("longitude")).doubleValue()};
        }
        List<String> loadedTiles = new ArrayList<>();
        if (request.get("loadedTiles") instanceof List) {
            for (Object tile : (List<?>) request.get("loadedTiles")) {
                loadedTiles.add(String.valueOf(((Map<?, ?>) tile).get("id")));
            }
        }
        Object campaigns = GSON.fromJson(Files.readString(dataFile, StandardCharsets.UTF_8), Object.class);
        if (!(campaigns instanceof List)) {
            throw new IllegalArgumentException("the data file must hold a JSON list of campaigns");
        }
        long version = Files.getLastModifiedTime(dataFile).toMillis();
        return CampaignReply.build((List<?>) campaigns, location, loadedTiles, version);
    }

    @SuppressWarnings("unchecked")
    private void keepEvents(Object list) {
        if (!(list instanceof List)) {
            return;
        }
        synchronized (events) {
            batchSizes.add(((List<?>) list).size());
            for (Object event : (List<?>) list) {
                if (event instanceof Map) {
                    Object localId = ((Map<?, ?>) event).get("localId");
                    if (localId == null || eventIds.add(localId)) {
                        events.add((Map<String, Object>) event);
                        if (log != null) {
                            log.println("  event " + ((Map<?, ?>) event).get("eventType"));
                        }
                    }
                }
            }
        }
    }

    // Basic auth with the token as the password; the user name is not checked.
    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        int colon = credentials.indexOf(':');
        return colon >= 0 && credentials.substring(colon + 1).equals(token);
    }

    // The client reads X-Plot-ErrorCode and X-Plot-ErrorMessage. No WWW-Authenticate header: the
    // JDK's HttpURLConnection cannot answer a challenge in streaming mode and would throw.
    private static void fail(HttpExchange exchange, int status, String code, String message) throws IOException {
        exchange.getResponseHeaders().set("X-Plot-ErrorCode", code);
        exchange.getResponseHeaders().set("X-Plot-ErrorMessage", message.replaceAll("[\\r\\n]+", " "));
        respond(exchange, status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // A length of 0 would mean chunked, -1 no body.
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Runs alone until the process ends: StandInServer data-file port token.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: StandInServer <campaign data file> <port, 0 = free> <public token>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(Paths.get(args[0]), Integer.parseInt(args[1]), args[2]);
        server.log = System.out;
        server.start();
        System.out.println("Stand-in back end at " + server.getBaseUrl());
    }
}
