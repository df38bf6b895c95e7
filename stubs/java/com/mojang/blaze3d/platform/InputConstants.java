// Stand-in for Mojang's InputConstants: GLFW key codes the launcher's typed commands can name.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final int KEY_A = 65;
    public static final int KEY_U = 85;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_ENTER = 257;
    public static final int KEY_TAB = 258;
    public static final int KEY_BACKSPACE = 259;
    public static final int MOD_CONTROL = 2;
}
