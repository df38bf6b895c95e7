/*
 * Calls the mod's backend client directly in the test JVM and switches identity by writing
 * different tokens into the shared config singleton. One backend serves every test in the class.
 * The config file is written under the working directory, so it is deleted and the singleton
 * cleared again after the run.
 */
package org.braretec.tunnelyrefab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The backend rules the lists rest on, through the mod's client against the backend stand-in.
 */
class BackendRulesTest {
    /**
     * The working directory serves as the game directory, which is why teardown deletes
     * config/tunnelyrefab.json from it.
     */
    private static final Path GAME_DIR = Paths.get("").toAbsolutePath();
    private static Launch backend;
    private static TunnelConfig config;

    @BeforeAll
    static void startBackend() throws Exception {
        backend = Launch.backend();
        Launch.gameDir(GAME_DIR, backend, "");
        config = resetConfig();
    }

    @AfterAll
    static void stopBackend() throws Exception {
        backend.close();
        Files.deleteIfExists(GAME_DIR.resolve("config/tunnelyrefab.json"));
        resetConfig();
    }

    /**
     * Nulls the private static singleton by reflection, so the next getInstance builds a fresh
     * config that reads the file gameDir just wrote.
     */
    private static TunnelConfig resetConfig() throws Exception {
        Field instance = TunnelConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return TunnelConfig.getInstance();
    }

    /**
     * Clears the token, signs in anonymously and returns the new token stored in config. Two calls
     * give two separate users, and the first test relies on that.
     */
    private static String signIn() {
        config.setUserJwtToken("");
        assertTrue(new SupabaseClient().signInAnonymously().success);
        return config.getUserJwtToken();
    }

    @Test
    void listsAnswerForTheSignedInCallerOnly() throws Exception {
        config.setUserJwtToken("");
        SupabaseClient.ServerListResult anonymous = new SupabaseClient().getFriendServers();
        assertFalse(anonymous.success);
        // With no token, the list call is refused and the status is reported in the error text.
        assertTrue(anonymous.error.startsWith("Backend error 401"), anonymous.error);

        String bob = signIn();
        String bobId = config.getSupabaseUserId();
        String carol = signIn();
        String carolId = config.getSupabaseUserId();
        backend.post("friendships", "{\"user_id\":\"host\",\"friend_id\":\"" + bobId + "\"}");
        backend.post("servers", "{\"id\":\"friends\",\"host_id\":\"host\",\"visibility\":\"friends_only\"}");
        backend.post("servers", "{\"id\":\"private\",\"host_id\":\"host\",\"visibility\":\"invite_only\"}");
        String invite = backend.post("invites", "{\"inviter_id\":\"host\",\"invitee_id\":\"" + carolId
                + "\",\"server_id\":\"private\",\"status\":\"pending\"}");
        // Cuts the generated id out of the JSON reply: it starts 6 characters after the start of
        // "id":", the length of that prefix, and runs to the next quote.
        String inviteId = invite.substring(invite.indexOf("\"id\":\"") + 6, invite.indexOf("\"", invite.indexOf("\"id\":\"") + 6));

        config.setUserJwtToken(bob);
        SupabaseClient client = new SupabaseClient();
        // Bob sees the friends-only row through his friendship with host, but not the invite-only
        // row.
        assertTrue(client.getFriendServers().data.contains("\"id\":\"friends\""));
        assertFalse(client.getFriendServers().data.contains("\"id\":\"private\""));
        assertEquals("[]", client.getPendingInvites().data);

        // The same client object is used after the token changes, so each request must read the
        // current token at call time.
        config.setUserJwtToken(carol);
        assertEquals("[]", client.getFriendServers().data);
        assertTrue(client.getPendingInvites().data.contains(inviteId));
        // Accepting carol's invite both empties her pending list and makes the private server
        // appear in her friend list.
        assertTrue(client.acceptInvite(inviteId));
        assertEquals("[]", client.getPendingInvites().data);
        assertTrue(client.getFriendServers().data.contains("\"id\":\"private\""));
    }

    @Test
    void profilesAreUpsertedById() {
        signIn();
        SupabaseClient client = new SupabaseClient();
        assertTrue(client.createOrUpdateProfile(config.getSupabaseUserId(), "Zed", "uuid-1"));
        assertFalse(client.isUsernameAvailable("Zed"));
        // Renaming the same id frees the old name, so profile writes replace the row for that id
        // instead of adding another.
        assertTrue(client.createOrUpdateProfile(config.getSupabaseUserId(), "Zedd", "uuid-1"));
        assertTrue(client.isUsernameAvailable("Zed"));
        assertEquals("Zedd", client.getOwnProfile().get("minecraft_name").getAsString());
    }
}
