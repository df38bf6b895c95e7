/*
 * Shows a Minecraft client screen for hosting the current single-player world through
 * TunnelManager, or for managing a session that is already running. init picks one of three
 * layouts (not in a world, connected, configuring) from the integrated server and the manager's
 * status, and render asks the same two questions again each frame to draw the matching text. The
 * configuring layout scrolls by hand: widgets are registered with a base y, and
 * layoutScrollWidgets moves them by scrollOffset, while label y fields are drawn minus the same
 * offset. Starting goes from startTunnel through validation and an optional warning popup to
 * startTunnelConfirmed, which runs the tunnel on a background thread and posts the result back
 * with minecraft.execute. Most handlers report through the shared statusMessage and statusColor
 * pair.
 */
package org.braretec.tunnelyrefab.ui.screens;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.config.PortForwardingConfig;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.security.RelayValidator;
import org.braretec.tunnelyrefab.tunnel.ModDetector;
import org.braretec.tunnelyrefab.tunnel.TunnelManager;
import org.braretec.tunnelyrefab.util.ContentModerator;

/**
 * The layout is rebuilt from scratch on every init, so fields that must survive a resize or a
 * return from a child screen are read back from the old widgets or from TunnelConfig before the
 * widgets are replaced.
 */
public class HostGameScreen extends Screen {
    private final Screen parent;
    private final TunnelManager manager;
    private EditBox serverNameBox;
    private EditBox maxPlayersBox;
    private Button visibilityButton;
    private Button toggleVisibilityButton;
    private Button onlineModeButton;
    private Button gamemodeButton;
    /**
     * Drawn centered at height minus 50 in every layout. The text carries its own § formatting
     * codes, and each handler overwrites both fields together.
     */
    private String statusMessage = "";
    /**
     * Passed with statusMessage as the draw colour; the pair is always assigned together.
     */
    private int statusColor = 0xFFFFFF;
    /**
     * Only read when hosting starts. cycleVisibility moves it through its three values and sends
     * any other value back to invite_only.
     */
    private String selectedVisibility = "invite_only"; // Default to most private
    /**
     * Visibility cycled for a running session, taken from the session when the connected layout is
     * built.
     */
    private String currentServerVisibility = "invite_only"; // Track active session visibility
    
    // For rendering alert icon and tooltip
    private int warningIconX = 0;
    /**
     * Zero in both fields means no icon. render sets them while the Authentication label is in the
     * viewport and offline mode is on. The hover test at the top of render uses the values from
     * the previous frame.
     */
    private int warningIconY = 0;
    private boolean showWarningTooltip = false;
    
    /**
     * Left edge of the 200 px centred column. Every button, box, checkbox and the scroll viewport
     * uses it.
     */
    private int centerX = 0;
    private int buttonWidth = 200;
    private int buttonHeight = 20;

    // Port forwarding support
    private List<PortForwardingConfig> availablePortForwards = new ArrayList<>();
    /**
     * Keyed by the same config objects on every init, so put replaces the entry from the previous
     * build instead of adding one.
     */
    private Map<PortForwardingConfig, Checkbox> portForwardCheckboxes = new HashMap<>();

    // Scrolling support for main content (non-connected state)
    private final java.util.List<AbstractWidget> scrollWidgets = new java.util.ArrayList<>();
    /**
     * The y of each scrolling widget in content coordinates, that is, its position when
     * scrollOffset is 0.
     */
    private final java.util.Map<AbstractWidget, Integer> widgetBaseY = new java.util.HashMap<>();
    /** Checkboxes of ports found busy; layout keeps them inactive. */
    private final java.util.Set<AbstractWidget> busyWidgets = new java.util.HashSet<>();
    /**
     * Pixels the content is shifted up, clamped to 0..maxScroll by every handler that changes it.
     */
    private int scrollOffset = 0;
    /**
     * Content height minus viewport height, or 0 when everything fits. A value of 0 turns off the
     * scroll wheel, the track clicks, the dragging and the scrollbar drawing.
     */
    private int maxScroll = 0;
    /**
     * Viewport edges in screen pixels. scrollTop and scrollBottom bound visibility and the wheel
     * area, and all four bound the scissor.
     */
    private int scrollTop;
    private int scrollBottom;
    private int scrollLeft;
    private int scrollRight;
    /**
     * Sum of all row heights from scrollTop to the end of the last row. The thumb size and
     * maxScroll are derived from it.
     */
    private int contentHeight = 0;
    /**
     * Set by a press on the thumb and cleared on release. While it is set, mouseDragged scrolls
     * relative to the position recorded at the press.
     */
    private boolean draggingScrollbar = false;
    private int dragStartMouseY = 0;
    /**
     * Drag deltas are taken from this start point rather than added up per event, so rounding does
     * not build up over a long drag.
     */
    private int dragStartScrollOffset = 0;

    // Rendered label y positions (base content y, before scroll offset)
    private int labelServerNameY, labelMaxPlayersY, labelVisibilityY, visibilityDescY, labelOnlineModeY, labelGamemodeY;
    private int portSectionLabelY, portSectionDescY;
    
    /**
     * The manager singleton is fetched once. Each layout and handler then asks it for a fresh
     * status.
     */
    public HostGameScreen(Screen parent) {
        super(Component.literal("Host Game"));
        this.parent = parent;
        this.manager = TunnelManager.getInstance();
    }
    
    @Override
    protected void init() {
        // Screen.init runs first. A resize calls init again on the same instance, which is why
        // several fields below are reset by hand.
        super.init();
        
        // Detect available mods for port forwarding (cache the result)
        if (availablePortForwards.isEmpty()) {
            // Detection runs once per screen instance because init runs again on every resize. If
            // nothing is detected, the list stays empty and ModDetector is asked again on the next init.
            availablePortForwards = ModDetector.detectInstalledMods();
        }
        
        buttonWidth = 200;
        buttonHeight = 20;
        // For example, a width of 427 gives 213 - 100 = 113 as the column's left edge.
        centerX = this.width / 2 - buttonWidth / 2;
        
        // Check if in single-player world
        boolean inSingleplayer = minecraft.getSingleplayerServer() != null;
        
        // This branch returns early and adds its own Back button, because the shared Back button
        // at the end of init is never reached.
        if (!inSingleplayer) {
            // Not in single-player - show warning
            int y = 80;
            
            Button warningButton = addRenderableWidget(Button.builder(
                Component.literal("⚠ Not In World"),
                button -> {}
            ).bounds(centerX, y, buttonWidth, buttonHeight).build());
            // Inactive, so the button works only as a visible notice and its empty handler can
            // never fire.
            warningButton.active = false;
            
            addRenderableWidget(Button.builder(
                Component.literal("Back"),
                button -> minecraft.setScreen(parent)
            ).bounds(centerX, this.height - 30, buttonWidth, buttonHeight).build());
            
            // Set once here, and render draws it under the step-by-step instructions.
            statusMessage = "§cYou must be in a world to host!";
            statusColor = 0xFF5555;
            return;
        }
        
        // A single snapshot of the status. The Copy Endpoint and Invite Friends lambdas capture
        // it, so they use the endpoint and session id from build time.
        TunnelManager.TunnelStatus status = manager.getStatus();
        
        if (status.connected) {
            // Connected state
            int y = 80;
            
            // Copy endpoint button if available
            if (status.publicEndpoint != null) {
                // Appears only when an endpoint is known, which is why y moves down by 30 only
                // inside this branch.
                addRenderableWidget(Button.builder(
                    Component.literal("Copy Endpoint"),
                    button -> copyToClipboard(status.publicEndpoint)
                ).bounds(centerX, y, buttonWidth, buttonHeight).build());
                y += 30;
            }
            
            // Toggle visibility button
            if (status.visibility != null) {
                // A null visibility keeps the last value of the field, which starts as
                // invite_only.
                currentServerVisibility = status.visibility;
            }
            // The handler refers to the field, which is assigned before any click can happen, so
            // it updates this same button's label after each cycle.
            toggleVisibilityButton = Button.builder(
                getActiveVisibilityButtonText(),
                button -> {
                    cycleActiveVisibility();
                    toggleVisibilityButton.setMessage(getActiveVisibilityButtonText());
                }
            ).bounds(centerX, y, buttonWidth, buttonHeight).build();
            addRenderableWidget(toggleVisibilityButton);
            y += 30;
            
            // Invite friends button
            addRenderableWidget(Button.builder(
                Component.literal("Invite Friends"),
                button -> minecraft.setScreen(new InviteFriendsScreen(this, status.sessionId))
            ).bounds(centerX, y, buttonWidth, buttonHeight).build());
            // A larger 40 px step separates the destructive Stop Hosting button from the others.
            y += 40;
            
            // Stop hosting button
            addRenderableWidget(Button.builder(
                Component.literal("§cStop Hosting"),
                button -> stopTunnel()
            ).bounds(centerX, y, buttonWidth, buttonHeight).build());
        } else {
            // Not connected - show configuration (with scrolling viewport)
            // Define viewport bounds
            scrollTop = 60;
            // With a height of 240 the viewport runs from 60 to 160, so it is 100 px tall. The 80
            // px below it holds the status line and the two fixed buttons.
            scrollBottom = this.height - 80;
            scrollLeft = centerX;
            scrollRight = centerX + buttonWidth;
            // Each rebuild starts at the top. resize puts back the previous offset after init
            // returns.
            scrollOffset = 0;
            // The lists are cleared because init builds new widget objects, and stale entries
            // would otherwise be moved or hidden by layoutScrollWidgets.
            scrollWidgets.clear();
            widgetBaseY.clear();
            busyWidgets.clear();
            contentHeight = 0;

            int contentY = scrollTop;
            
            // Server name input
            labelServerNameY = contentY - 12;
            // A name typed before init ran again (resize, back from the relay popup) is kept.
            String serverName = serverNameBox != null ? serverNameBox.getValue() : "Minecraft Server";
            serverNameBox = new EditBox(this.font, centerX, contentY, buttonWidth, buttonHeight, Component.literal("Server Name"));
            // The length limit comes from ContentModerator, the same class that validates the
            // trimmed name in startTunnel.
            serverNameBox.setMaxLength(ContentModerator.MAX_SERVER_NAME_LENGTH);
            serverNameBox.setHint(Component.literal("Enter server name..."));
            serverNameBox.setValue(serverName);
            addRenderableWidget(serverNameBox);
            registerScrollableWidget(serverNameBox, contentY);
            // A row is a 20 px widget plus a 15 px gap, and the next label takes the last 12 px of
            // that gap.
            contentY += 35;
            
            // Max players input
            labelMaxPlayersY = contentY - 12;
            maxPlayersBox = new EditBox(this.font, centerX, contentY, buttonWidth, buttonHeight, Component.literal("Max Players"));
            maxPlayersBox.setMaxLength(2);
            maxPlayersBox.setHint(Component.literal("Max players (1-20)..."));
            // Unlike the server name, this box is refilled from the saved config on every init, so
            // a value typed but not yet used for hosting is lost on resize.
            maxPlayersBox.setValue(String.valueOf(TunnelConfig.getInstance().getMaxPlayers()));
            // The filter accepts the whole candidate text, so typing 2 then 5 gives 25, which is
            // refused, and the box keeps 2. Empty text is allowed so the field can be cleared, and
            // 0 or non-digits are refused.
            maxPlayersBox.setFilter(text -> {
                if (text.isEmpty()) return true;
                try {
                    int value = Integer.parseInt(text);
                    return value >= 1 && value <= 20;
                } catch (NumberFormatException e) {
                    return false;
                }
            });
            addRenderableWidget(maxPlayersBox);
            registerScrollableWidget(maxPlayersBox, contentY);
            contentY += 35;
            
            // Visibility dropdown (simulate with button + click to cycle)
            labelVisibilityY = contentY - 12;
            visibilityButton = Button.builder(
                getVisibilityButtonText(),
                button -> {
                    cycleVisibility();
                    visibilityButton.setMessage(getVisibilityButtonText());
                }
            ).bounds(centerX, contentY, buttonWidth, buttonHeight).build();
            addRenderableWidget(visibilityButton);
            registerScrollableWidget(visibilityButton, contentY);
            // The visibility row takes 30 px, and the description line below it takes the
            // following 25 px.
            contentY += 30;
            
            // Description text below visibility
            visibilityDescY = contentY + 5;
            // Traced from scrollTop 60: the server name box is at 60, max players at 95,
            // visibility at 130 with its description at 165, authentication at 185 and gamemode at
            // 220. The port section then starts at 255.
            contentY += 25;
            
            // Online/Offline mode toggle
            labelOnlineModeY = contentY - 12;
            onlineModeButton = Button.builder(
                getOnlineModeButtonText(),
                button -> {
                    toggleOnlineMode();
                    onlineModeButton.setMessage(getOnlineModeButtonText());
                }
            ).bounds(centerX, contentY, buttonWidth, buttonHeight).build();
            addRenderableWidget(onlineModeButton);
            registerScrollableWidget(onlineModeButton, contentY);
            contentY += 35;
            
            // Gamemode selector
            labelGamemodeY = contentY - 12;
            gamemodeButton = Button.builder(
                getGamemodeButtonText(),
                button -> {
                    cycleGamemode();
                    gamemodeButton.setMessage(getGamemodeButtonText());
                }
            ).bounds(centerX, contentY, buttonWidth, buttonHeight).build();
            addRenderableWidget(gamemodeButton);
            registerScrollableWidget(gamemodeButton, contentY);
            contentY += 35;
            
            // Port forwarding section (show detected mods) if available
            if (!availablePortForwards.isEmpty()) {
                portSectionLabelY = contentY; // section label drawn at contentY
                portSectionDescY = contentY + 12; // description
                // Checkboxes start 26 px below the section label. For the trace above, that is
                // 281, followed by 303 and so on.
                contentY += 26; // base spacing for checkboxes
                
                for (PortForwardingConfig portConfig : availablePortForwards) {
                    // Check if port is available
                    boolean portAvailable = ModDetector.isPortAvailable(portConfig.getPort(), portConfig.getProtocol());
                    
                    String label = portConfig.getServiceName() + " (" + portConfig.getShortDisplayString() + ")";
                    if (!portAvailable) {
                        label += " ⚠";
                    }
                    
                    Checkbox checkbox = Checkbox.builder(Component.literal(label), this.font)
                        .pos(centerX, contentY)
                        .selected(portConfig.isEnabled())
                        .onValueChange((cb, checked) -> portConfig.setEnabled(checked))
                        .build();
                    
                    // Disable checkbox if port is not available
                    if (!portAvailable) {
                        // A busy port is shown but can't be clicked. busyWidgets keeps
                        // layoutScrollWidgets from making it active again while scrolling.
                        checkbox.active = false;
                        busyWidgets.add(checkbox);
                        // Clearing the flag on the shared config keeps a busy port out of the
                        // start request. The port stays off after it is freed until the box is
                        // ticked again.
                        portConfig.setEnabled(false);
                    }
                    
                    addRenderableWidget(checkbox);
                    portForwardCheckboxes.put(portConfig, checkbox);
                    registerScrollableWidget(checkbox, contentY);
                    contentY += 22;
                }
            }
            
            // Compute scroll bounds
            contentHeight = contentY - scrollTop; // total content height from top
            // For that example in the 100 px viewport, maxScroll is 165. Content that fits gives
            // 0.
            maxScroll = Math.max(0, contentHeight - (scrollBottom - scrollTop));

            // Layout widgets according to initial scroll offset
            layoutScrollWidgets();
            
            // Start hosting button (fixed, not scrollable)
            addRenderableWidget(Button.builder(
                Component.literal("§aStart Hosting"),
                button -> startTunnel()
            ).bounds(centerX, this.height - 60, buttonWidth, buttonHeight).build());
        }
        
        // Back button (always present, fixed)
        addRenderableWidget(Button.builder(
            Component.literal("Back"),
            button -> minecraft.setScreen(parent)
        ).bounds(centerX, this.height - 30, buttonWidth, buttonHeight).build());
    }
    
    /**
     * Before the layout text is drawn, the singleplayer and connected tests are made again each
     * frame instead of reusing init's choice.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Render background first
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        
        // Check if mouse is hovering over warning icon (before render)
        if (TunnelConfig.getInstance().isOfflineMode() && warningIconX > 0 && warningIconY > 0) {
            // The hover area is the width of "(!)" plus 4 px, from 2 px above the icon's y to 12
            // px below it.
            int iconWidth = this.font.width("(!)");
            showWarningTooltip = mouseX >= warningIconX && mouseX <= warningIconX + iconWidth + 4 &&
                                 mouseY >= warningIconY - 2 && mouseY <= warningIconY + 12;
        } else {
            showWarningTooltip = false;
        }
        
        // Render widgets (buttons, text fields, etc.)
        super.render(graphics, mouseX, mouseY, partialTick);
        
        // Render title on top
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 20, 0xFFAA00);
        
        // Check if player is in single-player world
        if (minecraft.getSingleplayerServer() == null) {
            // Show warning message
            graphics.drawCenteredString(this.font, "§c⚠ Cannot Host Server", this.width / 2, 40, 0xFF5555);
            graphics.drawCenteredString(this.font, "§7You must be in a single-player world to host.", this.width / 2, 60, 0xAAAAAA);
            graphics.drawCenteredString(this.font, "§7Steps:", this.width / 2, 80, 0xAAAAAA);
            graphics.drawCenteredString(this.font, "§71. Go back to the main menu", this.width / 2, 95, 0xAAAAAA);
            graphics.drawCenteredString(this.font, "§72. Create a new world or load an existing one", this.width / 2, 107, 0xAAAAAA);
            graphics.drawCenteredString(this.font, "§73. Open the menu and click 'Tunnely'", this.width / 2, 119, 0xAAAAAA);
            graphics.drawCenteredString(this.font, "§74. Click 'Host Game' to start hosting", this.width / 2, 131, 0xAAAAAA);
            
            if (!statusMessage.isEmpty()) {
                graphics.drawCenteredString(this.font, statusMessage, this.width / 2, this.height - 50, statusColor);
            }
            // Returning here skips the tooltip and all layout-specific text, matching the early
            // return in init.
            return;
        }
        
        // A fresh status each frame, so the running text follows the manager even between
        // rebuilds.
        TunnelManager.TunnelStatus status = manager.getStatus();
        
        if (status.connected) {
            // Show connected status
            graphics.drawCenteredString(this.font, "§a✓ Server is Running", this.width / 2, 40, 0x00FF00);
            
            if (status.publicEndpoint != null) {
                graphics.drawCenteredString(this.font, "§eEndpoint:", this.width / 2, 55, 0xFFFFFF);
                // Draw background box for endpoint
                String endpoint = status.publicEndpoint;
                int endpointWidth = this.font.width(endpoint);
                // The box is padded 5 px on each side. An endpoint 100 px wide on a screen 427 px
                // wide gives a box from 158 to 268.
                int boxX = this.width / 2 - endpointWidth / 2 - 5;
                int boxY = 62;
                graphics.fill(boxX, boxY, boxX + endpointWidth + 10, boxY + 12, 0x80000000);
                graphics.drawCenteredString(this.font, "§b" + endpoint, this.width / 2, 65, 0x00FFFF);
            }
            
            // Show active port forwards
            if (!availablePortForwards.isEmpty()) {
                // Counts the configs whose flag is on. These are the same objects that were
                // filtered into the start request.
                int activeCount = 0;
                for (PortForwardingConfig portConfig : availablePortForwards) {
                    if (portConfig.isEnabled()) activeCount++;
                }
                
                if (activeCount > 0) {
                    int yOffset = 90;
                    graphics.drawString(this.font, "§eActive Services:", this.width / 2 - 80, yOffset, 0xFFAA00);
                    yOffset += 15;
                    
                    for (PortForwardingConfig portConfig : availablePortForwards) {
                        if (portConfig.isEnabled()) {
                            graphics.drawString(this.font, "§a✓ " + portConfig.getDisplayString(), this.width / 2 - 80, yOffset, 0x00FF00);
                            yOffset += 12;
                        }
                    }
                }
            }
        } else {
            // Show config labels (scrollable content)
            graphics.drawCenteredString(this.font, "§7Configure Your Server", this.width / 2, 40, 0xAAAAAA);
            
            // Enable scissor for the viewport area
            try {
                // Clips the scrolling labels to the viewport. Any failure to enable or disable the
                // scissor is swallowed, so the labels are then drawn unclipped.
                graphics.enableScissor(scrollLeft, scrollTop, scrollRight, scrollBottom);
            } catch (Throwable ignored) {
            }

            // Labels (draw only if within viewport)
            int labelX = this.width / 2 - 100;
            int ySN = labelServerNameY - scrollOffset;
            // A label is drawn when its top is at most 12 px above the viewport and not below its
            // bottom. The scissor then cuts off any part that crosses an edge.
            if (ySN >= scrollTop - 12 && ySN <= scrollBottom) {
                graphics.drawString(this.font, "Server Name:", labelX, ySN, 0xFFFFFF);
            }
            int yMP = labelMaxPlayersY - scrollOffset;
            if (yMP >= scrollTop - 12 && yMP <= scrollBottom) {
                graphics.drawString(this.font, "Max Players:", labelX, yMP, 0xFFFFFF);
            }
            int yV = labelVisibilityY - scrollOffset;
            if (yV >= scrollTop - 12 && yV <= scrollBottom) {
                graphics.drawString(this.font, "Visibility:", labelX, yV, 0xFFFFFF);
            }
            
            // Visibility description (centered)
            int yDesc = visibilityDescY - scrollOffset;
            if (yDesc >= scrollTop - 12 && yDesc <= scrollBottom) {
                // An unknown visibility gives an empty description, so only the colour code is
                // drawn.
                String desc = getVisibilityDescription();
                graphics.drawCenteredString(this.font, "§7" + desc, this.width / 2, yDesc, 0xAAAAAA);
            }
            
            int yOM = labelOnlineModeY - scrollOffset;
            if (yOM >= scrollTop - 12 && yOM <= scrollBottom) {
                graphics.drawString(this.font, "Authentication:", labelX, yOM, 0xFFFFFF);
                // Set warning icon position for offline mode using content coordinate so positions compute correctly
                if (TunnelConfig.getInstance().isOfflineMode()) {
                    int buttonEndX = centerX + buttonWidth + 5;
                    // labelOnlineModeY + 12 is the button's base y, so the icon sits 5 px below
                    // the button's top. At offset 0 in the trace above, that is 173 + 12 + 5 =
                    // 190.
                    int buttonCenterY = (labelOnlineModeY + 12) - scrollOffset + 5;
                    // The icon goes 5 px to the right of the button column, outside the scissor
                    // rectangle. That is why it is drawn after the scissor is disabled.
                    warningIconX = buttonEndX;
                    warningIconY = buttonCenterY;
                } else {
                    // The position is only updated while the Authentication label is inside the
                    // viewport. Otherwise the values from an earlier frame remain.
                    warningIconX = 0;
                    warningIconY = 0;
                }
            }
            
            int yGM = labelGamemodeY - scrollOffset;
            if (yGM >= scrollTop - 12 && yGM <= scrollBottom) {
                graphics.drawString(this.font, "Default Gamemode:", labelX, yGM, 0xFFFFFF);
            }
            
            // Port forwarding section info (labels scroll)
            if (!availablePortForwards.isEmpty()) {
                int yPorts = portSectionLabelY - scrollOffset;
                if (yPorts >= scrollTop - 12 && yPorts <= scrollBottom) {
                    graphics.drawString(this.font, "§eAdditional Ports:", labelX, yPorts, 0xFFAA00);
                }
                int yPortsDesc = portSectionDescY - scrollOffset;
                if (yPortsDesc >= scrollTop - 12 && yPortsDesc <= scrollBottom) {
                    graphics.drawString(this.font, "§7Enable voice chat and other services", labelX, yPortsDesc, 0x888888);
                }
                int yPortsHint = (portSectionDescY + 12) - scrollOffset;
                if (yPortsHint >= scrollTop - 12 && yPortsHint <= scrollBottom) {
                    graphics.drawString(this.font, "§7⚠ = Port in use by another app", labelX, yPortsHint, 0x888888);
                }
            }

            // Disabling must come before the icon, the scrollbar and the status line, which lie
            // outside the viewport.
            try {
                graphics.disableScissor();
            } catch (Throwable ignored) {
            }

            // Warning icon not scissored, only draw if visible in viewport
            if (warningIconX > 0 && warningIconY > 0 && TunnelConfig.getInstance().isOfflineMode() && warningIconY >= scrollTop && warningIconY <= scrollBottom) {
                graphics.drawString(this.font, "§c(!)", warningIconX, warningIconY, 0xFF5555);
            }

            // Scrollbar
            if (maxScroll > 0) {
                // The track is 4 px wide and 6 px to the right of the viewport. mouseClicked uses
                // the same helpers so that clicks match what is drawn.
                int trackX = getTrackX();
                int trackTop = scrollTop;
                int trackBottom = scrollBottom;
                int trackHeight = getTrackHeight();
                int thumbHeight = getThumbHeight(trackHeight);
                int thumbY = getThumbY(trackTop, trackHeight, thumbHeight);
                // Draw track
                graphics.fill(trackX, trackTop, trackX + 4, trackBottom, 0x80000000);
                // Draw thumb
                graphics.fill(trackX, thumbY, trackX + 4, thumbY + thumbHeight, 0xFFA0A0A0);
            }
        }
        
        if (!statusMessage.isEmpty()) {
            graphics.drawCenteredString(this.font, statusMessage, this.width / 2, this.height - 50, statusColor);
        }
        
        // Render warning tooltip on top of everything
        if (showWarningTooltip && TunnelConfig.getInstance().isOfflineMode()) {
            String tooltipText = "We do not support piracy";
            int tooltipWidth = this.font.width(tooltipText) + 8;
            int tooltipHeight = 16;
            // The tooltip opens 15 px to the right of the icon and 5 px above it.
            int tooltipX = warningIconX + 15;
            int tooltipY = warningIconY - 5;
            
            // Make sure tooltip stays on screen
            if (tooltipX + tooltipWidth > this.width) {
                tooltipX = this.width - tooltipWidth - 5;
            }
            
            // A translucent background, then four 1 px red strips for the top, bottom, left and
            // right borders.
            graphics.fill(tooltipX, tooltipY, tooltipX + tooltipWidth, tooltipY + tooltipHeight, 0xE0000000);
            graphics.fill(tooltipX - 1, tooltipY - 1, tooltipX + tooltipWidth + 1, tooltipY, 0xFFFF5555);
            graphics.fill(tooltipX - 1, tooltipY + tooltipHeight, tooltipX + tooltipWidth + 1, tooltipY + tooltipHeight + 1, 0xFFFF5555);
            graphics.fill(tooltipX - 1, tooltipY, tooltipX, tooltipY + tooltipHeight, 0xFFFF5555);
            graphics.fill(tooltipX + tooltipWidth, tooltipY, tooltipX + tooltipWidth + 1, tooltipY + tooltipHeight, 0xFFFF5555);
            
            graphics.drawString(this.font, tooltipText, tooltipX + 4, tooltipY + 4, 0xFFFFFF);
        }
    }
    
    /**
     * Checks only the world and the server name, then either asks for confirmation or goes
     * straight on to startTunnelConfirmed.
     */
    private void startTunnel() {
        // Check if in single-player world
        if (minecraft.getSingleplayerServer() == null) {
            statusMessage = "§cError: Not in a single-player world!";
            statusColor = 0xFF5555;
            return;
        }
        
        // Validate server name
        String serverName = serverNameBox != null ? serverNameBox.getValue().trim() : "Minecraft Server";
        ContentModerator.ValidationResult validation = ContentModerator.validateServerName(serverName);
        if (!validation.valid) {
            statusMessage = "§c" + validation.errorMessage;
            statusColor = 0xFF0000;
            return;
        }
        
        // Validate relay server security
        RelayValidator.RelaySecurityStatus securityStatus = RelayValidator.validateRelayConfig();
        // An untrusted relay leads to a popup whose confirm callback calls startTunnelConfirmed.
        // The return ensures the tunnel is not also started here.
        if (!securityStatus.isTrusted()) {
            // Show warning popup and ask for confirmation
            String relayUrl = TunnelConfig.getInstance().getRelayServerUrl();
            minecraft.setScreen(new WarningPopupScreen(
                this,
                this,
                "⚠️ Untrusted Relay Server",
                securityStatus.message + "\n\n" +
                "Relay URL: " + relayUrl + "\n\n" +
                "The relay operator can see:\n" +
                "• Your IP address and connection metadata\n" +
                "• All game traffic (chat, coordinates, etc.)\n\n" +
                "Only continue if you trust the relay operator.\n" +
                "Official relays: See documentation",
                0xFF0000, // Red warning
                () -> startTunnelConfirmed() // Continue with hosting if confirmed
            ));
            return;
        }
        
        // Relay is trusted, proceed with hosting
        startTunnelConfirmed();
    }
    
    /**
     * Reads the name box again instead of taking a value from startTunnel, because it may be
     * called later from the popup's callback.
     */
    private void startTunnelConfirmed() {
        String serverName = serverNameBox != null ? serverNameBox.getValue().trim() : "Minecraft Server";
        
        // Used when the box is missing or empty.
        int maxPlayers = 8;
        if (maxPlayersBox != null && !maxPlayersBox.getValue().isEmpty()) {
            try {
                maxPlayers = Integer.parseInt(maxPlayersBox.getValue());
                // The box filter already limits typed values. This range check still rejects
                // anything outside 1 to 20 before it is saved.
                if (maxPlayers < 1 || maxPlayers > 20) {
                    statusMessage = "§cMax players must be between 1 and 20";
                    statusColor = 0xFF0000;
                    return;
                }
            } catch (NumberFormatException e) {
                statusMessage = "§cInvalid max players value";
                statusColor = 0xFF0000;
                return;
            }
        }
        
        // Save max players to config
        TunnelConfig.getInstance().setMaxPlayers(maxPlayers);
        
        statusMessage = "§eStarting tunnel...";
        statusColor = 0xFFFF00;
        
        // The visibility and the enabled ports are copied into locals. The background thread works
        // on these copies, and later clicks can't change a request that is already running.
        String visibility = selectedVisibility;
        List<PortForwardingConfig> enabledPorts = new ArrayList<>();
        for (PortForwardingConfig portConfig : availablePortForwards) {
            if (portConfig.isEnabled()) {
                enabledPorts.add(portConfig);
            }
        }
        
        // initializeTunnel runs off the render thread so the screen keeps drawing. Its result is
        // handed back through minecraft.execute so the screen fields change on the client thread.
        new Thread(() -> {
            boolean success = manager.initializeTunnel(minecraft.getSingleplayerServer(), visibility, serverName, enabledPorts);
            minecraft.execute(() -> {
                if (success) {
                    int portCount = enabledPorts.size();
                    if (portCount > 0) {
                        statusMessage = "§aTunnel started with " + portCount + " additional port(s)!";
                    } else {
                        statusMessage = "§aTunnel started!";
                    }
                    statusColor = 0x00FF00;
                    // On success a new instance replaces this one. It starts with an empty status
                    // message and builds the connected layout from the manager's status.
                    minecraft.setScreen(new HostGameScreen(parent));
                } else {
                    // On failure this screen stays open, so the inputs can be changed and Start
                    // Hosting pressed again.
                    statusMessage = "§cFailed to start. Check logs.";
                    statusColor = 0xFF0000;
                }
            });
        }, "Tunnely-Start").start();
    }
    
    private void stopTunnel() {
        statusMessage = "§eStopping...";
        statusColor = 0xFFFF00;
        
        // shutdownTunnel runs on the calling thread, so both status assignments happen in one
        // click handler before the screen is replaced.
        manager.shutdownTunnel();
        
        statusMessage = "§aStopped";
        statusColor = 0x00FF00;
        
        // Rebuilding through a new instance switches back to the configuration layout and checks
        // the detected ports again.
        minecraft.setScreen(new HostGameScreen(parent));
    }
    
    /**
     * The local value changes first, so the button label updates at once. A failed backend update
     * only changes the status message and does not undo the change.
     */
    private void cycleActiveVisibility() {
        // Cycle through visibility options for active session
        switch (currentServerVisibility) {
            case "invite_only":
                currentServerVisibility = "friends_only";
                break;
            case "friends_only":
                currentServerVisibility = "public";
                break;
            case "public":
                currentServerVisibility = "invite_only";
                break;
            default:
                currentServerVisibility = "invite_only";
                break;
        }
        
        // Update the backend if session is active
        TunnelManager.TunnelStatus status = manager.getStatus();
        // Without a session id only the label changes and nothing is sent to the backend.
        if (status.sessionId != null) {
            statusMessage = "§eUpdating...";
            statusColor = 0xFFFF00;
            
            // A final copy for the worker thread, so a fast second click does not change the value
            // this request sends.
            final String newVisibility = currentServerVisibility;
            new Thread(() -> {
                boolean success = manager.updateServerVisibility(newVisibility);
                minecraft.execute(() -> {
                    if (success) {
                        statusMessage = "§aUpdated!";
                        statusColor = 0x00FF00;
                    } else {
                        statusMessage = "§cFailed to update";
                        statusColor = 0xFF0000;
                    }
                });
            }, "Tunnely-Toggle").start();
        }
    }
    
    /**
     * Unknown values show as Unknown, although cycling maps them to invite_only.
     */
    private Component getActiveVisibilityButtonText() {
        switch (currentServerVisibility) {
            case "public":
                return Component.literal("🌐 Public");
            case "friends_only":
                return Component.literal("👥 Friends Only");
            case "invite_only":
                return Component.literal("🔒 Invite Only");
            default:
                return Component.literal("Unknown");
        }
    }
    
    private void cycleVisibility() {
        // Cycle through options: invite_only -> friends_only -> public -> invite_only
        switch (selectedVisibility) {
            case "invite_only":
                selectedVisibility = "friends_only";
                break;
            case "friends_only":
                selectedVisibility = "public";
                break;
            case "public":
                selectedVisibility = "invite_only";
                break;
            // Any unexpected value starts the cycle again at the most private option.
            default:
                selectedVisibility = "invite_only";
                break;
        }
    }
    
    private Component getVisibilityButtonText() {
        switch (selectedVisibility) {
            case "public":
                return Component.literal("🌐 Public");
            case "friends_only":
                return Component.literal("👥 Friends Only");
            case "invite_only":
                return Component.literal("🔒 Invite Only");
            default:
                return Component.literal("Unknown");
        }
    }
    
    /**
     * Shown under the visibility button in the configuration layout. It follows the pre-start
     * choice, not the active session.
     */
    private String getVisibilityDescription() {
        switch (selectedVisibility) {
            case "public":
                return "Anyone can join";
            case "friends_only":
                return "Only friends can join";
            case "invite_only":
                return "Requires invitation (Most Private)";
            default:
                return "";
        }
    }
    
    /**
     * Flips the shared TunnelConfig flag as soon as it is clicked, not when hosting starts. render
     * reads the same flag to show the warning icon and its tooltip.
     */
    private void toggleOnlineMode() {
        TunnelConfig config = TunnelConfig.getInstance();
        config.setOfflineMode(!config.isOfflineMode());
        
        if (config.isOfflineMode()) {
            statusMessage = "§eOffline mode enabled - Authentication disabled";
            statusColor = 0xFFAA00;
        } else {
            statusMessage = "§aOnline mode enabled - Authentication required";
            statusColor = 0x00FF00;
        }
    }
    
    private Component getOnlineModeButtonText() {
        boolean isOffline = TunnelConfig.getInstance().isOfflineMode();
        if (isOffline) {
            return Component.literal("🔓 Offline Mode");
        } else {
            return Component.literal("🔒 Online Mode");
        }
    }
    
    /**
     * Writes the next gamemode into TunnelConfig right away. An unknown or unset stored value
     * moves to survival.
     */
    private void cycleGamemode() {
        TunnelConfig config = TunnelConfig.getInstance();
        String current = config.getDefaultGamemode();
        String next;
        
        // Cycle: survival -> creative -> adventure -> spectator -> survival
        switch (current) {
            case "survival":
                next = "creative";
                break;
            case "creative":
                next = "adventure";
                break;
            case "adventure":
                next = "spectator";
                break;
            case "spectator":
                next = "survival";
                break;
            default:
                next = "survival";
                break;
        }
        
        config.setDefaultGamemode(next);
        statusMessage = "§aGamemode: " + capitalize(next);
        statusColor = 0x00FF00;
    }
    
    /**
     * An unknown stored value gets the survival emoji but is shown under its own capitalised name.
     */
    private Component getGamemodeButtonText() {
        String gamemode = TunnelConfig.getInstance().getDefaultGamemode();
        String emoji;
        
        switch (gamemode) {
            case "creative":
                emoji = "🎨";
                break;
            case "adventure":
                emoji = "🗺️";
                break;
            case "spectator":
                emoji = "👻";
                break;
            case "survival":
            default:
                emoji = "⚔️";
                break;
        }
        
        return Component.literal(emoji + " " + capitalize(gamemode));
    }
    
    /**
     * For example, "survival" becomes "Survival". Null or empty input is returned unchanged
     * instead of failing on substring.
     */
    private String capitalize(String str) {
        if (str == null || str.isEmpty()) return str;
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }
    
    private void copyToClipboard(String text) {
        // Sets the system clipboard through the client keyboard handler and reports success
        // without checking a result.
        minecraft.keyboardHandler.setClipboard(text);
        statusMessage = "§aCopied!";
        statusColor = 0x00FF00;
    }

    // ---- Scrolling helpers ----
    private int getTrackX() { return scrollRight + 6; }
    private int getTrackHeight() { return scrollBottom - scrollTop; }
    /**
     * The thumb height is trackHeight squared over the content height, with a minimum of 20. For a
     * 100 px track and 265 px of content, 10000 / 266 gives 37. The +1 prevents division by zero.
     */
    private int getThumbHeight(int trackHeight) { return Math.max(20, (int) ((float) trackHeight * trackHeight / (contentHeight + 1))); }
    private int getThumbY(int trackTop, int trackHeight, int thumbHeight) {
        // The thumb travels over trackHeight minus thumbHeight. For example, with 63 px of travel
        // and maxScroll 165, an offset of 82 puts the thumb 31 px down.
        int range = Math.max(1, trackHeight - thumbHeight);
        return trackTop + (maxScroll == 0 ? 0 : (int) ((float) scrollOffset / maxScroll * range));
    }

    /**
     * Must be called with the widget's unscrolled y before layoutScrollWidgets, which skips
     * widgets that have no stored base.
     */
    private void registerScrollableWidget(AbstractWidget widget, int baseY) {
        scrollWidgets.add(widget);
        widgetBaseY.put(widget, baseY);
    }

    /**
     * Moves each registered widget up by scrollOffset, then hides and disables any widget that has
     * no part inside the viewport, so hidden widgets can't take clicks.
     */
    private void layoutScrollWidgets() {
        for (AbstractWidget w : scrollWidgets) {
            Integer baseY = widgetBaseY.get(w);
            if (baseY == null) continue;
            int newY = baseY - scrollOffset;
            w.setY(newY);
            // Partial overlap counts as inside. At offset 165 the name box moves from 60 to -105
            // and ends at -85, above scrollTop 60, so it is hidden.
            boolean within = (newY + w.getHeight() >= scrollTop) && (newY <= scrollBottom);
            w.visible = within;
            // A busy checkbox stays inactive even when it is visible.
            w.active = within && !busyWidgets.contains(w);
        }
    }

    /**
     * Handled only in the configuration state and only for content that overflows. Everything else
     * goes to the default handling.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Only scroll if in config state and mouse inside viewport (x not enforced)
        TunnelManager.TunnelStatus status = manager.getStatus();
        if (!status.connected) {
            if (mouseY >= scrollTop && mouseY <= scrollBottom && maxScroll > 0) {
                // One wheel step (deltaY 1.0) moves 20 px. A positive delta scrolls back toward
                // the top.
                scrollOffset -= (int)(deltaY * 20);
                if (scrollOffset < 0) scrollOffset = 0;
                if (scrollOffset > maxScroll) scrollOffset = maxScroll;
                layoutScrollWidgets();
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    /**
     * Checked before super so that clicks on the scrollbar track are not also delivered to
     * widgets.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        TunnelManager.TunnelStatus status = manager.getStatus();
        if (!status.connected && maxScroll > 0) {
            int trackX = getTrackX();
            int trackTop = scrollTop;
            int trackHeight = getTrackHeight();
            int thumbHeight = getThumbHeight(trackHeight);
            int thumbY = getThumbY(trackTop, trackHeight, thumbHeight);
            // The bounds are inclusive, so the clickable track is 5 px wide.
            if (mouseX >= trackX && mouseX <= trackX + 4 && mouseY >= trackTop && mouseY <= scrollBottom) {
                if (mouseY >= thumbY && mouseY <= thumbY + thumbHeight) {
                    draggingScrollbar = true;
                    dragStartMouseY = (int) mouseY;
                    dragStartScrollOffset = scrollOffset;
                } else {
                    // Jump towards click
                    int page = (scrollBottom - scrollTop) - 20;
                    if (mouseY < thumbY) scrollOffset = Math.max(0, scrollOffset - page);
                    else scrollOffset = Math.min(maxScroll, scrollOffset + page);
                    layoutScrollWidgets();
                }
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * The mouse movement since the press is scaled by maxScroll over the thumb's travel. With 165
     * and 63, a 10 px drag scrolls 26 px.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingScrollbar && maxScroll > 0) {
            int trackHeight = getTrackHeight();
            int thumbHeight = getThumbHeight(trackHeight);
            int range = Math.max(1, trackHeight - thumbHeight);
            int deltaY = (int)mouseY - dragStartMouseY;
            int deltaScroll = (int) ((double) deltaY * maxScroll / range);
            scrollOffset = dragStartScrollOffset + deltaScroll;
            if (scrollOffset < 0) scrollOffset = 0;
            if (scrollOffset > maxScroll) scrollOffset = maxScroll;
            layoutScrollWidgets();
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Ends a drag and consumes the release, so widgets under the pointer don't also receive
        // it.
        if (draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * super.resize runs init again, which resets scrollOffset to 0 and works out a new maxScroll.
     * The old offset is saved first and then clamped to the new limit.
     */
    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        int prevOffset = scrollOffset;
        super.resize(minecraft, width, height);
        // After resize, re-clamp scroll offset and reposition
        scrollOffset = Math.min(Math.max(prevOffset, 0), maxScroll);
        layoutScrollWidgets();
    }

    /**
     * Closing, for example with Escape, goes back to the parent screen instead of leaving the menu
     * entirely.
     */
    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
    
    /**
     * Returning false keeps the integrated server running while this screen is open, so a world
     * being hosted does not pause.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
