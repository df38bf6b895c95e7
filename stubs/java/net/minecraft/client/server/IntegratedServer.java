// Stand-in for Minecraft 1.21.1's IntegratedServer: the singleplayer world's server, 8 players by
// default; publishing opens its game listener.
package net.minecraft.client.server;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;

public class IntegratedServer extends MinecraftServer {
    private final Minecraft minecraft;
    private final PlayerList playerList = new PlayerList(this, 8);
    private boolean published;

    public IntegratedServer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    @Override
    public boolean initServer() {
        setUsesAuthentication(true);
        return true;
    }

    /**
     * The game mode is only logged and cheats is ignored, while Minecraft's publishServer applies
     * both to the player list.
     */
    @Override
    public boolean publishServer(GameType gameMode, boolean cheats, int port) {
        try {
            openListener(port);
            published = true;
            System.out.println("[Server] Published on port " + getPort() + " (" + (gameMode == null ? "default" : gameMode.getName()) + ")");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean isPublished() {
        return published;
    }

    @Override
    public boolean isSingleplayer() {
        return true;
    }

    @Override
    public PlayerList getPlayerList() {
        return playerList;
    }
}
