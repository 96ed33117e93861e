// Stands in for the backend's media service and its object store: upload tickets, signed PUT/GET object URLs
// (HMAC-SHA256 with a key this server keeps), completion, deletion and access URLs; objects kept in memory.
package standin;

import static standin.StandInServer.json;
import static standin.StandInServer.route;
import static standin.StandInServer.text;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;
import org.json.JSONArray;
import org.json.JSONObject;

import standin.Accounts.User;
import standin.StandInServer.Reply;

final class Media {
    private static final String OBJECTS = "/v1/media/object/";
    private static final long MB = 1024 * 1024;
    private static final long TICKET_MS = 15 * 60 * 1000L, ACCESS_MS = 60 * 60 * 1000L;
    /// Media kinds with the content types they take.
    private static final Map<String, Set<String>> TYPES = Map.of("post", Set.of("image/jpeg", "video/mp4"),
            "pet", Set.of("image/jpeg"), "verification", Set.of("image/jpeg"), "chat", Set.of("application/octet-stream"));
    /// The signing key of object URLs, new with every start.
    private static final byte[] SECRET = new byte[32];

    private static final class Item {
        final String key, kind, type;
        final User owner;
        final long byteCount;
        byte[] bytes;
        boolean complete, attached;
        /// Users a group relay handed this (chat) object to.
        final Set<String> readers = new HashSet<>();

        Item(String key, User owner, String kind, String type, long byteCount) {
            this.key = key;
            this.owner = owner;
            this.kind = kind;
            this.type = type;
            this.byteCount = byteCount;
        }
    }

    private static final Map<String, Item> ITEMS = new HashMap<>();

    private Media() {
    }

    static void register() {
        StandInServer.RANDOM.nextBytes(SECRET);
        route("POST", "/v1/media/upload-ticket", call -> {
            User user = call.user();
            String kind = text(call.body, "kind"), type = text(call.body, "contentType");
            long count = call.body.optLong("byteCount");
            if (!TYPES.getOrDefault(kind, Set.of()).contains(type)) throw new Reply(415, "unsupported_media_type");
            if (count < 1 || count > ("chat".equals(kind) ? 55 : 32) * MB) throw new Reply(413, "media_too_large");
            Item item = new Item("users/" + user.id + "/" + kind + "/" + StandInServer.newId(), user, kind, type, count);
            ITEMS.put(item.key, item);
            return json("method", "PUT", "headers", json("Content-Type", type), "objectKey", item.key,
                    "uploadUrl", url("PUT", item.key, TICKET_MS));
        });
        route("POST", "/v1/media/complete", call -> {
            Item item = owned(call.user(), text(call.body, "objectKey"));
            if (item.bytes == null) throw new Reply(409, "media_not_uploaded");
            // The bytes must be what the ticket named: a JPEG, an MP4 (an ftyp box first); chat objects are sealed.
            byte[] head = item.bytes;
            if ("image/jpeg".equals(item.type) && !(head.length > 2 && head[0] == (byte) 0xFF && head[1] == (byte) 0xD8)
                    || "video/mp4".equals(item.type)
                    && !(head.length > 8 && "ftyp".equals(new String(head, 4, 4, StandardCharsets.ISO_8859_1))))
                throw new Reply(415, "unsupported_media_type");
            item.complete = true;
            return json("objectKey", item.key);
        });
        route("DELETE", "/v1/media", call -> {
            Item item = owned(call.user(), text(call.body, "objectKey"));
            if (item.attached) throw new Reply(409, "media_in_use");
            ITEMS.remove(item.key);
            return new JSONObject();
        });
        route("POST", "/v1/media/access-urls", call -> {
            User user = call.user();
            JSONArray keys = call.body.optJSONArray("objectKeys");
            if (keys == null || keys.length() < 1 || keys.length() > 50) throw new Reply(400, "invalid_object_keys");
            JSONObject urls = new JSONObject();
            for (int index = 0; index < keys.length(); index++)
                urls.put(keys.optString(index), url("GET", readable(user, keys.optString(index)).key, ACCESS_MS));
            return json("urls", urls);
        });
        // GET /v1/media/{percent-encoded key}/url: routes match the decoded path, where the key's slashes show.
        route("GET", "/v1/media/users/{userId}/{kind}/{name}/url", call -> json("url", url("GET", readable(call.user(),
                "users/" + call.value("userId") + "/" + call.value("kind") + "/" + call.value("name")).key, ACCESS_MS)));
        // A recipient has stored a chat attachment: its sealed copy is no longer needed.
        route("POST", "/v1/media/chat-consume-v2", call -> {
            User user = call.user();
            Item item = readable(user, text(call.body, "objectKey"));
            if (!"chat".equals(item.kind)) throw new Reply(404, "not_found");
            if (item.owner != user) ITEMS.remove(item.key);
            return new JSONObject();
        });
        StandInServer.raw(OBJECTS + "users/", Media::object);
    }

    /**
     * Checks that a key another area keeps (a post's media, a pet's photo) names a completed object of this user
     * whose type starts with typePrefix ("image", "video"), and keeps it from deletion from then on.
     */
    static void attach(User user, String key, String typePrefix) {
        Item item = ITEMS.get(key);
        if (item == null || item.owner != user || !item.complete || !item.type.startsWith(typePrefix + "/"))
            throw new Reply(400, "invalid_media");
        item.attached = true;
    }

    /// Lets a group relay's recipient read the sender's object; false when the sender has no such object.
    static boolean grant(User owner, String key, String reader) {
        Item item = ITEMS.get(key);
        if (item == null || item.owner != owner) return false;
        item.readers.add(reader);
        return true;
    }

    /// PUT and GET of an object through its signed URL (no bearer; the signature stands for it): bytes, not JSON.
    private static void object(Request request, Response response, Callback callback) throws Exception {
        String method = request.getMethod(), key = request.getHttpURI().getPath().substring(OBJECTS.length());
        Fields query = Request.extractQueryParameters(request, StandardCharsets.UTF_8);
        String signature = String.valueOf(query.getValue("x-oss-signature"));
        long expires;
        try {
            expires = Long.parseLong(String.valueOf(query.getValue("x-oss-expires")));
        } catch (NumberFormatException bad) {
            expires = 0;
        }
        boolean signed = ("PUT".equals(method) || "GET".equals(method)) && expires * 1000 >= System.currentTimeMillis()
                && MessageDigest.isEqual(sign(method, key, expires).getBytes(StandardCharsets.US_ASCII),
                signature.getBytes(StandardCharsets.US_ASCII));
        // Only a signed PUT's body is read, and no more of it than its ticket allows.
        byte[] body = null;
        if (signed && "PUT".equals(method)) body = Content.Source.asInputStream(request).readNBytes(55 * (int) MB + 1);
        String error = null, type = "application/json; charset=utf-8";
        byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
        synchronized (StandInServer.STATE) {
            Item item = ITEMS.get(key);
            if (!signed) error = "signature_does_not_match";
            else if (item == null || "GET".equals(method) != item.complete) error = "no_such_key";
            else if ("GET".equals(method)) {
                answer = item.bytes;
                type = item.type;
            } else if (!item.type.equals(request.getHeaders().get(HttpHeader.CONTENT_TYPE))) error = "content_type_mismatch";
            else if (body.length != item.byteCount) error = "byte_count_mismatch";
            else item.bytes = body;
        }
        if (error != null) answer = StandInServer.error(error).toString().getBytes(StandardCharsets.UTF_8);
        response.setStatus(error == null ? 200 : error.startsWith("signature") ? 403 : error.startsWith("no_") ? 404 : 400);
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, type);
        response.getHeaders().put(HttpHeader.CONTENT_LENGTH, answer.length);
        response.write(true, ByteBuffer.wrap(answer), callback);
    }

    private static Item owned(User user, String key) {
        Item item = ITEMS.get(key);
        if (item == null || item.owner != user) throw new Reply(404, "not_found");
        return item;
    }

    /// Completed objects reach any signed-in user, but identity documents only their owner, and sealed chat
    /// attachments their owner's friends and the group members a relay handed them to.
    private static Item readable(User user, String key) {
        Item item = ITEMS.get(key);
        if (item == null || !item.complete || item.owner != user && !item.readers.contains(user.id)
                && ("verification".equals(item.kind) || "chat".equals(item.kind) && !Social.friends(item.owner.id, user.id)))
            throw new Reply(404, "not_found");
        return item;
    }

    private static String url(String method, String key, long validMs) {
        long expires = (System.currentTimeMillis() + validMs) / 1000;
        return "https://" + StandInServer.HOST + OBJECTS + key + "?x-oss-expires=" + expires
                + "&x-oss-signature=" + sign(method, key, expires);
    }

    private static String sign(String method, String key, long expires) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal((method + "\n" + key + "\n" + expires)
                    .getBytes(StandardCharsets.UTF_8)));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
