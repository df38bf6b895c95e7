// Stand-in for Minecraft 1.21.1's ConnectScreen: opens the stand-in game connection (a line protocol
// over TCP, see MinecraftServer) and, on welcome, puts the player into the server's world; a refusal
// shows the server's reason.
package net.minecraft.client.gui.screens;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/**
 * Unlike Minecraft, there is no Cancel button, and Escape closes this screen by Screen's default
 * while the connector thread runs on.
 */
public class ConnectScreen extends Screen {
    private ConnectScreen() {
        super(Component.literal("Connecting to the server..."));
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData serverData,
                                       boolean isQuickPlay, TransferState transferState) {
        minecraft.setScreen(new ConnectScreen());
        System.out.println("[Client] Connecting to " + address);
        Thread thread = new Thread(() -> {
            try {
                Socket socket = new Socket(address.getHost(), address.getPort());
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
                out.println(minecraft.getPlayerName());
                String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                if ("welcome".equals(answer)) {
                    minecraft.execute(() -> minecraft.enterLevel(new ClientLevel(socket), serverData));
                    System.out.println("[Client] Joined " + serverData.name);
                    return;
                }
                socket.close();
                // The shown reason is the server's reply minus a leading "disconnect ":
                // "disconnect Server full" gives Server full.
                refuse(minecraft, parent, answer == null ? "Connection closed" : answer.replaceFirst("^disconnect ", ""));
            } catch (IOException e) {
                refuse(minecraft, parent, e.getMessage());
            }
        }, "Server Connector");
        thread.setDaemon(true);
        thread.start();
    }

    private static void refuse(Minecraft minecraft, Screen parent, String reason) {
        System.out.println("[Client] Disconnected: " + reason);
        minecraft.execute(() -> minecraft.setScreen(new DisconnectedScreen(parent, reason)));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, height / 2 - 20, 0xFFFFFF);
    }

    /** Stand-in for Minecraft 1.21.1's DisconnectedScreen: the reason and a way back. */
    public static class DisconnectedScreen extends Screen {
        private final Screen parent;
        private final String reason;

        DisconnectedScreen(Screen parent, String reason) {
            super(Component.literal("Failed to connect to the server"));
            this.parent = parent;
            this.reason = reason;
        }

        @Override
        protected void init() {
            addRenderableWidget(net.minecraft.client.gui.components.Button.builder(Component.literal("Back"),
                    button -> minecraft.setScreen(parent)).bounds(width / 2 - 100, height / 2 + 20, 200, 20).build());
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            super.render(graphics, mouseX, mouseY, partialTick);
            graphics.drawCenteredString(font, title, width / 2, height / 2 - 30, 0xAAAAAA);
            graphics.drawCenteredString(font, reason, width / 2, height / 2 - 10, 0xFFFFFF);
        }
    }
}
