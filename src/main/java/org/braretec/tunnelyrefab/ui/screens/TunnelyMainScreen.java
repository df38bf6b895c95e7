package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.messaging.MessageManager;

/**
 * The Tunnely menu: hosting, the joining screens, invites and settings. Before the menu shows, the
 * gate in init opens the terms while the accepted version differs from the bundled one, then signs
 * in and asks for a username when the profile has none.
 */
public class TunnelyMainScreen extends Screen {
    /**
     * The token whose profile was found to have a username; the gate checks each token once.
     */
    private static String checkedToken;
    private static boolean signingIn;

    protected final Screen parent;
    private final boolean withHosting;
    private String statusMessage = "";

    public TunnelyMainScreen(Screen parent) {
        this(parent, "Tunnely", true);
    }

    protected TunnelyMainScreen(Screen parent, String title, boolean withHosting) {
        super(Component.literal(title));
        this.parent = parent;
        this.withHosting = withHosting;
    }

    @Override
    protected void init() {
        super.init();
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> minecraft.setScreen(parent))
                .bounds(this.width / 2 - 100, this.height - 30, 200, 20).build());
        if (!passGate()) {
            return;
        }
        statusMessage = "";

        int y = 40;
        if (withHosting) {
            y = addMenuButton("Host Game", () -> new HostGameScreen(this), y);
        }
        y = addMenuButton("Join Friends", () -> new JoinFriendsScreen(this), y);
        y = addMenuButton("Public Lobbies", () -> new PublicLobbiesScreen(this), y);
        y = addMenuButton("Direct Join", () -> new DirectJoinScreen(this), y);
        y = addMenuButton("Invites", () -> new InvitesScreen(this), y);
        if (withHosting) {
            addMenuButton("Settings", () -> new SettingsScreen(this), y);
        }
    }

    private int addMenuButton(String label, Supplier<Screen> target, int y) {
        addRenderableWidget(Button.builder(Component.literal(label), button -> minecraft.setScreen(target.get()))
                .bounds(this.width / 2 - 100, y, 200, 20).build());
        return y + 24;
    }

    /**
     * Returns false when a screen the player must pass first was opened in place of the menu; that
     * screen comes back to this menu once passed.
     */
    private boolean passGate() {
        TunnelConfig config = TunnelConfig.getInstance();
        if (!bundledTosVersion().equals(config.getAcceptedTosVersion())) {
            minecraft.setScreen(new TermsOfServiceScreen(parent, () -> {
                config.save();
                minecraft.setScreen(this);
            }));
            return false;
        }
        String token = config.getUserJwtToken();
        if (!token.isEmpty() && token.equals(checkedToken)) {
            return true;
        }
        if (!signingIn) {
            signingIn = true;
            statusMessage = token.isEmpty() ? "§eSigning in..." : "§eLoading your profile...";
            new Thread(this::signIn, "Tunnely-SignIn").start();
        }
        return false;
    }

    /**
     * Runs on a worker thread: signs in when there is no token, then reads the profile. The result
     * is applied on the client thread, and only reopens this menu while it is still shown.
     */
    private void signIn() {
        TunnelConfig config = TunnelConfig.getInstance();
        SupabaseClient client = new SupabaseClient();
        SupabaseClient.Result result = config.getUserJwtToken().isEmpty() ? client.signInAnonymously() : null;
        if (result == null || result.success) {
            result = client.fetchOwnProfile();
        }
        SupabaseClient.Result outcome = result;
        minecraft.execute(() -> {
            signingIn = false;
            if (!outcome.success) {
                statusMessage = "§cSign-in failed: " + outcome.error;
                return;
            }
            JsonArray profiles = JsonParser.parseString(outcome.data).getAsJsonArray();
            boolean named = !profiles.isEmpty() && profiles.get(0).getAsJsonObject().has("minecraft_name");
            if (named) {
                checkedToken = config.getUserJwtToken();
                MessageManager.getInstance().start();
            }
            if (minecraft.screen == this) {
                minecraft.setScreen(named ? this : new UsernameSelectionScreen(parent, true));
            }
        });
    }

    /**
     * The version of the bundled terms, read the way TermsOfServiceScreen reads it.
     */
    private static String bundledTosVersion() {
        try (InputStream stream = TunnelyMainScreen.class.getResourceAsStream("/terms-of-service.json")) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            return json.has("version") ? json.get("version").getAsString() : "1.0.0";
        } catch (Exception e) {
            System.err.println("[Tunnely] Could not read the bundled terms version: " + e.getMessage());
            return "";
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, "§6§l" + this.title.getString(), this.width / 2, 15, 0xFFFFFF);
        if (!statusMessage.isEmpty()) {
            graphics.drawCenteredString(this.font, statusMessage, this.width / 2, this.height / 2, 0xFFFFFF);
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
