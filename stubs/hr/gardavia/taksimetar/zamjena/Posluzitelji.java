/*
 * Stand-ins for the two servers, on this machine: the licence server refuses every request with
 * status 403 and a JSON "greska"; the fleet server answers GET /api/uredaj/dogadaji as a
 * server-sent-events stream that sends one "prijava" event. main starts both and prints the
 * system properties that point the app at them.
 */
package hr.gardavia.taksimetar.zamjena;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class Posluzitelji {

    /** Starts the licence stand-in on the port. */
    public static void licenca(int port) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", r -> {
            byte[] b = "{\"greska\":\"Licenca nije odobrena.\"}".getBytes(StandardCharsets.UTF_8);
            r.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            r.sendResponseHeaders(403, b.length);
            try (OutputStream o = r.getResponseBody()) { o.write(b); }
        });
        s.start();
    }

    /** Starts the fleet stand-in on the port. */
    public static void flota(int port) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/api/uredaj/dogadaji", r -> {
            r.getResponseHeaders().set("Content-Type", "text/event-stream");
            r.sendResponseHeaders(200, 0);
            try (OutputStream o = r.getResponseBody()) {
                o.write("event: prijava\ndata: {}\n\n".getBytes(StandardCharsets.UTF_8));
            }
        });
        s.start();
    }

    /** Ports 18081 (licence) and 18082 (fleet), as the pom's test properties name them. */
    public static void main(String[] args) throws Exception {
        licenca(18081);
        flota(18082);
        System.out.println("-Dtaksimetar.licenca=http://127.0.0.1:18081 -Dtaksimetar.posluzitelj=http://127.0.0.1:18082");
    }
}
