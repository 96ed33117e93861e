// Stands in for the backend's notification service: each user's system notifications with their read state,
// created by the other areas when something happens to the user, and sent to the user's phones as pushes.
package standin;

import static standin.StandInServer.iso;
import static standin.StandInServer.json;
import static standin.StandInServer.route;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Accounts.User;
import standin.StandInServer.Reply;

final class Notifications {
    /// Every notification, oldest first: {id, userId, title, body, created_at, category, payload, read, readAt}.
    private static final List<JSONObject> ALL = new ArrayList<>();

    private Notifications() {
    }

    static void register() {
        route("GET", "/v1/notifications", call -> {
            User user = call.user();
            JSONArray notifications = new JSONArray();
            for (int index = ALL.size() - 1; index >= 0; index--) {
                JSONObject notification = ALL.get(index);
                if (!user.id.equals(notification.optString("userId"))) continue;
                JSONObject view = new JSONObject(notification.toString());
                view.remove("userId");
                notifications.put(view);
            }
            return json("notifications", notifications);
        });
        route("POST", "/v1/notifications/{notificationId}/read", call -> {
            User user = call.user();
            String id = call.id("notificationId");
            for (JSONObject notification : ALL) {
                if (!id.equals(notification.optString("id")) || !user.id.equals(notification.optString("userId"))) continue;
                if (!notification.optBoolean("read"))
                    notification.put("read", true).put("readAt", iso(System.currentTimeMillis()));
                return json("id", id, "read", true);
            }
            throw new Reply(404, "not_found");
        });
        // The platform sends a user a notice of its own (any category and payload).
        route("POST", "/_operator/notify", call -> {
            User user = Accounts.user(call.query("user"));
            String category = call.query("category").isEmpty() ? "system" : call.query("category");
            JSONObject payload = new JSONObject();
            for (String pair : call.query.getValuesOrEmpty("payload")) {
                int equals = pair.indexOf('=');
                if (equals > 0) payload.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
            return json("notification", create(user.id, category, call.query("title").isEmpty() ? "平台通知" : call.query("title"),
                    call.query("body"), payload));
        });
    }

    /// Records a notification for a user and pushes it to the user's phones; returns the stored record.
    static JSONObject create(String userId, String category, String title, String body, JSONObject payload) {
        String id = StandInServer.newId();
        JSONObject notification = json("id", id, "userId", userId, "title", title, "body", body,
                "created_at", iso(System.currentTimeMillis()), "category", category, "payload", payload,
                "read", false, "readAt", JSONObject.NULL);
        ALL.add(notification);
        Accounts.push(userId, json("type", "notification", "notificationId", id, "title", title, "body", body));
        return notification;
    }
}
