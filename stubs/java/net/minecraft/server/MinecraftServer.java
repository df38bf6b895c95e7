// Stand-in for Minecraft 1.21.1's MinecraftServer. The game connection is a line protocol over TCP:
// the client sends its name, the server answers "welcome" or "disconnect <reason>"; the player stays
// listed until the socket closes. Starting and stopping fire NeoForge's server events, as the game does.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public abstract class MinecraftServer {
    private boolean usesAuthentication;
    private int port = -1;
    private ServerSocket listener;
    private final Commands commands = new Commands();
    private final List<Socket> connections = new CopyOnWriteArrayList<>();

    public abstract boolean isSingleplayer();

    public abstract PlayerList getPlayerList();

    public abstract boolean initServer() throws IOException;

    public abstract boolean isPublished();

    public boolean publishServer(GameType gameMode, boolean cheats, int port) {
        return false;
    }

    public void startServer() throws IOException {
        initServer();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
    }

    public void halt() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        try {
            if (listener != null) {
                listener.close();
            }
            for (Socket socket : connections) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    protected void openListener(int port) throws IOException {
        // Binds to the loopback address only; Minecraft's server listens on the configured
        // address, or on every interface when none is set.
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.port = listener.getLocalPort();
        System.out.println("[Server] Game listening on port " + this.port);
        Thread thread = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    new Thread(() -> serve(socket), "Server-Connection").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "Server-Listener");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket) {
        connections.add(socket);
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            String name = in.readLine();
            if (name == null) {
                return;
            }
            if (!getPlayerList().tryAdd(name)) {
                out.println("disconnect The server is full!");
                return;
            }
            System.out.println("[Server] " + name + " joined the game");
            out.println("welcome");
            try {
                while (in.readLine() != null) {
                    // the player only stays connected
                }
            } finally {
                getPlayerList().remove(name);
                System.out.println("[Server] " + name + " left the game");
            }
        } catch (IOException ignored) {
        } finally {
            connections.remove(socket);
        }
    }

    public int getPort() {
        return port;
    }

    public int getPlayerCount() {
        return getPlayerList().getPlayerCount();
    }

    public int getMaxPlayers() {
        return getPlayerList().getMaxPlayers();
    }

    public void setUsesAuthentication(boolean usesAuthentication) {
        this.usesAuthentication = usesAuthentication;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this);
    }
}
