// Stands in for the backend's friendship service: the user lookup, friend requests (send, accept, decline,
// cancel), the contact list, and the notices (friend requests, new messages) the notifications area lists.
package standin;

import static standin.StandInServer.iso;
import static standin.StandInServer.json;
import static standin.StandInServer.route;
import static standin.StandInServer.text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Accounts.User;
import standin.StandInServer.Call;
import standin.StandInServer.Reply;

final class Social {
    static final Pattern USER_ID = Pattern.compile("MYG\\d{8}");

    private static final class Request {
        final String id = StandInServer.newId();
        final long createdAt = System.currentTimeMillis();
        final User from, to;
        /// pending, accepted, declined or cancelled.
        String status = "pending";

        Request(User from, User to) {
            this.from = from;
            this.to = to;
        }
    }

    private static final Map<String, Request> REQUESTS = new LinkedHashMap<>();
    /// Each user's friends, in the order they became friends.
    private static final Map<String, LinkedHashSet<String>> FRIENDS = new LinkedHashMap<>();
    /// Notices for users, oldest first: {id, userId, title, body, created_at, category, payload}.
    static final List<JSONObject> NOTICES = new ArrayList<>();

    private Social() {
    }

    static void register() {
        route("GET", "/v1/users/{userId}", call -> {
            call.user();
            User other = lookup(call.value("userId"));
            return json("user", card(other));
        });
        route("GET", "/v1/friend-requests", call -> {
            User user = call.user();
            JSONArray requests = new JSONArray();
            for (Request request : REQUESTS.values()) {
                if (!"pending".equals(request.status) || request.from != user && request.to != user) continue;
                requests.put(request(request, user));
            }
            return json("requests", requests);
        });
        route("POST", "/v1/friend-requests", call -> {
            User user = call.user();
            User other = lookup(text(call.body, "userId"));
            if (other == user || Feed.blocked(user.id, other.id)) throw new Reply(403, "friend_request_not_allowed");
            if (friends(user.id, other.id)) throw new Reply(409, "already_friends");
            for (Request request : REQUESTS.values()) {
                if (!"pending".equals(request.status)) continue;
                if (request.from == other && request.to == user) throw new Reply(409, "incoming_friend_request_exists");
                if (request.from == user && request.to == other) throw new Reply(409, "friend_request_exists");
            }
            Request request = new Request(user, other);
            REQUESTS.put(request.id, request);
            notice(other.id, "system", "新的好友申请", nickname(user) + " 想加你为好友",
                    json("kind", "friend_request", "requestId", request.id, "userId", user.id));
            return json("request", request(request, user));
        });
        for (String operation : new String[]{"accept", "decline", "cancel"})
            route("POST", "/v1/friend-requests/{requestId}/" + operation, call -> decide(call, operation));
        route("GET", "/v1/contacts", call -> {
            User user = call.user();
            JSONArray contacts = new JSONArray();
            for (String id : friendsOf(user.id)) contacts.put(card(Accounts.USERS.get(id)));
            return json("contacts", contacts);
        });
    }

    /// accept and decline are the receiver's, cancel the sender's; each only while the request is pending.
    private static JSONObject decide(Call call, String operation) {
        User user = call.user();
        Request request = REQUESTS.get(call.id("requestId"));
        boolean cancel = "cancel".equals(operation);
        if (request == null || (cancel ? request.from : request.to) != user) throw new Reply(404, "not_found");
        if (!"pending".equals(request.status)) throw new Reply(409, "friend_request_not_pending");
        request.status = cancel ? "cancelled" : "accept".equals(operation) ? "accepted" : "declined";
        if ("accepted".equals(request.status)) {
            friendsOf(request.from.id).add(request.to.id);
            friendsOf(request.to.id).add(request.from.id);
            notice(request.from.id, "system", "好友申请已通过", nickname(request.to) + " 通过了你的好友申请",
                    json("kind", "friend_accepted", "userId", request.to.id));
        }
        return json("request", request(request, user));
    }

    static boolean friends(String a, String b) {
        return friendsOf(a).contains(b);
    }

    /// Records a notice for a user, which the notifications area lists and pushes.
    static void notice(String userId, String category, String title, String body, JSONObject payload) {
        NOTICES.add(Notifications.create(userId, category, title, body, payload));
    }

    /// A user by public id; 404 for anything else.
    static User lookup(String id) {
        if (id == null || !USER_ID.matcher(id).matches()) throw new Reply(404, "user_not_found");
        return Accounts.user(id);
    }

    static String nickname(User user) {
        return user.nickname == null || user.nickname.isEmpty() ? user.id : user.nickname;
    }

    private static LinkedHashSet<String> friendsOf(String user) {
        return FRIENDS.computeIfAbsent(user, key -> new LinkedHashSet<>());
    }

    private static JSONObject card(User user) {
        return json("id", user.id, "nickname", user.nickname, "avatarSymbol", "pawprint.fill",
                "avatarObjectKey", user.avatarObjectKey);
    }

    private static JSONObject request(Request request, User viewer) {
        boolean incoming = request.to == viewer;
        User other = incoming ? request.from : request.to;
        return json("id", request.id, "direction", incoming ? "incoming" : "outgoing", "status", request.status,
                "createdAt", iso(request.createdAt), "user", json("id", other.id, "nickname", other.nickname));
    }
}
