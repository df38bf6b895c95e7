/*
 * Runs the real client through typed scripts and checks its screen dumps for the Tunnely menus.
 * The tests cover the terms gate, the entry points from the pause and multiplayer screens,
 * settings, the host form and a dedicated server start. One backend serves the whole class, and
 * each test gets a fresh temp game directory pointed at it.
 */
package org.braretec.tunnelyrefab;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client's menus as a player reaches them, through the launcher with the mod's mixins applied.
 */
class ClientMenusTest {
    @TempDir
    Path dir;

    private static Launch backend;

    @BeforeAll
    static void startBackend() throws Exception {
        backend = Launch.backend();
    }

    @AfterAll
    static void stopBackend() {
        backend.close();
    }

    @BeforeEach
    void pointAtBackend() throws Exception {
        Launch.gameDir(dir, backend, "");
    }

    /**
     * Returns the output from the last run of the command onward, so assertions see only what
     * followed it. If the command never ran, the index is -1 and substring throws.
     */
    private static String after(String output, String command) {
        return output.substring(output.lastIndexOf("> " + command));
    }

    @Test
    void termsGateTheMenuUntilAccepted() throws Exception {
        // The script declines once, comes back, tries I Agree before ticking the box, exports the
        // terms, then ticks, agrees and picks a name.
        String out = Launch.run(dir, "client", "click Tunnely\nshow\nclick Decline\nshow\nclick Tunnely\nclick Export\n"
                + "click I Agree\nshow\nclick accept these terms\nclick I Agree\nshow\nwait 1000\nclick Username\ntype Terry\n"
                + "click Continue\nwait 1500\nshow\n");
        assertTrue(after(out, "show").contains("screen: TunnelyMainScreen"), out);
        // I Agree stays inactive until the acceptance box is ticked.
        assertTrue(out.contains("widget [I Agree] at 58,210 size 100x20 inactive"), out);
        assertTrue(out.substring(out.indexOf("> click Decline")).contains("screen: TitleScreen"), out);
        // Between the early I Agree and the ticking click the terms screen is still up, so
        // agreeing without the tick does nothing.
        assertTrue(out.substring(out.indexOf("> click I Agree"), out.lastIndexOf("> click accept")).contains("screen: TermsOfServiceScreen"), out);
        // Right after agreeing, the main screen shows only Back and a signing-in message.
        assertTrue(out.contains("screen: TunnelyMainScreen \"Tunnely\"\n  widget [Back] at 113,210 size 200x20\n"
                + "  text \"Tunnely\" at 192,15\n  text \"Signing in...\""), out);
        try (var files = Files.list(dir)) {
            // Export writes the terms into the game directory under a file name with a versioned
            // prefix.
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("Tunnely_TOS_1_0_0_")));
        }

        // A second launch in the same directory skips the terms and username steps and goes
        // straight to the full menu.
        String next = Launch.run(dir, "client", "click Tunnely\nwait 800\nshow\n");
        assertTrue(next.contains("screen: TunnelyMainScreen"), next);
        assertTrue(next.contains("widget [Host Game]") && next.contains("widget [Settings]"), next);
    }

    @Test
    void worldsFollowTheOfflineToggleAndReachTheMenus() throws Exception {
        // Online Mode is toggled while world A is hosted, so A starts online and world B, opened
        // afterwards, starts offline.
        String out = Launch.run(dir, "client", Launch.signUp("Olivia") + "click Back\nworld A\nkey U\nshow\nclick Host Game\nscroll -5\n"
                + "click Online Mode\nkey ESCAPE\nkey ESCAPE\nkey ESCAPE\nshow\nclick Tunnely\nshow\nclick Back\n"
                + "click Save and Quit\nworld B\nkey ESCAPE\nclick Save and Quit\nclick Multiplayer\nclick Tunnely\nshow\n");
        assertTrue(after(out, "world A").startsWith("> world A\n[Tunnely] Server started in ONLINE mode"), out);
        assertTrue(after(out, "world B").startsWith("> world B\n[Tunnely] Server started in OFFLINE mode"), out);
        // Pressing U inside a world opens the Tunnely main screen directly.
        assertTrue(out.substring(out.indexOf("> key U")).startsWith("> key U\n> show\nscreen: TunnelyMainScreen"), out);
        assertTrue(out.contains("screen: PauseScreen \"Game Menu\"\n  widget [Back to Game]"), out);
        assertTrue(out.contains("widget [🌐 Tunnely] at 111,208 size 204x20"), out);
        assertTrue(after(out, "click Tunnely").startsWith("> click Tunnely\n[Tunnely] Opening Tunnely Multiplayer UI"), out);
        assertTrue(out.substring(out.indexOf("UI from pause screen")).startsWith("UI from pause screen\n> show\nscreen: TunnelyMainScreen"), out);
        String multiplayer = after(out, "show");
        // Opened from the multiplayer screen, the menu is the multiplayer variant, which has no
        // Host Game button.
        assertTrue(multiplayer.contains("screen: TunnelyMultiplayerScreen") && !multiplayer.contains("Host Game"), out);
    }

    @Test
    void settingsSaveTheFlagsAndOpenTheDeletePage() throws Exception {
        // Each click flips one setting from its default, and Save Settings writes all three to the
        // config file.
        String out = Launch.run(dir, "client", Launch.signUp("Sam") + "click Settings\nclick Enable Tunneling\nclick Debug Mode\n"
                + "click Message Notifications\nclick Save Settings\nclick Delete Account\n");
        String config = Files.readString(dir.resolve("config/tunnelyrefab.json"));
        assertTrue(config.contains("\"enableTunneling\": false") && config.contains("\"debugMode\": true")
                && config.contains("\"messageNotificationsEnabled\": false"), config);
        // Delete Account hands a web page to the platform's open call instead of deleting anything
        // in game.
        assertTrue(out.contains("[Platform] open https://account-portal.example"), out);
    }

    @Test
    void hostGameNeedsAWorldAndLimitsTheForm() throws Exception {
        String out = Launch.run(dir, "client", Launch.signUp("Harry") + "click Host Game\nshow\nclick Back\nclick Back\nworld A\nkey U\n"
                + "click Host Game\nclick Max Players\nerase\ntype 0\ntype 25\nshow\nerase\ntype 20\nclick Invite Only\n"
                + "scroll -5\nclick Survival\nshow\n");
        // Outside a world, the host button is disabled and shows a warning.
        assertTrue(out.contains("widget [⚠ Not In World] at 113,80 size 200x20 inactive"), out);
        // After erase, the field refuses the typed 0 and the 5 that would follow, so only 2
        // remains.
        assertTrue(after(out, "type 25").contains("widget [Max Players: 2_]"), out);
        String form = after(out, "show");
        // The final show may have the field scrolled out of view; when it is visible, it must show
        // the 20 typed last.
        assertTrue(form.contains("Max Players: 20") || !form.contains("Max Players"), out);
        // One click on Survival moves the game mode on to Creative.
        assertTrue(form.contains("widget [🎨 Creative]"), out);
        assertTrue(form.contains("Only friends can join"), out);
        assertFalse(out.contains("Exception"), out);
    }

    @Test
    void dedicatedServerStartsWithTheHintAndStops() throws Exception {
        // Port 0 lets the server take any free port, and the scripted stop command shuts it down.
        String out = Launch.run(dir, "server", "stop\n", "--port", "0");
        assertTrue(out.contains("[Tunnely] Dedicated server detected. Use /tunnel start to begin tunneling."), out);
        assertTrue(out.contains("[Tunnely] Server stopping, cleaning up tunnel..."), out);
    }
}
