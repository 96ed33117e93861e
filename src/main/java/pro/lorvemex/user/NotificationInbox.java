/*
 * Turns a tapped notification into the screen it refers to. openVerified first re-fetches the
 * notification list for the given user to confirm the id exists, while open(JSONObject) trusts the
 * object it is given and uses the current user; both end in the private open, which posts a read
 * mark and then hands the category and payload to navigate. Every server call goes through
 * activity.runApi as a background supplier plus a result callback. Any id that fails
 * WireRules.entityId falls back to the inbox, a tab or a toast instead of a request.
 */
package pro.lorvemex.user;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Marks a notification read on the server and opens the screen its payload points to. */
final class NotificationInbox {
    private final MainActivity activity;
    NotificationInbox(MainActivity activity) { this.activity = activity; }

    void openVerified(String userId, String notificationId) {
        // An invalid id never reaches the network. A notification missing from the list comes back
        // as an empty object, whose empty "id" fails the check in the callback and routes to the
        // inbox.
        if (!WireRules.entityId(notificationId)) {
            activity.openNotificationInbox();
            return;
        }
        activity.runApi(() -> activity.api.withUser(userId, () -> {
            JSONObject value = find(activity.api.get("/v1/notifications").optJSONArray("notifications"),
                    notificationId);
            return value == null ? new JSONObject() : value;
        }), notification -> {
            if (!WireRules.entityId(text(notification, "id"))) {
                activity.openNotificationInbox();
            } else {
                open(userId, notification);
            }
        });
    }

    void open(JSONObject notification) {
        String userId;
        try {
            userId = activity.api.currentUserId();
        } catch (IOException error) {
            // The lookup error is rethrown inside runApi so it is reported the same way as other
            // API failures; the result callback does nothing.
            activity.runApi(() -> { throw error; }, ignored -> {});
            return;
        }
        open(userId, notification);
    }

    private void open(String userId, JSONObject notification) {
        String notificationId = text(notification, "id");
        if (!WireRules.entityId(notificationId)) return;
        // Read before the async call; it may be null, which text treats as an object with no keys.
        JSONObject payload = notification.optJSONObject("payload");
        activity.runApi(() -> {
            try {
                return activity.api.withUser(userId, () ->
                        activity.api.post("/v1/notifications/" + notificationId + "/read", new JSONObject()));
            } catch (Api.Failure failure) {
                // Marking read is best effort: a 401 is rethrown to runApi, while any other
                // failure is swallowed and an empty result still leads to navigate.
                if (failure.status == 401) throw failure;
            }
            return new JSONObject();
        }, ignored -> navigate(userId, text(notification, "category"), payload));
    }

    private void navigate(String userId, String category, JSONObject payload) {
        // A missing category arrives as "" from text and takes the default branch.
        switch (category) {
            case "order" -> {
                String productOrderId = text(payload, "productOrderId");
                String legacyOrderId = text(payload, "orderId");
                // productOrderId takes precedence; orderId is only used when productOrderId fails
                // the check, and it opens the service-order screen.
                if (WireRules.entityId(productOrderId)) activity.openProductOrderNotification(productOrderId);
                else if (WireRules.entityId(legacyOrderId)) activity.openServiceOrderNotification(legacyOrderId);
                else activity.openNotificationInbox();
            }
            case "adoption" -> {
                String applicationId = text(payload, "applicationId");
                if (WireRules.entityId(applicationId)) activity.openAdoptionNotification(applicationId);
                else activity.openAdoptions();
            }
            case "complaint" -> {
                String complaintId = text(payload, "complaintId");
                if (WireRules.entityId(complaintId)) activity.openComplaintNotification(complaintId);
                else activity.openNotificationInbox();
            }
            case "chat" -> openChat(userId, payload);
            case "system" -> openFinderPrompt(userId, payload);
            default -> activity.openNotificationInbox();
        }
    }

    private void openFinderPrompt(String userId, JSONObject payload) {
        String kind = text(payload, "kind"), petId = text(payload, "petId");
        // Only the two PetPassDialogs kinds are accepted, and only with a valid petId.
        if (!(PetPassDialogs.GRANT_REQUEST.equals(kind) || PetPassDialogs.FINDER_REPORT.equals(kind))
                || !WireRules.entityId(petId)) {
            activity.openNotificationInbox();
            return;
        }
        activity.runApi(() -> activity.api.withUser(userId, () -> {
            JSONObject value = find(activity.api.get("/v1/pets").optJSONArray("pets"), petId);
            return value == null ? new JSONObject() : value;
        }), pet -> {
            // A pet absent from the user's list comes back as an empty object without "id".
            if (pet.has("id")) PetPassDialogs.open(activity, pet, userId, kind);
            else {
                activity.openNotificationInbox();
                activity.toast("这只宠物的健康码已无法查看");
            }
        });
    }

    private void openChat(String userId, JSONObject payload) {
        String groupId = text(payload, "groupId");
        // A valid groupId selects the group-chat path; otherwise the payload is read as a direct
        // message.
        if (WireRules.entityId(groupId)) {
            activity.runApi(() -> activity.api.withUser(userId, () -> {
                try {
                    return activity.api.get("/v1/groups/" + groupId);
                } catch (Api.Failure failure) {
                    // 403 and 404 become an empty object, so the callback shows a toast instead of
                    // an error; other failures still propagate.
                    if (failure.status == 403 || failure.status == 404) return new JSONObject();
                    throw failure;
                }
            }), detail -> {
                activity.showTab("消息");
                JSONObject group = detail.optJSONObject("group");
                if (group == null) activity.toast("该群聊当前无法查看");
                else activity.screens.openNotificationGroup(group);
            });
            return;
        }
        activity.runApi(() -> {
            // Upper-cased because publicId is case-sensitive. For example, "myg12345678" becomes
            // "MYG12345678" and passes.
            String peer = text(payload, "peerUserId").toUpperCase(Locale.ROOT);
            String messageId = text(payload, "messageId");
            if (!publicId(peer)) peer = "";
            // Without a usable peer, the peer is looked up from the message in the local store.
            // The store is synced once if the message is not found locally, and a sync failure
            // yields "".
            if (peer.isEmpty() && WireRules.entityId(messageId)) {
                peer = activity.conversations.store.as(userId, () -> {
                    String local = activity.conversations.store.findPeerByMessage(messageId);
                    if (!local.isEmpty()) return local;
                    try { activity.conversations.store.sync(); } catch (IOException ignored) { return ""; }
                    return activity.conversations.store.findPeerByMessage(messageId);
                });
            }
            if (!publicId(peer)) return new JSONObject();
            // Effectively final copy so the lambda can capture the peer.
            String grantedPeer = peer;
            return activity.api.withUser(userId, () -> {
                JSONObject current = find(activity.api.get("/v1/contacts").optJSONArray("contacts"),
                        grantedPeer);
                return current == null ? new JSONObject() : current;
            });
        }, contact -> {
            String peerId = text(contact, "id");
            // An empty contact has no id and lands on the messages tab.
            if (!publicId(peerId)) activity.showTab("消息");
            else {
                String nickname = text(contact, "nickname");
                if (nickname.isEmpty()) nickname = "岛友";
                activity.openConversation(peerId, nickname, new ChatAvatars.Portrait(contact, nickname));
            }
        });
    }

    /**
     * Matches the whole string: "MYG" followed by exactly eight digits.
     */
    private static boolean publicId(String value) { return value.matches("MYG[0-9]{8}"); }

    /**
     * Returns the first element whose id matches case-insensitively. A null array or no match
     * gives null, and non-object entries read as an empty id.
     */
    private static JSONObject find(JSONArray values, String id) {
        if (values == null) return null;
        for (int index = 0; index < values.length(); index++) {
            JSONObject value = values.optJSONObject(index);
            if (id.equalsIgnoreCase(text(value, "id"))) return value;
        }
        return null;
    }

    private static String text(JSONObject object, String key) {
        // Absent keys and JSON null both yield "". Values are trimmed, and non-string values are
        // converted by optString.
        return object == null || object.isNull(key) ? "" : object.optString(key, "").trim();
    }
}
