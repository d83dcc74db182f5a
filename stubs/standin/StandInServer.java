/*
 * Serves every path from one context on the loopback address and merges query and body fields into
 * one map, a body value replacing a query value of the same name; a pair with no '=' or an empty
 * name is dropped, and a null answer is sent as a 404 with the text "not found".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Shared part of the local stand-in servers (not a server of its own): an HTTP server on the
 * loopback address that hands each request's path and form fields to an answer function and
 * sends its text back; a null answer is a 404.
 */
public final class StandInServer {

    private StandInServer() {
    }

    /** Starts the server on 127.0.0.1; {@code args[0]}, when given, replaces the default port. */
    public static HttpServer start(String name, String[] args, int defaultPort,
            BiFunction<String, Map<String, String>, String> answer) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : defaultPort;
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> reply(exchange, answer));
        server.start();
        System.out.println(name + " stand-in listening on http://127.0.0.1:"
                + server.getAddress().getPort());
        return server;
    }

    private static void reply(HttpExchange exchange,
            BiFunction<String, Map<String, String>, String> answer) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = parseForm((query == null ? "" : query) + "&" + body);
            String path = exchange.getRequestURI().getPath();
            String text = answer.apply(path, form);
            System.out.println(exchange.getRequestMethod() + " " + path + " " + form.keySet()
                    + " -> " + (text == null ? "404" : text.replace('\n', ' ')));
            byte[] bytes = (text == null ? "not found" : text).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(text == null ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> form = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
