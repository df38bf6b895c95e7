// Stand-in host, client side: runs the game client from typed commands on standard input. Only the
// client loads this class, so a dedicated server never needs the client's classes.
package standin.game;

import java.io.BufferedReader;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

class ClientHost {
    private static Minecraft minecraft;
    private static GuiGraphics lastFrame = new GuiGraphics();
    private static int mouseX;
    private static int mouseY;

    static void run(String name, BufferedReader in) throws Exception {
        minecraft = new Minecraft(name);
        // Unlike NeoForge, which posts FMLCommonSetupEvent on the mod bus before
        // FMLClientSetupEvent, this client posts only RegisterKeyMappingsEvent and
        // FMLClientSetupEvent, so a handler for common setup never runs here.
        GameHost.MOD_BUS.post(new RegisterKeyMappingsEvent());
        GameHost.MOD_BUS.post(new FMLClientSetupEvent());
        minecraft.setScreen(new TitleScreen());
        frame();
        String line;
        while (minecraft.isRunning() && (line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                clientCommand(line);
            } catch (RuntimeException e) {
                System.out.println("! " + e);
                e.printStackTrace(System.out);
            }
            minecraft.runTasks();
            frame();
        }
        if (minecraft.level != null) {
            minecraft.level.disconnect();
            minecraft.clearClientLevel(null);
        }
    }

    private static void clientCommand(String line) throws InterruptedException {
        String command = line.split(" ", 2)[0];
        String argument = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        switch (command) {
            case "show" -> show();
            case "click" -> click(argument);
            case "type" -> {
                for (char c : argument.toCharArray()) {
                    if (minecraft.screen != null) {
                        minecraft.screen.charTyped(c, 0);
                    }
                }
            }
            case "erase" -> {
                if (minecraft.screen != null) {
                    minecraft.screen.keyPressed(InputConstants.KEY_A, 0, InputConstants.MOD_CONTROL);
                    minecraft.screen.keyPressed(InputConstants.KEY_BACKSPACE, 0, 0);
                }
            }
            case "key" -> key(argument);
            case "scroll" -> {
                if (minecraft.screen != null) {
                    mouseX = minecraft.screen.width / 2;
                    mouseY = minecraft.screen.height / 2;
                    minecraft.screen.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(argument));
                }
            }
            case "world" -> minecraft.openWorld(argument);
            case "clipboard" -> {
                if (argument.isEmpty()) {
                    System.out.println("clipboard: " + minecraft.keyboardHandler.getClipboard());
                } else {
                    minecraft.keyboardHandler.setClipboard(argument);
                }
            }
            case "wait" -> {
                long end = System.currentTimeMillis() + Long.parseLong(argument);
                while (System.currentTimeMillis() < end) {
                    minecraft.runTasks();
                    frame();
                    Thread.sleep(50);
                }
            }
            case "quit" -> minecraft.stop();
            default -> System.out.println("unknown command: " + command);
        }
    }

    private static void key(String name) {
        int code;
        try {
            code = InputConstants.class.getField("KEY_" + name.toUpperCase()).getInt(null);
        } catch (ReflectiveOperationException e) {
            System.out.println("unknown key: " + name);
            return;
        }
        if (minecraft.screen != null) {
            minecraft.screen.keyPressed(code, 0, 0);
        } else if (code == InputConstants.KEY_ESCAPE) {
            minecraft.setScreen(new PauseScreen(true));
        } else {
            KeyMapping.click(code);
        }
    }

    private static void click(String text) {
        for (GuiGraphics.Drawn drawn : lastFrame.widgets) {
            if (drawn.label().contains(text)) {
                clickAt(drawn.x() + drawn.width() / 2, drawn.y() + drawn.height() / 2);
                return;
            }
        }
        for (GuiGraphics.Text drawn : lastFrame.texts) {
            if (drawn.text().contains(text)) {
                clickAt(drawn.x() + minecraft.font.width(drawn.text()) / 2, drawn.y() + 4);
                return;
            }
        }
        System.out.println("nothing drawn contains: " + text);
    }

    private static void clickAt(int x, int y) {
        mouseX = x;
        mouseY = y;
        if (minecraft.screen != null) {
            minecraft.screen.mouseClicked(x, y, 0);
        }
        if (minecraft.screen != null) {
            minecraft.screen.mouseReleased(x, y, 0);
        }
    }

    /** One client tick and one rendered frame. */
    private static void frame() {
        // NeoForge posts ClientTickEvent.Pre and ClientTickEvent.Post on every client tick, but
        // this frame posts only Post. RenderGuiEvent.Pre is likewise never posted, and the screen
        // is always rendered with a partial tick of zero.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        if (minecraft.screen != null) {
            minecraft.screen.tick();
        }
        GuiGraphics graphics = new GuiGraphics();
        if (minecraft.screen != null) {
            minecraft.screen.render(graphics, mouseX, mouseY, 0);
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        lastFrame = graphics;
    }

    private static void show() {
        System.out.println(minecraft.screen == null
                ? "screen: none" + (minecraft.level != null ? " (in world)" : "")
                : "screen: " + minecraft.screen.getClass().getSimpleName() + " \"" + minecraft.screen.getTitle().getString() + "\"");
        for (GuiGraphics.Drawn drawn : lastFrame.widgets) {
            System.out.println("  widget [" + drawn.label() + "] at " + drawn.x() + "," + drawn.y() + " size "
                    + drawn.width() + "x" + drawn.height() + (drawn.active() ? "" : " inactive"));
        }
        for (GuiGraphics.Text drawn : lastFrame.texts) {
            System.out.println("  text \"" + drawn.text() + "\" at " + drawn.x() + "," + drawn.y());
        }
    }
}
