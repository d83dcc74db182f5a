/*
 * Talks to the licence server. Each public action method passes its own form fields to post, which
 * adds the machine id and client tag and sends the form over HTTP. post reads the reply as
 * properties and wraps them in a ServerResponse. A licence file in the reply is checked by the
 * verifier and its field is removed if it fails, so getLicense returns only bytes that passed.
 * Every failure is logged to standard error and becomes an unreceived response rather than an
 * exception.
 */
package com.velravik.desktop.license;

import java.io.IOException;
import java.io.StringReader;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Client of the licence server. Each call posts a form to {@code <server>/<action>} with this
 * computer's machine id and the client tag; the server answers with {@code name=value} lines:
 * {@code status}, {@code serverTime}, and per action further fields such as {@code expires},
 * {@code seats}, {@code otherLastSeen}, {@code movesLeft} or a Base64 licence file in
 * {@code license}. No answer (network error, other HTTP status) gives a response that was not
 * received, with status {@code unreachable}.
 */
public final class LicenseClient {

    /**
     * Limits only opening the connection; REQUEST_TIMEOUT bounds the whole exchange.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(15);

    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    private final String serverUrl;

    private final LicenseVerifier verifier;

    private final String machineId;

    private final String clientTag;

    public LicenseClient(String serverUrl, LicenseVerifier verifier, String machineId,
            String clientTag) {
        // Drops one trailing slash because post joins with "/"; for example, ".../license/" and
        // "activate" give ".../license/activate".
        this.serverUrl = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1)
                : serverUrl;
        this.verifier = verifier;
        this.machineId = machineId;
        this.clientTag = clientTag;
    }

    /** The client tag sent with every request: the product line and the program version. */
    public static String fromSecret(String appVersion) {
        // The tag is the fixed prefix followed by the version as given, so version 3.2 gives
        // desktop/3.2; nothing else goes into it.
        return "desktop/" + appVersion;
    }

    public String machineId() {
        return machineId;
    }

    /** Activates a key on this computer; {@code force} moves it here when all seats are taken. */
    public ServerResponse activate(String key, boolean force) {
        // force is sent as the text "true" or "false".
        return post("activate", "key", key, "force", String.valueOf(force));
    }

    /** Revalidates a key that is active here. */
    public ServerResponse renew(String key) {
        return post("renew", "key", key);
    }

    /** Frees this computer's seat of a key. */
    public ServerResponse deactivate(String key) {
        return post("deactivate", "key", key);
    }

    /** Asks for a trial licence for this computer. */
    public ServerResponse requestTrial() {
        // Sends only the machine id and the client tag.
        return post("trial");
    }

    /** Asks for a longer trial, answered by e-mail to {@code email}. */
    public ServerResponse lookup(String email, boolean consent) {
        return post("lookup", "email", email, "consent", String.valueOf(consent));
    }

    /** Asks for the keys bought with {@code email} to be sent there again. */
    public ServerResponse inspect(String email) {
        return post("inspect", "email", email);
    }

    private ServerResponse post(String action, String... nameValues) {
        // The LinkedHashMap keeps machine and client first and the caller's fields in the order
        // given; a repeated name replaces the earlier value in its place.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("machine", machineId);
        form.put("client", clientTag);
        // Reads pairs two at a time; an odd last name without a value is skipped.
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            form.put(nameValues[i], nameValues[i + 1]);
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            // Only values are URL-encoded, as UTF-8; the names are literals of this class.
            body.append(body.length() == 0 ? "" : "&").append(field.getKey()).append('=')
                    .append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
        }
        try {
            // Builds a new client on each call; the system's default proxy selector lets a
            // configured proxy take effect.
            HttpClient http = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT)
                    .proxy(ProxySelector.getDefault()).build();
            // URI.create throws IllegalArgumentException for an invalid server address, and the
            // catch below turns it into an unreceived response.
            HttpResponse<String> reply = http.send(
                    HttpRequest.newBuilder(URI.create(serverUrl + "/" + action))
                            .timeout(REQUEST_TIMEOUT)
                            .header("Content-Type", "application/x-www-form-urlencoded")
                            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                            .build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Any other status counts as no answer. That includes a redirect, which a client built
            // without a redirect policy does not follow.
            if (reply.statusCode() != 200) {
                System.err.println("licence server " + action + ": HTTP " + reply.statusCode());
                return new ServerResponse(null);
            }
            Properties answer = new Properties();
            // Properties parsing takes name=value lines, skips # comments and treats backslashes
            // as escapes.
            answer.load(new StringReader(reply.body()));
            Map<String, String> fields = new HashMap<>();
            // Copies the fields into a mutable HashMap so the licence can be removed below; the
            // response holds this same map, so the removal shows through it.
            answer.stringPropertyNames().forEach(n -> fields.put(n, answer.getProperty(n)));
            ServerResponse response = new ServerResponse(fields);
            // A licence file that does not verify is dropped from the answer.
            if (response.getLicense() != null) {
                try {
                    verifier.verifyLicense(response.getLicense());
                } catch (LicenseException e) {
                    System.err.println("licence server " + action + ": " + e.getMessage());
                    // The answer is still returned with its status and other fields, only without
                    // the licence.
                    fields.remove("license");
                }
            }
            return response;
        } catch (IOException | IllegalArgumentException e) {
            System.err.println("licence server " + action + ": " + e);
            return new ServerResponse(null);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, because catching InterruptedException clears it, so
            // the caller's thread can still see it.
            Thread.currentThread().interrupt();
            return new ServerResponse(null);
        }
    }

    /** One answer of the licence server, or the lack of one. */
    public static class ServerResponse {

        /**
         * Null marks a request that got no answer; every accessor checks for it first.
         */
        private final Map<String, String> fields;

        /** @param fields the answer's fields, null when no answer arrived */
        public ServerResponse(Map<String, String> fields) {
            this.fields = fields;
        }

        public boolean isReceived() {
            return fields != null;
        }

        /** The answer's status; {@code unreachable} when none arrived, empty when it had none. */
        public String getStatus() {
            // A received answer without a status line gives "", which tells a silent answer apart
            // from "unreachable".
            return fields == null ? "unreachable" : fields.getOrDefault("status", "");
        }

        /** A field of the answer, null when missing. */
        public String getField(String name) {
            return fields == null ? null : fields.get(name);
        }

        /** The licence file the answer carries, null when it has none. */
        public byte[] getLicense() {
            String text = getField("license");
            if (text == null || text.isBlank()) {
                return null;
            }
            try {
                // Whitespace around the text is trimmed before decoding; text that is not Base64
                // gives null, like a missing field.
                return Base64.getDecoder().decode(text.trim());
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }
}
