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
 * Lists the player's friends, each with a button that invites them to the hosted session.
 */
public class InviteFriendsScreen extends Screen {
    private final Screen parent;
    private final String sessionId;
    private FriendListWidget friendList;
    private String statusMessage = "§eLoading friends...";
    private int statusColor = 0xFFFF00;
    /** Counts the loads started, so only the newest one fills the list. */
    private int loadCount = 0;

    public InviteFriendsScreen(Screen parent, String sessionId) {
        super(Component.literal("Invite Friends"));
        this.parent = parent;
        this.sessionId = sessionId;
    }

    @Override
    protected void init() {
        super.init();

        this.friendList = new FriendListWidget(minecraft, this.width, this.height, 50, this.height - 60, 30);
        this.addWidget(this.friendList);

        this.addRenderableWidget(Button.builder(
            Component.literal("🔄 Refresh"),
            button -> loadFriends()
        ).bounds(this.width / 2 - 155, this.height - 50, 100, 20).build());

        this.addRenderableWidget(Button.builder(
            Component.literal("Back"),
            button -> minecraft.setScreen(parent)
        ).bounds(this.width / 2 + 55, this.height - 50, 100, 20).build());

        loadFriends();
    }

    /**
     * Must run on the client thread; the request runs on a worker thread.
     */
    private void loadFriends() {
        statusMessage = "§eLoading friends...";
        statusColor = 0xFFFF00;
        friendList.clear();
        int load = ++loadCount;

        new Thread(() -> {
            SupabaseClient.Result result = new SupabaseClient().getFriends();
            minecraft.execute(() -> {
                if (load != loadCount) return;
                if (!result.success) {
                    statusMessage = "§c" + result.error;
                    statusColor = 0xFF0000;
                    return;
                }
                JsonArray friends = JsonParser.parseString(result.data).getAsJsonArray();
                for (JsonElement element : friends) {
                    JsonObject friend = element.getAsJsonObject();
                    String name = friend.has("minecraft_name") && !friend.get("minecraft_name").isJsonNull()
                            ? friend.get("minecraft_name").getAsString() : "Unknown";
                    friendList.addFriend(friend.get("id").getAsString(), name);
                }
                statusMessage = friends.isEmpty() ? "§7No friends yet" : "§a" + friends.size() + " friend(s)";
                statusColor = friends.isEmpty() ? 0xAAAAAA : 0x00FF00;
            });
        }, "Tunnely-LoadFriends").start();
    }

    private void inviteFriend(String friendId, String name) {
        statusMessage = "§eInviting " + name + "...";
        statusColor = 0xFFFF00;
        new Thread(() -> {
            boolean success = new SupabaseClient().createInvite(friendId, sessionId);
            minecraft.execute(() -> {
                statusMessage = success ? "§aInvited " + name + "!" : "§cFailed to invite " + name;
                statusColor = success ? 0x00FF00 : 0xFF0000;
            });
        }, "Tunnely-Invite").start();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        this.friendList.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, "§6§lInvite Friends", this.width / 2, 20, 0xFFFFFF);
        graphics.drawCenteredString(this.font, statusMessage, this.width / 2, 35, statusColor);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private class FriendListWidget extends ObjectSelectionList<FriendListWidget.FriendEntry> {

        public FriendListWidget(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
            super(minecraft, width, bottom - top, top, itemHeight);
        }

        public void clear() {
            this.clearEntries();
        }

        public void addFriend(String id, String name) {
            this.addEntry(new FriendEntry(id, name));
        }

        class FriendEntry extends ObjectSelectionList.Entry<FriendEntry> {
            private final String name;
            private final Button inviteButton;

            public FriendEntry(String id, String name) {
                this.name = name;
                this.inviteButton = Button.builder(
                    Component.literal("Invite"),
                    button -> inviteFriend(id, name)
                ).bounds(0, 0, 60, 20).build();
            }

            @Override
            public void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                             int mouseX, int mouseY, boolean isMouseOver, float partialTick) {
                graphics.drawString(font, "§b" + name, left + 5, top + 8, 0xFFFFFF);
                inviteButton.setX(left + width - 65);
                inviteButton.setY(top + 2);
                inviteButton.render(graphics, mouseX, mouseY, partialTick);
            }

            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int button) {
                return inviteButton.mouseClicked(mouseX, mouseY, button);
            }

            @Override
            public Component getNarration() {
                return Component.literal("Invite " + name);
            }
        }
    }
}
