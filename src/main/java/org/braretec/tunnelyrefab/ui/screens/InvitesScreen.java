/*
 * Lists the player's pending invites and lets them accept or decline each one. init builds the
 * list and two buttons, then calls loadInvites. loadInvites clears the list and fetches invites
 * through SupabaseClient on a named background thread. It passes the result back to the client
 * thread with minecraft.execute, where the JSON array becomes one InviteEntry per invite and the
 * status line is set. An entry's ✓ or ✗ button runs acceptInvite or declineInvite, which call
 * SupabaseClient the same way and reload the whole list on success. The status fields, loadCount
 * and the list are changed only from init, button handlers or execute tasks.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.auth.SupabaseClient;

/**
 * Screen showing pending invitations
 */
public class InvitesScreen extends Screen {
    /**
     * Screen shown again by the Back button and by onClose.
     */
    private final Screen parent;
    private InviteListWidget inviteList;
    /**
     * Line drawn under the title; its leading § code sets the formatting, and every update
     * replaces message and colour together.
     */
    private String statusMessage = "§eLoading invites...";
    /**
     * RGB colour handed to drawCenteredString along with statusMessage.
     */
    private int statusColor = 0xFFFF00;
    /** Counts the loads started, so only the newest one fills the list. */
    private int loadCount = 0;
    
    public InvitesScreen(Screen parent) {
        super(Component.literal("Invites"));
        this.parent = parent;
    }
    
    @Override
    protected void init() {
        super.init();
        
        // Invite list
        this.inviteList = new InviteListWidget(minecraft, this.width, this.height, 50, this.height - 60, 45);
        // Registered with addWidget only, so the list gets input but is not drawn by super.render;
        // render() draws it itself, after the background and buttons.
        this.addWidget(this.inviteList);
        
        // Buttons
        this.addRenderableWidget(Button.builder(
            Component.literal("🔄 Refresh"),
            button -> loadInvites()
        ).bounds(this.width / 2 - 155, this.height - 50, 100, 20).build());
        
        // Back sets the parent screen directly, which has the same result as onClose.
        this.addRenderableWidget(Button.builder(
            Component.literal("Back"),
            button -> minecraft.setScreen(parent)
        ).bounds(this.width / 2 + 55, this.height - 50, 100, 20).build());
        
        // Every call of init builds a new, empty list and starts another load, so the newer ticket
        // makes any earlier load's answer drop.
        loadInvites();
    }
    
    /**
     * Resets the status to the loading text and empties the list at once, then takes a ticket from
     * loadCount before starting the thread. The network call runs off the client thread, so the
     * screen keeps drawing while it waits.
     */
    private void loadInvites() {
        System.out.println("[Tunnely UI] ===== LOADING INVITES =====");
        statusMessage = "§eLoading invites...";
        statusColor = 0xFFFF00;
        
        // Emptied before the fetch, so rows from an earlier load are gone while this one is
        // pending.
        inviteList.clear();
        // Pre-increment gives each load its own number. For example, the first load gets 1; a
        // Refresh click while it runs gets 2, and load 1's answer is then ignored by the check in
        // the callback.
        int load = ++loadCount;
        
        new Thread(() -> {
            try {
                // A new client is made for each load, so no client object is shared between
                // threads here.
                SupabaseClient client = new SupabaseClient();
                
                SupabaseClient.InviteListResult result = client.getPendingInvites();
                
                // The result is applied on the client thread because render reads the list and
                // status fields there.
                minecraft.execute(() -> {
                    // A newer load has started since; its answer fills the list.
                    if (load != loadCount) return;
                    if (result.success) {
                        try {
                            System.out.println("[Tunnely UI] Parsing invite data...");
                            // result.data must hold a JSON array; a malformed string or any other
                            // shape throws, and the catch below shows the parse failure.
                            JsonArray invites = JsonParser.parseString(result.data).getAsJsonArray();
                            System.out.println("[Tunnely UI] Found " + invites.size() + " invite(s)");
                            
                            // An empty array still counts as success, but it shows a grey notice
                            // instead of a count.
                            if (invites.size() == 0) {
                                statusMessage = "§7No pending invites";
                                statusColor = 0xAAAAAA;
                            } else {
                                for (JsonElement element : invites) {
                                    JsonObject invite = element.getAsJsonObject();
                                    // id is required. If it is missing, get returns null and
                                    // getAsString throws, which ends the loop in the parse-failure
                                    // branch; rows added before that point stay in the list.
                                    String inviteId = invite.get("id").getAsString();
                                    
                                    // Extract inviter name
                                    String inviterName = "Unknown";
                                    // inviter_name and server_name are optional and fall back to
                                    // "Unknown" and "Server".
                                    if (invite.has("inviter_name")) {
                                        inviterName = invite.get("inviter_name").getAsString();
                                    }
                                    
                                    // Extract server info
                                    String serverName = "Server";
                                    if (invite.has("server_name")) {
                                        serverName = invite.get("server_name").getAsString();
                                    }
                                    
                                    System.out.println("[Tunnely UI] Invite: " + inviterName + " -> " + serverName);
                                    inviteList.addInvite(inviteId, inviterName, serverName);
                                }
                                
                                // For example, three invites give "§a3 pending invite(s)".
                                statusMessage = "§a" + invites.size() + " pending invite(s)";
                                statusColor = 0x00FF00;
                            }
                        } catch (Exception e) {
                            statusMessage = "§cFailed to parse invites";
                            statusColor = 0xFF0000;
                            System.err.println("[Tunnely UI] ✗ Exception parsing invites: " + e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        // The server's error text is shown as given, after a red colour code.
                        statusMessage = "§c" + result.error;
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to load invites: " + result.error);
                    }
                });
            } catch (Exception e) {
                // Reached when SupabaseClient itself throws; the list stays empty from the earlier
                // clear, and the message is posted back to the client thread.
                System.err.println("[Tunnely UI] ✗ Exception loading invites: " + e.getMessage());
                e.printStackTrace();
                
                minecraft.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-LoadInvites").start();
    }
    
    /**
     * Sends the accept for one invite id on its own thread. On success the whole list is fetched
     * again rather than removing just this row; on failure the list is left as it is.
     */
    private void acceptInvite(String inviteId) {
        System.out.println("[Tunnely UI] ===== ACCEPTING INVITE =====");
        System.out.println("[Tunnely UI] Invite ID: " + inviteId);
        
        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                boolean success = client.acceptInvite(inviteId);
                
                minecraft.execute(() -> {
                    if (success) {
                        statusMessage = "§aInvite accepted!";
                        statusColor = 0x00FF00;
                        System.out.println("[Tunnely UI] ✓ Invite accepted successfully");
                        loadInvites(); // Refresh list
                    } else {
                        statusMessage = "§cFailed to accept invite";
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to accept invite");
                    }
                });
            } catch (Exception e) {
                System.err.println("[Tunnely UI] ✗ Exception accepting invite: " + e.getMessage());
                e.printStackTrace();
                
                minecraft.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-AcceptInvite").start();
    }
    
    /**
     * Works like acceptInvite but calls declineInvite on the client and uses its own thread name.
     */
    private void declineInvite(String inviteId) {
        System.out.println("[Tunnely UI] ===== DECLINING INVITE =====");
        System.out.println("[Tunnely UI] Invite ID: " + inviteId);
        
        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                boolean success = client.declineInvite(inviteId);
                
                minecraft.execute(() -> {
                    if (success) {
                        statusMessage = "§aInvite declined";
                        statusColor = 0x00FF00;
                        System.out.println("[Tunnely UI] ✓ Invite declined successfully");
                        loadInvites(); // Refresh list
                    } else {
                        statusMessage = "§cFailed to decline invite";
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to decline invite");
                    }
                });
            } catch (Exception e) {
                System.err.println("[Tunnely UI] ✗ Exception declining invite: " + e.getMessage());
                e.printStackTrace();
                
                minecraft.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-DeclineInvite").start();
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw order: background and buttons via super.render, then the list, then title and status
        // text on top.
        super.render(graphics, mouseX, mouseY, partialTick);
        
        this.inviteList.render(graphics, mouseX, mouseY, partialTick);
        
        // Title
        graphics.drawCenteredString(this.font, "§6§lInvites", this.width / 2, 20, 0xFFFFFF);
        
        // Status message
        graphics.drawCenteredString(this.font, statusMessage, this.width / 2, 35, statusColor);
    }
    
    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
    
    @Override
    public boolean isPauseScreen() {
        // Returning false means opening this screen does not pause the game.
        return false;
    }
    
    /**
     * Scrollable list of InviteEntry rows. It is an inner class, so rows can call the screen's
     * acceptInvite and declineInvite and use its font.
     */
    private class InviteListWidget extends ObjectSelectionList<InviteListWidget.InviteEntry> {
        
        public InviteListWidget(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
            // Turns the top and bottom pair into the height and y that the base list takes. With a
            // 300-pixel screen, top 50 and bottom 240 give a 190-pixel list starting at y 50, with
            // 45-pixel rows.
            super(minecraft, width, bottom - top, top, itemHeight);
        }
        
        public void clear() {
            this.clearEntries();
        }
        
        public void addInvite(String id, String inviterName, String serverName) {
            this.addEntry(new InviteEntry(id, inviterName, serverName));
        }
        
        /**
         * One invite row holding its id and two buttons of its own. The buttons are not registered
         * with the screen, so the row has to draw them and pass clicks on to them itself.
         */
        class InviteEntry extends ObjectSelectionList.Entry<InviteEntry> {
            private final String id;
            private final String inviterName;
            private final String serverName;
            private final Button acceptButton;
            private final Button declineButton;
            
            public InviteEntry(String id, String inviterName, String serverName) {
                this.id = id;
                this.inviterName = inviterName;
                this.serverName = serverName;
                
                // Bounds start at 0,0; render sets the real position every frame.
                this.acceptButton = Button.builder(
                    Component.literal("✓"),
                    button -> acceptInvite(id)
                ).bounds(0, 0, 30, 20).build();
                
                this.declineButton = Button.builder(
                    Component.literal("✗"),
                    button -> declineInvite(id)
                ).bounds(0, 0, 30, 20).build();
            }
            
            @Override
            public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, 
                             int mouseX, int mouseY, boolean isMouseOver, float partialTick) {
                
                // Render inviter info
                graphics.drawString(font, "§bFrom: §f" + inviterName, left + 5, top + 5, 0xFFFFFF);
                graphics.drawString(font, "§7Server: §e" + serverName, left + 5, top + 18, 0xFFFFFF);
                
                // Render buttons on the right
                acceptButton.setX(left + width - 70);
                acceptButton.setY(top + 10);
                acceptButton.render(graphics, mouseX, mouseY, partialTick);
                
                declineButton.setX(left + width - 35);
                declineButton.setY(top + 10);
                declineButton.render(graphics, mouseX, mouseY, partialTick);
            }
            
            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int button) {
                // Hit-testing uses the positions that the last render gave the buttons. Accept is
                // tried first, and returning false lets the list handle the click, for example to
                // select the row.
                if (acceptButton.mouseClicked(mouseX, mouseY, button)) {
                    return true;
                }
                if (declineButton.mouseClicked(mouseX, mouseY, button)) {
                    return true;
                }
                return false;
            }
            
            @Override
            public Component getNarration() {
                // Text the narrator reads for the row.
                return Component.literal("Invite from " + inviterName + " to " + serverName);
            }
        }
    }
}
