// Stands in for the backend's push gateway: the TCP endpoint that the native els library (stubs/els-native)
// connects to. It keeps device registrations, vendor tokens, push switches and message statuses, and sends
// pushes to registered devices. Frames as in stubs/els-native/els.c.
package standin;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushGateway implements Closeable {
    private static final int HELLO = 1, WELCOME = 2, CLOSE = 3, REQUEST = 4, ANSWER = 5, PUSH = 6, ACK = 7, PING = 8;
    // Close reasons and biz modes by their position in the native enums.
    private static final int INVALID_DEVICE_ID = 2, BLACK_LIST_DEVICE_ID = 3, KICKED_OUT = 4, NEED_ANSWER = 1;
    // The services' bizIds; 1 carries pushes.
    private static final int REGISTER = 2, TOKEN = 3, SWITCH = 4, STATUS = 5;

    private static final class Device {
        final String id = UUID.randomUUID().toString().replace("-", "");
        final Map<String, String> tokens = new HashMap<>();
        String appKey, packageName;
        boolean enabled = true;
    }

    private static final class Session {
        final Socket socket;
        final DataOutputStream out;
        String utdid;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(socket.getOutputStream());
        }

        synchronized void send(int type, int bizId, int msgId, int mode, byte[] payload) throws IOException {
            out.writeInt(7 + payload.length);
            out.writeByte(type);
            out.writeByte(bizId);
            out.writeInt(msgId);
            out.writeByte(mode);
            out.write(payload);
            out.flush();
        }

        void close(int reason) {
            try (socket) {
                send(CLOSE, 0, 0, reason, new byte[0]);
            } catch (IOException ignored) {
                // already gone
            }
        }
    }

    private final ServerSocket server;
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Session> online = new HashMap<>();
    private final Set<String> blacklist = new HashSet<>();
    private final Map<String, String> recipients = new HashMap<>();
    private final Map<String, List<String>> statuses = new HashMap<>();
    private int lastMessage;

    /** Listens on address:port (port 0 picks a free one). */
    public PushGateway(String address, int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName(address));
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    daemon(() -> serve(socket));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work, "push-gateway");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve(Socket socket) {
        Session session = null;
        try (socket) {
            session = new Session(socket);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true) {
                int length = in.readInt(), type = in.readUnsignedByte(), bizId = in.readUnsignedByte();
                int msgId = in.readInt();
                in.readUnsignedByte();
                String payload = new String(in.readNBytes(length - 7), StandardCharsets.UTF_8);
                if (type == HELLO) {
                    hello(session, payload);
                } else if (type == REQUEST) {
                    byte[] answer = answer(session, bizId, new JSONObject(payload)).toString().getBytes(StandardCharsets.UTF_8);
                    session.send(ANSWER, bizId, msgId, 0, answer);
                } else if (type == PING) {
                    session.send(ANSWER, 0, msgId, 0, new byte[0]);
                } else if (type == ANSWER || type == ACK) {
                    record(session, String.valueOf(msgId), type == ANSWER ? "answered" : "acked");
                }
            }
        } catch (IOException | JSONException e) {
            // the connection ended or sent garbage
        } finally {
            synchronized (this) {
                if (session != null && session.utdid != null) online.remove(session.utdid, session);
            }
        }
    }

    // A device id that is empty or blacklisted is refused; a second connection takes over the first.
    private synchronized void hello(Session session, String text) throws IOException {
        Properties fields = new Properties();
        fields.load(new StringReader(text));
        String utdid = fields.getProperty("deviceId", "");
        if (utdid.isBlank() || blacklist.contains(utdid)) {
            session.close(utdid.isBlank() ? INVALID_DEVICE_ID : BLACK_LIST_DEVICE_ID);
            return;
        }
        session.utdid = utdid;
        Session earlier = online.put(utdid, session);
        if (earlier != null) earlier.close(KICKED_OUT);
        session.send(WELCOME, 0, 0, 0, new byte[0]);
    }

    private synchronized JSONObject answer(Session session, int bizId, JSONObject request) throws JSONException {
        if (session.utdid == null) return failure("NOT_CONNECTED", "no hello yet");
        Device device = devices.get(session.utdid);
        if (bizId == REGISTER) {
            if (device == null) devices.put(session.utdid, device = new Device());
            device.appKey = request.optString("appKey");
            device.packageName = request.optString("package");
            return new JSONObject().put("code", "SUCCESS").put("deviceId", device.id);
        }
        if (device == null) return failure("NOT_REGISTERED", "the device is not registered");
        if (bizId == TOKEN) {
            device.tokens.put(request.getString("type"), request.getString("token"));
        } else if (bizId == SWITCH) {
            device.enabled = request.getBoolean("enabled");
        } else if (bizId == STATUS) {
            String messageId = request.getString("messageId");
            if (!device.id.equals(recipients.get(messageId))) return failure("UNKNOWN_MESSAGE", "no message " + messageId);
            statuses.get(messageId).add(request.getString("status"));
        } else {
            return failure("UNKNOWN_BIZ", "no service for biz " + bizId);
        }
        return new JSONObject().put("code", "SUCCESS");
    }

    private static JSONObject failure(String code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("msg", message);
    }

    private synchronized void record(Session session, String messageId, String status) {
        Device device = devices.get(session.utdid);
        if (device != null && device.id.equals(recipients.get(messageId))) statuses.get(messageId).add(status);
    }

    /**
     * Sends body as a push to the device registered as deviceId; the message id, or null while the
     * device is offline or has push switched off.
     */
    public synchronized String push(String deviceId, String body) throws IOException, JSONException {
        for (Map.Entry<String, Device> entry : devices.entrySet()) {
            Session session = online.get(entry.getKey());
            Device device = entry.getValue();
            if (!device.id.equals(deviceId) || session == null || !device.enabled) continue;
            String messageId = String.valueOf(++lastMessage);
            recipients.put(messageId, deviceId);
            statuses.put(messageId, new ArrayList<>(List.of("sent")));
            JSONArray pushes = new JSONArray().put(new JSONObject().put("i", messageId).put("b", body));
            session.send(PUSH, 1, lastMessage, NEED_ANSWER, pushes.toString().getBytes(StandardCharsets.UTF_8));
            return messageId;
        }
        return null;
    }

    /** The statuses of a message in the order they came: "sent", then the device's. */
    public synchronized List<String> statuses(String messageId) {
        return new ArrayList<>(statuses.getOrDefault(messageId, List.of()));
    }

    public synchronized String token(String deviceId, String type) {
        for (Device device : devices.values()) {
            if (device.id.equals(deviceId)) return device.tokens.get(type);
        }
        return null;
    }

    public synchronized boolean online(String deviceId) {
        for (Map.Entry<String, Device> entry : devices.entrySet()) {
            if (entry.getValue().id.equals(deviceId)) return online.containsKey(entry.getKey());
        }
        return false;
    }

    /** Refuses the device id from now on and closes its connection. */
    public synchronized void blacklist(String utdid) {
        blacklist.add(utdid);
        Session session = online.remove(utdid);
        if (session != null) session.close(BLACK_LIST_DEVICE_ID);
    }

    @Override
    public synchronized void close() throws IOException {
        server.close();
        for (Session session : online.values()) session.socket.close();
        online.clear();
    }
}
