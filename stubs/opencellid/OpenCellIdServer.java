// Stand-in for the OpenCellID web service (www.opencellid.org), which can't be reached here: a
// small HTTPS server on the JDK's HTTP server for the two calls CellIdLookup makes. /measure/add
// stores the measurement it is given; /cell/get answers the mean position of the measurements stored
// for a cell. Runs and tests point www.opencellid.org at this machine through -Djdk.net.hosts.file;
// its certificate is the JVM's default key store (-Djavax.net.ssl.keyStore).
package opencellid;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

public class OpenCellIdServer {

    private static final String[] CELL = {"mcc", "mnc", "lac", "cellid"};

    private final HttpsServer server;
    private final List<Map<String, String>> measurements = new CopyOnWriteArrayList<>();

    public OpenCellIdServer(int port) throws IOException, NoSuchAlgorithmException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/measure/add", exchange -> answer(exchange, add(query(exchange))));
        server.createContext("/cell/get", exchange -> answer(exchange, get(query(exchange))));
        server.start();
    }

    public List<Map<String, String>> getMeasurements() {
        return measurements;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The real OpenCellID API also takes an API key; this add ignores any key and checks only that
     * lat, lon and the four cell fields parse as numbers.
     */
    private String add(Map<String, String> measurement) {
        for (String field : new String[]{"lat", "lon", "mcc", "mnc", "lac", "cellid"}) {
            try {
                Double.parseDouble(measurement.get(field));
            } catch (NullPointerException | NumberFormatException e) {
                return "Err: missing or bad " + field;
            }
        }
        measurements.add(measurement);
        return "OK";
    }

    /**
     * Positions come only from measurements added to this server since it started, averaged,
     * whereas the real service answers from its shared database.
     */
    private String get(Map<String, String> cell) {
        double latitude = 0;
        double longitude = 0;
        int samples = 0;
        for (Map<String, String> measurement : measurements) {
            boolean same = true;
            for (String field : CELL) {
                same &= measurement.get(field).equals(cell.get(field));
            }
            if (same) {
                latitude += Double.parseDouble(measurement.get("lat"));
                longitude += Double.parseDouble(measurement.get("lon"));
                samples++;
            }
        }
        if (samples == 0) {
            return "Err: cell not found";
        }
        return "lat=" + latitude / samples + ",lon=" + longitude / samples + ",mcc=" + cell.get("mcc")
                + ",mnc=" + cell.get("mnc") + ",lac=" + cell.get("lac") + ",cellid=" + cell.get("cellid")
                + ",samples=" + samples;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> parameters = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                parameters.put(nameAndValue[0], nameAndValue.length > 1
                        ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return parameters;
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException, NoSuchAlgorithmException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        new OpenCellIdServer(port);
        System.out.println("OpenCellID stand-in listening on 127.0.0.1:" + port);
    }
}
