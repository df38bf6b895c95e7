// Stand-in host, game side (defined by the launcher's transforming class loader): finds the mods,
// constructs their @Mod classes, registers @EventBusSubscriber classes, fires NeoForge's events and
// runs the client or the dedicated server from typed commands on standard input.
package standin.game;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.server.dedicated.DedicatedServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

public class GameHost {
    private static final IEventBus MOD_BUS = BusBuilder.builder().build();

    private static Minecraft minecraft;
    private static GuiGraphics lastFrame = new GuiGraphics();
    private static int mouseX;
    private static int mouseY;

    public static void main(String[] args) throws Exception {
        boolean client = args[0].equals("client");
        String name = option(args, "--name", "Player");
        loadMods(client ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        if (client) {
            runClient(name, in);
        } else {
            runServer(Integer.parseInt(option(args, "--port", "25565")), in);
        }
        System.exit(0);
    }

    private static String option(String[] args, String option, String fallback) {
        int index = Arrays.asList(args).indexOf(option);
        return index >= 0 && index + 1 < args.length ? args[index + 1] : fallback;
    }

    /** Mods are the class path roots holding a neoforge.mods.toml; their classes are scanned for annotations. */
    private static void loadMods(Dist dist) throws Exception {
        ClassLoader loader = GameHost.class.getClassLoader();
        List<String> modClasses = new ArrayList<>();
        List<String> subscriberClasses = new ArrayList<>();
        for (URL toml : new java.util.LinkedHashSet<>(Collections.list(loader.getResources("META-INF/neoforge.mods.toml")))) {
            for (String[] entry : classesBeside(toml)) {
                String bytes = entry[1];
                if (bytes.contains("Lnet/neoforged/fml/common/Mod;")) {
                    modClasses.add(entry[0]);
                }
                if (bytes.contains("Lnet/neoforged/fml/common/EventBusSubscriber;")) {
                    subscriberClasses.add(entry[0]);
                }
            }
        }
        for (String className : modClasses) {
            Class<?> modClass = Class.forName(className, false, loader);
            if (modClass.isAnnotationPresent(Mod.class)) {
                System.out.println("[Loader] Constructing mod " + modClass.getAnnotation(Mod.class).value());
                Constructor<?> constructor = modClass.getConstructors()[0];
                Object[] params = new Object[constructor.getParameterCount()];
                Class<?>[] types = constructor.getParameterTypes();
                for (int i = 0; i < params.length; i++) {
                    params[i] = types[i] == IEventBus.class ? MOD_BUS : dist;
                }
                constructor.newInstance(params);
            }
        }
        for (String className : subscriberClasses) {
            Class<?> subscriber = Class.forName(className, false, loader);
            EventBusSubscriber annotation = subscriber.getAnnotation(EventBusSubscriber.class);
            if (annotation != null && Arrays.asList(annotation.value()).contains(dist)) {
                (annotation.bus() == EventBusSubscriber.Bus.MOD ? MOD_BUS : NeoForge.EVENT_BUS).register(subscriber);
            }
        }
    }

    /** Each class file under the root that holds the toml: its name and its bytes as Latin-1 text. */
    private static List<String[]> classesBeside(URL toml) throws Exception {
        List<String[]> classes = new ArrayList<>();
        String url = toml.toString();
        if (url.startsWith("jar:file:")) {
            try (JarFile jar = new JarFile(new File(new URL(url.substring(4, url.indexOf("!/"))).toURI()))) {
                for (var entry : Collections.list(jar.entries())) {
                    if (entry.getName().endsWith(".class")) {
                        try (InputStream in = jar.getInputStream(entry)) {
                            classes.add(new String[] {className(entry.getName()),
                                    new String(in.readAllBytes(), StandardCharsets.ISO_8859_1)});
                        }
                    }
                }
            }
        } else {
            Path root = Paths.get(toml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    classes.add(new String[] {className(root.relativize(file).toString()),
                            new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1)});
                }
            }
        }
        return classes;
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.').replace('\\', '.');
    }

    private static void runClient(String name, BufferedReader in) throws Exception {
        minecraft = new Minecraft(name);
        MOD_BUS.post(new RegisterKeyMappingsEvent());
        MOD_BUS.post(new FMLClientSetupEvent());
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

    private static void runServer(int port, BufferedReader in) throws Exception {
        DedicatedServer server = new DedicatedServer(port);
        server.startServer();
        System.out.println("[Server] Done! Type stop to shut down.");
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("stop")) {
                break;
            }
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
        }
        System.out.println("[Server] Stopping the server");
        server.halt();
    }
}
