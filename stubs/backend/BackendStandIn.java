/*
 * Stand-in for the app's backend (backend.example, api.example, rides-backend.example), which
 * can't be had here. One HTTPS server on 127.0.0.1:443, started in-process by the tests, answers
 * the paths that the app calls from the users, places and drivers in stubs/backend-data.txt, and
 * driver.php for the drivers' side. The test JVM reaches it through stubs/hosts and trusts its
 * certificate through stubs/backend.p12 (see pom.xml).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reloads the users, places, drivers and fare settings from the data file on each start, then
 * answers each request through one synchronized method that keeps trips under ProcessIds counted
 * up from 1000, picks the nearest free driver by great-circle distance, and frees that driver when
 * the trip is cancelled or ended.
 */
public class BackendStandIn {

    /** A trip request: its driver (or none), the driver's answer and the trip's state. */
    public static class Trip {
        public String from, to, userId, notes, capacity, price, driverResponse, tripStatus;
        public double lat, lon;
        public String[] driver;
    }

    private static final String DATA = "stubs/backend-data.txt";
    private static HttpsServer server;

    private static String key;
    private static double baseFare, perKm, speed;
    private static final List<String[]> users = new ArrayList<>();
    private static final List<String[]> places = new ArrayList<>();
    private static final List<String[]> drivers = new ArrayList<>();
    private static final List<String[]> busy = new ArrayList<>();
    private static final Map<String, Trip> trips = new HashMap<>();
    private static final Map<String, String> ratings = new HashMap<>();
    private static int lastProcessId = 1000;

    /** Starts the server once, and each time reloads the data file and forgets every trip. */
    public static synchronized void start() throws Exception {
        users.clear();
        places.clear();
        drivers.clear();
        busy.clear();
        trips.clear();
        ratings.clear();
        for (String line : Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (line.startsWith("#") || f.length < 2) continue;
            switch (f[0]) {
                case "key": key = f[1]; break;
                case "fare":
                    baseFare = Double.parseDouble(f[1]);
                    perKm = Double.parseDouble(f[2]);
                    speed = Double.parseDouble(f[3]);
                    break;
                case "user": users.add(f); break;
                case "place": places.add(f); break;
                case "driver": drivers.add(f); break;
            }
        }
        if (server != null) return;
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/backend.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", BackendStandIn::handle);
        server.start();
    }

    public static synchronized Trip trip(String processId) {
        return trips.get(processId);
    }

    /** The rating posted for a ProcessId, whatever ProcessId the app sent. */
    public static synchronized String rating(String processId) {
        return ratings.get(processId);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body;
        int status = 200;
        try {
            Map<String, String> p = params(exchange.getRequestURI().getRawQuery());
            p.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String path = exchange.getRequestURI().getPath().replaceFirst("^/movesapublishing/", "/");
            body = answer(path.substring(1), p);
        } catch (Exception e) {
            status = 404;
            body = e.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String type = body.startsWith("<html>") ? "text/html" : "text/plain";
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static synchronized String answer(String path, Map<String, String> p) throws Exception {
        Trip trip = trips.get(p.getOrDefault("ProcessId", ""));
        switch (path) {
            case "loginfunctions.php": {
                JSONArray found = new JSONArray();
                for (String[] u : users) {
                    if (u[3].equals(p.get("username")) && u[4].equals(p.get("password"))) {
                        found.put(new JSONObject().put("Name", u[2]).put("Id", Integer.parseInt(u[1])));
                    }
                }
                return found.toString();
            }
            case "getPlaces.php": {
                JSONArray list = new JSONArray();
                for (String[] place : places) list.put(new JSONObject().put("Place", place[1]));
                return list.toString();
            }
            case "GoogleMapApi.php":
                return nearest(places, 2, num(p, "latt"), num(p, "long"))[1];
            case "webmap60down.php":
                return "<html><body><p>Mapa: " + num(p, "lat") + ", " + num(p, "lot") + "</p></body></html>";
            case "gettripdetails.php":
                return tripDetails(num(p, "latt"), num(p, "long"), p.get("Place")).toString();
            case "MOSeviceClientVersion2.php":
                return request(p);
            case "CheckRequestStatusDriverResponse.php":
                return new JSONObject().put("DriverResponse", trip == null ? "" : trip.driverResponse).toString();
            case "checkactivityactivecompletestatus.php":
                return new JSONObject().put("TripStatus", trip == null ? "" : trip.tripStatus).toString();
            case "getdriverdetails.php": {
                if (trip == null || trip.driver == null) return "{}";
                String[] d = trip.driver;
                return new JSONObject().put("Name", d[1]).put("LastName", d[2]).put("MovilNumber", d[3])
                        .put("cellnumero", d[4]).toString();
            }
            case "cancelrequest.php":
                return end(trip, "CancelByUser");
            case "savetriprate.php":
                ratings.put(p.getOrDefault("ProcessId", ""), p.get("start"));
                return "OK";
            case "driver.php": {
                String state = p.get("TripStatus");
                if (trip == null || trip.driver == null) return "No trip";
                if (state.equals("InRoute")) {
                    trip.tripStatus = state;
                    return "OK";
                }
                return end(trip, state);
            }
        }
        throw new IOException("no page " + path);
    }

    /** Price and times from the great circle distance, the fare and the nearest free driver. */
    private static JSONObject tripDetails(double lat, double lon, String placeName) throws JSONException {
        JSONObject details = new JSONObject().put("Price", "");
        for (String[] place : places) {
            if (!place[1].equals(placeName)) continue;
            double km = km(lat, lon, Double.parseDouble(place[2]), Double.parseDouble(place[3]));
            String[] driver = nearest(free(null), 6, lat, lon);
            long pickUp = driver == null ? 0 : minutes(km(lat, lon, Double.parseDouble(driver[6]), Double.parseDouble(driver[7])));
            details.put("Price", String.valueOf(Math.round(baseFare + perKm * km)))
                    .put("TimeToUserLocation", String.valueOf(pickUp))
                    .put("TimeToDestination", String.valueOf(minutes(km)))
                    .put("DistanceToDestination", String.format(java.util.Locale.ROOT, "%.1f", km));
        }
        return details;
    }

    /** A new trip with the nearest free driver of the asked capacity, or none. */
    private static String request(Map<String, String> p) {
        if (!validToken(p.get("token"))) return "Invalid token";
        Trip trip = new Trip();
        trip.from = p.get("param1");
        trip.to = p.get("param2");
        trip.userId = p.get("param3");
        trip.notes = p.get("param4");
        trip.lat = num(p, "param5");
        trip.lon = num(p, "param6");
        trip.capacity = p.get("param7");
        trip.price = p.get("price");
        trip.driver = nearest(free(trip.capacity), 6, trip.lat, trip.lon);
        if (trip.driver != null) busy.add(trip.driver);
        trip.driverResponse = trip.driver != null ? "accepted" : "FailNoDriverAvailableAfterAllAtents";
        trip.tripStatus = trip.driver != null ? "Assigned" : "NoDriver";
        String processId = String.valueOf(++lastProcessId);
        trips.put(processId, trip);
        return processId;
    }

    /** Ends a trip as cancelled or completed and frees its driver. */
    private static String end(Trip trip, String state) {
        if (trip == null) return "No trip";
        trip.tripStatus = state;
        if (state.startsWith("Cancel")) trip.driverResponse = state;
        busy.remove(trip.driver);
        return "OK";
    }

    /** A token is valid where it decrypts, with the app's scheme and key, to a timestamp. */
    private static boolean validToken(String token) {
        try {
            String[] parts = token.replace("[marcos]", "\n").replace("*ma_r", " ").split(":");
            String k = (key + "0000000000000000").substring(0, 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k.getBytes(StandardCharsets.ISO_8859_1), "AES"),
                    new IvParameterSpec(Base64.getMimeDecoder().decode(parts[1])));
            String plain = new String(cipher.doFinal(Base64.getMimeDecoder().decode(parts[0])), StandardCharsets.UTF_8);
            return plain.matches("\\d{4}_\\d{2}_\\d{2}_\\d{6}.*");
        } catch (Exception e) {
            return false;
        }
    }

    private static List<String[]> free(String capacity) {
        List<String[]> free = new ArrayList<>();
        for (String[] d : drivers) {
            if (!busy.contains(d) && (capacity == null || d[5].equals(capacity))) free.add(d);
        }
        return free;
    }

    /** The record nearest to the point, its latitude at field at and longitude after it. */
    private static String[] nearest(List<String[]> records, int at, double lat, double lon) {
        String[] best = null;
        double bestKm = Double.MAX_VALUE;
        for (String[] r : records) {
            double km = km(lat, lon, Double.parseDouble(r[at]), Double.parseDouble(r[at + 1]));
            if (km < bestKm) {
                bestKm = km;
                best = r;
            }
        }
        return best;
    }

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static long minutes(double km) {
        return Math.round(km / speed * 60);
    }

    private static double num(Map<String, String> p, String name) {
        return Double.parseDouble(p.get(name));
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> p = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return p;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }
}
