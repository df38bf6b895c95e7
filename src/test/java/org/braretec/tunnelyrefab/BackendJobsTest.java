/*
 * Drives whole client sessions with scripted clicks and typed text against a backend started fresh
 * for each test, then asserts on the dumped screen text and the saved config file. Setup gives
 * bob's game directory the backend address and registers a profile "alice" that hosts and invites
 * in later tests. A helper posts server rows straight to the backend. Each player has a separate
 * temp game directory, so two clients can run side by side, each with its own sign-in state.
 */
package org.braretec.tunnelyrefab;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sign-in, usernames, invites and server lists, each player a client of its own against the
 * backend stand-in.
 */
class BackendJobsTest {
    /**
     * Each temp directory is one player's game directory. Setup prepares only bob's; carol's is
     * prepared by the one test that uses her.
     */
    @TempDir
    Path bob;
    @TempDir
    Path carol;

    private Launch backend;

    /**
     * A new backend for each test keeps rows from one test out of another test's lists. Alice
     * exists only as a profile and never runs a client.
     */
    @BeforeEach
    void startBackend() throws Exception {
        backend = Launch.backend();
        Launch.gameDir(bob, backend, "");
        backend.post("profiles", "{\"id\":\"alice\",\"minecraft_name\":\"Alice\"}");
    }

    @AfterEach
    void stopBackend() {
        backend.close();
    }

    /**
     * Builds the row by concatenation, so id, host and name must not contain quotes, and a
     * non-empty extra must begin with a comma. Every row reports 2 of 8 players and an endpoint
     * ending in its id, which is how tests find rows in the output.
     */
    private String server(String id, String host, String name, String visibility, String extra) throws Exception {
        return backend.post("servers", "{\"id\":\"" + id + "\",\"host_id\":\"" + host + "\",\"server_name\":\"" + name
                + "\",\"visibility\":\"" + visibility + "\",\"public_endpoint\":\"ws://127.0.0.1:9/" + id
                + "\",\"game_mode\":\"creative\",\"max_players\":8,\"current_players\":2" + extra + "}");
    }

    @Test
    void usernameIsCheckedThenShownChangedAndLoggedOut() throws Exception {
        // Four bad names go in turn, each followed by a show: empty, two letters, one with a space
        // and punctuation, and the taken name Alice. The script then picks Bob and renames him to
        // Bobby through Settings.
        String out = Launch.run(bob, "client", "click Tunnely\nclick accept these terms\nclick I Agree\nwait 1000\n"
                + "click Continue\nshow\nclick Username\ntype ab\nclick Continue\nshow\nclick Username\nerase\ntype a b!\n"
                + "click Continue\nshow\nclick Username\nerase\ntype Alice\nclick Continue\nwait 800\nshow\nclick Username\nerase\ntype Bob\n"
                + "click Continue\nwait 1500\nclick Settings\nwait 500\nshow\nclick Change Username\nerase\ntype Bobby\n"
                + "click Save\nwait 1500\n"
                + "wait 500\nshow\n");
        // Each refusal need only appear somewhere in the output; their order is not checked.
        for (String refusal : new String[] {"Please enter a username", "Username must be at least 3 characters",
                "Username can only contain letters, numbers, and underscores", "Username is already taken"}) {
            assertTrue(out.contains("text \"" + refusal + "\""), refusal + "\n" + out);
        }
        assertTrue(out.contains("text \"Current Username: Bob\""), out);
        assertTrue(out.contains("text \"Current Username: Bobby\""), out);

        // The config file holds the sign-in token, so the copy read before logout lets the last
        // assertion prove that logout rewrote it.
        String token = Files.readString(bob.resolve("config/tunnelyrefab.json"));
        String logout = Launch.run(bob, "client", "click Tunnely\nwait 800\nclick Settings\nclick Logout\nwait 300\nshow\nwait 1500\nshow\n");
        assertTrue(logout.contains("text \"Logged out successfully\""), logout);
        // Only the output after the final show is checked. That show comes 1.5 s after logout,
        // when the username screen has replaced settings.
        assertTrue(logout.substring(logout.lastIndexOf("> show")).contains("screen: UsernameSelectionScreen"), logout);
        assertNotEquals(token, Files.readString(bob.resolve("config/tunnelyrefab.json")));
    }

    @Test
    void changeUsernameOpensAtOnceWhileTheBackendHangs() throws Exception {
        try (Launch game = Launch.start(bob, "client")) {
            game.step(Launch.signUp("Bob") + "click Settings\nwait 500\n");
            // While the backend is paused, the timing shows that the username screen opens without
            // waiting for a backend reply.
            backend.pause(true);
            long start = System.nanoTime();
            String opened = game.step("click Change Username\nshow\n");
            long millis = (System.nanoTime() - start) / 1_000_000;
            backend.pause(false);
            assertTrue(opened.contains("screen: UsernameSelectionScreen") && millis < 5000, millis + " ms\n" + opened);
            // Once the backend resumes, the field fills with the current name Bob; the trailing
            // underscore is the text cursor.
            assertTrue(game.step("wait 1500\nshow\n").contains("widget [Username: Bob_]"), game.output());
        }
    }

    @Test
    void invitesShowToastsAndAreAcceptedOrDeclined() throws Exception {
        // Carol has message notifications turned off, which is why no invite toast shows in her
        // output even though she has a pending invite.
        Launch.gameDir(carol, backend, "\"messageNotificationsEnabled\": false");
        try (Launch bobGame = Launch.start(bob, "client"); Launch carolGame = Launch.start(carol, "client")) {
            bobGame.step(Launch.signUp("Bob"));
            carolGame.step(Launch.signUp("Carol"));
            server("s1", "alice", "Alice World", "invite_only", "");
            server("s2", "alice", "Second World", "invite_only", "");
            // Bob gets two pending invites from alice, one for each server, and Carol gets one for
            // s1.
            for (String[] invite : new String[][] {{Launch.userId(bob), "s1"}, {Launch.userId(bob), "s2"}, {Launch.userId(carol), "s1"}}) {
                backend.post("invites", "{\"inviter_id\":\"alice\",\"invitee_id\":\"" + invite[0] + "\",\"server_id\":\""
                        + invite[1] + "\",\"status\":\"pending\"}");
            }
            // Both clients wait past 31 seconds so that invite polling can run. Carol's script
            // goes out through send, and her output is collected later by the empty step, so the
            // two waits overlap.
            carolGame.send("wait 31000\nshow\n");
            String toasts = bobGame.step("wait 31000\nshow\n");
            assertTrue(toasts.contains("text \"Invite from Alice\"") && toasts.contains("text \"Alice World\""), toasts);
            assertFalse(carolGame.step("").contains("Invite from Alice"), carolGame.output());

            String list = bobGame.step("click Invites\nwait 500\nshow\n");
            assertTrue(list.contains("text \"2 pending invite(s)\"") && list.contains("text \"From: Alice\"")
                    && list.contains("text \"Server: Second World\""), list);
            // The first accept button belongs to the Alice World invite, since that invite is gone
            // afterwards. Accepting it is what later lists s1 under Join Friends.
            String accepted = bobGame.step("click ✓\nwait 800\nshow\n");
            assertTrue(accepted.contains("text \"1 pending invite(s)\"") && !accepted.contains("Server: Alice World"), accepted);
            assertTrue(bobGame.step("click ✗\nwait 800\nshow\n").contains("text \"No pending invites\""));
            backend.post("invites", "{\"inviter_id\":\"alice\",\"invitee_id\":\"" + Launch.userId(bob)
                    + "\",\"server_id\":\"s2\",\"status\":\"pending\"}");
            // Refresh is clicked twice, yet the re-posted s2 invite must appear only once: a split
            // into exactly two pieces means one occurrence.
            String refreshed = bobGame.step("click Refresh\nclick Refresh\nwait 500\nshow\n");
            assertTrue(refreshed.contains("text \"1 pending invite(s)\"") && refreshed.split("Server: Second World").length == 2, refreshed);

            String friends = bobGame.step("click Back\nclick Join Friends\nwait 500\nshow\n");
            // Only s1 is listed. The accepted invite opens it, while s2 stays hidden because its
            // only invite is declined or still pending.
            assertTrue(friends.contains("text \"Found 1 server(s)\"") && friends.contains("text \"ws://127.0.0.1:9/s1\""), friends);
        }
    }

    @Test
    void friendAndPublicServersAreListedWithCompatibility() throws Exception {
        // Bob signs up in one run; the later run reuses the sign-in saved in the same game
        // directory.
        Launch.run(bob, "client", Launch.signUp("Bob"));
        backend.post("profiles", "{\"id\":\"dave\",\"minecraft_name\":\"Dave\"}");
        // Bob is friends with alice but not with dave. Join Friends should therefore show a1 and
        // a2, and never the invite-only a3 or dave's friends-only d2.
        backend.post("friendships", "{\"user_id\":\"" + Launch.userId(bob) + "\",\"friend_id\":\"alice\"}");
        String compat = ",\"minecraft_version\":\"1.21.1\",\"mod_loader\":\"neoforge\"";
        server("a1", "alice", "Alice Public", "public", compat + ",\"relay_region\":\"EU\",\"modpack_id\":\"curse:7\",\"modpack_version\":\"1\"");
        server("a2", "alice", "Alice Friends", "friends_only", compat);
        server("a3", "alice", "Alice Private", "invite_only", compat);
        server("d1", "dave", "Dave Public", "public", ",\"minecraft_version\":\"1.20.1\",\"mod_loader\":\"fabric\",\"relay_region\":\"US\"");
        server("d2", "dave", "Dave Friends", "friends_only", compat);

        String out = Launch.run(bob, "client", "click Tunnely\nwait 800\nclick Join Friends\nwait 500\nshow\nclick Back\n"
                + "click Public Lobbies\nshow\nclick OK\nwait 500\nshow\nclick Compatible Only\nshow\nclick Compatible Only\n"
                + "click Region\nshow\n");
        String friends = out.substring(out.indexOf("screen: JoinFriendsScreen"));
        assertTrue(friends.contains("text \"Found 2 server(s)\"") && friends.contains("text \"ws://127.0.0.1:9/a2\"")
                && friends.contains("text \"Alice\"") && friends.contains("text \"creative\""), out);
        assertFalse(out.contains("9/a3") || out.contains("9/d2"), out);
        // With no manifest in the game directory, the lobbies screen first shows a no-modpack
        // warning, and the OK click dismisses it.
        assertTrue(out.contains("screen: WarningPopupScreen \"Warning: No Modpack Detected\"")
                && out.contains("text \"You can still browse, but check compatibility carefully!\""), out);
        String lobbies = out.substring(out.indexOf("screen: PublicLobbiesScreen"));
        // Only a1 matches the client's game version and loader, which gives 1 of 2. Players online
        // sums the 2 reported by each listed public server, giving 4.
        assertTrue(lobbies.contains("text \"Showing 2 of 2 server(s)\"") && lobbies.contains("text \"Compatible: 1/2\"")
                && lobbies.contains("text \"Players Online: 4\"") && lobbies.contains("text \"NEOFORGE\""), lobbies);
        String compatible = lobbies.substring(lobbies.indexOf("> click Compatible Only"));
        // This check stops at the Region click, because turning the filter back off brings Dave
        // Public back into the output.
        assertTrue(compatible.contains("text \"Showing 1 of 2 server(s)\"") && !compatible.substring(0, compatible.indexOf("> click Region")).contains("Dave Public"), compatible);
        String region = lobbies.substring(lobbies.indexOf("> click Region"));
        // One Region click selects EU, which keeps a1 and hides dave's US server.
        assertTrue(region.contains("widget [Region: EU]") && region.contains("Alice Public") && !region.contains("Dave Public"), region);

        // With a manifest for project 7 at version 2, the warning no longer appears. a1, which
        // asks for curse:7 version 1, now counts as incompatible, giving 0/2, and its modpack
        // label is still shown.
        Files.writeString(bob.resolve("manifest.json"), "{\"projectID\":7,\"version\":\"2\"}");
        String modpack = Launch.run(bob, "client", "click Tunnely\nwait 800\nclick Public Lobbies\nwait 500\nshow\n");
        assertFalse(modpack.contains("WarningPopupScreen"), modpack);
        assertTrue(modpack.contains("text \"Compatible: 0/2\"") && modpack.contains("text \"📦 curse:7 v1\""), modpack);
    }

    @Test
    void listsShowAReadableErrorWhenTheBackendStops() throws Exception {
        try (Launch game = Launch.start(bob, "client")) {
            game.step(Launch.signUp("Bob"));
            // The backend is closed while the client stays signed in; the half-second pause comes
            // before any list is opened.
            backend.close();
            Thread.sleep(500);
            String out = game.step("click Invites\nwait 500\nshow\nclick Back\nclick Join Friends\nwait 500\nshow\n"
                    + "click Back\nclick Public Lobbies\nclick OK\nwait 500\nshow\n");
            // The split yields four pieces only if the message appears three times, once each for
            // invites, friends and public lobbies.
            assertTrue(out.split("text \"Cannot reach the backend at http://127.0.0.1:" + backend.port).length == 4, out);
        }
    }
}
