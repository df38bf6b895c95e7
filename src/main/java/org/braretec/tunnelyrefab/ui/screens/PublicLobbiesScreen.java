/*
 * Shows a Minecraft screen that lists public lobbies fetched from a remote service, lets the
 * player filter them by compatibility and relay region, and gives each row a join button. On first
 * open, init may redirect once to a warning popup when the client has no modpack id; otherwise it
 * builds the list and controls, then calls loadPublicServers. That method fetches on a background
 * thread and hands the JSON back to the client thread through minecraft.execute, where it is
 * cached in cachedServers. applyFiltersAndRender rebuilds the visible rows, the region set and the
 * counters from that cache without refetching. Each ServerEntry splits its endpoint into a relay
 * URL and a session id, disconnects through SafeDisconnect, asks ClientTunnelManager to connect,
 * and sends failures to a ConnectionInfoScreen.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.tunnel.ClientTunnelManager;
import org.braretec.tunnelyrefab.util.CompatibilityDetector;
import org.braretec.tunnelyrefab.util.SafeDisconnect;

public class PublicLobbiesScreen extends Screen {

    private final Screen parent;
    private ServerListWidget serverList;
    /**
     * Drawn under the title on every frame; it is rewritten by each load outcome and by every
     * filter pass.
     */
    private String statusMessage = "§eLoading public servers...";
    private int statusColor = 0xFFFF00;

    private Checkbox compatibleOnlyCheckbox;
    /**
     * Detected once per screen instance; every server is checked against it, and a null or empty
     * modpackId triggers the one-time warning in init.
     */
    private CompatibilityDetector.CompatibilityInfo clientCompatibility;
    // region filter and buttons
    private String regionFilter = "ALL";
    private Button regionButton;
    private Button refreshButton;
    private Button backButton;
    /**
     * Rebuilt on every filter pass from all cached servers before the filters run, so the region
     * button can still reach every region while one is selected. The "Unknown" default is never
     * added.
     */
    private Set<String> availableRegions = new HashSet<>();

    /**
     * Set on the client thread and cleared only inside the execute callbacks, so at most one fetch
     * runs at a time; render also hides the stats bar while it is true.
     */
    private volatile boolean isLoading = false;

    // store all servers for filtering
    private List<JsonObject> cachedServers = new ArrayList<>();

    // tracking for info bar
    private int totalServersCount = 0;
    /**
     * Filled in before the filters are applied, so the stats bar always describes the whole
     * fetched list, not just the visible rows.
     */
    private int compatibleServersCount = 0;
    private int totalPlayersOnline = 0;

    // popup warning flag
    private static boolean warningShownThisSession = false;

    /**
     * Uses the default path, which shows the no-modpack popup if it has not yet been shown.
     */
    public PublicLobbiesScreen(Screen parent) {
        this(parent, false);
    }

    /**
     * Passing true marks the warning as shown. This is how the popup's continue target opens the
     * list without triggering the popup again.
     */
    public PublicLobbiesScreen(Screen parent, boolean skipWarning) {
        super(Component.literal("Public Lobbies"));
        this.parent = parent;
        this.clientCompatibility = CompatibilityDetector.detect();
        if (skipWarning) {
            warningShownThisSession = true;  // Prevent re-checking
        }
        System.out.println("[Tunnely] Client compatibility: " + clientCompatibility.toString());
    }

    // cycle through available region filters
    private void cycleRegionFilter() {
        // build list: ALL + discovered regions
        List<String> regions = new ArrayList<>();
        regions.add("ALL");
        // Sorting gives a fixed cycle order, because the HashSet has none.
        List<String> sortedRegions = new ArrayList<>(availableRegions);
        Collections.sort(sortedRegions);
        regions.addAll(sortedRegions);

        // Cycle order is ALL followed by the sorted regions, for example [ALL, EU, US]. From US,
        // (2 + 1) % 3 = 0, so the filter wraps back to ALL.
        int currentIndex = regions.indexOf(regionFilter);
        // The current filter is no longer among the discovered regions, for example because a
        // refresh dropped it, so the filter restarts at ALL instead of advancing.
        if (currentIndex == -1) {
            regionFilter = "ALL";
        } else {
            int nextIndex = (currentIndex + 1) % regions.size();
            regionFilter = regions.get(nextIndex);
        }
    }


    // get button label for region filter
    private String regionButtonLabel() {
        // Until any region has been discovered, the label reads ALL whatever regionFilter holds.
        if (availableRegions.isEmpty()) {
            return "Region: ALL";
        }
        return "Region: " + regionFilter;
    }

    @Override
    protected void init() {
        super.init();

        // check for no modpack before loading servers
        if (!warningShownThisSession &&
            (clientCompatibility.modpackId == null || clientCompatibility.modpackId.isEmpty())) {

            System.out.println("[Tunnely] No modpack detected - showing compatibility warning popup");
            // The flag is static, so once it is set here no later instance of this screen shows
            // the popup while the class stays loaded.
            warningShownThisSession = true;

            // show popup, then return to this screen
            minecraft.setScreen(new WarningPopupScreen(
                new PublicLobbiesScreen(parent, true), // Continue to this screen (with flag to skip check)
                parent,                                 // Back to parent
                "Warning: No Modpack Detected",
                "§7You don't have a modpack file detected.\n\n" +
                "§7This means you're §chighly likely to be incompatible§7\n" +
                "§7with most public servers.\n\n" +
                "§7Most public servers use modpacks from:\n" +
                "§8• §7CurseForge\n" +
                "§8• §7Modrinth\n" +
                "§8• §7Custom modpacks\n\n" +
                "§7You can still browse, but check compatibility carefully!",
                0xFFAA00,  // Warning orange color
                null
            ));
            // Returning skips all widget setup, so this instance never builds its list. The popup
            // leads to a fresh instance instead.
            return;
        }

        // The list starts at y 70, ends 60 pixels above the bottom and uses 75-pixel rows. The
        // widget constructor turns the bottom edge into a height.
        serverList = new ServerListWidget(minecraft, width, height, 70, height - 60, 75);
        // Registered for input only; render draws the list itself after super.render, and the
        // header text and stats after the list, so they stay on top.
        addWidget(serverList);

        // layout buttons
        int buttonWidth = 100;
        int buttonSpacing = 8;

        // The extra 140 pixels are reserved for the checkbox. Example: at width 854 the total is
        // 300 + 16 + 140 = 456, so startX = 199, and the region, refresh and back buttons land at
        // x 347, 455 and 563.
        int totalButtonsWidth = (buttonWidth * 3) + (buttonSpacing * 2) + 140;
        int startX = (width - totalButtonsWidth) / 2;
        int buttonY = height - 40;

        // compatible only checkbox
        compatibleOnlyCheckbox = Checkbox.builder(Component.literal("Compatible Only"), font)
            .pos(startX, buttonY)
            .selected(false)
            .onValueChange((checkbox, selected) -> {
                // clear selection and apply filters instantly
                if (serverList != null) serverList.setSelected(null);
                // If data is already cached and no fetch is running, the filters are reapplied
                // locally; otherwise the data is fetched again. The selection is cleared first so
                // no filtered-out row stays selected.
                if (!isLoading && !cachedServers.isEmpty()) {
                    applyFiltersAndRender();
                } else {
                    loadPublicServers();
                }
            })
            .build();
        this.addRenderableWidget(compatibleOnlyCheckbox);

        // region filter button (cycles through discovered regions)
        regionButton = Button.builder(Component.literal(regionButtonLabel()), button -> {
            // The filter advances and the label updates before the rows are rebuilt, so the button
            // and the list agree.
            cycleRegionFilter();
            button.setMessage(Component.literal(regionButtonLabel()));
            if (!isLoading && !cachedServers.isEmpty()) {
                applyFiltersAndRender();
            } else {
                loadPublicServers();
            }
        }).bounds(startX + 140 + buttonSpacing, buttonY, buttonWidth, 20).build();
        this.addRenderableWidget(regionButton);

        // refresh button
        refreshButton = Button.builder(Component.literal("⟳ Refresh"), button -> {
            // Refetches from scratch. The isLoading guard ignores repeat clicks, and the button
            // stays disabled while a fetch runs.
            loadPublicServers();
        }).bounds(startX + 140 + buttonSpacing + buttonWidth + buttonSpacing, buttonY, buttonWidth, 20).build();
        this.addRenderableWidget(refreshButton);

        backButton = Button.builder(Component.literal("Back"), button -> {
            // Returns to the screen that opened this one, the same as onClose.
            minecraft.setScreen(parent);
        }).bounds(startX + 140 + buttonSpacing + (buttonWidth + buttonSpacing) * 2, buttonY, buttonWidth, 20).build();
        this.addRenderableWidget(backButton);

        // Runs on every init, including after a resize, so the list is refetched each time.
        loadPublicServers();
    }

    private void loadPublicServers() {
        // prevent stacking loads
        if (isLoading) {
            System.out.println("[Tunnely UI] Load already in progress; skipping new request");
            return;
        }
        // Set before the thread starts, so a second call made while the request is in flight
        // returns early.
        isLoading = true;

        System.out.println("[Tunnely UI] ===== LOADING PUBLIC SERVERS =====");

        statusMessage = "§eLoading public servers...";
        statusColor = 0xFFFF00;
        // Rows, regions, cache and counters are wiped before fetching; with totalServersCount at
        // zero, the stats bar disappears until new data arrives.
        serverList.clear();
        availableRegions.clear();
        cachedServers.clear();

        // reset counters
        totalServersCount = 0;
        compatibleServersCount = 0;
        totalPlayersOnline = 0;

        // Every control, Back included, is disabled here. Each of the four completion paths below
        // (parsed, parse failure, service error, thrown exception) re-enables them and clears
        // isLoading.
        if (compatibleOnlyCheckbox != null) compatibleOnlyCheckbox.active = false;
        if (regionButton != null) regionButton.active = false;
        if (refreshButton != null) refreshButton.active = false;
        if (backButton != null) backButton.active = false;

        // The network request runs off the client thread; screen state is only touched inside
        // minecraft.execute callbacks.
        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                SupabaseClient.ServerListResult result = client.getPublicServers();

                // result is read on the client thread, after the request has returned.
                minecraft.execute(() -> {
                    if (result.success) {
                        try {
                            System.out.println("[Tunnely UI] Parsing public server data...");
                            // The data must be a top-level JSON array of objects; any other shape
                            // throws into the parse-failure branch.
                            JsonArray servers = JsonParser.parseString(result.data).getAsJsonArray();

                            System.out.println("[Tunnely UI] Found " + servers.size() + " public server(s)");
                            cachedServers.clear();
                            for (JsonElement element : servers) {
                                cachedServers.add(element.getAsJsonObject());
                            }
                            // Filtering runs before the label update, because it is what rebuilds
                            // availableRegions.
                            applyFiltersAndRender();

                            // update region button label after discovering regions
                            if (regionButton != null) regionButton.setMessage(Component.literal(regionButtonLabel()));

                            if (compatibleOnlyCheckbox != null) compatibleOnlyCheckbox.active = true;
                            if (regionButton != null) regionButton.active = true;
                            if (refreshButton != null) refreshButton.active = true;
                            if (backButton != null) backButton.active = true;
                            // Cleared last, after the controls are re-enabled, so the stats bar
                            // appears only once the rows are ready.
                            isLoading = false;

                        } catch (Exception e) {
                            // On a parse failure the list stays empty from the clear at load
                            // start, and the controls come back so Refresh can try again.
                            statusMessage = "§cFailed to parse server list";
                            statusColor = 0xFF0000;
                            System.err.println("[Tunnely UI] ✗ Exception parsing public servers: " + e.getMessage());
                            e.printStackTrace();
                            if (compatibleOnlyCheckbox != null) compatibleOnlyCheckbox.active = true;
                            if (regionButton != null) regionButton.active = true;
                            if (refreshButton != null) refreshButton.active = true;
                            if (backButton != null) backButton.active = true;
                            isLoading = false;
                        }
                    } else {
                        // The service's error text is shown as the status line as it stands.
                        statusMessage = "§c" + result.error;
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to load public servers: " + result.error);
                        if (compatibleOnlyCheckbox != null) compatibleOnlyCheckbox.active = true;
                        if (regionButton != null) regionButton.active = true;
                        if (refreshButton != null) refreshButton.active = true;
                        if (backButton != null) backButton.active = true;
                        isLoading = false;
                    }
                });

            } catch (Exception e) {
                // Covers exceptions thrown while building the client or making the request; the
                // message is shown on the client thread.
                System.err.println("[Tunnely UI] ✗ Exception loading public servers: " + e.getMessage());
                e.printStackTrace();

                minecraft.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                    if (compatibleOnlyCheckbox != null) compatibleOnlyCheckbox.active = true;
                    if (regionButton != null) regionButton.active = true;
                    if (refreshButton != null) refreshButton.active = true;
                    if (backButton != null) backButton.active = true;
                    isLoading = false;
                });
            }
        }, "Tunnely-LoadPublic").start();
    }

    // apply filters to cached servers and refresh the list
    private void applyFiltersAndRender() {
        try {
            // The rows are rebuilt from the cache on every pass, so filters can be toggled without
            // a network call.
            serverList.clear();
            availableRegions.clear();

            // The checkbox is not consulted if it is missing, which shows every compatibility
            // state.
            boolean filterCompatible = compatibleOnlyCheckbox != null && compatibleOnlyCheckbox.selected();
            String region = regionFilter;

            int displayedCount = 0;
            totalServersCount = 0;
            compatibleServersCount = 0;
            totalPlayersOnline = 0;

            // With nothing cached, all counters stay zero, so render also hides the stats bar.
            if (cachedServers.isEmpty()) {
                statusMessage = "§7No public servers available";
                statusColor = 0xAAAAAA;
            } else {
                for (JsonObject server : cachedServers) {
                    // extract server data
                    String serverId = server.get("id").getAsString();
                    // Each optional field falls back to a default when it is absent or JSON null;
                    // an endpoint of "N/A" later blocks joining.
                    String serverName = (server.has("server_name") && !server.get("server_name").isJsonNull())
                        ? server.get("server_name").getAsString() : "Unnamed Server";
                    String endpoint = (server.has("public_endpoint") && !server.get("public_endpoint").isJsonNull())
                        ? server.get("public_endpoint").getAsString() : "N/A";
                    String gameMode = (server.has("game_mode") && !server.get("game_mode").isJsonNull())
                        ? server.get("game_mode").getAsString() : "survival";
                    String relayRegion = (server.has("relay_region") && !server.get("relay_region").isJsonNull())
                        ? server.get("relay_region").getAsString() : "Unknown";

                    // track region
                    if (relayRegion != null && !relayRegion.equals("Unknown")) {
                        // Regions are gathered before any filter, so even rows hidden by the
                        // current filter add their region to the cycle.
                        availableRegions.add(relayRegion);
                    }

                    // extract compatibility info
                    String minecraftVersion = (server.has("minecraft_version") && !server.get("minecraft_version").isJsonNull())
                        ? server.get("minecraft_version").getAsString() : null;
                    String modLoader = (server.has("mod_loader") && !server.get("mod_loader").isJsonNull())
                        ? server.get("mod_loader").getAsString() : null;
                    String modpackId = (server.has("modpack_id") && !server.get("modpack_id").isJsonNull())
                        ? server.get("modpack_id").getAsString() : null;
                    String modpackVersion = (server.has("modpack_version") && !server.get("modpack_version").isJsonNull())
                        ? server.get("modpack_version").getAsString() : null;

                    // extract player counts
                    int currentPlayers = (server.has("current_players") && !server.get("current_players").isJsonNull())
                        ? server.get("current_players").getAsInt() : 0;
                    // A missing max_players counts as 20, which also sets the capacity colour and
                    // the full check in the entry.
                    int maxPlayers = (server.has("max_players") && !server.get("max_players").isJsonNull())
                        ? server.get("max_players").getAsInt() : 20;

                    // Players are summed across all cached servers, including those filtered out.
                    totalPlayersOnline += currentPlayers;

                    // build server's compatibility info
                    CompatibilityDetector.CompatibilityInfo serverCompat =
                        new CompatibilityDetector.CompatibilityInfo(minecraftVersion, modLoader, modpackId, modpackVersion);

                    // check compatibility
                    boolean isCompatible = clientCompatibility.isCompatibleWith(serverCompat);

                    // Totals are counted before the filters, so the status reads, for example,
                    // "Showing 3 of 10".
                    totalServersCount++;
                    if (isCompatible) compatibleServersCount++;

                    // apply filters
                    if (filterCompatible && !isCompatible) continue;
                    // The region comparison ignores case, so the filter "eu" matches a
                    // relay_region of "EU". "Unknown" rows only show under ALL, because "Unknown"
                    // never enters the cycle.
                    if (!"ALL".equalsIgnoreCase(region)) {
                        if (relayRegion == null || !relayRegion.equalsIgnoreCase(region)) continue;
                    }

                    displayedCount++;

                    // extract host's Minecraft name
                    String hostName = "Unknown";
                    // A nested host object takes precedence. If it exists but has no
                    // minecraft_name, host_name is not consulted and the name stays "Unknown".
                    if (server.has("host") && !server.get("host").isJsonNull()) {
                        JsonObject hostProfile = server.getAsJsonObject("host");
                        if (hostProfile.has("minecraft_name") && !hostProfile.get("minecraft_name").isJsonNull()) {
                            hostName = hostProfile.get("minecraft_name").getAsString();
                        }
                    } else if (server.has("host_name") && !server.get("host_name").isJsonNull()) {
                        hostName = server.get("host_name").getAsString();
                    }

                    serverList.addServer(serverId, serverName, hostName, endpoint, gameMode,
                                         relayRegion, serverCompat, isCompatible, currentPlayers, maxPlayers);
                }

                // A zero count is blamed on the compatibility filter when it is on; otherwise the
                // region filter must have hidden everything.
                if (displayedCount == 0 && filterCompatible) {
                    statusMessage = "§7No compatible servers found";
                    statusColor = 0xAAAAAA;
                } else if (displayedCount == 0) {
                    statusMessage = "§7No servers match filters";
                    statusColor = 0xAAAAAA;
                } else {
                    statusMessage = "§aShowing " + displayedCount + " of " + totalServersCount + " server(s)";
                    statusColor = 0x00FF00;
                }
            }

            // The label is refreshed in case the region set changed during this pass.
            if (regionButton != null) regionButton.setMessage(Component.literal(regionButtonLabel()));
        } catch (Exception e) {
            // Failures are only logged; the status line keeps whatever this pass last set.
            System.err.println("[Tunnely UI] Error while applying filters: " + e.getMessage());
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        // draw header background
        graphics.fill(0, 0, width, 68, 0x99000000);

        // draw server list
        serverList.render(graphics, mouseX, mouseY, partialTick);

        // draw title and status
        graphics.drawCenteredString(font, "§6§lPublic Lobbies", width / 2, 12, 0xFFFFFF);
        // The status colour is passed separately, but the § code at the start of each message also
        // colours the text.
        graphics.drawCenteredString(font, statusMessage, width / 2, 28, statusColor);

        // draw stats info bar
        if (!isLoading && totalServersCount > 0) {
            // The stats bar appears only when no fetch is running and the cache held at least one
            // server, so the loading and empty states show no figures.
            String statsLeft = "§7Players Online: §f" + totalPlayersOnline;
            String statsRight = "§7Compatible: §a" + compatibleServersCount + "§7/§f" + totalServersCount;

            graphics.drawString(font, statsLeft, 10, 48, 0xAAAAAA);
            int rightWidth = font.width(statsRight);
            // The right stat is measured so that it ends 10 pixels from the right edge.
            graphics.drawString(font, statsRight, width - rightWidth - 10, 48, 0xAAAAAA);
        }

        // draw bottom background
        graphics.fill(0, height - 55, width, height, 0x99000000);
    }

    @Override
    public void onClose() {
        // Escape and Back both return to the parent screen instead of closing to the game.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind this screen.
        return false;
    }

    // custom server list widget with compatibility badges
    private class ServerListWidget extends ObjectSelectionList<ServerListWidget.ServerEntry> {
        public ServerListWidget(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
            // The parent takes a height, so it is derived from bottom - top. Example: screen
            // height 480 gives top 70, bottom 420 and a list height of 350.
            super(minecraft, width, bottom - top, top, itemHeight);
        }

        public void clear() {
            this.clearEntries();
            // Dropping the selection along with the entries leaves no reference to a removed row.
            this.setSelected(null);
        }

        public void addServer(String id, String serverName, String hostName, String endpoint,
                             String gameMode, String relayRegion,
                             CompatibilityDetector.CompatibilityInfo compatibility, boolean isCompatible,
                             int currentPlayers, int maxPlayers) {
            // Rows appear in cache order, since this is called once per server that passes the
            // filters.
            this.addEntry(new ServerEntry(id, serverName, hostName, endpoint, gameMode,
                                         relayRegion, compatibility, isCompatible, currentPlayers, maxPlayers));
        }

        class ServerEntry extends ObjectSelectionList.Entry<ServerEntry> {
            private final String id;
            private final String serverName;
            private final String hostName;
            private final String endpoint;
            private final String gameMode;
            private final String relayRegion;
            private final CompatibilityDetector.CompatibilityInfo compatibility;
            private final boolean isCompatible;
            private final int currentPlayers;
            private final int maxPlayers;
            /**
             * Each entry owns its own button. The list does not register it, so render positions
             * and draws it and mouseClicked forwards clicks to it.
             */
            private final Button joinButton;

            public ServerEntry(String id, String serverName, String hostName, String endpoint,
                             String gameMode, String relayRegion,
                             CompatibilityDetector.CompatibilityInfo compatibility, boolean isCompatible,
                             int currentPlayers, int maxPlayers) {
                this.id = id;
                this.serverName = serverName;
                this.hostName = hostName;
                this.endpoint = endpoint;
                this.gameMode = gameMode;
                this.relayRegion = relayRegion;
                this.compatibility = compatibility;
                this.isCompatible = isCompatible;
                this.currentPlayers = currentPlayers;
                this.maxPlayers = maxPlayers;

                // check if server is full
                boolean isFull = currentPlayers >= maxPlayers;

                this.joinButton = Button.builder(Component.literal(isFull ? "Full" : "Join"), button -> {
                    joinServer();
                }).bounds(0, 0, 60, 20).build();
                // A full server's button is disabled, so the full check in joinServer is reached
                // through the retry callbacks.
                this.joinButton.active = !isFull;
            }

            /**
             * Validates the endpoint and capacity, splits the endpoint into a relay URL and a
             * session id, then connects only after SafeDisconnect finishes. Each early failure
             * opens a ConnectionInfoScreen that returns to this list.
             */
            private void joinServer() {
                System.out.println("[Tunnely UI] Joining server: " + id + " (" + serverName + ")");

                // "N/A" is the default applyFiltersAndRender gives to a server without a public
                // endpoint.
                if (endpoint == null || endpoint.equals("N/A")) {
                    System.err.println("[Tunnely UI] Cannot join - no endpoint available");
                    minecraft.setScreen(new ConnectionInfoScreen(PublicLobbiesScreen.this,
                        serverName, ConnectionInfoScreen.ERROR_NOT_FOUND,
                        "Server endpoint not available"));
                    return;
                }

                // check if server is full before attempting connection
                if (currentPlayers >= maxPlayers) {
                    // The retry callback calls joinServer again with this entry's stored counts,
                    // which are not refetched.
                    System.err.println("[Tunnely UI] Cannot join - server is full");
                    minecraft.setScreen(new ConnectionInfoScreen(PublicLobbiesScreen.this,
                        serverName, ConnectionInfoScreen.ERROR_FULL,
                        "Server is full",
                        () -> joinServer()));
                    return;
                }

                // parse endpoint: full URL with session id, e.g. wss://host/session
                String relayUrl;
                String sessionId;

                if (endpoint.contains("://")) {
                    // URL includes scheme: find the last slash after the scheme's
                    int lastSlash = endpoint.lastIndexOf('/');
                    if (lastSlash > endpoint.indexOf("://") + 2 && lastSlash < endpoint.length() - 1) {
                        relayUrl = endpoint.substring(0, lastSlash);
                        sessionId = endpoint.substring(lastSlash + 1);
                    } else {
                        System.err.println("[Tunnely UI] Invalid endpoint format: " + endpoint);
                        minecraft.setScreen(new ConnectionInfoScreen(PublicLobbiesScreen.this,
                            serverName, ConnectionInfoScreen.ERROR_GENERIC,
                            "Invalid endpoint format: " + endpoint));
                        return;
                    }
                } else {
                    // legacy format without scheme
                    if (endpoint.contains("/")) {
                        // A limit of 2 keeps any later slashes in the session id: "h:1/x/y" gives
                        // host "h:1" and session "x/y".
                        String[] parts = endpoint.split("/", 2);
                        String relayHostPort = parts[0];
                        sessionId = parts[1];
                        // An endpoint without a scheme always gets the secure WebSocket scheme.
                        relayUrl = "wss://" + relayHostPort; // default to secure
                        System.out.println("[Tunnely UI] Legacy endpoint format detected, assuming WSS");
                    } else {
                        System.err.println("[Tunnely UI] Invalid endpoint format: " + endpoint);
                        minecraft.setScreen(new ConnectionInfoScreen(PublicLobbiesScreen.this,
                            serverName, ConnectionInfoScreen.ERROR_GENERIC,
                            "Invalid endpoint format: " + endpoint));
                        return;
                    }
                }

                System.out.println("[Tunnely UI] Parsed relay URL: " + relayUrl);
                System.out.println("[Tunnely UI] Session ID: " + sessionId);

                // disconnect safely, then connect
                SafeDisconnect.disconnectAndThen(() -> {
                    ClientTunnelManager manager = ClientTunnelManager.getInstance();

                    // Success is only logged. The failure callback moves to the client thread
                    // before changing screens, since it is given no thread guarantee here.
                    manager.connectToServer(relayUrl, sessionId,
                        () -> {
                            System.out.println("[Tunnely UI] ✓ Connection successful");
                        },
                        (error) -> {
                            System.err.println("[Tunnely UI] ✗ Connection failed: " + error);
                            minecraft.execute(() -> {
                                // surface detailed error to user
                                String errorType = categorizeError(error);
                                // Only the full and connection-failed categories get a retry
                                // action that reruns joinServer; every other category gets null.
                                minecraft.setScreen(new ConnectionInfoScreen(PublicLobbiesScreen.this,
                                    serverName, errorType, error,
                                    errorType.equals(ConnectionInfoScreen.ERROR_FULL) || errorType.equals(ConnectionInfoScreen.ERROR_CONNECTION_FAILED)
                                        ? this::joinServer : null));
                            });
                        });
                });
            }

            // categorize error messages for better UX
            private String categorizeError(String error) {
                // A null message has no text to match, so it falls into the generic category.
                if (error == null) return ConnectionInfoScreen.ERROR_GENERIC;
                String lowerError = error.toLowerCase();

                // Checks run in order and the first match wins: "connection failed: server full"
                // is FULL, and "connection timeout" is CONNECTION_FAILED, not INCOMPATIBLE.
                if (lowerError.contains("full") || lowerError.contains("capacity")) {
                    return ConnectionInfoScreen.ERROR_FULL;
                } else if (lowerError.contains("not authorized") || lowerError.contains("unauthorized")) {
                    return ConnectionInfoScreen.ERROR_NOT_AUTHORIZED;
                } else if (lowerError.contains("not found") || lowerError.contains("session not found")) {
                    return ConnectionInfoScreen.ERROR_NOT_FOUND;
                } else if (lowerError.contains("connection") || lowerError.contains("timeout") ||
                           lowerError.contains("failed to connect")) {
                    return ConnectionInfoScreen.ERROR_CONNECTION_FAILED;
                } else if (lowerError.contains("incompatible") || lowerError.contains("version")) {
                    return ConnectionInfoScreen.ERROR_INCOMPATIBLE;
                }
                return ConnectionInfoScreen.ERROR_GENERIC;
            }

            @Override
            public void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                             int mouseX, int mouseY, boolean isMouseOver, float partialTick) {
                // draw background
                int bgColor = isMouseOver ? 0x33FFFFFF : 0x22000000;
                // The fill is inset by 2 pixels on each side, which leaves a gap between rows;
                // hovered rows get the lighter colour.
                graphics.fill(left + 2, top + 2, left + width - 2, top + height - 2, bgColor);

                // draw compatibility indicator
                String compatIcon = isCompatible ? "§a✓" : "§c✗";
                graphics.drawString(font, compatIcon, left + 8, top + 8, 0xFFFFFF);

                // draw server name (bold)
                String displayName = serverName.length() > 30 ? serverName.substring(0, 27) + "..." : serverName;
                // Names longer than 30 characters are cut to 27 plus "...", so a 35-character name
                // draws as exactly 30 characters.
                graphics.drawString(font, "§f§l" + displayName, left + 28, top + 8, 0xFFFFFF);

                // draw host and player count on same line
                String hostInfo = "§7Host: §f" + (hostName.length() > 15 ? hostName.substring(0, 12) + "..." : hostName);
                // Host names follow the same rule at 15: longer names become their first 12
                // characters plus "...".
                graphics.drawString(font, hostInfo, left + 28, top + 20, 0xAAAAAA);

                // player count with color based on capacity
                String playerText = "§7Players: ";
                // At 90% capacity or more the count turns red, at 70% or more yellow, otherwise
                // green. Example: 18/20 = 0.9 is red, 14/20 = 0.7 is yellow. A maximum of 0 is
                // treated as ratio 0, which avoids dividing by zero.
                float playerRatio = maxPlayers > 0 ? (float)currentPlayers / maxPlayers : 0;
                String playerColor = playerRatio >= 0.9f ? "§c" : (playerRatio >= 0.7f ? "§e" : "§a");
                playerText += playerColor + currentPlayers + "§7/§f" + maxPlayers;

                int hostWidth = font.width(hostInfo);
                // The player count starts 15 pixels after the measured width of the host text, so
                // it never overlaps a long host name.
                graphics.drawString(font, playerText, left + 28 + hostWidth + 15, top + 20, 0xAAAAAA);

                // compute right boundary for badges (leave room for Join button)
                int joinButtonStartX = left + width - 70; // button starts at left + width - 65, plus margin
                // Badges must end 20 pixels before x = left + width - 70, which leaves clear space
                // for the 60-pixel join button.
                int maxBadgeX = joinButtonStartX - 20;

                // draw compatibility badges in a flowing layout
                int badgeX = left + 28;
                int badgeY = top + 32;
                int lineStartX = left + 28;

                // MC version badge
                if (compatibility.minecraftVersion != null) {
                    String versionText = "§e" + compatibility.minecraftVersion;
                    int textWidth = font.width(versionText);

                    // wrap to next line if needed
                    if (badgeX + textWidth > maxBadgeX) {
                        badgeY += 10;
                        badgeX = lineStartX;
                    }

                    graphics.drawString(font, versionText, badgeX, badgeY, 0xFFFFFF);
                    badgeX += textWidth + 8;
                }

                // mod loader badge
                if (compatibility.modLoader != null) {
                    // Only the exact lowercase names "fabric" and "forge" get their own colours;
                    // any other loader gets a third colour. The label is upper-cased.
                    String loaderColor = compatibility.modLoader.equals("fabric") ? "§b" :
                                        compatibility.modLoader.equals("forge") ? "§c" : "§d";
                    String loaderText = loaderColor + compatibility.modLoader.toUpperCase();
                    int textWidth = font.width(loaderText);

                    if (badgeX + textWidth > maxBadgeX) {
                        badgeY += 10;
                        badgeX = lineStartX;
                    }

                    graphics.drawString(font, loaderText, badgeX, badgeY, 0xFFFFFF);
                    badgeX += textWidth + 8;
                } else {
                    // Draw "VANILLA" badge if no mod loader
                    String vanillaText = "§7VANILLA";
                    int textWidth = font.width(vanillaText);

                    if (badgeX + textWidth > maxBadgeX) {
                        badgeY += 10;
                        badgeX = lineStartX;
                    }

                    graphics.drawString(font, vanillaText, badgeX, badgeY, 0xFFFFFF);
                    badgeX += textWidth + 8;
                }

                // draw region badge (if we have region data)
                if (relayRegion != null) {
                    // Entries built by applyFiltersAndRender always carry a region, at least
                    // "Unknown", so this badge is always drawn.
                    String regionText = "§6" + relayRegion.toUpperCase();
                    int textWidth = font.width(regionText);

                    if (badgeX + textWidth > maxBadgeX) {
                        badgeY += 10;
                        badgeX = lineStartX;
                    }

                    graphics.drawString(font, regionText, badgeX, badgeY, 0xFFFFFF);
                    badgeX += textWidth + 8;
                }

                // draw game mode badge
                String gameModeText = "§9" + gameMode.substring(0, 1).toUpperCase() + gameMode.substring(1);
                // The first letter is upper-cased, so "survival" becomes "Survival". As the last
                // badge, it does not advance badgeX.
                int gameModeWidth = font.width(gameModeText);
                if (badgeX + gameModeWidth > maxBadgeX) {
                    badgeY += 10;
                    badgeX = lineStartX;
                }
                graphics.drawString(font, gameModeText, badgeX, badgeY, 0xFFFFFF);

                // draw modpack info below the badges if present
                if (compatibility.modpackId != null) {
                    // The modpack line sits at the fixed offset top + 44 whatever the badge
                    // wrapping did. Ids longer than 20 characters are cut to 17 plus "...".
                    String modpackText = "§d📦 " + (compatibility.modpackId.length() > 20 ?
                        compatibility.modpackId.substring(0, 17) + "..." : compatibility.modpackId);
                    if (compatibility.modpackVersion != null) {
                        modpackText += " §7v" + compatibility.modpackVersion;
                    }
                    graphics.drawString(font, modpackText, left + 28, top + 44, 0xFFFFFF);
                }

                // draw join button on the right side, vertically centered
                joinButton.setX(left + width - 65);
                joinButton.setY(top + height / 2 - 10);
                joinButton.render(graphics, mouseX, mouseY, partialTick);
            }

            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int button) {
                // Clicks go only to the join button, and its result is returned, so a click
                // elsewhere on the row is not consumed here.
                return joinButton.mouseClicked(mouseX, mouseY, button);
            }

            @Override
            public Component getNarration() {
                // Screen readers hear the name, host, player count and compatibility verdict,
                // matching the row's visible text.
                return Component.literal(serverName + " by " + hostName +
                    " (" + currentPlayers + "/" + maxPlayers + " players)" +
                    (isCompatible ? " Compatible" : " Incompatible"));
            }
        }
    }
}
