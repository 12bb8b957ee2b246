// Stand-in for the geocoder's search API (NominatimGeocoder), for runs on this machine: an HTTP
// server on 127.0.0.1 that answers GET /search?q=…&format=json&limit=n with a JSON array of
// {"display_name", "lat", "lon"} (coordinates as strings, like the real service), found by matching
// every word of q against the names in places.tsv beside this file; [] when nothing matches, 400
// without q. Start: java stubs/GeocoderStub.java [port], default 8089.

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class GeocoderStub {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path list = Path.of(System.getProperty("places", "stubs/places.tsv"));
        List<String[]> places = Files.readAllLines(list, StandardCharsets.UTF_8).stream()
            .filter(l -> !l.isBlank()).map(l -> l.split("\t")).collect(Collectors.toList());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/search", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String q = query.getOrDefault("q", "").trim().toLowerCase(Locale.GERMAN);
            int status = q.isEmpty() ? 400 : 200;
            String body;
            if (!q.isEmpty()) {
                int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
                body = places.stream()
                    .filter(p -> List.of(q.split("\\s+")).stream().allMatch(p[0].toLowerCase(Locale.GERMAN)::contains))
                    .limit(limit)
                    .map(p -> String.format("{\"display_name\":\"%s\",\"lat\":\"%s\",\"lon\":\"%s\"}", p[0], p[1], p[2]))
                    .collect(Collectors.joining(",", "[", "]"));
            } else {
                body = "{\"error\":\"missing q\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Geocoder stand-in on http://127.0.0.1:" + port + "/search (" + places.size() + " places)");
    }
}
