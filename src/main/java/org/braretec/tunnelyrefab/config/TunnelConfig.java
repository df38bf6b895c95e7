package org.braretec.tunnelyrefab.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Settings kept in config/tunnelyrefab.json under the game directory. Setters change memory only;
 * save() writes the file. Keys missing from the file keep the defaults below.
 */
public class TunnelConfig {
    public static final String DEFAULT_RELAY_URL = "wss://relay.tunnelyrefab.example";

    private static final Path CONFIG_PATH = Paths.get("config", "tunnelyrefab.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static TunnelConfig instance;

    private boolean autoStartTunnel = false;
    private String savedVisibility = "invite_only";
    private String savedServerName = "Minecraft Server";
    private boolean offlineMode = false;
    private int maxPlayers = 8;
    private String defaultGamemode = "survival";
    private String relayServerUrl = DEFAULT_RELAY_URL;
    private String supabaseUrl = "https://backend.tunnelyrefab.example";
    private String supabaseAnonKey = "anon-key";
    private boolean enableTunneling = true;
    private boolean debugMode = false;
    private boolean messageNotificationsEnabled = true;
    private String userJwtToken = "";
    private String supabaseUserId = "";
    private String acceptedTosVersion = "";

    public static synchronized TunnelConfig getInstance() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    private static TunnelConfig load() {
        if (Files.exists(CONFIG_PATH)) {
            try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
                TunnelConfig config = GSON.fromJson(reader, TunnelConfig.class);
                if (config != null) {
                    return config;
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("[Tunnely] Could not read " + CONFIG_PATH + ", using defaults: " + e.getMessage());
            }
        }
        TunnelConfig config = new TunnelConfig();
        config.save();
        return config;
    }

    public synchronized void save() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            System.err.println("[Tunnely] Could not save " + CONFIG_PATH + ": " + e.getMessage());
        }
    }

    public boolean isAutoStartTunnel() {
        return autoStartTunnel;
    }

    public void setAutoStartTunnel(boolean autoStartTunnel) {
        this.autoStartTunnel = autoStartTunnel;
    }

    public String getSavedVisibility() {
        return savedVisibility;
    }

    public String getSavedServerName() {
        return savedServerName;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public String getDefaultGamemode() {
        return defaultGamemode;
    }

    public void setDefaultGamemode(String defaultGamemode) {
        this.defaultGamemode = defaultGamemode;
    }

    public String getRelayServerUrl() {
        return relayServerUrl;
    }

    public String getSupabaseUrl() {
        return supabaseUrl;
    }

    public String getSupabaseAnonKey() {
        return supabaseAnonKey;
    }

    public boolean isEnableTunneling() {
        return enableTunneling;
    }

    public void setEnableTunneling(boolean enableTunneling) {
        this.enableTunneling = enableTunneling;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isMessageNotificationsEnabled() {
        return messageNotificationsEnabled;
    }

    public void setMessageNotificationsEnabled(boolean enabled) {
        this.messageNotificationsEnabled = enabled;
    }

    public String getUserJwtToken() {
        return userJwtToken;
    }

    public void setUserJwtToken(String userJwtToken) {
        this.userJwtToken = userJwtToken;
    }

    public String getSupabaseUserId() {
        return supabaseUserId;
    }

    public void setSupabaseUserId(String supabaseUserId) {
        this.supabaseUserId = supabaseUserId;
    }

    public String getAcceptedTosVersion() {
        return acceptedTosVersion;
    }

    public void setAcceptedTosVersion(String acceptedTosVersion) {
        this.acceptedTosVersion = acceptedTosVersion;
    }
}
