// Stand-in for Minecraft 1.21.1's PlayerList: the names of connected players and the limit.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

public class PlayerList {
    private final MinecraftServer server;
    protected final int maxPlayers;
    private final List<String> players = new ArrayList<>();

    public PlayerList(MinecraftServer server, int maxPlayers) {
        this.server = server;
        this.maxPlayers = maxPlayers;
    }

    /**
     * Duplicate names are both kept; Minecraft disconnects the earlier player with the same
     * profile.
     */
    public synchronized boolean tryAdd(String name) {
        if (players.size() >= maxPlayers) {
            return false;
        }
        players.add(name);
        return true;
    }

    public synchronized void remove(String name) {
        players.remove(name);
    }

    public synchronized int getPlayerCount() {
        return players.size();
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }
}
