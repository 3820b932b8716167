/*
 * Stand-in for the unified authentication centre's identity server (not reachable here): a small
 * OAuth2 / OpenID Connect server on 127.0.0.1 with a port of its own, for tests and the example.
 *   GET  /authorize  redirects to the request's redirect_uri with a fresh code and its state
 *   POST /token      exchanges a code it issued, checking client, redirect_uri and the PKCE verifier
 *                    (code_challenge_method S256 or SHA256, both SHA-256; or plain)
 *   GET  /logout     the end-session endpoint: redirects to its "service" or "post_logout_redirect_uri"
 *   GET  /.well-known/openid-configuration  the discovery document for the three
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class IdentityServer implements AutoCloseable {
    public static final long EXPIRES_IN = 3600;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Map<String, String>> grants = new ConcurrentHashMap<>();

    private IdentityServer(HttpServer server) {
        this.server = server;
        server.createContext("/authorize", this::authorize);
        server.createContext("/token", this::token);
        server.createContext("/logout", this::logout);
        server.createContext("/.well-known/openid-configuration", this::discovery);
        server.start();
    }

    /** Starts a server on 127.0.0.1 with a free port. */
    public static IdentityServer start() throws IOException {
        return new IdentityServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The issuer named in ID tokens and the discovery document (an identifier, never fetched). */
    public String issuer() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** What a browser does with a link to this server: one GET, and the redirect it answers. */
    public static String locationOf(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(false);
        try {
            if (conn.getResponseCode() / 100 != 3) {
                throw new IOException("no redirect from " + url + ": HTTP " + conn.getResponseCode());
            }
            return conn.getHeaderField("Location");
        } finally {
            conn.disconnect();
        }
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String redirectUri = query.get("redirect_uri");
        if (redirectUri == null || query.get("client_id") == null) {
            send(exchange, 400, "text/plain", "redirect_uri and client_id are required");
            return;
        }
        if (!"code".equals(query.get("response_type"))) {
            redirect(exchange, redirectUri, "error=unsupported_response_type", query.get("state"));
            return;
        }
        String code = randomToken();
        grants.put(code, query);
        redirect(exchange, redirectUri, "code=" + code, query.get("state"));
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        Map<String, String> grant = form.get("code") == null ? null : grants.remove(form.get("code"));
        String error = null;
        if (!"authorization_code".equals(form.get("grant_type"))) {
            error = "unsupported_grant_type";
        } else if (grant == null
                || !grant.get("client_id").equals(form.get("client_id"))
                || !grant.get("redirect_uri").equals(form.get("redirect_uri"))
                || !verifierMatches(grant, form.get("code_verifier"))) {
            error = "invalid_grant";
        }
        if (error != null) {
            send(exchange, 400, "application/json", "{\"error\":\"" + error + "\"}");
            return;
        }
        String accessToken = randomToken();
        StringBuilder body = new StringBuilder("{\"access_token\":\"").append(accessToken)
                .append("\",\"token_type\":\"Bearer\",\"expires_in\":").append(EXPIRES_IN);
        String scope = grant.get("scope");
        if (scope != null && (" " + scope + " ").contains(" openid ")) {
            body.append(",\"id_token\":\"").append(idToken(grant)).append('"');
        }
        send(exchange, 200, "application/json", body.append('}').toString());
    }

    private void logout(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String target = query.containsKey("service") ? query.get("service") : query.get("post_logout_redirect_uri");
        if (target == null) {
            send(exchange, 200, "text/plain", "signed out");
        } else {
            redirect(exchange, target, null, query.get("state"));
        }
    }

    private void discovery(HttpExchange exchange) throws IOException {
        // The discovery document names a jwks_uri, as OpenID Connect discovery requires, but this
        // stub registers no /jwks context, so HttpServer answers a fetch of it with 404. Its ID
        // tokens are unsigned ("alg":"none"), unlike a provider that signs them and publishes its
        // keys at that address.
        send(exchange, 200, "application/json", "{\"issuer\":\"" + issuer() + "\","
                + "\"authorization_endpoint\":\"" + url("/authorize") + "\","
                + "\"token_endpoint\":\"" + url("/token") + "\","
                + "\"end_session_endpoint\":\"" + url("/logout") + "\","
                + "\"jwks_uri\":\"" + url("/jwks") + "\","
                + "\"response_types_supported\":[\"code\"],"
                + "\"subject_types_supported\":[\"public\"],"
                + "\"id_token_signing_alg_values_supported\":[\"none\"],"
                + "\"code_challenge_methods_supported\":[\"S256\",\"SHA256\",\"plain\"]}");
    }

    private static boolean verifierMatches(Map<String, String> grant, String verifier) {
        String challenge = grant.get("code_challenge");
        if (challenge == null) {
            return verifier == null;
        }
        if (verifier == null) {
            return false;
        }
        String method = grant.get("code_challenge_method");
        if (method == null || method.equals("plain")) {
            return challenge.equals(verifier);
        }
        if (!method.equals("S256") && !method.equals("SHA256")) {
            return false;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return challenge.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An unsigned OpenID Connect ID token for the grant's client and nonce. */
    private String idToken(Map<String, String> grant) {
        long now = System.currentTimeMillis() / 1000;
        String claims = "{\"iss\":\"" + issuer() + "\",\"sub\":\"user-" + grant.get("client_id")
                + "\",\"aud\":\"" + grant.get("client_id") + "\",\"iat\":" + now + ",\"exp\":" + (now + EXPIRES_IN)
                + (grant.get("nonce") == null ? "" : ",\"nonce\":\"" + grant.get("nonce") + "\"") + "}";
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    private String randomToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void redirect(HttpExchange exchange, String target, String params, String state) throws IOException {
        StringBuilder location = new StringBuilder(target);
        String sep = URI.create(target).getRawQuery() == null ? "?" : "&";
        if (params != null) {
            location.append(sep).append(params);
            sep = "&";
        }
        if (state != null) {
            location.append(sep).append("state=").append(URLEncoder.encode(state, "UTF-8"));
        }
        exchange.getResponseHeaders().set("Location", location.toString());
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
