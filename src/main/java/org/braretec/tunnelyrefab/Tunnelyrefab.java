package org.braretec.tunnelyrefab;

import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Loader-neutral entry point, called once from the NeoForge mod constructor.
 */
public final class Tunnelyrefab {
    private Tunnelyrefab() {
    }

    public static void init() {
        // Loads config/tunnelyrefab.json, writing the defaults when it is missing.
        TunnelConfig.getInstance();
        System.out.println("[Tunnely] Initialized");
    }
}
