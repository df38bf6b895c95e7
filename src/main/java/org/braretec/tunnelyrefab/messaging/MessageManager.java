package org.braretec.tunnelyrefab.messaging;

/**
 * Polls the backend for the signed-in player's invites. Not connected yet: nothing runs.
 */
public class MessageManager {
    private static final MessageManager INSTANCE = new MessageManager();

    public static MessageManager getInstance() {
        return INSTANCE;
    }

    public void stop() {
    }
}
