package org.braretec.tunnelyrefab.presence;

/**
 * The player's online presence. Nothing publishes presence yet, so logout has nothing to stop.
 */
public class PresenceManager {
    private static final PresenceManager INSTANCE = new PresenceManager();

    public static PresenceManager getInstance() {
        return INSTANCE;
    }

    public void stop() {
    }
}
