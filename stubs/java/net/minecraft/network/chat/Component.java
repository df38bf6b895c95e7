// Stand-in for Minecraft 1.21.1's Component: plain text only, no styling or translation.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }
}
