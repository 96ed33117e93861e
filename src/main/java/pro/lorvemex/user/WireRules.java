package pro.lorvemex.user;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

/** Wire-level rules shared by every request: environments, API addresses, ids and session age. */
final class WireRules {
    private static final String API_ORIGIN = "https://api.petservice.example";
    private static final Pattern ENTITY_ID =
            Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    // A path is /v1/ followed by unreserved characters and percent escapes, with an optional query.
    private static final Pattern API_PATH =
            Pattern.compile("/v1/[A-Za-z0-9._~%!'()*/-]*(\\?[A-Za-z0-9._~%!'()*&=+,:-]*)?");
    /** A session unused for 30 days must sign in again. */
    private static final long IDLE_LIMIT_MS = 30L * 24 * 60 * 60 * 1000;

    enum Environment {
        PRODUCTION("production", ""),
        BETA("beta", "/beta");

        /** Names the environment in stored keys and in the X-MYG-Environment header. */
        final String marker;
        /** Path prefix of the environment on the API and realtime hosts. */
        final String prefix;

        Environment(String marker, String prefix) {
            this.marker = marker;
            this.prefix = prefix;
        }

        URL readinessURL() throws IOException {
            return apiURL(this, "/v1/readiness");
        }

        /** Whether a response's X-MYG-Environment header names this environment. */
        boolean accepts(String header) {
            return header != null && marker.equals(header.trim());
        }
    }

    private WireRules() {
    }

    static URL apiURL(Environment environment, String path) throws IOException {
        if (path == null || !API_PATH.matcher(path).matches() || path.contains("/../") || path.contains("//")
                || path.endsWith("/.."))
            throw new IOException("无效的请求地址");
        try {
            return new URL(API_ORIGIN + environment.prefix + path);
        } catch (MalformedURLException error) {
            throw new IOException("无效的请求地址");
        }
    }

    static boolean stale(long last, long now) {
        return last <= 0 || now - last > IDLE_LIMIT_MS;
    }

    static boolean entityId(String id) {
        return id != null && ENTITY_ID.matcher(id).matches();
    }
}
