// Stand-in for the price server (not reachable from here): a small loopback HTTP server over a data
// folder. The app reaches it through the JVM's http.proxyHost/http.proxyPort, its URLs unchanged.
//   .../mobile_app_xml/    -> app.xml          .../get_pricelist_xml/ -> pricelist.xml
//   .../get_news_xml/      -> news.xml         .../gcm_monitor/       -> records reg_id/old_id, 200
// Any other path answers the file at that path under the data folder (the photos, e.g. /media/101_1.jpg,
// and their previews, /preview/media/101_1.jpg); 404 when there is none.
package ru.pribeto.coinsprice.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PriceServer {
    private final HttpServer server;
    private volatile File dataDir;
    /** Every request URI as the server saw it (path and query), in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The query parameters of each gcm_monitor/ call (reg_id, old_id). */
    public final List<Map<String, String>> registrations = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public PriceServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void setDataDir(File dataDir) {
        this.dataDir = dataDir;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Points the JVM's HTTP proxy at this server. */
    public PriceServer useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        return this;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + (query != null ? "?" + query : ""));
        byte[] body = null;
        if (path.endsWith("gcm_monitor/")) {
            registrations.add(parseQuery(query));
            body = new byte[0];
        } else {
            String name = path.endsWith("mobile_app_xml/") ? "app.xml"
                    : path.endsWith("get_pricelist_xml/") ? "pricelist.xml"
                    : path.endsWith("get_news_xml/") ? "news.xml" : null;
            File file = new File(dataDir, name != null ? name : path);
            if (file.isFile()) body = Files.readAllBytes(file.toPath());
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            String type = path.endsWith("/") ? "text/xml; charset=utf-8" : URLConnection.guessContentTypeFromName(path);
            if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }
}
