// Stands in for the app's backend (api.petservice.example, api.service.example): HTTPS on 127.0.0.1:443,
// keeping its state in memory; each area class (Accounts, Feed, ...) registers its routes here.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.UriCompliance;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;
import org.eclipse.jetty.websocket.server.WebSocketCreator;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    static final String HOST = "api.petservice.example";
    static final int PORT = 443;
    /** The loopback address to listen on; the hosts file that the JVM reads points the app's names at it. */
    static final String ADDRESS = System.getProperty("standin.address", "127.0.0.1");
    static final String ENVIRONMENT = "production";
    static final String PASSWORD = "stand-in";
    /// All state of every area is read and changed under this one lock.
    static final Object STATE = new Object();
    static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).withZone(ZoneOffset.UTC);
    private static final Pattern UUID_TEXT =
            Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    private static Server server;
    /** The push gateway that the app's push channel connects to, on the same address. */
    static PushGateway push;
    /// Websocket endpoints by path (e.g. /v1/realtime on api.service.example), added when the server starts.
    private static final Map<String, WebSocketCreator> SOCKETS = new LinkedHashMap<>();

    private StandInServer() {
    }

    /// A handler of one route: answers with a JSON object, or throws Reply for an error.
    interface Route {
        JSONObject answer(Call call) throws Exception;
    }

    /// An error answer: HTTP status with {"error": code}.
    static final class Reply extends RuntimeException {
        final int status;
        final String code;

        Reply(int status, String code) {
            super(code, null, false, false);
            this.status = status;
            this.code = code;
        }
    }

    private static final class Entry {
        final String method;
        final String[] segments;
        final Route route;

        Entry(String method, String pattern, Route route) {
            this.method = method;
            this.segments = pattern.substring(1).split("/", -1);
            this.route = route;
        }

        Map<String, String> match(String[] path) {
            if (path.length != segments.length) return null;
            Map<String, String> values = new HashMap<>();
            for (int index = 0; index < path.length; index++) {
                String segment = segments[index];
                if (segment.startsWith("{")) {
                    if (path[index].isEmpty()) return null;
                    values.put(segment.substring(1, segment.length() - 1), path[index]);
                } else if (!segment.equals(path[index])) return null;
            }
            return values;
        }
    }

    private static final List<Entry> ROUTES = new ArrayList<>();

    /// Registers a route; {name} matches one path segment. Paths under /_operator/ answer loopback callers only.
    static void route(String method, String pattern, Route route) {
        ROUTES.add(new Entry(method, pattern, route));
    }

    /// Registers a websocket endpoint; other requests on that path still reach the routes.
    static void websocket(String path, WebSocketCreator creator) {
        SOCKETS.put(path, creator);
    }

    /// A handler of raw (not JSON) requests: media objects behind signed URLs.
    interface RawRoute {
        void answer(Request request, Response response, Callback callback) throws Exception;
    }

    private static final Map<String, RawRoute> RAW = new LinkedHashMap<>();

    /// Registers a raw handler for every path under {@code prefix}.
    static void raw(String prefix, RawRoute route) {
        RAW.put(prefix, route);
    }

    /// One request as the routes see it.
    static final class Call {
        final String method;
        final String path;
        final Map<String, String> values;
        final Fields query;
        final JSONObject body;
        final String bearer;

        Call(String method, String path, Map<String, String> values, Fields query, JSONObject body, String bearer) {
            this.method = method;
            this.path = path;
            this.values = values;
            this.query = query;
            this.body = body;
            this.bearer = bearer;
        }

        String value(String name) {
            return values.get(name);
        }

        /// A path value that must be a lowercase entity id; anything else is not found.
        String id(String name) {
            String id = values.get(name);
            if (id == null || !UUID_TEXT.matcher(id).matches()) throw new Reply(404, "not_found");
            return id;
        }

        String query(String name) {
            String value = query.getValue(name);
            return value == null ? "" : value;
        }

        /// The signed-in user of the bearer token; 401 without a valid one.
        Accounts.User user() {
            return Accounts.bearer(bearer);
        }
    }

    static final class Router extends Handler.Abstract {
        @Override
        public boolean handle(Request request, Response response, Callback callback) throws Exception {
            response.getHeaders().put("X-MYG-Environment", ENVIRONMENT);
            for (Map.Entry<String, RawRoute> raw : RAW.entrySet()) {
                if (!request.getHttpURI().getPath().startsWith(raw.getKey())) continue;
                raw.getValue().answer(request, response, callback);
                return true;
            }
            int status = 200;
            JSONObject answer;
            try {
                answer = dispatch(request);
            } catch (Reply reply) {
                status = reply.status;
                answer = error(reply.code);
            } catch (Exception failure) {
                failure.printStackTrace();
                status = 500;
                answer = error("internal_error");
            }
            response.setStatus(status);
            response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json; charset=utf-8");
            response.getHeaders().put(HttpHeader.CACHE_CONTROL, "no-store");
            Content.Sink.write(response, true, answer.toString(), callback);
            return true;
        }

        private static JSONObject dispatch(Request request) throws Exception {
            String method = request.getMethod();
            String path = request.getHttpURI().getDecodedPath();
            if (path == null) throw new Reply(404, "not_found");
            if (path.startsWith("/_operator/") && !loopback(request)) throw new Reply(403, "forbidden");
            String[] parts = path.substring(1).split("/", -1);
            Entry found = null;
            Map<String, String> values = null;
            boolean other_method = false;
            for (Entry entry : ROUTES) {
                Map<String, String> match = entry.match(parts);
                if (match == null) continue;
                if (!entry.method.equals(method)) {
                    other_method = true;
                    continue;
                }
                found = entry;
                values = match;
                break;
            }
            if (found == null) throw new Reply(other_method ? 405 : 404, other_method ? "method_not_allowed" : "not_found");
            String text = Content.Source.asString(request, StandardCharsets.UTF_8);
            JSONObject body;
            try {
                body = text == null || text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException bad) {
                throw new Reply(400, "invalid_json");
            }
            String authorization = request.getHeaders().get(HttpHeader.AUTHORIZATION);
            String bearer = authorization != null && authorization.startsWith("Bearer ")
                    ? authorization.substring(7).trim() : null;
            Call call = new Call(method, path, values, Request.extractQueryParameters(request, StandardCharsets.UTF_8),
                    body, bearer);
            synchronized (STATE) {
                return found.route.answer(call);
            }
        }

        private static boolean loopback(Request request) {
            try {
                return InetAddress.getByName(Request.getRemoteAddr(request)).isLoopbackAddress();
            } catch (IOException error) {
                return false;
            }
        }
    }

    static JSONObject error(String code) {
        return json("error", code);
    }

    /// Builds an object from alternating keys and values (a null value leaves the key out).
    static JSONObject json(Object... values) {
        JSONObject result = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2) result.put((String) values[index], values[index + 1]);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return result;
    }

    static String iso(long millis) {
        return ISO.format(Instant.ofEpochMilli(millis));
    }

    static String newId() {
        return UUID.randomUUID().toString();
    }

    static String token() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /// A string field of the request body, trimmed; "" when absent or not a string.
    static String text(JSONObject body, String key) {
        Object value = body.opt(key);
        return value instanceof String ? ((String) value).trim() : "";
    }

    static Path keyStore() {
        return Paths.get(System.getProperty("standin.keystore", "target/stand-in/server.p12"));
    }

    /// Files the stand-in writes (the SMS log) sit beside the key store.
    static Path dataDir() {
        Path parent = keyStore().toAbsolutePath().getParent();
        return parent == null ? Paths.get(".") : parent;
    }

    /// Uses the server already answering on 127.0.0.1:443, or starts one in this process.
    public static synchronized void ensureRunning() throws Exception {
        if (server != null && server.isStarted()) return;
        if (accepting()) {
            if (!ready()) throw new IllegalStateException(ADDRESS + ":" + PORT + " is taken by something else");
            return;
        }
        start();
    }

    private static boolean accepting() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ADDRESS, PORT), 700);
            return true;
        } catch (IOException closed) {
            return false;
        }
    }

    /// Asks /v1/readiness over TLS, trusting only the stand-in's own certificate.
    private static boolean ready() {
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream input = Files.newInputStream(keyStore())) { keys.load(input, PASSWORD.toCharArray()); }
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("stand-in", keys.getCertificate("stand-in"));
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trust);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, factory.getTrustManagers(), null);
            try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket()) {
                socket.connect(new InetSocketAddress(ADDRESS, PORT), 2000);
                socket.setSoTimeout(5000);
                SSLParameters parameters = socket.getSSLParameters();
                parameters.setServerNames(List.of(new SNIHostName(HOST)));
                socket.setSSLParameters(parameters);
                OutputStream output = socket.getOutputStream();
                output.write(("GET /v1/readiness HTTP/1.1\r\nHost: " + HOST + "\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                output.flush();
                String head = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                return head.startsWith("HTTP/1.1 200")
                        && head.toLowerCase(Locale.ROOT).contains("\r\nx-myg-environment: " + ENVIRONMENT + "\r\n");
            }
        } catch (Exception error) {
            return false;
        }
    }

    private static void start() throws Exception {
        Path store = keyStore();
        if (!Files.isRegularFile(store)) throw new IllegalStateException("missing key store " + store.toAbsolutePath());
        QueuedThreadPool threads = new QueuedThreadPool();
        threads.setName("stand-in");
        threads.setDaemon(true);
        Server created = new Server(threads, new ScheduledExecutorScheduler("stand-in-scheduler", true), null);
        SslContextFactory.Server tls = new SslContextFactory.Server() {
            @Override
            public void customize(SSLEngine engine) {
                super.customize(engine);
                // Android's HTTP client reads the ALPN answer and refuses an empty one.
                engine.setHandshakeApplicationProtocolSelector(
                        (selected, offered) -> offered.contains("http/1.1") ? "http/1.1" : null);
            }
        };
        // The JDK's own TLS: inside Robolectric the default provider is Conscrypt, whose engine has no protocol selector.
        tls.setProvider("SunJSSE");
        tls.setKeyStoreType("PKCS12");
        tls.setKeyStorePath(store.toAbsolutePath().toString());
        tls.setKeyStorePassword(PASSWORD);
        tls.setCertAlias("stand-in");
        HttpConfiguration http = new HttpConfiguration();
        SecureRequestCustomizer secure = new SecureRequestCustomizer();
        // Callers that send no SNI (e.g. by address) still get the one certificate.
        secure.setSniHostCheck(false);
        http.addCustomizer(secure);
        // The app puts a media key (with its slashes encoded) into one path segment of /v1/media/{key}/url.
        http.setUriCompliance(UriCompliance.DEFAULT.with("media-keys", UriCompliance.Violation.AMBIGUOUS_PATH_SEPARATOR));
        ServerConnector connector = new ServerConnector(created,
                new SslConnectionFactory(tls, "http/1.1"), new HttpConnectionFactory(http));
        connector.setHost(ADDRESS);
        connector.setPort(PORT);
        created.addConnector(connector);
        WebSocketUpgradeHandler upgrade = WebSocketUpgradeHandler.from(created, container -> SOCKETS.forEach(container::addMapping));
        upgrade.setHandler(new Router());
        created.setHandler(upgrade);
        // Areas register their routes and websocket endpoints before the server starts.
        Accounts.register();
        Feed.register();
        Notifications.register();
        Adoptions.register();
        Updates.register();
        Calls.register();
        Media.register();
        PetHealth.register();
        Compliance.register();
        Services.register();
        Shop.register();
        Social.register();
        Chat.register();
        route("GET", "/v1/readiness", call -> new JSONObject());
        // Errors Jetty raises itself still carry the environment header.
        created.setErrorHandler((request, response, callback) -> {
            response.getHeaders().put("X-MYG-Environment", ENVIRONMENT);
            response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json; charset=utf-8");
            Content.Sink.write(response, true, error("http_" + response.getStatus()).toString(), callback);
            return true;
        });
        push = new PushGateway(ADDRESS, 5223);
        created.start();
        server = created;
    }

    public static void main(String[] args) throws Exception {
        ensureRunning();
        if (server == null) {
            System.out.println("stand-in server already running on " + ADDRESS + ":" + PORT);
            return;
        }
        System.out.println("stand-in server listening on https://" + ADDRESS + ":" + PORT
                + " (" + HOST + ", api.service.example), key store " + keyStore().toAbsolutePath());
        server.join();
    }
}
