// Stand-in for the project's relay server (../shared/DESIGN.md section 4): the host's control socket
// holds a session, joiners check a session or open pipes, and the relay pairs each pipe with the
// host's accept socket and passes binary frames unchanged both ways.
package standin.relay;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class Relay extends WebSocketServer {
    private static final int NOT_FOUND = 4404;

    private static class Session {
        final String id;
        final WebSocket host;
        final Set<Pipe> pipes = ConcurrentHashMap.newKeySet();
        volatile JsonArray ports = new JsonArray();

        Session(String id, WebSocket host) {
            this.id = id;
            this.host = host;
        }
    }

    /** A joiner's socket and, once the host accepted it, the host's socket for the same connection. */
    private static class Pipe {
        final Session session;
        final WebSocket joiner;
        volatile WebSocket host;
        final List<ByteBuffer> waiting = new ArrayList<>();

        Pipe(Session session, WebSocket joiner) {
            this.session = session;
            this.joiner = joiner;
        }

        void close() {
            joiner.close();
            if (host != null) {
                host.close();
            }
        }
    }

    private final String region;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Pipe> pending = new ConcurrentHashMap<>();

    private Relay(int port, String region) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.region = region;
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        new Relay(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "LOCAL").start();
    }

    @Override
    public void onStart() {
        System.out.println("[Relay] Listening on ws://127.0.0.1:" + getPort() + " (region " + region + ")");
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        URI uri = URI.create(handshake.getResourceDescriptor());
        String[] parts = uri.getPath().substring(1).split("/");
        System.out.println("[Relay] open " + uri);
        if (parts[0].equals("host") && parts.length == 1) {
            Session session = new Session(UUID.randomUUID().toString().substring(0, 8), conn);
            sessions.put(session.id, session);
            conn.setAttachment(session);
            JsonObject message = new JsonObject();
            message.addProperty("type", "session");
            message.addProperty("sessionId", session.id);
            message.addProperty("region", region);
            conn.send(message.toString());
            return;
        }
        Session session = parts.length > 1 ? sessions.get(parts[1]) : null;
        if (session == null) {
            conn.close(NOT_FOUND, "Session not found");
        } else if (parts[0].equals("join") && uri.getQuery() == null) {
            JsonObject welcome = new JsonObject();
            welcome.addProperty("type", "welcome");
            welcome.add("ports", session.ports);
            conn.send(welcome.toString());
        } else if (parts[0].equals("join")) {
            Pipe pipe = new Pipe(session, conn);
            String connectionId = UUID.randomUUID().toString();
            pending.put(connectionId, pipe);
            session.pipes.add(pipe);
            conn.setAttachment(pipe);
            JsonObject connect = new JsonObject();
            connect.addProperty("type", "connect");
            connect.addProperty("connectionId", connectionId);
            connect.addProperty("port", Integer.parseInt(query(uri, "port", "0")));
            connect.addProperty("protocol", query(uri, "protocol", "TCP"));
            session.host.send(connect.toString());
        } else if (parts[0].equals("accept") && parts.length == 3 && pending.containsKey(parts[2])) {
            Pipe pipe = pending.remove(parts[2]);
            conn.setAttachment(pipe);
            synchronized (pipe) {
                pipe.host = conn;
                pipe.waiting.forEach(conn::send);
                pipe.waiting.clear();
            }
        } else {
            conn.close(NOT_FOUND, "Connection not found");
        }
    }

    private static String query(URI uri, String name, String fallback) {
        for (String pair : uri.getQuery().split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return fallback;
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        if (conn.getAttachment() instanceof Session session) {
            JsonObject json = JsonParser.parseString(message).getAsJsonObject();
            if ("ports".equals(json.get("type").getAsString())) {
                session.ports = json.getAsJsonArray("ports");
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        if (conn.getAttachment() instanceof Pipe pipe) {
            synchronized (pipe) {
                if (conn == pipe.joiner && pipe.host == null) {
                    pipe.waiting.add(ByteBuffer.allocate(message.remaining()).put(message).flip());
                } else {
                    (conn == pipe.joiner ? pipe.host : pipe.joiner).send(message);
                }
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        if (conn.getAttachment() instanceof Session session) {
            sessions.remove(session.id);
            session.pipes.forEach(Pipe::close);
            System.out.println("[Relay] Session " + session.id + " ended");
        } else if (conn.getAttachment() instanceof Pipe pipe) {
            pipe.session.pipes.remove(pipe);
            pipe.close();
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("[Relay] " + ex);
    }
}
