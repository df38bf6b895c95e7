// Stand-in for Minecraft 1.21.1's Util: the platform only reports which page it was asked to open.
package net.minecraft;

public class Util {
    public enum OS {
        LINUX;

        public void openUri(String uri) {
            System.out.println("[Platform] open " + uri);
        }
    }

    public static OS getPlatform() {
        return OS.LINUX;
    }
}
