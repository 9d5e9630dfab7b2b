// Stands in for the alert service (a server that can't be had) that the app reaches at MOBILE_SERVICE_BASE_URI.
package alertservice;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.WKBWriter;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.CodeSource;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The alert service replacement: accounts, sessions, subscriptions, devices and warnings, on the data
 * files in stubs/service/data (warning times are hours relative to the moment the data is loaded).
 */
public class AlertService implements HttpHandler {

    private static final ObjectMapper JSON = new ObjectMapper().enable(JsonParser.Feature.ALLOW_COMMENTS);

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Map<String, String>> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> subscriptions = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    private final Map<String, String> deviceAlerts = new ConcurrentHashMap<>();
    private final List<Warning> warnings = new ArrayList<>();
    private final Set<String> expiredSessions = ConcurrentHashMap.newKeySet();
    private int warningsFailures;
    private int devicesFailures;
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();

    /** A loaded warning: its JSON as sent, its area and its times. */
    private static class Warning {
        final Map<String, Object> json = new LinkedHashMap<>();
        Geometry area;
        long starts, ends;
    }

    private AlertService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
    }

    public static AlertService start(int port) {
        try {
            AlertService service = new AlertService(port);
            service.reset();
            service.server.start();
            return service;
        } catch (Exception e) {
            throw new IllegalStateException("alert service could not start on port " + port, e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        start(port);
        System.out.println("Alert service on http://127.0.0.1:" + port + "/");
    }

    public Map<String, Map<String, String>> accounts() { return accounts; }

    public Map<String, Map<String, String>> devices() { return devices; }

    public Map<String, String> deviceAlerts() { return deviceAlerts; }

    public Map<String, Map<String, String>> subscriptions() { return subscriptions; }

    /** Ends every session, as the service does after a while: Warnings asked with one answer 401. */
    public void expireSessions() {
        expiredSessions.addAll(sessions.keySet());
        sessions.clear();
    }

    /** The next given number of Warnings requests answer 500, as an overloaded service does. */
    public synchronized void failWarnings(int times) { warningsFailures = times; }

    /** The next given number of Devices requests answer 500, as a service that rejects the update does. */
    public synchronized void failDevices(int times) { devicesFailures = times; }

    /** How many requests reached the given path since the last reset. */
    public int requests(String path) { return requests.getOrDefault(path, 0); }

    /** Forgets sessions, subscriptions and devices, and reloads the data files. */
    public synchronized void reset() throws Exception {
        accounts.clear();
        sessions.clear();
        subscriptions.clear();
        devices.clear();
        deviceAlerts.clear();
        warnings.clear();
        expiredSessions.clear();
        warningsFailures = 0;
        devicesFailures = 0;
        requests.clear();
        File dir = dataDir();
        for (Map<String, String> account : JSON.readValue(new File(dir, "accounts.json"),
                new TypeReference<List<Map<String, String>>>() {})) {
            accounts.put(account.get("UserName"), account);
        }
        long now = System.currentTimeMillis();
        for (Map<String, Object> data : JSON.readValue(new File(dir, "warnings.json"),
                new TypeReference<List<Map<String, Object>>>() {})) {
            Warning w = new Warning();
            w.area = new WKTReader().read((String) data.get("area"));
            w.starts = now + (long) (((Number) data.get("starts")).doubleValue() * 3600000);
            w.ends = now + (long) (((Number) data.get("ends")).doubleValue() * 3600000);
            for (String key : new String[]{"aid", "id", "type", "issuer", "phenomena", "message", "segment"}) {
                w.json.put(key, data.get(key));
            }
            w.json.put("area", Base64.getEncoder().encodeToString(new WKBWriter().write(w.area)));
            w.json.put("starts", utc(w.starts));
            w.json.put("ends", utc(w.ends));
            Point centre = w.area.getCentroid();
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("latitude", centre.getY());
            c.put("longitude", centre.getX());
            w.json.put("centre", c);
            if (data.get("tone") != null) {
                w.json.put("audio", tone(((Number) data.get("tone")).doubleValue()));
                w.json.put("hasAudio", true);
            }
            warnings.add(w);
        }
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        requests.merge(path, 1, Integer::sum);
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        boolean post = "POST".equals(ex.getRequestMethod());
        if (post) {
            q.putAll(form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
        }
        String user = sessions.get(cookie(ex));
        int status = 200;
        Map<String, Object> body;
        try {
            switch (path) {
                case "Login":
                case "Users":
                    Map<String, String> account = accounts.get(q.get("UserName"));
                    if (path.equals("Users") && account != null) {
                        status = 402;
                        body = answer(false, 402, null);
                    } else if (path.equals("Login") && (account == null || !account.get("Password").equals(q.get("Password")))) {
                        status = 401;
                        body = answer(false, 401, null);
                    } else {
                        if (account == null) {
                            accounts.put(q.get("UserName"), q);
                        }
                        String session = UUID.randomUUID().toString();
                        sessions.put(session, q.get("UserName"));
                        ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
                        body = answer(true, 200, null);
                    }
                    break;
                case "Subscription":
                    if (user == null) {
                        status = 401;
                        body = answer(false, 401, null);
                    } else if (post) {
                        Map<String, String> sub = new LinkedHashMap<>();
                        for (String key : new String[]{"orderId", "purchaseDate", "expirationDate"}) {
                            sub.put(key, q.get(key));
                        }
                        subscriptions.put(user, sub);
                        body = answer(true, 200, null);
                    } else {
                        Map<String, String> none = new LinkedHashMap<>();
                        none.put("orderId", null);
                        none.put("purchaseDate", null);
                        none.put("expirationDate", null);
                        body = new LinkedHashMap<>();
                        body.put("code", 200);
                        body.put("data", subscriptions.getOrDefault(user, none));
                    }
                    break;
                case "Devices":
                case "stateDevices":
                    if (path.equals("Devices") && user == null) {
                        status = 401;
                        body = answer(false, 401, null);
                    } else if (path.equals("Devices") && devicesFailures > 0) {
                        devicesFailures--;
                        status = 500;
                        body = answer(false, 500, null);
                    } else {
                        Map<String, String> device = devices.computeIfAbsent(q.get("DeviceID"), k -> new ConcurrentHashMap<>());
                        device.putAll(q);
                        if (path.equals("Devices")) {
                            device.put("UserName", user);
                        }
                        body = answer(true, 200, null);
                    }
                    break;
                case "DeviceAlerts":
                case "stateDeviceAlerts":
                    deviceAlerts.put(q.get("DeviceID"), q.get("Alerts"));
                    body = answer(true, 200, null);
                    break;
                case "Warnings":
                case "StateWarnings":
                    if (warningsFailures > 0) {
                        warningsFailures--;
                        status = 500;
                        body = answer(false, 500, null);
                    } else if (expiredSessions.contains(cookie(ex))) {
                        status = 401;
                        body = answer(false, 401, null);
                    } else {
                        body = warnings(q);
                    }
                    break;
                default:
                    status = 404;
                    body = answer(false, 404, null);
            }
        } catch (Exception e) {
            status = 500;
            body = answer(false, 500, null);
        }
        System.out.println("AlertService: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " " + body.get("code"));
        byte[] bytes = JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Warnings by id, by device (did, last), by date (date, aid, range: hours from that date) or current ones by aid. */
    private Map<String, Object> warnings(Map<String, String> q) throws Exception {
        long now = System.currentTimeMillis();
        List<Object> found = new ArrayList<>();
        Set<String> codes = codes(q.get("aid"));
        if (q.containsKey("id")) {
            Set<String> ids = codes(q.get("id"));
            for (Warning w : warnings) {
                if (ids.contains(String.valueOf(w.json.get("id"))) || ids.contains(String.valueOf(w.json.get("aid")))) {
                    found.add(w.json);
                }
            }
        } else if (q.containsKey("did")) {
            Map<String, String> device = devices.get(q.get("did"));
            if (device == null) {
                return answer(false, 404, null);
            }
            Point here = new GeometryFactory().createPoint(new Coordinate(
                    Double.parseDouble(device.get("Longitude")), Double.parseDouble(device.get("Latitude"))));
            double radius = Double.parseDouble(device.getOrDefault("Radius", "0"));
            int last = q.get("last") == null ? 0 : Integer.parseInt(q.get("last"));
            for (Warning w : warnings) {
                if (w.starts <= now && w.ends > now && ((Number) w.json.get("aid")).intValue() > last
                        && (w.area.contains(here) || miles(DistanceOp.nearestPoints(w.area, here)) <= radius)) {
                    found.add(w.json);
                }
            }
        } else if (q.containsKey("date")) {
            Calendar from = Calendar.getInstance();
            from.setTime(new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.ENGLISH).parse(q.get("date")));
            Calendar to = (Calendar) from.clone();
            to.add(Calendar.HOUR, Integer.parseInt(q.get("range").trim()));
            for (Warning w : warnings) {
                if (codes.contains(w.json.get("phenomena")) && w.starts < to.getTimeInMillis() && w.ends > from.getTimeInMillis()) {
                    found.add(w.json);
                }
            }
        } else {
            for (Warning w : warnings) {
                if (codes.contains(w.json.get("phenomena")) && w.starts <= now && w.ends > now) {
                    found.add(w.json);
                }
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("warnings", found);
        return answer(true, 200, data);
    }

    private static double miles(Coordinate[] pair) {
        double lat1 = Math.toRadians(pair[0].y), lat2 = Math.toRadians(pair[1].y);
        double dLat = lat2 - lat1, dLon = Math.toRadians(pair[1].x - pair[0].x);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(a));
    }

    private static Map<String, Object> answer(boolean success, int code, Object data) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", success);
        body.put("code", code);
        body.put("data", data);
        return body;
    }

    private static Set<String> codes(String list) {
        return list == null ? new HashSet<>() : new HashSet<>(Arrays.asList(list.trim().split("[|,]")));
    }

    private static String utc(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /** One second of a sine tone at 8 kHz, as Base64 of G.711 mu-law bytes. */
    private static String tone(double hz) {
        byte[] ulaw = new byte[8000];
        for (int i = 0; i < ulaw.length; i++) {
            int s = (int) (8000 * Math.sin(2 * Math.PI * hz * i / 8000));
            int sign = s < 0 ? 0x80 : 0;
            s = Math.min(Math.abs(s), 32635) + 0x84;
            int exp = 7;
            for (int mask = 0x4000; (s & mask) == 0 && exp > 0; mask >>= 1) {
                exp--;
            }
            ulaw[i] = (byte) ~(sign | (exp << 4) | ((s >> (exp + 3)) & 0x0F));
        }
        return Base64.getEncoder().encodeToString(ulaw);
    }

    private static Map<String, String> form(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static String cookie(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String c : header.split(";")) {
                if (c.trim().startsWith("session=")) {
                    return c.trim().substring(8);
                }
            }
        }
        return "";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** stubs/service/data under the working directory or the class location, or one of their parents. */
    private static File dataDir() throws Exception {
        List<File> starts = new ArrayList<>();
        starts.add(new File("").getAbsoluteFile());
        CodeSource code = AlertService.class.getProtectionDomain().getCodeSource();
        if (code != null && code.getLocation() != null && "file".equals(code.getLocation().getProtocol())) {
            starts.add(new File(code.getLocation().toURI()));
        }
        for (File start : starts) {
            for (File d = start; d != null; d = d.getParentFile()) {
                File data = new File(d, "stubs/service/data");
                if (data.isDirectory()) {
                    return data;
                }
            }
        }
        throw new IOException("stubs/service/data not found from " + starts);
    }
}
