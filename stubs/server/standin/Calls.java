// Stands in for the backend's call service and media server: voice and video calls between friends (ringing,
// answered, declined, ended, expired), the realtime websocket that signals them (and wakes chats), and the call
// rooms that the app's LiveKit stand-in joins, which tell each member who is there, their tracks and who left.
package standin;

import static standin.StandInServer.STATE;
import static standin.StandInServer.iso;
import static standin.StandInServer.json;
import static standin.StandInServer.route;
import static standin.StandInServer.text;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.json.JSONArray;
import org.json.JSONObject;

import standin.Accounts.User;
import standin.StandInServer.Reply;

final class Calls {
    static final long RING_MS = 60_000L;
    /// After answering, both sides have this long to be in the room.
    static final long JOIN_MS = 35_000L;
    /// A member's leaving and a call's end reach the room this much later, after call.ended on the realtime socket.
    static final long LEAVE_MS = 2_000L;
    static final String ROOM_URL = "wss://api.service.example/rtc";

    private static final class Call {
        final String id = StandInServer.newId();
        final User caller, callee;
        final String kind;
        final long expiresAt = System.currentTimeMillis() + RING_MS;
        long joinBy;
        /// ringing, answered, declined, ended or expired.
        String status = "ringing";
        /// Members in the room by identity (public id).
        final Map<String, Member> room = new LinkedHashMap<>();

        Call(User caller, User callee, String kind) {
            this.caller = caller;
            this.callee = callee;
            this.kind = kind;
        }

        /// Ringing past its expiry is expired; an answered call nobody joined in time has ended.
        boolean live() {
            long now = System.currentTimeMillis();
            if ("ringing".equals(status) && now >= expiresAt) status = "expired";
            if ("answered".equals(status) && room.isEmpty() && now >= joinBy) status = "ended";
            return "ringing".equals(status) || "answered".equals(status);
        }
    }

    /// A room token: who may join which call's room.
    private static final class Ticket {
        final Call call;
        final User user;

        Ticket(Call call, User user) {
            this.call = call;
            this.user = user;
        }
    }

    private static final Map<String, Call> CALLS = new LinkedHashMap<>();
    private static final Map<String, Ticket> TICKETS = new HashMap<>();
    /// Open realtime sockets by user id.
    private static final Map<String, Set<Session>> REALTIME = new HashMap<>();
    private static final ScheduledExecutorService LATER = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "stand-in-calls");
        thread.setDaemon(true);
        return thread;
    });

    private Calls() {
    }

    static void register() {
        route("POST", "/v1/calls", call -> {
            User user = call.user();
            String kind = text(call.body, "kind");
            if (!"voice".equals(kind) && !"video".equals(kind)) throw new Reply(400, "invalid_call_kind");
            User peer = Social.lookup(text(call.body, "peerUserId"));
            if (!Social.friends(user.id, peer.id)) throw new Reply(403, "not_friends");
            if (Feed.blocked(user.id, peer.id)) throw new Reply(403, "peer_messages_disabled");
            for (Call other : CALLS.values())
                if (other.live() && (involves(other, user) || involves(other, peer)))
                    throw new Reply(409, "call_already_in_progress");
            Call created = new Call(user, peer, kind);
            CALLS.put(created.id, created);
            JSONObject invite = view(created).put("type", "call.invited");
            // A callee with no realtime socket open (the app is not in the foreground) hears of it by push.
            if (!send(peer.id, invite))
                Accounts.push(peer.id, json("type", "call.invited", "callId", created.id, "expiresAt", iso(created.expiresAt)));
            return json("connection", connection(created, user, created.expiresAt));
        });
        route("POST", "/v1/calls/{callId}/answer", call -> {
            User user = call.user();
            Call found = find(call.id("callId"), user);
            if (found.callee != user || !found.live() || !"ringing".equals(found.status))
                throw new Reply(409, "call_no_longer_ringing");
            found.status = "answered";
            found.joinBy = System.currentTimeMillis() + JOIN_MS;
            send(found.caller.id, json("type", "call.answered", "callId", found.id));
            return json("connection", connection(found, user, found.joinBy));
        });
        route("POST", "/v1/calls/{callId}/decline", call -> {
            User user = call.user();
            Call found = find(call.id("callId"), user);
            if (found.callee != user || !found.live() || !"ringing".equals(found.status))
                throw new Reply(409, "call_no_longer_ringing");
            terminate(found, "declined", found.caller);
            return json("call", view(found));
        });
        route("POST", "/v1/calls/{callId}/end", call -> {
            User user = call.user();
            Call found = find(call.id("callId"), user);
            // Ending an ended call again changes nothing.
            if (found.live()) terminate(found, "ended", found.caller == user ? found.callee : found.caller);
            return json("call", view(found));
        });
        route("GET", "/v1/calls/pending", call -> {
            User user = call.user();
            Call newest = null;
            for (Call each : CALLS.values())
                if (each.callee == user && each.live() && "ringing".equals(each.status)) newest = each;
            return json("call", newest == null ? null : view(newest));
        });

        StandInServer.websocket("/v1/realtime", (request, response, callback) -> {
            User user;
            synchronized (STATE) {
                try {
                    user = Accounts.bearer(bearer(request));
                } catch (Reply refused) {
                    user = null;
                }
            }
            if (user == null) {
                Response.writeError(request, response, callback, 401);
                return null;
            }
            return new Realtime(user.id);
        });
        StandInServer.websocket("/rtc", (request, response, callback) -> {
            Ticket ticket;
            synchronized (STATE) {
                ticket = TICKETS.get(bearer(request));
                if (ticket != null && !ticket.call.live()) ticket = null;
            }
            if (ticket == null) {
                Response.writeError(request, response, callback, 401);
                return null;
            }
            return new Member(ticket.call, ticket.user.id);
        });
    }

    /// Wakes a user's chats: a chat.message event on each realtime socket the user has open.
    static void chatWakeup(String userId) {
        send(userId, json("type", "chat.message"));
    }

    private static boolean involves(Call call, User user) {
        return call.caller == user || call.callee == user;
    }

    /// A call of the user's by id; 404 for anyone else's.
    private static Call find(String id, User user) {
        Call call = CALLS.get(id);
        if (call == null || !involves(call, user)) throw new Reply(404, "not_found");
        return call;
    }

    /// Ends a live call, tells the other side at once, and closes the room a little later.
    private static void terminate(Call call, String status, User other) {
        call.status = status;
        send(other.id, json("type", "declined".equals(status) ? "call.declined" : "call.ended", "callId", call.id));
        // Takes the call notification off the callee's phones.
        if (other == call.callee) Accounts.push(other.id, json("type", "call.ended", "callId", call.id));
        LATER.schedule(() -> {
            synchronized (STATE) {
                close(call);
            }
        }, LEAVE_MS, TimeUnit.MILLISECONDS);
    }

    /// Closes the room of a call that is over; its tokens stop working.
    private static void close(Call call) {
        TICKETS.values().removeIf(ticket -> ticket.call == call);
        for (Member member : new ArrayList<>(call.room.values())) member.session.close(1000, "call over",
                Callback.NOOP);
        call.room.clear();
    }

    private static JSONObject connection(Call call, User user, long expiresAt) {
        String token = StandInServer.token();
        TICKETS.put(token, new Ticket(call, user));
        return json("callId", call.id, "url", ROOM_URL, "clientToken", token, "expiresAt", iso(expiresAt));
    }

    private static JSONObject view(Call call) {
        return json("id", call.id, "status", call.status, "kind", call.kind, "expiresAt", iso(call.expiresAt),
                "caller", json("id", call.caller.id, "nickname", Social.nickname(call.caller)),
                "callee", json("id", call.callee.id, "nickname", Social.nickname(call.callee)));
    }

    private static String bearer(Request request) {
        String authorization = request.getHeaders().get(HttpHeader.AUTHORIZATION);
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : null;
    }

    /// Sends an event to every realtime socket of a user; false when the user has none open.
    private static boolean send(String userId, JSONObject event) {
        synchronized (STATE) {
            Set<Session> sockets = REALTIME.get(userId);
            if (sockets == null || sockets.isEmpty()) return false;
            for (Session socket : sockets) socket.sendText(event.toString(), Callback.NOOP);
            return true;
        }
    }

    /// One realtime socket of a signed-in user; the server only sends on it.
    public static final class Realtime implements Session.Listener.AutoDemanding {
        private final String user;
        private Session session;

        Realtime(String user) {
            this.user = user;
        }

        @Override
        public void onWebSocketOpen(Session session) {
            synchronized (STATE) {
                this.session = session;
                REALTIME.computeIfAbsent(user, key -> new HashSet<>()).add(session);
            }
        }

        @Override
        public void onWebSocketClose(int status, String reason, Callback callback) {
            onWebSocketError(null);
            callback.succeed();
        }

        @Override
        public void onWebSocketError(Throwable cause) {
            synchronized (STATE) {
                Set<Session> sockets = REALTIME.get(user);
                if (sockets != null) sockets.remove(session);
            }
        }
    }

    /// One member's socket in a call room, with the tracks the member published (by sid).
    public static final class Member implements Session.Listener.AutoDemanding {
        private final Call call;
        private final String identity;
        private final Map<String, JSONObject> tracks = new LinkedHashMap<>();
        private Session session;

        Member(Call call, String identity) {
            this.call = call;
            this.identity = identity;
        }

        @Override
        public void onWebSocketOpen(Session session) {
            synchronized (STATE) {
                this.session = session;
                // The room sends no pings; a member stays until it leaves or the call is over.
                session.setIdleTimeout(Duration.ZERO);
                if (!call.live()) {
                    session.close(1000, "call over", Callback.NOOP);
                    return;
                }
                JSONArray others = new JSONArray();
                for (Member other : call.room.values()) {
                    if (other.identity.equals(identity)) continue;
                    others.put(json("identity", other.identity, "tracks", new JSONArray(other.tracks.values())));
                    other.tell(json("type", "participant_joined", "identity", identity));
                }
                // The same user joining again replaces the old socket.
                Member previous = call.room.put(identity, this);
                if (previous != null) previous.session.close(1000, "replaced", Callback.NOOP);
                tell(json("type", "joined", "identity", identity, "participants", others));
            }
        }

        @Override
        public void onWebSocketText(String text) {
            JSONObject message;
            try {
                message = new JSONObject(text);
            } catch (Exception bad) {
                return;
            }
            if (!"track".equals(message.optString("type"))) return;
            String sid = text(message, "sid"), source = text(message, "source");
            if (sid.isEmpty() || !"microphone".equals(source) && !"camera".equals(source)) return;
            synchronized (STATE) {
                if (call.room.get(identity) != this) return;
                boolean muted = message.optBoolean("muted");
                tracks.put(sid, json("sid", sid, "source", source, "muted", muted));
                JSONObject relay = json("type", "track", "identity", identity, "sid", sid, "source", source, "muted", muted);
                for (Member other : call.room.values()) if (other != this) other.tell(relay);
            }
        }

        @Override
        public void onWebSocketClose(int status, String reason, Callback callback) {
            onWebSocketError(null);
            callback.succeed();
        }

        @Override
        public void onWebSocketError(Throwable cause) {
            synchronized (STATE) {
                if (call.room.get(identity) != this) return;
                call.room.remove(identity);
            }
            // The others hear of it later, so a hangup's call.ended reaches them first.
            LATER.schedule(() -> {
                synchronized (STATE) {
                    if (call.room.containsKey(identity)) return;
                    for (Member other : call.room.values()) other.tell(json("type", "participant_left", "identity", identity));
                }
            }, LEAVE_MS, TimeUnit.MILLISECONDS);
        }

        private void tell(JSONObject message) {
            session.sendText(message.toString(), Callback.NOOP);
        }
    }
}
