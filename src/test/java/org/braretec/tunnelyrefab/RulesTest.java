package org.braretec.tunnelyrefab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.security.RelayValidator;
import org.braretec.tunnelyrefab.util.CompatibilityDetector;
import org.braretec.tunnelyrefab.util.CompatibilityDetector.CompatibilityInfo;
import org.braretec.tunnelyrefab.util.ContentModerator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The rules the menus rest on. The working directory is the test game directory.
 */
class RulesTest {
    private static final Path GAME_DIR = Paths.get("").toAbsolutePath();

    @AfterEach
    void cleanGameDir() throws Exception {
        for (String file : new String[] {"manifest.json", "modrinth.index.json", "tunnelyrefab-modpack.json", "config/tunnelyrefab.json"}) {
            Files.deleteIfExists(GAME_DIR.resolve(file));
        }
    }

    @Test
    void serverNamesMustBeShortCleanAndPresent() {
        assertTrue(ContentModerator.validateServerName("Friday Builds").valid);
        assertEquals("Server name cannot be empty", ContentModerator.validateServerName("   ").errorMessage);
        assertTrue(ContentModerator.validateServerName("x".repeat(32)).valid);
        assertFalse(ContentModerator.validateServerName("x".repeat(33)).valid);
        assertEquals("Server name contains a blocked word", ContentModerator.validateServerName("My SHITty world").errorMessage);
    }

    @Test
    void onlyTheDefaultRelayOverTlsIsTrusted() {
        assertTrue(RelayValidator.validate(TunnelConfig.DEFAULT_RELAY_URL).isTrusted());
        RelayValidator.RelaySecurityStatus plain = RelayValidator.validate("ws://relay.tunnelyrefab.example");
        assertFalse(plain.isTrusted());
        assertTrue(plain.message.contains("not encrypted"), plain.message);
        RelayValidator.RelaySecurityStatus other = RelayValidator.validate("wss://127.0.0.1:8765");
        assertFalse(other.isTrusted());
        assertTrue(other.message.contains("not the default relay"), other.message);
    }

    @Test
    void modpackIsReadFromTheFileThatNamesIt() throws Exception {
        assertNull(CompatibilityDetector.detect().modpackId);
        Files.writeString(GAME_DIR.resolve("tunnelyrefab-modpack.json"), "{\"id\":\"my-pack\",\"version\":\"3\"}");
        CompatibilityInfo custom = CompatibilityDetector.detect();
        assertEquals("my-pack", custom.modpackId);
        assertEquals("3", custom.modpackVersion);
        Files.writeString(GAME_DIR.resolve("modrinth.index.json"), "{\"name\":\"Cozy Pack!\",\"versionId\":\"1.2\"}");
        assertEquals("modrinth:CozyPack/1.2", CompatibilityDetector.detect().modpackId + "/" + CompatibilityDetector.detect().modpackVersion);
        Files.writeString(GAME_DIR.resolve("manifest.json"), "{\"projectID\":123,\"version\":\"9\"}");
        CompatibilityInfo curse = CompatibilityDetector.detect();
        assertEquals("curse:123", curse.modpackId);
        assertEquals("9", curse.modpackVersion);
        assertEquals("1.21.1", curse.minecraftVersion);
    }

    @Test
    void compatibilityNeedsVersionLoaderAndTheSameKnownModpack() {
        CompatibilityInfo base = new CompatibilityInfo("1.21.1", "neoforge", "curse:1", "1.0");
        assertTrue(base.isCompatibleWith(new CompatibilityInfo("1.21.1", "neoforge", "curse:1", "1.0")));
        assertFalse(base.isCompatibleWith(new CompatibilityInfo("1.20.1", "neoforge", "curse:1", "1.0")));
        assertFalse(base.isCompatibleWith(new CompatibilityInfo("1.21.1", "fabric", "curse:1", "1.0")));
        assertFalse(base.isCompatibleWith(new CompatibilityInfo("1.21.1", "neoforge", "curse:2", "1.0")));
        assertFalse(base.isCompatibleWith(new CompatibilityInfo("1.21.1", "neoforge", "curse:1", "2.0")));
        assertTrue(base.isCompatibleWith(new CompatibilityInfo("1.21.1", "neoforge", "curse:1", null)));
        assertTrue(base.isCompatibleWith(new CompatibilityInfo("1.21.1", "neoforge", null, null)));
        assertTrue(new CompatibilityInfo("1.21.1", null, null, null).isCompatibleWith(new CompatibilityInfo("1.21.1", "vanilla", null, null)));
    }

    @Test
    void configKeepsDefaultsForMissingKeysAndSavesOnlyOnSave() throws Exception {
        Files.createDirectories(GAME_DIR.resolve("config"));
        Files.writeString(GAME_DIR.resolve("config/tunnelyrefab.json"), "{\"maxPlayers\": 5}");
        TunnelConfig config = reload();
        assertEquals(5, config.getMaxPlayers());
        assertEquals("survival", config.getDefaultGamemode());
        assertTrue(config.isEnableTunneling());
        assertEquals(TunnelConfig.DEFAULT_RELAY_URL, config.getRelayServerUrl());

        config.setDebugMode(true);
        assertFalse(Files.readString(GAME_DIR.resolve("config/tunnelyrefab.json")).contains("debugMode"));
        config.save();
        assertTrue(reload().isDebugMode());

        Files.delete(GAME_DIR.resolve("config/tunnelyrefab.json"));
        assertEquals(8, reload().getMaxPlayers());
        assertTrue(Files.readString(GAME_DIR.resolve("config/tunnelyrefab.json")).contains("\"maxPlayers\": 8"));
    }

    private static TunnelConfig reload() throws Exception {
        Field instance = TunnelConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return TunnelConfig.getInstance();
    }
}
