// Stand-in for Minecraft 1.21.1's TransferState: unused here, always passed as null.
package net.minecraft.client.multiplayer;

public record TransferState() {
}
