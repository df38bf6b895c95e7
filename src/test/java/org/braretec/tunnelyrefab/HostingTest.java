/*
 * Exercises hosting end to end. A client world or a dedicated server opens a session on the relay
 * and a row on the backend, peers join through the relay, and stopping removes both. Each test
 * gets a fresh backend and relay with alice's game directory pointed at both; bob's directory is
 * set up only in the test that needs a second player. Assertions read screen dumps, relay
 * messages, datagrams and backend rows.
 */
package org.braretec.tunnelyrefab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Hosting a world, or a dedicated server, through the relay stand-in, with the backend stand-in.
 */
class HostingTest {
    @TempDir
    Path alice;
    @TempDir
    Path bob;

    private Launch backend;
    private Launch relay;
    private String relaySetting;

    @BeforeEach
    void startServices() throws Exception {
        backend = Launch.backend();
        relay = Launch.relay();
        // The relay's port is known only once it has started, so the config entry is built here
        // and reused for any second player.
        relaySetting = "\"relayServerUrl\": \"ws://127.0.0.1:" + relay.port + "\"";
        Launch.gameDir(alice, backend, relaySetting);
    }

    @AfterEach
    void stopServices() {
        backend.close();
        relay.close();
    }

    /** Typed commands that open a world and start hosting it, past the untrusted-relay popup. */
    private static final String HOST = "click Back\nworld W\nkey U\nclick Host Game\nclick Start Hosting\nclick OK\nwait 1500\n";

    /**
     * Takes the last loopback ws endpoint shown in the output and fails the test if there is none.
     */
    private static String endpoint(String output) {
        Matcher matcher = Pattern.compile("text \"(ws://127\\.0\\.0\\.1:\\d+/[^\"]+)\"").matcher(output);
        String found = null;
        while (matcher.find()) {
            found = matcher.group(1);
        }
        assertTrue(found != null, output);
        return found;
    }

    @Test
    void hostedWorldIsListedReachableAndEndsOnStop() throws Exception {
        try (Launch game = Launch.start(alice, "client", "--name", "Alice")) {
            game.step(Launch.signUp("Alice"));
            // The first submit has an empty name, the second a blocked word, and the third a valid
            // name that reaches the relay popup; Back from that popup returns to the form.
            String form = game.step("click Back\nworld W\nkey U\nclick Host Game\nclick Server Name\nerase\nclick Start Hosting\nshow\n"
                    + "click Server Name\ntype Nazi Camp\nclick Start Hosting\nshow\nclick Server Name\nerase\ntype Alice Fun\n"
                    + "click Start Hosting\nshow\nclick Back\nshow\n");
            assertTrue(form.contains("text \"Server name cannot be empty\"") && form.contains("text \"Server name contains a blocked word\""), form);
            assertTrue(form.contains("screen: WarningPopupScreen \"⚠️ Untrusted Relay Server\""), form);
            assertTrue(form.substring(form.lastIndexOf("> click Back")).contains("screen: HostGameScreen"), form);

            String hosted = game.step("click Server Name\nerase\ntype Alice Fun\nclick Start Hosting\nclick OK\nwait 1500\nshow\n"
                    + "click Copy Endpoint\nclipboard\n");
            String endpoint = endpoint(hosted);
            assertTrue(hosted.contains("clipboard: " + endpoint), hosted);
            // The session id is the endpoint's last path segment, and the backend row uses the
            // same value as its id.
            String sessionId = endpoint.substring(endpoint.lastIndexOf('/') + 1);
            String row = backend.get("servers?id=eq." + sessionId);
            assertTrue(row.contains("\"server_name\":\"Alice Fun\"") && row.contains("\"visibility\":\"invite_only\"")
                    && row.contains("\"relay_region\":\"EU\"") && row.contains("\"mod_loader\":\"neoforge\""), row);

            // A peer joins by replacing the session path with /join/ and the id. It sends a name
            // line, gets a welcome line, and the server logs the join.
            try (RelayPeer player = new RelayPeer(endpoint.replace("/" + sessionId, "/join/" + sessionId) + "?port=0&protocol=TCP")) {
                player.send("Tester\n");
                assertEquals("welcome\n", player.next());
                game.waitFor("[Server] Tester joined the game");
            }
            // Closing the peer makes the server log the player leaving.
            game.waitFor("[Server] Tester left the game");

            // Two visibility clicks step the server from invite only to friends only to public,
            // and the backend row follows.
            game.step("click Invite Only\nwait 500\nclick Friends Only\nwait 500\n");
            assertTrue(backend.get("servers?id=eq." + sessionId).contains("\"visibility\":\"public\""));
            assertTrue(game.step("click Back\nclick Host Game\nshow\n").contains("widget [🌐 Public]"));

            game.step("click Stop Hosting\n");
            // Stopping deletes the backend row and ends the relay session, so a later join is
            // closed with code 4404.
            assertEquals("[]", backend.get("servers"));
            try (RelayPeer check = new RelayPeer(endpoint.replace("/" + sessionId, "/join/" + sessionId))) {
                assertEquals("4404 Session not found", check.closed.get(10, java.util.concurrent.TimeUnit.SECONDS));
            }
        }
    }

    @Test
    void friendsAreInvitedAndLeavingTheWorldEndsTheSession() throws Exception {
        Launch.gameDir(bob, backend, relaySetting);
        Launch.run(bob, "client", Launch.signUp("Bob"));
        try (Launch game = Launch.start(alice, "client", "--name", "Alice")) {
            game.step(Launch.signUp("Alice"));
            // The friendship is posted only after both players have signed up, because their user
            // ids are read from their game directories.
            backend.post("friendships", "{\"user_id\":\"" + Launch.userId(alice) + "\",\"friend_id\":\"" + Launch.userId(bob) + "\"}");
            String endpoint = endpoint(game.step(HOST + "show\n"));
            String invited = game.step("click Invite Friends\nwait 500\nshow\nclick Invite\nwait 500\nshow\n");
            assertTrue(invited.contains("text \"Bob\"") && invited.contains("text \"Invited Bob!\""), invited);
            assertTrue(backend.get("invites?invitee_id=eq." + Launch.userId(bob)).contains("\"server_id\":\""
                    + endpoint.substring(endpoint.lastIndexOf('/') + 1) + "\""));
            String bobSees = Launch.run(bob, "client", "click Tunnely\nwait 800\nclick Invites\nwait 500\nshow\n");
            // No name was typed on the form, so the invite shows the default server name.
            assertTrue(bobSees.contains("text \"From: Alice\"") && bobSees.contains("text \"Server: Minecraft Server\""), bobSees);

            // Leaving the world without pressing Stop Hosting still stops the tunnel and deletes
            // the row.
            game.step("click Back\nclick Back\nkey ESCAPE\nkey ESCAPE\nclick Save and Quit\n");
            game.waitFor("[Tunnely] Tunnel stopped: " + endpoint);
            assertEquals("[]", backend.get("servers"));
        }
    }

    @Test
    void voiceChatPortIsForwardedDatagramByDatagram() throws Exception {
        // A jar that declares only the voicechat mod id is enough for the host form to offer
        // forwarding of its UDP port.
        Files.createDirectories(alice.resolve("mods"));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(alice.resolve("mods/voicechat.jar")))) {
            jar.putNextEntry(new JarEntry("META-INF/neoforge.mods.toml"));
            jar.write("[[mods]]\nmodId=\"voicechat\"\n".getBytes(StandardCharsets.UTF_8));
        }
        // Port 24454 is held open during this first run, which is why the form marks the entry
        // with a warning.
        try (Launch game = Launch.start(alice, "client", "--name", "Alice");
             DatagramSocket voice = new DatagramSocket(24454, InetAddress.getLoopbackAddress())) {
            game.step(Launch.signUp("Alice"));
            String form = game.step("click Back\nworld W\nkey U\nclick Host Game\nscroll -10\nshow\n");
            assertTrue(form.contains("widget [[x] Simple Voice Chat (UDP 24454) ⚠]"), form);
        }
        try (Launch game = Launch.start(alice, "client", "--name", "Alice")) {
            // This second launch reuses alice's saved sign-in, so no sign-up is needed.
            game.step("click Tunnely\nwait 800\nclick Back\nworld W\nkey U\nclick Host Game\nscroll -10\n");
            // With the entry unticked, hosting starts without any forwarded service. After Stop
            // Hosting the box stays unticked, and ticking it again forwards the port.
            String unticked = game.step("click Simple Voice Chat\nclick Start Hosting\nclick OK\nwait 1500\nshow\n");
            assertFalse(unticked.contains("Active Services"), unticked);
            String form = game.step("click Stop Hosting\nscroll -10\nshow\n");
            assertTrue(form.contains("widget [[ ] Simple Voice Chat (UDP 24454)]"), form);
            String hosted = game.step("click Simple Voice Chat\nclick Start Hosting\nclick OK\nwait 1500\nshow\n");
            assertTrue(hosted.contains("text \"✓ Simple Voice Chat (UDP 24454)\""), hosted);
            String endpoint = endpoint(hosted);
            try (DatagramSocket voice = new DatagramSocket(24454, InetAddress.getLoopbackAddress())) {
                String sessionId = endpoint.substring(endpoint.lastIndexOf('/') + 1);
                try (RelayPeer check = new RelayPeer(endpoint.replace("/" + sessionId, "/join/" + sessionId));
                     RelayPeer speaker = new RelayPeer(endpoint.replace("/" + sessionId, "/join/" + sessionId) + "?port=24454&protocol=UDP")) {
                    // A join with no port parameters receives a welcome that lists the forwarded
                    // ports.
                    assertEquals("{\"type\":\"welcome\",\"ports\":[{\"port\":24454,\"protocol\":\"UDP\"}]}", check.next());
                    speaker.send("one");
                    speaker.send("two");
                    byte[] buffer = new byte[100];
                    for (String expected : new String[] {"one", "two"}) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        voice.setSoTimeout(10_000);
                        voice.receive(packet);
                        assertEquals(expected, new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                        // Each datagram is answered with "re:" in front, sent back to its sender;
                        // the length is 3 for the prefix plus the text.
                        voice.send(new DatagramPacket(("re:" + expected).getBytes(StandardCharsets.UTF_8), 3 + expected.length(), packet.getSocketAddress()));
                    }
                    // The replies reach the speaker as separate messages in order, one for each
                    // datagram.
                    assertEquals("re:one", speaker.next());
                    assertEquals("re:two", speaker.next());
                }
            }
        }
    }

    @Test
    void maxPlayersApplyOnPublishAndDisabledTunnelingRefuses() throws Exception {
        try (Launch game = Launch.start(alice, "client", "--name", "Alice")) {
            game.step(Launch.signUp("Alice"));
            String hosted = game.step("click Back\nworld W\nkey U\nclick Host Game\nclick Max Players\nerase\ntype 2\n"
                    + "click Start Hosting\nclick OK\nwait 1500\nshow\n");
            // The typed value replaces the world's previous limit of 8 when hosting starts.
            assertTrue(hosted.contains("[Tunnely] Set max players to: 2 (was: 8)"), hosted);
            String endpoint = endpoint(hosted);
            String join = endpoint.replace("/" + endpoint.substring(endpoint.lastIndexOf('/') + 1),
                    "/join/" + endpoint.substring(endpoint.lastIndexOf('/') + 1)) + "?port=0&protocol=TCP";
            try (RelayPeer first = new RelayPeer(join); RelayPeer second = new RelayPeer(join)) {
                first.send("Tester\n");
                assertEquals("welcome\n", first.next());
                second.send("Extra\n");
                // Alice is already in the world, so Tester takes the second of two slots and Extra
                // is refused.
                assertEquals("disconnect The server is full!\n", second.next());
            }

            // Turning tunneling off in settings makes the next start fail, with a log line and a
            // general message on screen.
            String refused = game.step("click Stop Hosting\nclick Back\nclick Settings\nclick Enable Tunneling\nclick Save Settings\n"
                    + "click Back\nclick Host Game\nclick Start Hosting\nclick OK\nwait 500\nshow\n");
            assertTrue(refused.contains("[Tunnely] Tunneling is disabled in Settings"), refused);
            assertTrue(refused.contains("text \"Failed to start. Check logs.\""), refused);
        }
    }

    @Test
    void dedicatedServerStartsByCommandAndByAutoStart() throws Exception {
        // Auto-start set in the first run carries over to the second, which starts the tunnel with
        // no command. A manual start then only reports the endpoint already running.
        String first = Launch.run(alice, "server", "tunnel autostart on\ntunnel start\nwait\n", "--port", "0");
        assertTrue(first.contains("[Server] Tunnel auto-start enabled"), first);
        try (Launch server = Launch.start(alice, "server", "--port", "0")) {
            String started = server.waitFor("[Tunnely] Tunnel started: ");
            assertTrue(started.contains("[Tunnely] Dedicated server detected - auto-starting tunnel..."), started);
            server.send("tunnel start\n");
            server.waitFor("[Server] The tunnel is already running: ws://127.0.0.1:" + relay.port + "/");
            assertTrue(backend.get("servers").contains("\"server_name\":\"Minecraft Server\""));
            server.send("stop\n");
            String stopped = server.finish();
            assertTrue(stopped.contains("[Tunnely] Tunnel stopped: "), stopped);
            assertEquals("[]", backend.get("servers"));
        }
    }

    @Test
    void unreachableRelayFailsWithItsReason() throws Exception {
        // The relay is closed before launch, so the start fails and the message names the relay
        // address.
        relay.close();
        Thread.sleep(500);
        try (Launch server = Launch.start(alice, "server", "--port", "0")) {
            server.send("tunnel start\n");
            server.waitFor("[Server] Tunnel failed to start: Could not start the tunnel through ws://127.0.0.1:" + relay.port);
        }
    }
}
