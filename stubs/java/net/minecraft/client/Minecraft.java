// Stand-in for Minecraft 1.21.1's Minecraft client: the open screen, the world the player is in and
// the client thread's task queue. Nothing is drawn; the launcher renders frames into GuiGraphics.
package net.minecraft.client;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;

public class Minecraft {
    private static Minecraft instance;

    public Screen screen;
    public ClientLevel level;
    public LocalPlayer player;
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    private final Window window = new Window();
    private final String playerName;
    private final Thread clientThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;
    private boolean running = true;

    public Minecraft(String playerName) {
        this.playerName = playerName;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void setScreen(Screen screen) {
        // Only the no-world case picks a screen here; unlike Minecraft, a dying player gets no
        // death screen, and no added() call or mouse grab follows.
        if (screen == null && level == null) {
            screen = new TitleScreen();
        }
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == clientThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** Opens a singleplayer world: its integrated server starts and the player enters it. */
    public void openWorld(String name) {
        IntegratedServer server = new IntegratedServer(this);
        try {
            server.startServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.getPlayerList().tryAdd(playerName);
        singleplayerServer = server;
        System.out.println("[Client] Opened world " + name);
        enterLevel(new ClientLevel(null), null);
    }

    /** Puts the player into a level reached through a game connection (or the integrated server). */
    public void enterLevel(ClientLevel level, ServerData server) {
        this.level = level;
        this.player = new LocalPlayer(playerName);
        this.currentServer = server;
        setScreen(null);
    }

    public void clearClientLevel(Screen nextScreen) {
        if (singleplayerServer != null) {
            singleplayerServer.halt();
            singleplayerServer = null;
        }
        level = null;
        player = null;
        currentServer = null;
        setScreen(nextScreen);
    }

    public Window getWindow() {
        return window;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
