package org.braretec.tunnelyrefab.tunnel;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.ModList;

import org.braretec.tunnelyrefab.config.PortForwardingConfig;

/**
 * Finds loaded mods that serve a port of their own, so the host can forward it with the game.
 */
public class ModDetector {

    private record KnownMod(String modId, String serviceName, int port, String protocol) {}

    private static final List<KnownMod> KNOWN_MODS = List.of(
            new KnownMod("voicechat", "Simple Voice Chat", 24454, "UDP"),
            new KnownMod("plasmovoice", "Plasmo Voice", 60606, "UDP"));

    private static List<PortForwardingConfig> detected;

    /**
     * Detects once; later calls answer the same configs, so the host's choices carry over.
     */
    public static synchronized List<PortForwardingConfig> detectInstalledMods() {
        if (detected != null) {
            return detected;
        }
        detected = new ArrayList<>();
        for (KnownMod mod : KNOWN_MODS) {
            if (ModList.get().isLoaded(mod.modId())) {
                System.out.println("[Tunnely] Detected " + mod.serviceName() + " on " + mod.protocol() + " " + mod.port());
                detected.add(new PortForwardingConfig(mod.serviceName(), mod.port(), mod.protocol(), true));
            }
        }
        return detected;
    }

    /**
     * True when nothing else holds the port, found by binding it for a moment.
     */
    public static boolean isPortAvailable(int port, String protocol) {
        try {
            if ("UDP".equalsIgnoreCase(protocol)) {
                new DatagramSocket(port).close();
            } else {
                new ServerSocket(port).close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
