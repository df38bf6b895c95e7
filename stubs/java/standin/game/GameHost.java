// Stand-in host, game side (defined by the launcher's transforming class loader): finds the mods,
// constructs their @Mod classes, registers @EventBusSubscriber classes, fires NeoForge's events and
// runs the dedicated server from console commands on standard input, or the client (ClientHost).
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

import net.minecraft.server.dedicated.DedicatedServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

public class GameHost {
    static final IEventBus MOD_BUS = BusBuilder.builder().build();

    public static void main(String[] args) throws Exception {
        boolean client = args[0].equals("client");
        String name = option(args, "--name", "Player");
        loadMods(client ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        if (client) {
            ClientHost.run(name, in);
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
                    // NeoForge's loader can also pass a ModContainer to a mod constructor, but
                    // here every parameter that is not an IEventBus receives the Dist. A
                    // constructor that declares a ModContainer therefore fails when newInstance is
                    // called.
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

    private static void runServer(int port, BufferedReader in) throws Exception {
        // Unlike NeoForge, no FMLCommonSetupEvent or FMLDedicatedServerSetupEvent is posted on the
        // mod bus before the server starts. On this side the mods only see their constructors and
        // their registered subscribers.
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
