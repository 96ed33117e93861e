/*
 * Builds the realtime and RTC WebSocket URLs for an environment, checks call server addresses
 * against that fixed form, and limits a call's remaining time. canonicalServer only accepts what
 * validServer accepts and returns the rebuilt URL rather than its input, so an accepted trailing
 * slash is dropped. Each single-argument overload uses the BETA environment.
 */
package pro.lorvemex.user;

import java.net.URI;
import java.time.Instant;

final class RtcRules {
    static String realtime(WireRules.Environment environment) { return "wss://api.service.example" + environment.prefix + "/v1/realtime"; }

    static String canonicalServer(String server) { return canonicalServer(server, WireRules.Environment.BETA); }
    static String canonicalServer(String server, WireRules.Environment environment) {
        if (!validServer(server, environment)) throw new IllegalArgumentException("通话地址不匹配");
        return "wss://api.service.example" + environment.prefix + "/rtc";
    }

    static boolean validServer(String server) { return validServer(server, WireRules.Environment.BETA); }
    static boolean validServer(String server, WireRules.Environment environment) {
        try {
            URI uri = URI.create(server);
            String expected = environment.prefix + "/rtc";
            // The raw authority must equal the host exactly, so a port or user info fails. Only
            // the path with or without one trailing slash passes, and any query or fragment fails;
            // a string URI.create cannot parse returns false.
            return "wss".equals(uri.getScheme()) && "api.service.example".equals(uri.getRawAuthority())
                    && (expected.equals(uri.getRawPath()) || (expected + "/").equals(uri.getRawPath()))
                    && uri.getRawQuery() == null && uri.getRawFragment() == null;
        } catch (RuntimeException ignored) { return false; }
    }

    static boolean validId(String id) {
        // Only lowercase hex in 8-4-4-4-12 groups passes, so an uppercase UUID is rejected.
        return id != null && id.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}");
    }

    static long remaining(String expiresAt, long nowMillis) {
        try {
            long expires = Instant.parse(expiresAt).toEpochMilli();
            // Result is clamped to 0..60000 ms; for example, an expiry 90 s ahead gives 60000, and
            // one already past, or unparsable, gives 0.
            return Math.max(0, Math.min(60_000, expires - nowMillis));
        } catch (RuntimeException ignored) { return 0; }
    }
}
