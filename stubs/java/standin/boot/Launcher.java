// Stand-in host: the launcher. For the client and the dedicated server it does the part of the game
// and of NeoForge's loader that the mod relies on: the mod's mixins are applied with the real Mixin
// library, then the game side (standin.game.GameHost) runs inside the transforming class loader.
// The relay and backend stand-ins start directly.
//
//   client GAMEDIR [--name PLAYER]    the game client, typed commands on standard input
//   server GAMEDIR [--port N]         the dedicated server, console commands on standard input
//   backend PORT                      the backend stand-in
//   relay PORT REGION                 the relay stand-in
package standin.boot;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

public class Launcher {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: client GAMEDIR [--name PLAYER] | server GAMEDIR [--port N] | backend PORT | relay PORT REGION");
            System.exit(2);
        }
        switch (args[0]) {
            case "client", "server" -> launchGame(args);
            case "backend" -> standin.backend.Backend.main(Arrays.copyOfRange(args, 1, args.length));
            case "relay" -> {
                System.setProperty("slf4j.internal.verbosity", "ERROR");
                standin.relay.Relay.main(Arrays.copyOfRange(args, 1, args.length));
            }
            default -> {
                System.err.println("unknown mode " + args[0]);
                System.exit(2);
            }
        }
    }

    private static void launchGame(String[] args) throws Exception {
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        // As the game does, the jars in GAMEDIR/mods join the class path.
        File[] mods = new File(args[1], "mods").listFiles((dir, name) -> name.endsWith(".jar"));
        if (mods != null) {
            Arrays.sort(mods);
            for (File jar : mods) {
                urls.add(jar.toURI().toURL());
            }
        }
        ClassLoader parent = Launcher.class.getClassLoader();
        URL[] path = urls.toArray(new URL[0]);

        // The mixin configs named by the mods' neoforge.mods.toml, and their packages.
        List<String> configs = new ArrayList<>();
        List<String> mixinPackages = new ArrayList<>();
        try (java.net.URLClassLoader scan = new java.net.URLClassLoader(path, null)) {
            Pattern config = Pattern.compile("config\\s*=\\s*\"([^\"]+)\"");
            Pattern mixinPackage = Pattern.compile("\"package\"\\s*:\\s*\"([^\"]+)\"");
            for (URL toml : Collections.list(scan.getResources("META-INF/neoforge.mods.toml"))) {
                Matcher matcher = config.matcher(read(toml));
                while (matcher.find()) {
                    configs.add(matcher.group(1));
                    Matcher pkg = mixinPackage.matcher(read(scan.getResource(matcher.group(1))));
                    if (pkg.find()) {
                        mixinPackages.add(pkg.group(1) + ".");
                    }
                }
            }
        }

        GameClassLoader loader = new GameClassLoader(path, parent, mixinPackages, args[0].equals("client")
                ? List.of() : List.of("net.minecraft.client.", "com.mojang.blaze3d."));
        HostMixinService.gameLoader = loader;
        MixinBootstrap.init();
        for (String config : configs) {
            Mixins.addConfiguration(config);
        }
        MixinEnvironment.getDefaultEnvironment().setSide(
                args[0].equals("client") ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        HostMixinService service = (HostMixinService) MixinService.getService();
        service.enterDefaultPhase();
        loader.transformer = service.createTransformer();

        Thread.currentThread().setContextClassLoader(loader);
        loader.loadClass("standin.game.GameHost").getMethod("main", String[].class).invoke(null, (Object) args);
    }

    private static String read(URL url) throws java.io.IOException {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
