package org.braretec.tunnelyrefab.util;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

/**
 * Simple safe disconnect utilities.
 * Checks if in world/server and disconnects properly.
 */
public class SafeDisconnect {

    /**
     * Checks if currently in a world or server
     */
    public static boolean isInWorldOrServer() {
        Minecraft minecraft = Minecraft.getInstance();
        // Either a level or a player counts as connected.
        return minecraft.level != null || minecraft.player != null;
    }

    /**
     * Checks if currently in a multiplayer server
     */
    public static boolean isInMultiplayer() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.getCurrentServer() != null;
    }

    /**
     * Checks if currently in singleplayer world
     */
    public static boolean isInSingleplayer() {
        Minecraft minecraft = Minecraft.getInstance();
        // An integrated server with no current server entry counts as singleplayer.
        return minecraft.level != null && minecraft.getCurrentServer() == null && minecraft.hasSingleplayerServer();
    }

    /**
     * Disconnects from current world/server if connected.
     * Returns true if a disconnect was performed, false if not connected.
     */
    public static boolean disconnect(Screen returnScreen) {
        Minecraft minecraft = Minecraft.getInstance();

        if (!isInWorldOrServer()) {
            System.out.println("[Tunnely SafeDisconnect] Not in world or server, no disconnect needed");
            return false;
        }

        System.out.println("[Tunnely SafeDisconnect] Disconnecting from current world/server...");
        // The title screen when no screen to return to is given.
        Screen nextScreen = returnScreen != null ? returnScreen : new TitleScreen();

        if (isInSingleplayer()) {
            System.out.println("[Tunnely SafeDisconnect] In singleplayer world - saving and exiting");
            minecraft.level.disconnect();
            minecraft.clearClientLevel(nextScreen);
        } else if (isInMultiplayer()) {
            System.out.println("[Tunnely SafeDisconnect] In multiplayer server - disconnecting");
            minecraft.level.disconnect();
            minecraft.clearClientLevel(nextScreen);
        } else {
            // Fallback: just clear the level
            System.out.println("[Tunnely SafeDisconnect] Unknown state - clearing level");
            // Reached when connected but neither check matches. Only the client level is cleared.
            minecraft.clearClientLevel(nextScreen);
        }

        return true;
    }

    /**
     * Disconnects safely and then runs a callback.
     * Useful for waiting until after disconnect completes.
     */
    public static void disconnectAndThen(Runnable callback) {
        Minecraft minecraft = Minecraft.getInstance();

        if (!isInWorldOrServer()) {
            System.out.println("[Tunnely SafeDisconnect] Not in world, running callback immediately");
            // Without a connection the callback runs synchronously on the caller's thread. After a
            // disconnect it runs later on the client thread.
            callback.run();
            return;
        }

        System.out.println("[Tunnely SafeDisconnect] Disconnecting, will run callback after disconnect");

        boolean disconnected = disconnect(null);

        if (disconnected) {
            // Schedule callback to run after a short delay to ensure disconnect completes
            new Thread(() -> {
                try {
                    // This is a fixed delay, not a completion signal. Nothing confirms the
                    // disconnect has finished when the callback runs.
                    Thread.sleep(500); // Wait 500ms for disconnect to process
                    minecraft.execute(callback);
                    System.out.println("[Tunnely SafeDisconnect] Callback executed after disconnect");
                } catch (InterruptedException e) {
                    System.err.println("[Tunnely SafeDisconnect] Error waiting for disconnect: " + e.getMessage());
                    e.printStackTrace();
                }
            }, "Tunnely-SafeDisconnect").start();
        } else {
            // Not connected, run callback immediately
            callback.run();
        }
    }

    /**
     * Gets a human-readable description of current connection state
     */
    public static String getConnectionStateDescription() {
        // Singleplayer is checked before the generic world state so that a local world is not
        // reported as "world".
        if (isInSingleplayer()) {
            return "singleplayer world";
        } else if (isInMultiplayer()) {
            return "multiplayer server";
        } else if (isInWorldOrServer()) {
            return "world";
        } else {
            return "none";
        }
    }
}
