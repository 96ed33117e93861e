/*
 * Provides end-to-end encrypted direct and group chat on top of a per-user local vault and a relay
 * server. The public methods other than as run through account, which picks the acting user, takes
 * a process-wide lock and opens that user's DirectChatVault for the duration of the call. An
 * outgoing message is first written to the vault as a pending row. It is then sealed per
 * recipient, and the sealed packet is saved encrypted in the row before posting, so a retry
 * resends the same ciphertext. sync pulls event pages from the server, checks and stores messages
 * and receipts in one transaction per page, acknowledges only what it accepted, and then flushes
 * queued read receipts. Key transfer between phones pairs a random secret carried in a code with a
 * sealed payload held on the server.
 */
package pro.lorvemex.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every mutable field is read and written only inside account's synchronized block, so the cached
 * key check and the last-displayed unread ids are guarded by the static CHAT_LOCK.
 */
final class DirectChat {
    private static final String CHAT_KEYS_PATH = "/v1/chat-keys/";
    private static final String TRANSFER_PATH = "/v1/chat-key-transfers/";
    /**
     * Page size used by the list calls, and by every send, retry and read path when it returns the
     * refreshed conversation.
     */
    private static final int WINDOW = 100;
    private final Context app;
    private final Api api;
    /**
     * Holds the SystemClock.elapsedRealtime value of the last successful key check. That clock is
     * monotonic, so changing the wall clock neither extends nor cuts the one-minute cache in
     * identity.
     */
    private long checkedAt;
    /**
     * The owner, peer and unread incoming ids from the most recent listed call. markRead(contact)
     * sends receipts only for these ids, and only when both the owner and the peer still match.
     */
    private String displayedOwner = "";
    private String displayedPeer = "";
    private JSONArray displayedIds = new JSONArray();
    /**
     * The user and public key last confirmed against the server, either by identity or by a key
     * restore. Together with checkedAt they form the cache key for identity.
     */
    private String registeredOwner = "";
    private String registeredKey = "";

    /**
     * Uses SIGNED_MEDIA, so attachments go through IslandMedia's encrypted chat upload and
     * download.
     */
    DirectChat(Context context, Api api) {
        this(context, api, SIGNED_MEDIA);
    }

    /**
     * Unit of work run by account with the acting user id and an open vault. The vault is closed
     * as soon as run returns or throws, so the action must not keep a reference to it.
     */
    interface Action<T> {
        T run(String me, DirectChatVault vault) throws Exception;
    }

    /** Runs the work bound to the given user; a different user already bound on this thread is rejected. */
    <T> T as(String user, Callable<T> work) throws Exception {
        // Nested calls for the same user are allowed. A different user, or a null or empty one,
        // fails with a 401 session_changed Failure before anything is bound.
        String previous = requestedOwner.get();
        if (user == null || user.isEmpty() || previous != null && !previous.equals(user)) {
            throw new Api.Failure(401, "session_changed");
        }
        // withUser is called with a no-op so that its handling of this user takes place before the
        // binding is set and before the work runs.
        api.withUser(user, () -> null);
        requestedOwner.set(user);
        try {
            return work.call();
        } finally {
            // Restores the outer binding so nested as calls unwind correctly. remove() avoids
            // leaving a stale user on a reused thread.
            if (previous == null) requestedOwner.remove();
            else requestedOwner.set(previous);
        }
    }

    private <T> T account(Action<T> action) throws Exception {
        // A user bound by as takes precedence over the API's current user.
        String me = requestedOwner.get();
        if (me == null) me = api.currentUserId();
        // The lock is static, so all DirectChat instances in the process serialize vault access,
        // the field updates and the network calls made under it.
        synchronized (CHAT_LOCK) {
            api.withUser(me, () -> null);
            // The vault is opened for each call and closed by try-with-resources, even when the
            // action throws.
            try (DirectChatVault vault = DirectChatVault.open(app, me)) {
                T result = action.run(me, vault);
                // withUser runs again after the action, so its handling for this user is applied
                // before the result is handed back.
                return api.withUser(me, () -> result);
            }
        }
    }

    /**
     * Both helpers wrap a single request in api.withUser for the given user, as the other requests
     * here do.
     */
    private JSONObject get(String user, String path) throws Exception { return api.withUser(user, () -> api.get(path)); }
    private JSONObject post(String user, String path, JSONObject body) throws Exception { return api.withUser(user, () -> api.post(path, body)); }
    /**
     * Accepts "MYG" plus exactly eight digits, in any case, and returns it upper-cased:
     * "myg12345678" becomes "MYG12345678". Null or any other shape raises an IOException.
     */
    private static String peer(String value) throws IOException {
        if (value == null || !value.matches("(?i)MYG[0-9]{8}")) throw new IOException("好友账号无效");
        return value.toUpperCase(Locale.ROOT);
    }
    /**
     * Requires the canonical 8-4-4-4-12 hex form in any case. Callers apply toString(), which is
     * lower-case, so the ids stored and compared in the vault are lower-case.
     */
    private static UUID uuid(String value) { if (value == null || !value.matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) throw new IllegalArgumentException("无效的消息编号"); return UUID.fromString(value); }
    /**
     * Takes alternating key and value arguments. Keys must be Strings, and an odd argument count
     * runs past the end of the array.
     */
    private static JSONObject obj(Object... pairs) throws JSONException { JSONObject object = new JSONObject(); for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]); return object; }

    /** Makes sure the server holds this vault's public key; a successful check is cached for a minute unless forced. */
    private void identity(String user, DirectChatVault vault, boolean force) throws Exception {
        // The vault's own public key, compared below with the one the server has on record.
        String publicKey = vault.pub();
        long now = SystemClock.elapsedRealtime();
        // A cache hit needs the same user, the same key and under 60000 ms elapsed. If checked at
        // 10,000 ms, a call at 69,999 skips the server and one at 70,000 checks again. Sends pass
        // force=true; sync passes false.
        if (!force && user.equals(registeredOwner) && publicKey.equals(registeredKey) && now - checkedAt < 60000L) return;
        String remote;
        try {
            remote = get(user, CHAT_KEYS_PATH + user).getJSONObject("key").getString("publicKey");
        } catch (Api.Failure failure) {
            // Only a 409 with chat_key_not_registered leads to registration. Any other failure
            // propagates unchanged.
            if (failure.status != 409 || !"chat_key_not_registered".equals(failure.code)) throw failure;
            try {
                remote = api.withUser(user, () -> api.put("/v1/chat-keys/me", obj(
                        "algorithm", DirectChatCrypto.ALGORITHM,
                        "publicKey", publicKey))).getJSONObject("key").getString("publicKey");
            } catch (Api.Failure again) {
                // If another registration won the race, the server's key is read back so the
                // comparison below uses what is actually stored.
                if (!"chat_key_already_registered".equals(again.code)) throw again;
                remote = get(user, CHAT_KEYS_PATH + user).getJSONObject("key").getString("publicKey");
            }
        }
        // A mismatch means the server holds a key from another phone. The cache is left untouched,
        // and the user is pointed to the chat-transfer screen.
        if (!publicKey.equals(remote)) throw new IOException("聊天密钥在另一部手机上，请到「我的 → 聊天换机」恢复");
        // The cache is updated only after the server key matches the vault key.
        registeredOwner = user;
        registeredKey = publicKey;
        checkedAt = now;
    }

    /**
     * Reads the server key without registering one. A key with a different algorithm is refused
     * because transfer only supports DirectChatCrypto.ALGORITHM.
     */
    private String transferPublicKey(String user) throws Exception {
        try {
            JSONObject key = get(user, CHAT_KEYS_PATH + user).getJSONObject("key");
            if (!DirectChatCrypto.ALGORITHM.equals(key.getString("algorithm"))) throw new IOException("当前聊天密钥版本暂不支持换机");
            return key.getString("publicKey");
        } catch (Api.Failure failure) {
            // Only the error code is checked here, not the status. The not-registered case becomes
            // a user message asking to open messages on the original phone first.
            if (!"chat_key_not_registered".equals(failure.code)) throw failure;
            throw new IOException("请先在原手机打开消息页并联网，再使用聊天换机");
        }
    }

    /**
     * Default transport, delegating to IslandMedia's encrypted chat upload and download.
     */
    private static final AttachmentTransport SIGNED_MEDIA = new AttachmentTransport() {
        @Override public String upload(Api api, byte[] data) throws Exception { return IslandMedia.uploadEncryptedChat(api, data); }
        @Override public byte[] download(Api api, String key) throws Exception { return IslandMedia.downloadEncryptedChat(api, key); }
    };

    private static final Object CHAT_LOCK = new Object();
    /**
     * URL-safe Base64 without padding: 32 bytes encode to 43 characters (256 bits over 6 bits
     * each, rounded up). restoreKeyTransfer checks for exactly that length.
     */
    private static final Base64.Encoder TRANSFER_ENCODER = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder TRANSFER_DECODER = Base64.getUrlDecoder();
    private static final SecureRandom TRANSFER_RANDOM = new SecureRandom();

    /**
     * Only the phone whose vault key equals the server key may create a code. The request body
     * holds only the sealed payload under a fresh random id. The returned code
     * "MYGKEY1:<id>:<secret>" is what carries the secret.
     */
    String createKeyTransfer() throws Exception { return account((me, vault) -> {
        if (!vault.pub().equals(transferPublicKey(me))) throw new IOException("请在能正常收发私聊的原手机上生成换机码");
        String id = UUID.randomUUID().toString();
        byte[] secret = new byte[32];
        TRANSFER_RANDOM.nextBytes(secret);
        // The secret array is zeroed in finally whether or not the upload succeeds. The encoded
        // String copies stay in memory.
        try {
            String payload = TRANSFER_ENCODER.encodeToString(vault.sealTransfer(secret));
            api.withUser(me, () -> api.put(TRANSFER_PATH + id, obj("payload", payload)));
            return "MYGKEY1:" + id + ":" + TRANSFER_ENCODER.encodeToString(secret);
        } finally { Arrays.fill(secret, (byte) 0); }
    }); }

    boolean restoreKeyTransfer(String code) throws Exception {
        // Null becomes an empty string, which then fails the format check below.
        String normalized = code == null ? "" : code.trim();
        // A limit of -1 keeps trailing empty parts, so "MYGKEY1:id:" gives three parts and fails
        // the 43-character check instead of collapsing to two.
        String[] parts = normalized.split(":", -1);
        // The id must be lower-case, matching UUID.randomUUID().toString() in createKeyTransfer.
        // The secret must be 43 URL-safe characters.
        if (parts.length != 3 || !"MYGKEY1".equals(parts[0])
                || !parts[1].matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
                || !parts[2].matches("[A-Za-z0-9_-]{43}")) throw new IOException("请粘贴原手机生成的完整换机码");
        final byte[] secret = TRANSFER_DECODER.decode(parts[2]);
        try {
            // 43 characters carry 258 bits, two more than the 32 decoded bytes need. Re-encoding
            // and comparing forces those spare bits to zero, so exactly one code string maps to
            // each secret.
            if (secret.length != 32 || !TRANSFER_ENCODER.encodeToString(secret).equals(parts[2]))
                throw new IOException("请粘贴原手机生成的完整换机码");
            return account((me, vault) -> {
                String path = TRANSFER_PATH + parts[1];
                // Fetched before the payload so the server key can be handed to restoreTransfer
                // and cached afterwards.
                String publicKey = transferPublicKey(me);
                String payload;
                try {
                    payload = get(me, path).getString("payload");
                } catch (Api.Failure failure) {
                    // 404 and 410 both mean the record is gone or belongs to another account.
                    // Other failures propagate.
                    if (failure.status == 404 || failure.status == 410) throw new IOException("换机码已失效、已使用或属于其他账号，请在原手机重新生成");
                    throw failure;
                }
                // 80 URL-safe characters decode to exactly 60 bytes (480 bits). Any other length
                // is refused before decoding.
                if (!payload.matches("[A-Za-z0-9_-]{80}")) throw new IOException("无法读取换机数据，请在原手机重新生成");
                byte[] sealed = TRANSFER_DECODER.decode(payload);
                api.withUser(me, () -> { vault.restoreTransfer(secret, sealed, publicKey); return null; });
                // After the restore, the cache marks the server key as verified now, so identity
                // with force=false skips the check for the next minute.
                registeredOwner = me;
                registeredKey = publicKey;
                checkedAt = SystemClock.elapsedRealtime();
                // Deleting the record stops reuse. The call returns true when the delete succeeds
                // or the record is already gone (404 or 410). It returns false for other
                // IOExceptions, even though the vault has already been restored by then.
                try { api.withUser(me, () -> api.delete(path)); return true; }
                catch (IOException error) { return error instanceof Api.Failure f && (f.status == 404 || f.status == 410); }
            });
        } finally { Arrays.fill(secret, (byte) 0); }
    }

    JSONObject list(String contact) throws Exception { return list(contact, WINDOW); }
    /**
     * The contact is validated before taking the lock. listed also records the unread ids for
     * markRead.
     */
    JSONObject list(String contact, int requestedCount) throws Exception { String peerId = peer(contact); return account((me, vault) -> listed(me, vault, peerId, requestedCount)); }

    /**
     * Group listing leaves the displayed-id fields untouched. Group reads are handled by
     * markGroupRead.
     */
    JSONObject listGroup(String groupId) throws Exception {
        String conversation = "group:" + uuid(groupId).toString();
        return account((me, vault) -> vault.list(conversation, WINDOW));
    }

    /**
     * Searches only incoming rows whose conversation starts with MYG (SQLite LIKE ignores ASCII
     * case), so group rows are skipped. Returns "" when nothing matches. The stored value is
     * re-checked by peer, which throws if it is malformed.
     */
    String findPeerByMessage(String messageId) throws Exception {
        String id = uuid(messageId).toString();
        return account((me, vault) -> {
            try (Cursor cursor = vault.db.rawQuery("SELECT peer FROM messages WHERE id=? AND mine=0 AND peer LIKE 'MYG%' LIMIT 1", new String[]{id})) {
                if (!cursor.moveToFirst()) return "";
                return peer(cursor.getString(0));
            }
        });
    }

    JSONObject sendGroup(String groupId, String text) throws Exception {
        String id = uuid(groupId).toString();
        String conversation = "group:" + id;
        // The 1–3000 limit counts UTF-16 chars after trimming. The row is inserted before any
        // network work, so a failed send leaves a retryable row.
        String body = text == null ? "" : text.trim();
        if (body.isEmpty() || body.length() > 3000) throw new IOException("消息需为 1–3000 字");
        return account((me, vault) -> {
            String clientMessageId = UUID.randomUUID().toString();
            vault.insert(conversation, clientMessageId, body, true, System.currentTimeMillis(), false);
            return prepareAndTransmitGroup(me, vault, id, clientMessageId);
        });
    }

    JSONObject sendGroupLocation(String groupId, String locationText, double latitude, double longitude) throws Exception {
        String id = uuid(groupId).toString();
        String conversation = "group:" + id;
        String body = locationText == null ? "" : locationText.trim();
        if (body.isEmpty() || body.length() > 200) throw new IOException("请输入有效的位置名称");
        // Coordinates are encoded into the media kind only when both are numbers within range,
        // e.g. 31.2, 121.5 gives "location:31.2,121.5". NaN or out-of-range values, including
        // infinities, give plain "location".
        String stored = !Double.isNaN(latitude) && !Double.isNaN(longitude)
                && latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180
                ? "location:" + latitude + "," + longitude : "location";
        return account((me, vault) -> {
            String clientMessageId = UUID.randomUUID().toString();
            vault.insert(conversation, clientMessageId, body, true, System.currentTimeMillis(), false, stored);
            return prepareAndTransmitGroup(me, vault, id, clientMessageId);
        });
    }

    JSONObject sendGroupMedia(String groupId, Uri uri, boolean video) throws Exception {
        // The prepared item is closed after sending, and the read bytes are zeroed in finally.
        try (IslandMedia.Item prepared = IslandMedia.prepare(app, uri, video)) {
            byte[] bytes = Files.readAllBytes(prepared.file.toPath());
            try { return sendGroupMedia(groupId, bytes, video); }
            finally { Arrays.fill(bytes, (byte) 0); }
        }
    }

    JSONObject sendGroupMedia(String groupId, byte[] plainMedia, boolean video) throws Exception {
        String id = uuid(groupId).toString();
        String conversation = "group:" + id;
        String kind = video ? "video" : "image";
        return account((me, vault) -> {
            String clientMessageId = UUID.randomUUID().toString();
            // The attachment and its message row are written in one transaction, so neither can
            // exist without the other.
            vault.db.beginTransaction();
            try {
                vault.storeAttachment(conversation, clientMessageId, true, plainMedia);
                vault.insert(conversation, clientMessageId, video ? "视频" : "照片", true, System.currentTimeMillis(), false, kind);
                vault.db.setTransactionSuccessful();
            } finally { vault.db.endTransaction(); }
            return prepareAndTransmitGroup(me, vault, id, clientMessageId);
        });
    }

    /**
     * Re-runs the send using whatever state the row already holds, so cached envelopes and uploads
     * are reused.
     */
    JSONObject retryGroup(String groupId, String messageId) throws Exception {
        String group = uuid(groupId).toString();
        String message = uuid(messageId).toString();
        return account((me, vault) -> prepareAndTransmitGroup(me, vault, group, message));
    }

    /**
     * Per-message send state lives encrypted in the row's packet column. mediaKeys maps recipient
     * to uploaded object key, envelopesByUser maps recipient to sealed envelope, and relayPacket
     * holds the last full packet. The state is saved after each recipient, so a failure partway
     * through does not re-upload or re-seal for recipients already done.
     */
    private JSONObject prepareAndTransmitGroup(String me, DirectChatVault vault, String groupId, String messageId) throws Exception {
        String conversation = "group:" + groupId;
        String body; String media; byte[] packet;
        try (Cursor cursor = vault.db.rawQuery("SELECT body,media_kind,packet FROM messages WHERE peer=? AND id=? AND mine=1", new String[]{conversation, messageId})) {
            // A missing row returns the plain listing with no error.
            if (!cursor.moveToFirst()) return vault.list(conversation, WINDOW);
            body = vault.decrypt(conversation, messageId, true, "body", cursor.getBlob(0));
            media = cursor.isNull(1) ? null : cursor.getString(1);
            packet = cursor.isNull(2) ? null : cursor.getBlob(2);
        }
        JSONObject state = packet == null ? new JSONObject() : new JSONObject(vault.decrypt(conversation, messageId, true, "packet", packet));
        JSONObject mediaObjects = state.optJSONObject("mediaKeys"); if (mediaObjects == null) mediaObjects = new JSONObject();
        JSONObject cachedEnvelopes = state.optJSONObject("envelopesByUser"); if (cachedEnvelopes == null) cachedEnvelopes = new JSONObject();
        JSONObject stored = state.optJSONObject("relayPacket");
        if (stored == null && state.has("envelopes")) {
            // An older packet is the relay packet itself; wrap it into the per-recipient state.
            JSONObject upgraded = new JSONObject();
            upgraded.put("relayPacket", state);
            JSONArray legacyEnvelopes = state.optJSONArray("envelopes");
            if (legacyEnvelopes != null) for (int i = 0; i < legacyEnvelopes.length(); i++) {
                JSONObject envelope = legacyEnvelopes.optJSONObject(i); if (envelope == null) continue;
                String recipient = envelope.optString("recipientUserId", "").toUpperCase(Locale.ROOT); if (recipient.isEmpty()) continue;
                cachedEnvelopes.put(recipient, envelope); String object = envelope.optString("mediaObjectKey", ""); if (!object.isEmpty()) mediaObjects.put(recipient, object);
            }
            // The legacy packet stays as stored, so it is resent unchanged on the first attempt.
            upgraded.put("mediaKeys", mediaObjects); upgraded.put("envelopesByUser", cachedEnvelopes); stored = state; state = upgraded;
        }
        ContentValues values = new ContentValues(); String error = null;
        try {
            // Forces a fresh key check before any sealing, so a key moved to another phone stops
            // the send.
            identity(me, vault, true);
            // At most two rounds. The second happens only after the server reports
            // group_members_changed.
            for (int attempt = 0; attempt < 2; attempt++) {
                if (stored == null) {
                    // The packet is built from the current membership. Each member's chatPublicKey
                    // comes from this response.
                    JSONObject group = get(me, "/v1/groups/" + groupId).getJSONObject("group");
                    String name = group.optString("name", "");
                    JSONArray members = group.getJSONArray("members");
                    UUID uuid = uuid(messageId);
                    boolean hpke = chatHpkeEnabled(me);
                    boolean mediaMessage = "image".equals(media) || "video".equals(media);
                    // Decrypted media is loaded once and shared by every recipient's upload.
                    byte[] plainMedia = mediaMessage ? vault.attachmentBytes(conversation, messageId, true) : null;
                    try {
                        JSONArray nextEnvelopes = new JSONArray();
                        for (int i = 0; i < members.length(); i++) {
                            JSONObject member = members.getJSONObject(i);
                            String recipient = peer(member.getString("id"));
                            if (recipient.equalsIgnoreCase(me)) continue;
                            JSONObject previous = cachedEnvelopes.optJSONObject(recipient.toUpperCase(Locale.ROOT));
                            // A recipient already sealed for reuses the cached envelope, so
                            // identical ciphertext is resent and nothing is uploaded again.
                            if (previous != null) { nextEnvelopes.put(previous); continue; }
                            String key = member.optString("chatPublicKey", "").trim();
                            // One member without a key aborts the whole message. The IOException
                            // is caught below and marks the row as failed.
                            if (member.isNull("chatPublicKey") || key.isEmpty()) throw new IOException("有群成员还未开启加密消息，请成员打开消息页后再发送");
                            JSONObject item;
                            if (!mediaMessage) {
                                JSONObject plain;
                                if (media == null || !media.startsWith("location")) {
                                    plain = obj("version", 1, "kind", "text", "text", body, "groupId", groupId);
                                    if (!name.isEmpty()) plain.put("groupName", name);
                                } else {
                                    plain = obj("version", 1, "kind", "location", "locationText", body, "groupId", groupId);
                                    if (!name.isEmpty()) plain.put("groupName", name);
                                    if (media.startsWith("location:")) {
                                        String[] coordinate = media.substring("location:".length()).split(",");
                                        // Coordinates are read back from the stored media kind,
                                        // and only when exactly two parts remain.
                                        if (coordinate.length == 2) { plain.put("latitude", Double.parseDouble(coordinate[0])); plain.put("longitude", Double.parseDouble(coordinate[1])); }
                                    }
                                }
                                item = obj("recipientUserId", recipient, "ciphertext", vault.seal(key, uuid, plain.toString(), hpke));
                            } else {
                                // Each recipient gets a separate upload sealed to their key. The
                                // object key is saved at once, so a later failure reuses it
                                // instead of uploading again.
                                String object = mediaObjects.optString(recipient, "");
                                if (object.isEmpty()) {
                                    object = chatMediaPayload(vault, me, key, uuid, media, plainMedia, hpke).getString("objectKey");
                                    mediaObjects.put(recipient, object); state.put("mediaKeys", mediaObjects);
                                    saveGroupState(vault, conversation, messageId, state);
                                }
                                JSONObject plain = obj("version", 1, "kind", media, "objectKey", object, "contentType", "application/octet-stream", "groupId", groupId);
                                if (!name.isEmpty()) plain.put("groupName", name);
                                item = obj("recipientUserId", recipient, "ciphertext", vault.seal(key, uuid, plain.toString(), hpke), "mediaObjectKey", object);
                            }
                            // Cache keys are upper-case ids, matching the lookup above and the
                            // legacy upgrade.
                            cachedEnvelopes.put(recipient.toUpperCase(Locale.ROOT), item);
                            state.put("envelopesByUser", cachedEnvelopes);
                            saveGroupState(vault, conversation, messageId, state);
                            nextEnvelopes.put(item);
                        }
                        if (plainMedia != null) Arrays.fill(plainMedia, (byte) 0);
                        // Reached when every member is either the sender or absent.
                        if (nextEnvelopes.length() == 0) throw new IOException("群里暂时没有其他成员");
                        // requireCompleteMembers asks the server to check the envelope set against
                        // the group's membership. A mismatch comes back as group_members_changed.
                        stored = obj("type", "encrypted", "clientMessageId", messageId,
                                "requireCompleteMembers", true, "envelopes", nextEnvelopes);
                    } finally {
                        if (plainMedia != null) Arrays.fill(plainMedia, (byte) 0);
                    }
                    state.put("envelopesByUser", cachedEnvelopes); state.put("relayPacket", stored);
                    saveGroupState(vault, conversation, messageId, state);
                }
                try {
                    JSONObject reply = post(me, "/v1/groups/" + groupId + "/relay", stored);
                    // The reply must echo this messageId and groupId (ignoring case), or the send
                    // counts as failed.
                    if (!messageId.equalsIgnoreCase(reply.optString("messageId")) || !groupId.equalsIgnoreCase(reply.optString("groupId")))
                        throw new IOException("未收到群消息确认，请重试");
                    // expectedRecipientCount defaults to the number of envelopes sent. With 3
                    // envelopes, queued true, queuedCount 3 and missing 0, the row is marked sent
                    // and the packet cleared. With queuedCount 2 it is marked partial and the
                    // state kept for a retry.
                    int received = reply.optInt("queuedCount", 0), expected = reply.optInt("expectedRecipientCount", stored.getJSONArray("envelopes").length());
                    int missing = reply.optInt("missingMemberCount", 0);
                    if (reply.optBoolean("queued") && missing == 0 && received >= expected) { values.put("status", "已发送"); values.putNull("packet"); }
                    else { values.put("status", received > 0 ? "部分成员未送达" : "发送失败"); error = received > 0 ? "部分成员未送达，可重试同一条消息" : "群消息未送达，可点击重试"; }
                    break;
                } catch (Api.Failure failure) {
                    // On the first group_members_changed, sent envelopes go back into the cache
                    // and relayPacket is dropped, so the rebuild reuses them for remaining members
                    // and seals only for new ones. A second occurrence propagates.
                    if (attempt == 0 && "group_members_changed".equals(failure.code)) {
                        JSONArray fallback = stored.optJSONArray("envelopes");
                        if (fallback != null) for (int i = 0; i < fallback.length(); i++) { JSONObject item = fallback.optJSONObject(i); if (item == null) continue; String recipient = item.optString("recipientUserId", "").toUpperCase(Locale.ROOT); if (!recipient.isEmpty()) cachedEnvelopes.put(recipient, item); }
                        state.put("envelopesByUser", cachedEnvelopes); state.remove("relayPacket"); saveGroupState(vault, conversation, messageId, state); stored = null; continue;
                    } else throw failure;
                }
            }
        } catch (IOException failure) { values.put("status", "发送失败"); error = failure.getMessage(); }
        // The status is written once at the end. The packet column changes here only when the send
        // fully succeeded.
        vault.db.update("messages", values, "peer=? AND id=? AND mine=1", new String[]{conversation, messageId});
        // The error is added to the returned listing instead of being thrown, so the UI gets both.
        JSONObject result = vault.list(conversation, WINDOW); if (error != null && !error.isEmpty()) result.put("error", error); return result;
    }

    private void saveGroupState(DirectChatVault vault, String peer, String messageId, JSONObject state) throws Exception {
        ContentValues values = new ContentValues();
        // State is encrypted through the vault, bound to this conversation, message id, direction
        // and the "packet" field.
        values.put("packet", vault.encrypt(peer, messageId, true, "packet", state.toString()));
        vault.db.update("messages", values, "peer=? AND id=? AND mine=1", new String[]{peer, messageId});
    }

    void markGroupRead(String groupId) throws Exception {
        String conversation = "group:" + uuid(groupId).toString();
        account((me, vault) -> {
            // Only changes local state. Group reads never set pend, so no read receipt is queued.
            vault.db.execSQL("UPDATE messages SET seen=1 WHERE peer=? AND mine=0 AND seen=0", new String[]{conversation});
            return null;
        });
    }

    /**
     * Older pages leave the displayed-id fields untouched, so markRead keeps referring to the
     * latest page.
     */
    JSONObject listBefore(String contact, String beforeId) throws Exception { String peerId = peer(contact); return account((me, vault) -> vault.list(peerId, WINDOW, beforeId)); }

    private JSONObject listed(String me, DirectChatVault vault, String peerId, int limit) throws Exception {
        JSONObject result = vault.list(peerId, limit);
        JSONArray unread = new JSONArray(); JSONArray messages = result.getJSONArray("messages");
        // Collects unread incoming ids from this page only. These are the ids markRead(contact)
        // later acknowledges.
        for (int i = 0; i < messages.length(); i++) { JSONObject item = messages.getJSONObject(i); if (!item.getBoolean("mine") && !item.getBoolean("read")) unread.put(item.getString("id")); }
        displayedOwner = me; displayedPeer = peerId; displayedIds = unread; return result;
    }

    JSONObject send(String contact, String text) throws Exception {
        String peerId = peer(contact); String body = text == null ? "" : text.trim();
        if (body.isEmpty() || body.length() > 3000) throw new IOException("消息需为 1–3000 字");
        return account((me, vault) -> {
            // Self-sends are checked inside account because the acting user is known only there.
            if (me.equals(peerId)) throw new IOException("不能给自己发送消息");
            String messageId = UUID.randomUUID().toString(); vault.insert(peerId, messageId, body, true, System.currentTimeMillis(), false); return transmit(me, vault, peerId, messageId);
        });
    }

    JSONObject sendMedia(String contact, Uri source, boolean video) throws Exception {
        // Same as the group Uri variant: the prepared item is closed, and the bytes are zeroed
        // after sending.
        try (IslandMedia.Item prepared = IslandMedia.prepare(app, source, video)) {
            byte[] bytes = Files.readAllBytes(prepared.file.toPath());
            try { return sendMedia(contact, bytes, video); }
            finally { Arrays.fill(bytes, (byte) 0); }
        }
    }

    JSONObject sendMedia(String contact, byte[] plainMedia, boolean video) throws Exception {
        String peerId = peer(contact); String kind = video ? "video" : "image";
        return account((me, vault) -> {
            if (me.equals(peerId)) throw new IOException("不能给自己发送消息");
            String messageId = UUID.randomUUID().toString();
            // The attachment and row are committed together before the network send.
            vault.db.beginTransaction();
            try {
                vault.storeAttachment(peerId, messageId, true, plainMedia);
                vault.insert(peerId, messageId, video ? "视频" : "照片", true, System.currentTimeMillis(), false, kind);
                vault.db.setTransactionSuccessful();
            } finally { vault.db.endTransaction(); }
            return transmit(me, vault, peerId, messageId);
        });
    }

    byte[] readMedia(String conversation, String messageId, boolean outgoing) throws Exception {
        // Accepts either "group:<uuid>" or a peer id, normalized the same way they were stored.
        // outgoing picks the sender's copy or the received copy.
        String target = conversation != null && conversation.startsWith("group:") ? "group:" + uuid(conversation.substring(6)).toString() : peer(conversation);
        String id = uuid(messageId).toString();
        return account((me, vault) -> vault.attachmentBytes(target, id, outgoing));
    }

    JSONObject retry(String contact, String messageId) throws Exception {
        String peerId = peer(contact); String id = uuid(messageId).toString();
        return account((me, vault) -> transmit(me, vault, peerId, id));
    }

    /**
     * A direct send reuses the saved packet when one exists. Otherwise it builds one from the
     * peer's key and registered devices, stores it encrypted, and then posts.
     */
    private JSONObject transmit(String me, DirectChatVault vault, String peerId, String messageId) throws Exception {
        String body; byte[] packet; String status; String error = null; String media;
        try (Cursor cursor = vault.db.rawQuery("SELECT body,packet,status,media_kind FROM messages WHERE peer=? AND id=? AND mine=1", new String[]{peerId, messageId})) {
            if (!cursor.moveToFirst()) throw new IOException("没有找到这条消息");
            status = cursor.getString(2);
            packet = cursor.isNull(1) ? null : cursor.getBlob(1);
            media = cursor.getString(3);
            // No packet and a status other than pending or failed means the message has already
            // gone, so only the listing is returned.
            if (packet == null && !status.equals("待发送") && !status.equals("发送失败")) return listed(me, vault, peerId, WINDOW);
            body = vault.decrypt(peerId, messageId, true, "body", cursor.getBlob(0));
        }
        try {
            identity(me, vault, true);
            JSONObject relay;
            if (packet != null) relay = new JSONObject(vault.decrypt(peerId, messageId, true, "packet", packet));
            else {
                JSONObject key;
                // The peer must have a registered key, and a not-registered failure becomes a user
                // message. Any other failure propagates.
                try { key = get(me, CHAT_KEYS_PATH + peerId).getJSONObject("key"); }
                catch (Api.Failure failure) {
                    if (!failure.code.equals("chat_key_not_registered")) throw failure;
                    throw new IOException("好友尚未开启私聊，请对方打开一次消息页后重试");
                }
                if (!DirectChatCrypto.ALGORITHM.equals(key.getString("algorithm"))) throw new IOException("好友的通信密钥版本暂不支持");
                JSONArray devices;
                // A 404 means the peer has no extra devices. More than five listed devices is
                // treated as malformed.
                try { devices = get(me, "/v1/chat-devices/" + peerId).getJSONArray("devices"); }
                catch (Api.Failure failure) {
                    if (failure.status != 404) throw failure;
                    devices = new JSONArray();
                }
                if (devices.length() > 5) throw new IOException("对方设备信息异常");
                UUID uuid = uuid(messageId);
                String peerKey = key.getString("publicKey");
                boolean hpke = chatHpkeEnabled(me);
                JSONArray copies = new JSONArray();
                // A non-null media kind is treated as an attachment, and its decrypted bytes are
                // loaded for sealing.
                byte[] attachment = media != null ? vault.attachmentBytes(peerId, messageId, true) : null;
                JSONObject plain;
                try {
                    plain = attachment == null ? obj("version",1,"kind","text","text",body)
                            : chatMediaPayload(vault, me, peerKey, uuid, media, attachment, hpke);
                    // Text copies reuse the main payload. Media copies get a notice marked
                    // webNoticeOnly, upgraded to the real image when the device supports encrypted
                    // images and the file is at most 5,242,880 bytes. A failed upload leaves the
                    // notice.
                    for (int i = 0; i < devices.length(); i++) { JSONObject device=devices.getJSONObject(i); String deviceKey=device.getString("publicKey");
                        JSONObject devicePlain;
                        if (attachment != null) {
                            devicePlain = obj("version",1,"kind","text","text","[收到图片或视频，请在手机 App 查看]","webNoticeOnly",true);
                            if ("image".equals(media) && device.optBoolean("supportsEncryptedImages") && attachment.length <= 5*1024*1024) {
                                try { devicePlain = chatMediaPayload(vault, me, deviceKey, uuid, media, attachment, hpke); }
                                catch (IOException ignored) { /* 上传失败时保留文字提示 */ }
                            }
                        } else devicePlain = plain;
                        // Copies of media messages are marked not receipt-eligible. accept reads
                        // the same flag to decide whether an incoming row requests receipts.
                        copies.put(obj("deviceId",device.getString("deviceId"),"publicKey",deviceKey,
                                "ciphertext",vault.seal(deviceKey,uuid,devicePlain.toString(),hpke),"receiptEligible",attachment == null)); }
                    String ciphertext=vault.seal(peerKey,uuid,plain.toString(),hpke);
                    relay=obj("type","encrypted","peerUserId",peerId,"clientMessageId",messageId,"ciphertext",ciphertext,"deviceCopies",copies);
                } finally {
                    if (attachment != null) Arrays.fill(attachment, (byte) 0);
                }
                // The packet is saved before posting, so a retry after a lost reply resends the
                // same ciphertext and upload keys.
                ContentValues packetValue=new ContentValues(); packetValue.put("packet",vault.encrypt(peerId,messageId,true,"packet",relay.toString()));
                vault.db.update("messages",packetValue,"mine=1 AND peer=? AND id=?",new String[]{peerId,messageId});
            }
            JSONObject response=post(me,"/v1/messages/relay-v2",relay);
            // The reply must echo the messageId and report queued.
            if(!messageId.equalsIgnoreCase(response.optString("messageId")) || !response.optBoolean("queued")) throw new IOException("未收到发送确认，请重试");
            boolean incompleteWebCopy=response.optBoolean("webDeliveryIncomplete");
            ContentValues values=new ContentValues();
            // A delivered or read status from an earlier receipt is never downgraded.
            if(!status.equals("已读") && !status.equals("已送达")) values.put("status", incompleteWebCopy ? "部分设备未送达" : "已发送");
            // The packet is kept while web copies are incomplete, so a retry can resend it.
            if(!incompleteWebCopy) values.putNull("packet");
            if(values.size()>0) vault.db.update("messages",values,"mine=1 AND peer=? AND id=?",new String[]{peerId,messageId});
        } catch (IOException | GeneralSecurityException failure) { vault.db.execSQL("UPDATE messages SET status='发送失败' WHERE mine=1 AND peer=? AND id=? AND status NOT IN ('已送达','已读')", new Object[]{peerId, messageId}); error = failure.getMessage(); }
        JSONObject result=listed(me, vault, peerId, WINDOW); if(error!=null) result.put("error",error); return result;
    }

    /**
     * Seals the media for one recipient key, uploads it under the sender's session, and returns
     * the payload pointing at the uploaded object.
     */
    private JSONObject chatMediaPayload(DirectChatVault vault, String sender, String recipientKey, UUID messageUuid,
            String kind, byte[] plainMedia, boolean hpke) throws Exception {
        byte[] sealed = vault.sealMedia(recipientKey, messageUuid, plainMedia, hpke);
        String objectKey = api.withUser(sender, () -> attachments.upload(api, sealed));
        return obj("version", 1, "kind", kind, "objectKey", objectKey,
                "contentType", "application/octet-stream");
    }

    JSONObject sync() throws Exception {
        return account((me, vault) -> {
            // Uses the cached key check. blocked counts events that were rejected and not
            // acknowledged, and seenMarkers holds the cursors already followed.
            identity(me, vault, false); int blocked = 0, pages = 0; String marker = ""; LinkedHashSet<String> seenMarkers = new LinkedHashSet<>();
            while (true) {
                JSONObject claim=get(me,"/v1/messages/claims"+(marker.isEmpty()?"":"?after="+marker));
                JSONArray events=claim.getJSONArray("events"); LinkedHashSet<String> processedMedia=new LinkedHashSet<>();
                // A page over 100 events aborts the sync before anything is stored.
                JSONArray deliveryIDs=new JSONArray(); if(events.length()>100) throw new IOException("消息列表异常");
                vault.db.beginTransaction(); try {
                    // Events whose deliveryID is not 64 hex, a dot and 32 hex, or which accept
                    // refuses, are counted as blocked and left out of the ack.
                    for(int i=0;i<events.length();i++){ JSONObject event=events.optJSONObject(i); String id=event==null?"":event.optString("deliveryID"); if(!id.matches("[0-9a-f]{64}\\.[0-9a-f]{32}")||!accept(me,vault,event,processedMedia)) blocked++; else deliveryIDs.put(id); }
                    // Each page commits in one transaction, even if some events were rejected.
                    vault.db.setTransactionSuccessful();
                } finally { vault.db.endTransaction(); }
                // Acks are sent only after the commit, so an event is never acknowledged before it
                // is stored.
                if(deliveryIDs.length()>0) post(me,"/v1/messages/ack",obj("deliveryIDs",deliveryIDs));
                // Media consumption is best-effort; IOExceptions are ignored.
                for(String key:processedMedia) try { post(me,"/v1/media/chat-consume-v2",obj("objectKey",key)); } catch(IOException ignored){}
                String next=claim.isNull("nextCursor")?"":claim.getString("nextCursor");
                // The cursor must match 13 digits, a colon and 64 hex, and must not repeat. A
                // server returning the same cursor twice fails the sync instead of looping.
                if(!next.isEmpty()&&(!next.matches("[0-9]{13}:[0-9a-f]{64}")||!seenMarkers.add(next))) throw new IOException("消息分页异常");
                // Stops at an empty cursor or after 50 pages, whichever comes first.
                marker=next; if(next.isEmpty() || ++pages>=50) break;
            }
            flushReads(me,vault);
            JSONObject byPeer=new JSONObject(); int total=0;
            // Counts unseen incoming rows per conversation, group conversations included, for the
            // badge totals.
            try (Cursor cursor=vault.db.rawQuery("SELECT peer,count(*) FROM messages WHERE mine=0 AND seen=0 GROUP BY peer",null)) { while(cursor.moveToNext()){ int n=cursor.getInt(1); byPeer.put(cursor.getString(0),n); total+=n; } }
            return obj("unread",total,"blocked",blocked,"unreadByPeer",byPeer);
        });
    }

    /**
     * Returns true only when the event is fully handled and can be acknowledged. Object keys of
     * accepted media are added to downloadedMedia for the consume call.
     */
    private boolean accept(String me, DirectChatVault vault, JSONObject event, LinkedHashSet<String> downloadedMedia) throws Exception {
        try { switch(event.getString("type")) { case "chat.message": { JSONObject message=event.getJSONObject("message"); if(!"encrypted".equals(message.getString("type"))) return false;
                // Direct events carrying a groupId are refused, keeping group traffic out of
                // direct conversations.
                if(message.has("groupId")) return false; JSONObject sender=message.getJSONObject("sender"); String senderId=sender.getString("id");
                if(!senderId.matches("(?i)MYG[0-9]{8}")) return false; String peerId=peer(senderId); String senderKey=message.getString("senderPublicKey"); String ciphertext=message.getString("ciphertext"); UUID uuid=uuid(message.getString("id")); String id=uuid.toString();
                // Decrypts with the sender's key. The plaintext must be version 1 and must not
                // name a group.
                JSONObject plain=new JSONObject(vault.openEnvelope(senderKey,uuid,ciphertext)); if(plain.getInt("version")!=1 || plain.has("groupId")) return false;
                // The fingerprint is Base64 of SHA-256 over "senderKey:ciphertext". A repeat
                // delivery with the same fingerprint is accepted without a new row; different
                // content under an existing id is refused.
                String fingerprint=Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(DirectChatCrypto.utf8(senderKey+":"+ciphertext)));
                String existing=vault.incomingFingerprint(peerId,id); if(existing!=null && !existing.equals(fingerprint)) return false;
                String body; String kind=plain.getString("kind"); boolean media="image".equals(kind)||"video".equals(kind);
                // The object key must start with users/, be at most 512 characters and contain no
                // "..", and the content type must be octet-stream.
                if(media){ String objectKey=plain.optString("objectKey",""); if(!objectKey.startsWith("users/")||objectKey.length()>512||objectKey.contains("..")||!"application/octet-stream".equals(plain.optString("contentType"))) return false;
                    // Downloads only for a new message or a missing attachment. A 401 aborts the
                    // whole sync; any other download failure refuses the event.
                    if(existing==null||!vault.hasAttachment(peerId,id,false)){ try{ byte[] attachment=vault.openMedia(senderKey,uuid,api.withUser(me,()->attachments.download(api,objectKey))); try{ vault.storeAttachment(peerId,id,false,attachment); } finally { Arrays.fill(attachment,(byte)0); } }
                        catch(IOException failure){ if(failure instanceof Api.Failure f && f.status==401) throw failure; return false; }
                    } downloadedMedia.add(objectKey); body="video".equals(kind)?"视频":"照片";
                } else if(kind.equals("text") || kind.equals("order")) { if(!(plain.opt("text") instanceof String)) return false; body=plain.getString("text"); }
                else if(kind.equals("location")) { if(!(plain.opt("locationText") instanceof String)) return false; body=plain.getString("locationText"); }
                else return false;
                // An already stored message is acknowledged without another insert. A malformed
                // sentAt raises DateTimeParseException, which the catch turns into false.
                if(existing!=null) return true; long stamp=Instant.parse(message.getString("sentAt")).toEpochMilli(); String storedKind=media?kind:("location".equals(kind)?locationKind(plain):null);
                // The notify flag is set unless the sender marked the copy as notice-only or not
                // receipt-eligible. receiptEligible defaults to true when absent.
                boolean notify=!plain.optBoolean("webNoticeOnly") && message.optBoolean("receiptEligible", true); vault.insert(peerId,id,body,false,stamp,notify,storedKind); vault.db.execSQL("UPDATE messages SET fingerprint=? WHERE peer=? AND id=? AND mine=0",new Object[]{fingerprint,peerId,id}); return true; }
            case "chat.group_message": { JSONObject message=event.getJSONObject("message"); if(!"encrypted".equals(message.getString("type"))) return false;
                String groupId=uuid(message.getString("groupId")).toString(), conversation="group:"+groupId; JSONObject sender=message.getJSONObject("sender");
                String senderName=sender.optString("nickname",sender.optString("id","岛友")); String senderKey=message.getString("senderPublicKey"); String ciphertext=message.getString("ciphertext"); UUID uuid=uuid(message.getString("id")); String id=uuid.toString();
                // The groupId inside the decrypted payload must match the event's, so a payload
                // cannot be moved into another group.
                JSONObject plain=new JSONObject(vault.openEnvelope(senderKey,uuid,ciphertext)); if(plain.getInt("version")!=1 || !groupId.equalsIgnoreCase(plain.optString("groupId"))) return false;
                String fingerprint=Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(DirectChatCrypto.utf8(senderKey+":"+ciphertext)));
                String existing=vault.incomingFingerprint(conversation,id); if(existing!=null && !existing.equals(fingerprint)) return false;
                String body; String kind=plain.getString("kind"); boolean media="image".equals(kind)||"video".equals(kind);
                if(media){ String objectKey=plain.optString("objectKey",""); if(!objectKey.startsWith("users/")||objectKey.length()>512||objectKey.contains("..")||!"application/octet-stream".equals(plain.optString("contentType"))) return false;
                    if(existing==null||!vault.hasAttachment(conversation,id,false)){ try{ byte[] attachment=vault.openMedia(senderKey,uuid,api.withUser(me,()->attachments.download(api,objectKey))); try{ vault.storeAttachment(conversation,id,false,attachment); } finally { Arrays.fill(attachment,(byte)0); } }
                        catch(IOException failure){ if(failure instanceof Api.Failure f && f.status==401) throw failure; return false; }
                    } downloadedMedia.add(objectKey); body="video".equals(kind)?"视频":"照片";
                } else if(kind.equals("text")||kind.equals("order")) { if(!(plain.opt("text") instanceof String)) return false; body=plain.getString("text"); if(body.isEmpty()) return false; }
                else if(kind.equals("location")) { if(!(plain.opt("locationText") instanceof String)) return false; body=plain.getString("locationText"); if(body.isEmpty()) return false; }
                else return false;
                // Group text and location bodies must also be non-empty, a check the direct path
                // does not make.
                if(existing!=null) return true; long stamp=Instant.parse(message.getString("sentAt")).toEpochMilli(); String storedKind=media?kind:("location".equals(kind)?locationKind(plain):null);
                // The stored body is prefixed with the sender's nickname, falling back to the id
                // and then a default name. notify is false, so group rows never queue receipts.
                vault.insert(conversation,id,senderName+"："+body,false,stamp,false,storedKind); vault.db.execSQL("UPDATE messages SET fingerprint=? WHERE peer=? AND id=? AND mine=0",new Object[]{fingerprint,conversation,id}); return true; }
            // Takes 1 to 100 ids, each validated as a UUID. Known ones are marked read even when
            // others are unknown, but then the event is not acknowledged.
            case "chat.read": JSONArray ids=event.getJSONArray("messageIds"); if(ids.length()<1||ids.length()>100) return false; String[] typed=new String[ids.length()]; for(int i=0;i<typed.length;i++) typed[i]=uuid(ids.getString(i)).toString(); boolean complete=true;
                for(String id:typed){ if(!outgoing(vault,id)) complete=false; else vault.db.execSQL("UPDATE messages SET status='已读' WHERE mine=1 AND id=?",new Object[]{id}); } return complete;
            // A delivery counts only if the server persisted it and the id is one of our own
            // outgoing messages. It never overwrites a read status.
            case "chat.delivered": if(!event.optBoolean("persisted")) return false; String id=uuid(event.getString("messageId")).toString(); if(!outgoing(vault,id)) return false;
                vault.db.execSQL("UPDATE messages SET status='已送达' WHERE mine=1 AND id=? AND status!='已读'",new Object[]{id}); return true;
            default: return false; } }
        catch(JSONException | IllegalArgumentException | DateTimeParseException ignored){return false;}
        catch(GeneralSecurityException ignored){return false;}
    }
    /**
     * Same range rule as sendGroupLocation, so received coordinates are stored in the same
     * "location:lat,lon" form.
     */
    private static String locationKind(JSONObject plain) {
        double latitude = plain.optDouble("latitude", Double.NaN);
        double longitude = plain.optDouble("longitude", Double.NaN);
        return !Double.isNaN(latitude) && !Double.isNaN(longitude)
                && latitude >= -90 && latitude <= 90
                && longitude >= -180 && longitude <= 180
                ? "location:" + latitude + "," + longitude : "location";
    }

    /**
     * Matches any of our own messages with this id, in any conversation.
     */
    private static boolean outgoing(DirectChatVault vault,String id){ try(Cursor cursor=vault.db.rawQuery("SELECT 1 FROM messages WHERE id=? AND mine=1",new String[]{id})) { return cursor.moveToFirst(); } }

    /**
     * Without explicit ids, only the ids from the last listing are acknowledged, and only for the
     * same owner and peer. Otherwise nothing new is marked and queued receipts are just flushed.
     */
    JSONObject markRead(String contact) throws Exception { String peerId = peer(contact); return account((me, vault) -> mark(me, vault, peerId, me.equals(displayedOwner) && peerId.equals(displayedPeer) ? displayedIds : new JSONArray())); }
    /**
     * Each supplied id must be a canonical UUID. A bad one throws inside the transaction, which
     * then rolls back.
     */
    JSONObject markRead(String contact, JSONArray suppliedIds) throws Exception { String peerId=peer(contact); return account((me,vault)->mark(me,vault,peerId,suppliedIds)); }

    private JSONObject mark(String me, DirectChatVault vault, String peerId, JSONArray ids) throws Exception {
        // pend copies the row's receipt value, so only rows flagged for receipts queue one.
        vault.db.beginTransaction(); try { for(int i=0;i<ids.length();i++) vault.db.execSQL("UPDATE messages SET seen=1,pend=receipt WHERE mine=0 AND seen=0 AND peer=? AND id=?",new Object[]{peerId,uuid(ids.getString(i)).toString()}); vault.db.setTransactionSuccessful(); } finally { vault.db.endTransaction(); }
        // Flush failures other than 401 are swallowed. The pend rows stay queued for the next
        // flush.
        try{ flushReads(me,vault); }catch(IOException failure){ if(failure instanceof Api.Failure f&&f.status==401) throw failure; }
        return listed(me,vault,peerId,WINDOW);
    }

    private void flushReads(String me, DirectChatVault vault) throws Exception {
        // Sends up to 10 batches. Each batch holds up to 100 pending rows for the first peer in
        // order only. With 3 pending for A and 2 for B, batch one sends A's three, batch two B's
        // two, and batch three finds none and stops.
        for(int batches=0;batches<10;batches++){ JSONArray ids=new JSONArray(); String peerId; try(Cursor cursor=vault.db.rawQuery("SELECT peer,id FROM messages WHERE pend=1 ORDER BY peer,stamp LIMIT 100",null)) { if(!cursor.moveToFirst()) break; peerId=cursor.getString(0); do { if(!peerId.equals(cursor.getString(0))) break; ids.put(cursor.getString(1)); } while(cursor.moveToNext()); }
            // A reply without queued throws so the rows stay pending. A 403 or 404 is treated as
            // final, and the rows are cleared anyway.
            try{ if(!post(me,"/v1/messages/read-v2",obj("peerUserId",peerId,"messageIds",ids)).optBoolean("queued")) throw new IOException("已读回执尚未送出"); }catch(Api.Failure failure){ if(failure.status!=403&&failure.status!=404) throw failure; }
            // Clears pend only for the ids just sent, in one transaction.
            vault.db.beginTransaction(); try { for(int i=0;i<ids.length();i++) vault.db.execSQL("UPDATE messages SET pend=0 WHERE mine=0 AND peer=? AND id=?",new Object[]{peerId,ids.getString(i)}); vault.db.setTransactionSuccessful(); } finally { vault.db.endTransaction(); } }
    }

    /**
     * Returns true for every user, so every seal in this class takes the hpke path.
     */
    private boolean chatHpkeEnabled(String user) throws Exception {
        return true;
    }

    /**
     * Moves sealed attachment bytes to and from storage, keyed by the object key returned from
     * upload.
     */
    interface AttachmentTransport { String upload(Api api, byte[] data) throws Exception; byte[] download(Api api, String objectKey) throws Exception; }
    /**
     * The ThreadLocal is per instance, so a user bound by as on one DirectChat does not affect
     * another.
     */
    private final AttachmentTransport attachments; private final ThreadLocal<String> requestedOwner=new ThreadLocal<>();
    /**
     * Keeps the application context rather than the caller's, so vault access does not depend on
     * the caller's lifetime.
     */
    DirectChat(Context context, Api api, AttachmentTransport attachments){this.app=context.getApplicationContext();this.api=api;this.attachments=attachments;}
}
