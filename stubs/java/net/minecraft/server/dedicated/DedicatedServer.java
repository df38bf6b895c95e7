// Stand-in for Minecraft 1.21.1's DedicatedServer: 20 players, listens on its port from the start.
package net.minecraft.server.dedicated;

import java.io.IOException;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.PlayerList;

public class DedicatedServer extends MinecraftServer {
    /**
     * Fixed at 20; Minecraft reads max-players from server.properties, where 20 is the default.
     */
    private final PlayerList playerList = new PlayerList(this, 20);
    private final int configuredPort;

    public DedicatedServer(int port) {
        this.configuredPort = port;
    }

    @Override
    public boolean initServer() throws IOException {
        setUsesAuthentication(true);
        openListener(configuredPort);
        return true;
    }

    @Override
    public boolean isPublished() {
        return true;
    }

    @Override
    public boolean isSingleplayer() {
        return false;
    }

    @Override
    public PlayerList getPlayerList() {
        return playerList;
    }
}
