// Stands in for the backend's chat service: chat public keys, the relay of sealed direct and group messages
// (claims with a cursor, acks, delivered and read receipts), groups and one-time chat key transfers. It relays
// ciphertext it cannot read; attachments go through Media.
package standin;

import static standin.StandInServer.RANDOM;
import static standin.StandInServer.iso;
import static standin.StandInServer.json;
import static standin.StandInServer.route;
import static standin.StandInServer.text;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Accounts.User;
import standin.StandInServer.Call;
import standin.StandInServer.Reply;

final class Chat {
    static final String ALGORITHM = "curve25519-chachapoly-v1";
    private static final Pattern UUID_TEXT =
            Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    private static final Pattern CURSOR = Pattern.compile("([0-9]{13}):([0-9a-f]{64})");
    private static final Pattern TRANSFER_PAYLOAD = Pattern.compile("[A-Za-z0-9_-]{80}");
    /// An unacknowledged event is offered again until this long after it was first claimed.
    private static final long CLAIM_MS = 10 * 60 * 1000L;
    private static final long TRANSFER_MS = 10 * 60 * 1000L;

    /// One event waiting in a user's queue until the user acknowledges it.
    private static final class Event {
        final long seq;
        final JSONObject body;
        long claimedAt;

        Event(long seq, JSONObject body) {
            this.seq = seq;
            this.body = body;
        }
    }

    private static final class Group {
        final String id = StandInServer.newId();
        String name, announcement;
        final LinkedHashSet<String> members = new LinkedHashSet<>();
    }

    private static final class Transfer {
        final String owner, payload;
        final long expiry = System.currentTimeMillis() + TRANSFER_MS;

        Transfer(String owner, String payload) {
            this.owner = owner;
            this.payload = payload;
        }
    }

    /// Registered chat public keys by user id, kept verbatim.
    private static final Map<String, String> KEYS = new HashMap<>();
    /// Each user's events by delivery id, in queue order.
    private static final Map<String, LinkedHashMap<String, Event>> QUEUES = new HashMap<>();
    private static long sequence;
    /// Direct messages relayed: "recipient:messageId" → sender, for acks and read receipts.
    private static final Map<String, String> DIRECT = new HashMap<>();
    /// Group envelopes relayed: "sender:messageId:recipient", so a resent packet is not queued twice.
    private static final Set<String> GROUP_SENT = new HashSet<>();
    private static final Map<String, Group> GROUPS = new LinkedHashMap<>();
    private static final Map<String, Transfer> TRANSFERS = new HashMap<>();

    private Chat() {
    }

    static void register() {
        route("GET", "/v1/chat-keys/{userId}", call -> {
            call.user();
            User other = Social.lookup(call.value("userId"));
            String key = KEYS.get(other.id);
            if (key == null) throw new Reply(409, "chat_key_not_registered");
            return json("key", key(other.id, key));
        });
        route("PUT", "/v1/chat-keys/me", call -> {
            User user = call.user();
            String key = text(call.body, "publicKey");
            if (!ALGORITHM.equals(text(call.body, "algorithm"))) throw new Reply(400, "unsupported_chat_key_algorithm");
            if (!x25519(key)) throw new Reply(400, "invalid_chat_key");
            if (KEYS.containsKey(user.id)) throw new Reply(409, "chat_key_already_registered");
            KEYS.put(user.id, key);
            return json("key", key(user.id, key));
        });
        route("GET", "/v1/chat-devices/{userId}", call -> {
            call.user();
            Social.lookup(call.value("userId"));
            // Only phones here; no web devices ever register.
            return json("devices", new JSONArray());
        });

        route("PUT", "/v1/chat-key-transfers/{transferId}", call -> {
            User user = call.user();
            String id = call.id("transferId"), payload = text(call.body, "payload");
            if (!TRANSFER_PAYLOAD.matcher(payload).matches()) throw new Reply(400, "invalid_transfer_payload");
            long now = System.currentTimeMillis();
            TRANSFERS.values().removeIf(transfer -> transfer.expiry <= now);
            Transfer existing = TRANSFERS.get(id);
            if (existing != null && !existing.owner.equals(user.id)) throw new Reply(409, "transfer_exists");
            if (TRANSFERS.values().stream().filter(transfer -> transfer.owner.equals(user.id)).count() >= 5)
                throw new Reply(429, "chat_key_transfer_limit");
            TRANSFERS.put(id, new Transfer(user.id, payload));
            return json("expiresAt", iso(TRANSFERS.get(id).expiry));
        });
        route("GET", "/v1/chat-key-transfers/{transferId}", call -> {
            Transfer transfer = transfer(call);
            if (transfer.expiry <= System.currentTimeMillis()) {
                TRANSFERS.remove(call.id("transferId"));
                throw new Reply(410, "transfer_expired");
            }
            return json("payload", transfer.payload, "expiresAt", iso(transfer.expiry));
        });
        route("DELETE", "/v1/chat-key-transfers/{transferId}", call -> {
            transfer(call);
            TRANSFERS.remove(call.id("transferId"));
            return new JSONObject();
        });

        route("POST", "/v1/messages/relay-v2", call -> {
            User user = call.user();
            User peer = Social.lookup(text(call.body, "peerUserId"));
            String id = text(call.body, "clientMessageId"), ciphertext = text(call.body, "ciphertext");
            if (!"encrypted".equals(text(call.body, "type"))) throw new Reply(426, "chat_protocol_upgrade_required");
            if (!UUID_TEXT.matcher(id).matches() || ciphertext.isEmpty()) throw new Reply(400, "invalid_message");
            if (peer == user || !Social.friends(user.id, peer.id) || Feed.blocked(user.id, peer.id))
                throw new Reply(403, "friend_request_not_allowed");
            String senderKey = KEYS.get(user.id);
            if (senderKey == null) throw new Reply(409, "chat_key_not_registered");
            // A resent packet (a retry) is queued once.
            if (DIRECT.putIfAbsent(peer.id + ":" + id, user.id) == null) {
                enqueue(peer.id, json("type", "chat.message", "message", json("type", "encrypted", "id", id,
                        "sender", json("id", user.id, "nickname", user.nickname), "senderPublicKey", senderKey,
                        "ciphertext", ciphertext, "sentAt", iso(System.currentTimeMillis()))));
                Social.notice(peer.id, "chat", Social.nickname(user), "发来一条加密消息",
                        json("peerUserId", user.id, "messageId", id));
            }
            return json("messageId", id, "queued", true, "webDeliveryIncomplete", false);
        });
        route("GET", "/v1/messages/claims", Chat::claims);
        route("POST", "/v1/messages/ack", call -> {
            User user = call.user();
            JSONArray ids = call.body.optJSONArray("deliveryIDs");
            LinkedHashMap<String, Event> queue = queue(user.id);
            int acknowledged = 0;
            for (int index = 0; ids != null && index < ids.length(); index++) {
                Event event = queue.remove(ids.optString(index));
                if (event == null) continue;
                acknowledged++;
                if (!"chat.message".equals(event.body.optString("type"))) continue;
                // The sender learns that the recipient's phone stored the message.
                String messageId = event.body.getJSONObject("message").getString("id");
                String sender = DIRECT.get(user.id + ":" + messageId);
                if (sender != null) enqueue(sender, json("type", "chat.delivered", "messageId", messageId, "persisted", true));
            }
            return json("acknowledged", acknowledged);
        });
        route("POST", "/v1/messages/read-v2", call -> {
            User user = call.user();
            User peer = Social.lookup(text(call.body, "peerUserId"));
            JSONArray ids = call.body.optJSONArray("messageIds");
            if (ids == null || ids.length() < 1 || ids.length() > 100) throw new Reply(400, "invalid_message_ids");
            JSONArray read = new JSONArray();
            // Only messages this peer sent the reader get a receipt.
            for (int index = 0; index < ids.length(); index++)
                if (peer.id.equals(DIRECT.get(user.id + ":" + ids.optString(index)))) read.put(ids.optString(index));
            if (read.length() == 0) throw new Reply(404, "not_found");
            enqueue(peer.id, json("type", "chat.read", "messageIds", read));
            return json("queued", true);
        });

        route("GET", "/v1/groups", call -> {
            User user = call.user();
            JSONArray groups = new JSONArray();
            for (Group group : GROUPS.values()) if (group.members.contains(user.id)) groups.put(group(group));
            return json("groups", groups);
        });
        route("POST", "/v1/groups", call -> {
            User user = call.user();
            Group group = new Group();
            group.name = text(call.body, "name");
            group.announcement = text(call.body, "announcement");
            if (group.name.codePointCount(0, group.name.length()) > 40) throw new Reply(400, "invalid_group_name");
            if (group.announcement.codePointCount(0, group.announcement.length()) > 200)
                throw new Reply(400, "invalid_announcement");
            group.members.add(user.id);
            JSONArray ids = call.body.optJSONArray("memberUserIds");
            for (int index = 0; ids != null && index < ids.length(); index++) {
                User member = Social.lookup(ids.optString(index));
                if (Feed.blocked(user.id, member.id)) throw new Reply(403, "friend_request_not_allowed");
                group.members.add(member.id);
            }
            if (group.members.size() < 2) throw new Reply(400, "invalid_group_members");
            GROUPS.put(group.id, group);
            return json("group", group(group));
        });
        route("GET", "/v1/groups/{groupId}", call -> json("group", group(member(call))));
        route("POST", "/v1/groups/{groupId}/leave", call -> {
            Group group = member(call);
            group.members.remove(call.user().id);
            if (group.members.isEmpty()) GROUPS.remove(group.id);
            return new JSONObject();
        });
        route("POST", "/v1/groups/{groupId}/relay", Chat::groupRelay);
    }

    private static JSONObject key(String user, String key) {
        return json("userId", user, "algorithm", ALGORITHM, "publicKey", key);
    }

    /// Standard Base64 with padding of 32 bytes.
    private static boolean x25519(String key) {
        try {
            return key.length() == 44 && Base64.getDecoder().decode(key).length == 32;
        } catch (IllegalArgumentException bad) {
            return false;
        }
    }

    private static Transfer transfer(Call call) {
        User user = call.user();
        Transfer transfer = TRANSFERS.get(call.id("transferId"));
        if (transfer == null || !transfer.owner.equals(user.id)) throw new Reply(404, "not_found");
        return transfer;
    }

    private static LinkedHashMap<String, Event> queue(String user) {
        return QUEUES.computeIfAbsent(user, key -> new LinkedHashMap<>());
    }

    private static void enqueue(String user, JSONObject event) throws Exception {
        byte[] head = new byte[32], tail = new byte[16];
        RANDOM.nextBytes(head);
        RANDOM.nextBytes(tail);
        String id = HexFormat.of().formatHex(head) + "." + HexFormat.of().formatHex(tail);
        event.put("deliveryID", id);
        queue(user).put(id, new Event(++sequence, event));
    }

    /// GET /v1/messages/claims[?after=cursor]: up to 100 unacknowledged events after the cursor.
    private static JSONObject claims(Call call) throws Exception {
        User user = call.user();
        long after = 0;
        if (!call.query("after").isEmpty()) {
            Matcher cursor = CURSOR.matcher(call.query("after"));
            if (!cursor.matches() || !cursor.group(2).equals(mark(user.id, Long.parseLong(cursor.group(1)))))
                throw new Reply(400, "invalid_cursor");
            after = Long.parseLong(cursor.group(1));
        }
        long now = System.currentTimeMillis();
        JSONArray events = new JSONArray();
        String next = null;
        for (Iterator<Event> each = queue(user.id).values().iterator(); each.hasNext(); ) {
            Event event = each.next();
            if (event.claimedAt != 0 && now - event.claimedAt > CLAIM_MS) {
                each.remove();
                continue;
            }
            if (event.seq <= after) continue;
            if (events.length() == 100) {
                next = String.format("%013d", after) + ":" + mark(user.id, after);
                break;
            }
            if (event.claimedAt == 0) event.claimedAt = now;
            events.put(event.body);
            after = event.seq;
        }
        return json("events", events, "nextCursor", next);
    }

    private static String mark(String user, long seq) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest((user + ":" + seq).getBytes(StandardCharsets.UTF_8)));
    }

    private static Group member(Call call) {
        User user = call.user();
        Group group = GROUPS.get(call.id("groupId"));
        if (group == null || !group.members.contains(user.id)) throw new Reply(404, "not_found");
        return group;
    }

    private static JSONObject group(Group group) {
        JSONArray members = new JSONArray();
        for (String id : group.members) {
            User member = Accounts.USERS.get(id);
            members.put(json("id", id, "nickname", member.nickname, "chatPublicKey",
                    KEYS.containsKey(id) ? KEYS.get(id) : JSONObject.NULL));
        }
        return json("id", group.id, "name", group.name, "announcement", group.announcement, "members", members);
    }

    /// POST /v1/groups/{id}/relay: one sealed envelope per other member, each queued for its recipient.
    private static JSONObject groupRelay(Call call) throws Exception {
        User user = call.user();
        Group group = member(call);
        String id = text(call.body, "clientMessageId");
        JSONArray envelopes = call.body.optJSONArray("envelopes");
        if (!"encrypted".equals(text(call.body, "type"))) throw new Reply(426, "chat_protocol_upgrade_required");
        if (!UUID_TEXT.matcher(id).matches() || envelopes == null) throw new Reply(400, "invalid_message");
        String senderKey = KEYS.get(user.id);
        if (senderKey == null) throw new Reply(409, "chat_key_not_registered");
        Map<String, JSONObject> byRecipient = new LinkedHashMap<>();
        for (int index = 0; index < envelopes.length(); index++) {
            JSONObject envelope = envelopes.optJSONObject(index);
            if (envelope == null || text(envelope, "ciphertext").isEmpty()) throw new Reply(400, "invalid_envelope");
            byRecipient.put(text(envelope, "recipientUserId"), envelope);
        }
        Set<String> expected = new LinkedHashSet<>(group.members);
        expected.remove(user.id);
        if (call.body.optBoolean("requireCompleteMembers") && !expected.equals(byRecipient.keySet()))
            throw new Reply(409, "group_members_changed");
        int queued = 0;
        for (String recipient : expected) {
            JSONObject envelope = byRecipient.get(recipient);
            if (envelope == null) continue;
            String media = text(envelope, "mediaObjectKey");
            if (!media.isEmpty() && !Media.grant(user, media, recipient)) throw new Reply(400, "invalid_envelope");
            queued++;
            if (!GROUP_SENT.add(user.id + ":" + id + ":" + recipient)) continue;
            enqueue(recipient, json("type", "chat.group_message", "message", json("type", "encrypted",
                    "groupId", group.id, "id", id, "sender", json("id", user.id, "nickname", user.nickname),
                    "senderPublicKey", senderKey, "ciphertext", text(envelope, "ciphertext"),
                    "sentAt", iso(System.currentTimeMillis()))));
            Social.notice(recipient, "chat", group.name.isEmpty() ? "群聊" : group.name,
                    Social.nickname(user) + " 发来一条群消息", json("groupId", group.id, "messageId", id));
        }
        return json("messageId", id, "groupId", group.id, "queued", queued > 0, "queuedCount", queued,
                "expectedRecipientCount", expected.size(), "missingMemberCount", expected.size() - queued);
    }
}
