// Stand-in for Minecraft 1.21.1's WorldVersion.
package net.minecraft;

public interface WorldVersion {
    String getName();
}
