// Stand-in for Minecraft 1.21.1's LocalPlayer: a name and its offline UUID.
package net.minecraft.client.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class LocalPlayer {
    private final String name;

    public LocalPlayer(String name) {
        this.name = name;
    }

    public String getStringUUID() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
