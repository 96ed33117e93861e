// Stands in for the backend's account service: users, password and SMS-code sign-in, sessions with
// rotating refresh tokens, push installations, and the SMS gateway (a log file plus an operator endpoint).
package standin;

import static standin.StandInServer.RANDOM;
import static standin.StandInServer.iso;
import static standin.StandInServer.json;
import static standin.StandInServer.route;
import static standin.StandInServer.text;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer.Reply;

final class Accounts {
    static final long ACCESS_MS = 15 * 60 * 1000L;
    static final long CODE_MS = 5 * 60 * 1000L;
    private static final Pattern ACCOUNT = Pattern.compile("[\\p{L}\\p{N}_]{2,32}");
    private static final Pattern PHONE = Pattern.compile("1[3-9]\\d{9}");

    static final class User {
        final String id;
        final long createdAt;
        String account;
        String phone;
        byte[] salt;
        byte[] hash;
        String nickname;
        String bio = "";
        String gender = "保密";
        String city = "";
        /// A string, or JSONObject.NULL when unset.
        Object avatarObjectKey = JSONObject.NULL;

        User(String id) {
            this.id = id;
            this.createdAt = System.currentTimeMillis();
        }
    }

    /// One signed-in device: the refresh token rotates, the session (and its push installations) stays.
    static final class Session {
        final String id = StandInServer.newId();
        final User user;
        final String device;
        String refreshToken;

        Session(User user, String device) {
            this.user = user;
            this.device = device;
        }
    }

    /// An access token stays valid until it expires (or its session ends), refresh or not.
    private static final class Access {
        final Session session;
        long expiry;

        Access(Session session, long expiry) {
            this.session = session;
            this.expiry = expiry;
        }
    }

    private static final class Challenge {
        final String id = StandInServer.newId();
        final String phone;
        final String code;
        final long expiry;

        Challenge(String phone, String code, long expiry) {
            this.phone = phone;
            this.code = code;
            this.expiry = expiry;
        }
    }

    private static final class Installation {
        final String id;
        final Session session;
        final String token;
        final String appKey;
        final long registeredAt = System.currentTimeMillis();

        Installation(String id, Session session, String token, String appKey) {
            this.id = id;
            this.session = session;
            this.token = token;
            this.appKey = appKey;
        }
    }

    /// Users by public id, in id order.
    static final Map<String, User> USERS = new TreeMap<>();
    private static final Map<String, User> BY_ACCOUNT = new HashMap<>();
    private static final Map<String, User> BY_PHONE = new HashMap<>();
    private static final Map<String, Access> BY_ACCESS = new HashMap<>();
    private static final Map<String, Session> BY_REFRESH = new HashMap<>();
    private static final Map<String, Challenge> CHALLENGES = new HashMap<>();
    /// The latest challenge per phone number (what the operator sees).
    private static final Map<String, Challenge> LATEST_CODE = new HashMap<>();
    /// Push installations by installation id; one device, one installation.
    private static final Map<String, Installation> INSTALLATIONS = new LinkedHashMap<>();

    private Accounts() {
    }

    static void register() {
        route("GET", "/v1/auth/providers", call -> json(
                "providers", new JSONArray().put("password").put("phone"), "password", true, "phone", true));
        route("POST", "/v1/auth/register", call -> {
            String account = text(call.body, "account");
            String password = call.body.optString("password");
            if (!ACCOUNT.matcher(account).matches()) throw new Reply(400, "invalid_account");
            checkPassword(password);
            if (BY_ACCOUNT.containsKey(key(account))) throw new Reply(409, "account_exists");
            String nickname = text(call.body, "nickname");
            if (nickname.codePointCount(0, nickname.length()) > 32) throw new Reply(400, "invalid_nickname");
            User user = newUser(nickname.isEmpty() ? account : nickname);
            user.account = account;
            user.salt = new byte[16];
            RANDOM.nextBytes(user.salt);
            user.hash = hash(password, user.salt);
            BY_ACCOUNT.put(key(account), user);
            return signIn(user, call.body);
        });
        route("POST", "/v1/auth/login", call -> {
            User user = BY_ACCOUNT.get(key(text(call.body, "account")));
            if (user == null || user.hash == null
                    || !MessageDigest.isEqual(user.hash, hash(call.body.optString("password"), user.salt)))
                throw new Reply(401, "invalid_credentials");
            return signIn(user, call.body);
        });
        route("POST", "/v1/auth/phone/challenge", call -> {
            String phone = text(call.body, "phoneNumber");
            if (!PHONE.matcher(phone).matches()) throw new Reply(400, "invalid_phone_number");
            Challenge previous = LATEST_CODE.get(phone);
            if (previous != null) CHALLENGES.remove(previous.id);
            Challenge challenge = new Challenge(phone, String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000)),
                    System.currentTimeMillis() + CODE_MS);
            CHALLENGES.put(challenge.id, challenge);
            LATEST_CODE.put(phone, challenge);
            sendSms(phone, challenge.code);
            return json("challengeId", challenge.id, "expiresAt", iso(challenge.expiry), "codeLength", 6);
        });
        route("POST", "/v1/auth/phone", call -> {
            String phone = text(call.body, "phoneNumber");
            if (!PHONE.matcher(phone).matches()) throw new Reply(400, "invalid_phone_number");
            Challenge challenge = CHALLENGES.get(text(call.body, "challengeId"));
            if (challenge == null || !challenge.phone.equals(phone) || challenge.expiry <= System.currentTimeMillis()
                    || !challenge.code.equals(text(call.body, "code")))
                throw new Reply(400, "invalid_phone_verification_code");
            CHALLENGES.remove(challenge.id);
            User user = BY_PHONE.get(phone);
            if (user == null) {
                user = newUser("用户" + phone.substring(7));
                user.phone = phone;
                BY_PHONE.put(phone, user);
            }
            return signIn(user, call.body);
        });
        route("POST", "/v1/auth/refresh", call -> {
            Session session = BY_REFRESH.remove(text(call.body, "refreshToken"));
            if (session == null) throw new Reply(401, "invalid_refresh_token");
            // The old refresh token stops working; the session goes on.
            return issue(session);
        });
        route("POST", "/v1/auth/logout", call -> {
            Session session = BY_REFRESH.remove(text(call.body, "refreshToken"));
            if (session == null) throw new Reply(401, "invalid_refresh_token");
            end(session);
            return new JSONObject();
        });
        route("POST", "/v1/me/password", call -> {
            User user = call.user();
            if (user.hash == null || !MessageDigest.isEqual(user.hash, hash(call.body.optString("oldPassword"), user.salt)))
                throw new Reply(401, "invalid_credentials");
            String password = call.body.optString("newPassword");
            checkPassword(password);
            RANDOM.nextBytes(user.salt);
            user.hash = hash(password, user.salt);
            // Every session of the user ends, this device's too: each signs in again with the new password.
            for (Iterator<Session> each = BY_REFRESH.values().iterator(); each.hasNext(); ) {
                Session session = each.next();
                if (session.user != user) continue;
                each.remove();
                end(session);
            }
            return json("status", "password_changed");
        });
        route("POST", "/v1/devices/push/installation", call -> {
            User user = call.user();
            Session session = BY_ACCESS.get(call.bearer).session;
            String installation = text(call.body, "installationId"), token = text(call.body, "token");
            if (installation.isEmpty() || token.isEmpty()) throw new Reply(400, "invalid_installation");
            // The body names the session's current refresh token; a stale one means a stale session.
            String refresh = text(call.body, "refreshToken");
            if (!refresh.isEmpty() && BY_REFRESH.get(refresh) != session) throw new Reply(401, "invalid_refresh_token");
            INSTALLATIONS.put(installation, new Installation(installation, session, token, text(call.body, "appKey")));
            return json("installationId", installation, "userId", user.id);
        });
        route("DELETE", "/v1/devices/push/installation", call -> {
            User user = call.user();
            Installation installation = INSTALLATIONS.get(text(call.body, "installationId"));
            if (installation != null && installation.session.user == user) INSTALLATIONS.remove(installation.id);
            return new JSONObject();
        });

        route("GET", "/_operator/sms", call -> {
            Challenge challenge = LATEST_CODE.get(call.query("phone"));
            if (challenge == null) throw new Reply(404, "not_found");
            return json("phone", challenge.phone, "code", challenge.code, "challengeId", challenge.id,
                    "expiresAt", iso(challenge.expiry), "used", !CHALLENGES.containsKey(challenge.id));
        });
        route("GET", "/_operator/users", call -> {
            JSONArray users = new JSONArray();
            for (User user : USERS.values()) {
                int sessions = 0;
                for (Session session : BY_REFRESH.values()) if (session.user == user) sessions++;
                users.put(json("id", user.id, "account", user.account, "phone", user.phone, "nickname", user.nickname,
                        "createdAt", iso(user.createdAt), "sessions", sessions));
            }
            return json("users", users);
        });
        route("GET", "/_operator/push", call -> {
            JSONArray installations = new JSONArray();
            for (Installation installation : INSTALLATIONS.values()) {
                if (!call.query("user").isEmpty() && !installation.session.user.id.equals(call.query("user"))) continue;
                installations.put(json("installationId", installation.id, "userId", installation.session.user.id,
                        "token", installation.token, "appKey", installation.appKey,
                        "registeredAt", iso(installation.registeredAt)));
            }
            return json("installations", installations);
        });
        // Makes a user's access tokens lapse now, as 15 minutes would (the next request refreshes).
        route("POST", "/_operator/expire-access", call -> {
            User user = USERS.get(call.query("user"));
            if (user == null) throw new Reply(404, "not_found");
            int count = 0;
            for (Access access : BY_ACCESS.values()) {
                if (access.session.user != user || access.expiry <= System.currentTimeMillis()) continue;
                access.expiry = System.currentTimeMillis();
                count++;
            }
            return json("userId", user.id, "tokens", count);
        });
    }

    /// The user of a bearer access token; 401 when unknown or expired.
    /// Sends body, with the recipient added, to every device bound to the user through the push
    /// gateway; a device that is offline or has push switched off gets nothing.
    static void push(String userId, JSONObject body) {
        List<String> devices = new ArrayList<>();
        synchronized (StandInServer.STATE) {
            for (Installation installation : INSTALLATIONS.values())
                if (installation.session.user.id.equals(userId)) devices.add(installation.id);
        }
        for (String device : devices) {
            try {
                if (StandInServer.push != null) StandInServer.push.push(device, new JSONObject(body.toString()).put("recipient", userId).toString());
            } catch (Exception error) {
                System.out.println("stand-in push to " + device + " failed: " + error);
            }
        }
    }

    static User bearer(String token) {
        Access access = token == null ? null : BY_ACCESS.get(token);
        if (access == null || access.expiry <= System.currentTimeMillis()) {
            if (access != null) BY_ACCESS.remove(token);
            throw new Reply(401, "unauthorized");
        }
        return access.session.user;
    }

    static User user(String id) {
        User user = id == null ? null : USERS.get(id);
        if (user == null) throw new Reply(404, "user_not_found");
        return user;
    }

    private static void end(Session session) {
        BY_ACCESS.values().removeIf(access -> access.session == session);
        for (Iterator<Installation> each = INSTALLATIONS.values().iterator(); each.hasNext(); )
            if (each.next().session == session) each.remove();
    }

    private static User newUser(String nickname) {
        String id;
        do id = String.format(Locale.ROOT, "MYG%08d", RANDOM.nextInt(100_000_000)); while (USERS.containsKey(id));
        User user = new User(id);
        user.nickname = nickname;
        USERS.put(id, user);
        return user;
    }

    private static JSONObject signIn(User user, JSONObject body) {
        return issue(new Session(user, text(body, "deviceIdentifier")));
    }

    private static JSONObject issue(Session session) {
        long now = System.currentTimeMillis();
        BY_ACCESS.values().removeIf(expired -> expired.expiry <= now);
        String token = StandInServer.token();
        Access access = new Access(session, now + ACCESS_MS);
        session.refreshToken = StandInServer.token();
        BY_REFRESH.put(session.refreshToken, session);
        BY_ACCESS.put(token, access);
        User user = session.user;
        return json("token", token, "refreshToken", session.refreshToken, "expiresAt", iso(access.expiry),
                "user", json("id", user.id, "nickname", user.nickname, "account", user.account,
                        "avatarObjectKey", user.avatarObjectKey));
    }

    private static void checkPassword(String password) {
        int length = password.codePointCount(0, password.length());
        if (length < 8 || length > 72) throw new Reply(400, "invalid_password");
    }

    private static String key(String account) {
        return account.toLowerCase(Locale.ROOT);
    }

    private static byte[] hash(String password, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 60_000, 256);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }

    /// The SMS gateway stand-in: one line per code in sms.log, and on stdout.
    private static void sendSms(String phone, String code) {
        // Unlike an SMS gateway, this sends no text message: the phone number and code are only
        // printed and appended to sms.log in the data directory, and a failed write answers 503
        // phone_sms_unavailable.
        String line = phone + " " + code;
        System.out.println("stand-in sms: " + line);
        try {
            Files.createDirectories(StandInServer.dataDir());
            Files.write(StandInServer.dataDir().resolve("sms.log"), (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException error) {
            throw new Reply(503, "phone_sms_unavailable");
        }
    }
}
