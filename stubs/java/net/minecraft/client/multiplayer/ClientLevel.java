// Stand-in for Minecraft 1.21.1's ClientLevel: disconnect closes the game connection it came by.
package net.minecraft.client.multiplayer;

import java.io.Closeable;
import java.io.IOException;

public class ClientLevel {
    private final Closeable connection;

    public ClientLevel(Closeable connection) {
        this.connection = connection;
    }

    public void disconnect() {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
    }
}
