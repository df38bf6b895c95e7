package org.braretec.tunnelyrefab.messaging;

/**
 * Keys of the signed-in account's messages. None are kept yet; logout resets them.
 */
public class EncryptionKeyManager {

    public static void reset() {
    }
}
