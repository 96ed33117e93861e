/*
 * Unit-tests Api's session handling with no device or server. Api is built with an in-memory Vault
 * over the stored field and a transport lambda that records or answers each request by its path.
 * Each test seeds stored through session() and lets Api refresh, retry or give up. It then checks
 * the requests sent, in order, and what the vault holds afterwards.
 */
package pro.lorvemex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** Token refresh, refresh-token rotation and the 401 paths of Api, through its test constructor. */
public class ApiSessionTest {
    /**
     * Refreshed tokens expire far in the future, so a rotated session needs no further refresh
     * during a test.
     */
    private static final String LATER = "2099-01-01T00:00:00.000Z";
    /**
     * The vault's only storage, where null means no session; tests set it directly and read it
     * back to see what Api saved or cleared.
     */
    private JSONObject stored;
    private final List<String> sent = new ArrayList<>();

    private final Api.Vault vault = new Api.Vault() {
        @Override public String device() { return "android:test"; }
        @Override public JSONObject read() { return stored; }
        @Override public void save(JSONObject session) { stored = session; }
        @Override public void clear() { stored = null; }
    };

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException error) {
            throw new AssertionError(error);
        }
    }

    /**
     * Seeds a session for MYG12345678 with access token a1 and refresh token r1, last used just
     * now; accessExpiry 0 makes the token already expired, and Long.MAX_VALUE makes it never
     * expire.
     */
    private void session(long accessExpiry) {
        stored = json("{\"token\":\"a1\",\"refreshToken\":\"r1\",\"userID\":\"MYG12345678\",\"last\":"
                + System.currentTimeMillis() + ",\"accessExpiry\":" + accessExpiry + "}");
    }

    /**
     * A refresh answer carrying tokens a<n> and r<n> for the given user; a user other than the
     * stored one takes the mismatch path.
     */
    private static JSONObject rotated(String user, int n) {
        return json("{\"token\":\"a" + n + "\",\"refreshToken\":\"r" + n + "\",\"expiresAt\":\"" + LATER
                + "\",\"user\":{\"id\":\"" + user + "\"}}");
    }

    @Test
    public void anExpiringTokenIsRefreshedAndTheRefreshTokenRotated() throws IOException {
        session(0);
        Api api = new Api(vault, (path, method, body, token) -> {
            sent.add(method + " " + path + " " + token + " " + (body == null ? "" : body.optString("refreshToken")));
            return path.equals("/v1/auth/refresh") ? rotated("MYG12345678", 2) : new JSONObject();
        });
        api.registerPush("install-1", "push-1", "key");
        // The refresh goes out first with no access token and with r1; the push registration then
        // carries a2, and the vault keeps r2.
        assertEquals(List.of("POST /v1/auth/refresh null r1", "POST /v1/devices/push/installation a2 r2"), sent);
        assertEquals("r2", stored.optString("refreshToken"));
    }

    @Test
    public void a401IsRetriedOnceAfterARefreshThenTheSessionIsCleared() throws IOException {
        session(Long.MAX_VALUE);
        int[] calls = {0};
        Api api = new Api(vault, (path, method, body, token) -> {
            sent.add(path + " " + token);
            if (path.equals("/v1/auth/refresh")) return rotated("MYG12345678", 2);
            // Only the first non-refresh call fails, so the trace below shows one 401, one
            // refresh, then the retry with a2 succeeding.
            if (calls[0]++ == 0) throw new Api.Failure(401, "");
            return json("{\"ok\":true}");
        });
        assertEquals(true, api.get("/v1/me").optBoolean("ok"));
        assertEquals(List.of("/v1/me a1", "/v1/auth/refresh null", "/v1/me a2"), sent);

        // Every request except refresh is refused here, so the retry after refreshing fails too;
        // Api then gives up with the sign-in-again message and clears the vault.
        Api refused = new Api(vault, (path, method, body, token) -> {
            if (path.equals("/v1/auth/refresh")) return rotated("MYG12345678", 3);
            throw new Api.Failure(401, "");
        });
        Api.Failure failure = assertThrows(Api.Failure.class, () -> refused.get("/v1/me"));
        assertEquals("登录已失效，请重新登录", failure.getMessage());
        assertNull(stored);
    }

    @Test
    public void aWrongCurrentPasswordKeepsTheSession() throws IOException {
        session(Long.MAX_VALUE);
        Api api = new Api(vault, (path, method, body, token) -> {
            // A 401 with invalid_credentials means a wrong password, not a dead session, so Api
            // must neither refresh nor touch the stored token.
            if (path.equals("/v1/auth/refresh")) fail("no refresh for a wrong password");
            throw new Api.Failure(401, "invalid_credentials");
        });
        Api.Failure failure = assertThrows(Api.Failure.class, () -> api.post("/v1/me/password", new JSONObject()));
        assertEquals("账号或密码不正确", failure.getMessage());
        assertEquals("a1", stored.optString("token"));
    }

    @Test
    public void aRefreshForAnotherUserOrAnIdleSessionEndsIt() throws IOException {
        session(0);
        Api api = new Api(vault, (path, method, body, token) -> rotated("MYG87654321", 2));
        // The expired token forces a refresh, but its answer names MYG87654321, so Api fails and
        // keeps r1 instead of saving the other user's tokens.
        IOException mixed = assertThrows(IOException.class, () -> api.get("/v1/me"));
        assertEquals("会话身份不一致，请重新登录", mixed.getMessage());
        assertEquals("r1", stored.optString("refreshToken"));

        // With last at 0 and no accessExpiry the session counts as idle; Api ends it with a 401
        // and clears the vault even though the transport would answer.
        stored = json("{\"token\":\"a1\",\"refreshToken\":\"r1\",\"userID\":\"MYG12345678\",\"last\":0}");
        Api.Failure idle = assertThrows(Api.Failure.class, () -> api.get("/v1/me"));
        assertEquals(401, idle.status);
        assertNull(stored);
    }
}
