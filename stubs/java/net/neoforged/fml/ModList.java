// Stand-in for NeoForge 21.1's ModList: the mod ids of every neoforge.mods.toml the game class
// loader sees (the class path and the jars in GAMEDIR/mods).
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModList {
    private static ModList instance;
    private final Set<String> modIds = new LinkedHashSet<>();

    private ModList() {
        Pattern modId = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
        try {
            for (URL url : Collections.list(ModList.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                try (InputStream in = url.openStream()) {
                    Matcher matcher = modId.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    while (matcher.find()) {
                        modIds.add(matcher.group(1));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized ModList get() {
        if (instance == null) {
            instance = new ModList();
        }
        return instance;
    }

    /**
     * Knows only ids from the scanned tomls; NeoForge's real list also always holds minecraft and
     * neoforge.
     */
    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }
}
