// Stand-in for Minecraft 1.21.1's SharedConstants: only the game version.
package net.minecraft;

public class SharedConstants {
    public static WorldVersion getCurrentVersion() {
        return () -> "1.21.1";
    }
}
