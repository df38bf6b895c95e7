// Stand-in for Minecraft 1.21.1's CommandSourceStack: the server console, with every permission.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {
    private final MinecraftServer server;

    public CommandSourceStack(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * Always true here; Minecraft compares level with the source's permission level.
     */
    public boolean hasPermission(int level) {
        return true;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        System.out.println("[Server] " + message.get().getString());
    }

    public void sendFailure(Component message) {
        System.out.println("[Server] " + message.getString());
    }
}
