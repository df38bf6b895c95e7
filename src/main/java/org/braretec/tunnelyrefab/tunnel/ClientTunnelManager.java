package org.braretec.tunnelyrefab.tunnel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Joins a hosted server through the relay: after the join check, a local listener on 127.0.0.1
 * carries each local connection over a pipe of its own, the host's extra ports are bound locally
 * on the same numbers, and the game connects to the local listener.
 */
public class ClientTunnelManager {
    private static final ClientTunnelManager INSTANCE = new ClientTunnelManager();

    private final List<Closeable> openTunnel = new CopyOnWriteArrayList<>();

    public static ClientTunnelManager getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the join off the calling thread. onError gets a message naming the cause.
     */
    public void connectToServer(String relayUrl, String sessionId, Runnable onSuccess, Consumer<String> onError) {
        if (!TunnelConfig.getInstance().isEnableTunneling()) {
            onError.accept("Tunneling is disabled in Settings");
            return;
        }
        RelaySocket.daemon("Tunnely-Join", () -> {
            closeTunnel();
            String base = relayUrl.replaceAll("/+$", "") + "/join/" + sessionId;
            try {
                JsonArray ports = joinCheck(base);
                ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                openTunnel.add(listener);
                acceptTcp(listener, base + "?port=0&protocol=TCP");
                for (JsonElement element : ports) {
                    bindExtraPort(base, element.getAsJsonObject());
                }
                System.out.println("[Tunnely] Tunnel to " + sessionId + " ready on local port " + listener.getLocalPort());
                onSuccess.run();
                Minecraft minecraft = Minecraft.getInstance();
                minecraft.execute(() -> ConnectScreen.startConnecting(
                        minecraft.screen != null ? minecraft.screen : new TitleScreen(), minecraft,
                        new ServerAddress("127.0.0.1", listener.getLocalPort()),
                        new ServerData("Tunnely: " + sessionId, "127.0.0.1:" + listener.getLocalPort(), ServerData.Type.OTHER),
                        false, null));
            } catch (Exception e) {
                closeTunnel();
                onError.accept(e.getMessage());
            }
        });
    }

    /**
     * Asks the relay for the session: its extra ports, or an error naming why there is none.
     */
    private static JsonArray joinCheck(String url) throws Exception {
        CompletableFuture<JsonArray> welcome = new CompletableFuture<>();
        RelaySocket check;
        try {
            check = RelaySocket.connect(url, new RelaySocket.Handler() {
                @Override
                public void onText(String message) {
                    JsonObject json = JsonParser.parseString(message).getAsJsonObject();
                    welcome.complete(json.has("ports") ? json.getAsJsonArray("ports") : new JsonArray());
                }

                @Override
                public void onClosed(int code, String reason) {
                    welcome.completeExceptionally(new IllegalStateException(reason == null || reason.isEmpty()
                            ? "Connection to the relay closed (" + code + ")" : reason));
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException("Connection to the relay failed: " + url.substring(0, url.indexOf("/join/")));
        }
        try {
            return welcome.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause().getMessage());
        } finally {
            check.close();
        }
    }

    private void acceptTcp(ServerSocket listener, String pipeUrl) {
        RelaySocket.daemon("Tunnely-Listener", () -> {
            while (!listener.isClosed()) {
                try {
                    Socket local = listener.accept();
                    openTunnel.add(local);
                    RelaySocket.daemon("Tunnely-Connect", () -> {
                        try {
                            openTunnel.add(RelaySocket.bridgeTcp(pipeUrl, local)::close);
                        } catch (Exception e) {
                            System.err.println("[Tunnely] Relay pipe failed: " + e.getMessage());
                            RelaySocket.closeQuietly(local);
                        }
                    });
                } catch (Exception e) {
                    return;
                }
            }
        });
    }

    /**
     * Binds an announced port on 127.0.0.1: TCP connections and UDP senders each get a pipe.
     */
    private void bindExtraPort(String base, JsonObject announced) {
        int port = announced.get("port").getAsInt();
        String protocol = announced.get("protocol").getAsString().toUpperCase();
        String pipeUrl = base + "?port=" + port + "&protocol=" + protocol;
        try {
            if (protocol.equals("UDP")) {
                DatagramSocket udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                openTunnel.add(udp);
                forwardUdp(udp, pipeUrl);
            } else {
                ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
                openTunnel.add(listener);
                acceptTcp(listener, pipeUrl);
            }
            System.out.println("[Tunnely] Forwarding local " + protocol + " port " + port);
        } catch (Exception e) {
            System.err.println("[Tunnely] Could not bind local " + protocol + " port " + port + ": " + e.getMessage());
        }
    }

    private void forwardUdp(DatagramSocket udp, String pipeUrl) {
        Map<SocketAddress, RelaySocket> senders = new ConcurrentHashMap<>();
        RelaySocket.daemon("Tunnely-UdpListener", () -> {
            byte[] buffer = new byte[65535];
            while (!udp.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    udp.receive(packet);
                    SocketAddress sender = packet.getSocketAddress();
                    RelaySocket pipe = senders.get(sender);
                    if (pipe == null || pipe.isClosed()) {
                        pipe = RelaySocket.pipe(pipeUrl, data -> {
                            try {
                                udp.send(new DatagramPacket(data, data.length, sender));
                            } catch (Exception ignored) {
                                // a datagram may be lost
                            }
                        }, () -> senders.remove(sender));
                        senders.put(sender, pipe);
                        openTunnel.add(pipe::close);
                    }
                    pipe.sendBinary(Arrays.copyOf(packet.getData(), packet.getLength()));
                } catch (Exception e) {
                    if (udp.isClosed()) {
                        return;
                    }
                }
            }
        });
    }

    /**
     * Closes the listeners, local connections and pipes of the previous join.
     */
    private void closeTunnel() {
        for (Closeable closeable : openTunnel) {
            RelaySocket.closeQuietly(closeable);
        }
        openTunnel.clear();
    }
}
