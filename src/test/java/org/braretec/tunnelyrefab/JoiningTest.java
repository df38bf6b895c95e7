package org.braretec.tunnelyrefab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Joining a hosted world through the relay stand-in, as a second (and third) player.
 */
class JoiningTest {
    @TempDir
    Path alice;
    @TempDir
    Path bob;
    @TempDir
    Path carol;

    private Launch backend;
    private Launch relay;

    @BeforeEach
    void startServices() throws Exception {
        backend = Launch.backend();
        relay = Launch.relay();
        for (Path dir : new Path[] {alice, bob, carol}) {
            Launch.gameDir(dir, backend, "\"relayServerUrl\": \"ws://127.0.0.1:" + relay.port + "\"");
        }
    }

    @AfterEach
    void stopServices() {
        backend.close();
        relay.close();
    }

    /** Starts Alice hosting a world with the given form settings; returns her game and the endpoint. */
    private String host(Launch game, String form) throws Exception {
        game.step(Launch.signUp("Alice"));
        String hosted = game.step("click Back\nworld W\nkey U\nclick Host Game\n" + form
                + "click Start Hosting\nclick OK\nwait 1500\nclick Copy Endpoint\nclipboard\n");
        Matcher matcher = Pattern.compile("clipboard: (ws://\\S+)").matcher(hosted);
        assertTrue(matcher.find(), hosted);
        return matcher.group(1);
    }

    private static int localPort(String output) {
        Matcher matcher = Pattern.compile("ready on local port (\\d+)").matcher(output);
        int port = -1;
        while (matcher.find()) {
            port = Integer.parseInt(matcher.group(1));
        }
        return port;
    }

    @Test
    void directJoinChecksTheEndpointAndEntersTheHostsWorld() throws Exception {
        try (Launch host = Launch.start(alice, "client", "--name", "Alice")) {
            String endpoint = host(host, "");
            String out = Launch.run(bob, "client", Launch.signUp("Bob") + "click Direct Join\nclick Connect\nshow\n"
                    + "click Tunnel Endpoint\ntype relayhost/abc\nclick Connect\nshow\nclick Tunnel Endpoint\nerase\n"
                    + "type relay:8765/\nclick Connect\nshow\nclipboard " + endpoint + "\nclick Paste\nshow\nclick Connect\n"
                    + "wait 1500\nshow\n", "--name", "Bob");
            for (String refusal : new String[] {"Please enter a tunnel endpoint", "Invalid format. Expected: host:port/session-id",
                    "Missing session ID", "Valid endpoint format ✓"}) {
                assertTrue(out.contains("text \"" + refusal + "\""), refusal + "\n" + out);
            }
            assertTrue(out.contains("widget [🔗 Connect] at 113,130 size 200x20") && out.contains("text \"Please enter a tunnel endpoint\" at 123,185"), out);
            assertTrue(out.substring(out.lastIndexOf("> show")).startsWith("> show\nscreen: none (in world)"), out);
            host.waitFor("[Server] Bob joined the game");
        }
    }

    @Test
    void unknownSessionAndStoppedRelayOpenTheirScreens() throws Exception {
        try (Launch game = Launch.start(bob, "client", "--name", "Bob")) {
            game.step(Launch.signUp("Bob"));
            String unknown = game.step("click Direct Join\nclipboard ws://127.0.0.1:" + relay.port + "/nosuch\nclick Paste\n"
                    + "click Connect\nwait 1000\nshow\n");
            assertTrue(unknown.contains("text \"Server Not Found\"") && !unknown.contains("widget [Retry]"), unknown);
            relay.close();
            Thread.sleep(500);
            String failed = game.step("click Back\nclick Direct Join\nclick Paste\nclick Connect\nwait 1000\nshow\nclick Retry\n"
                    + "wait 1000\nshow\n");
            assertTrue(failed.contains("text \"Connection Failed\"") && failed.contains("widget [Retry]"), failed);
            assertEquals(3, failed.split("Connection error: Connection to the relay failed").length, failed);
            assertTrue(failed.substring(failed.lastIndexOf("> show")).contains("text \"Connection Failed\""), failed);
        }
    }

    @Test
    void friendsAndLobbiesJoinAndAFullServerRefuses() throws Exception {
        Launch.run(bob, "client", Launch.signUp("Bob"));
        Launch.run(carol, "client", Launch.signUp("Carol"));
        try (Launch host = Launch.start(alice, "client", "--name", "Alice")) {
            host(host, "click Max Players\nerase\ntype 2\nclick Invite Only\nclick Friends Only\n");
            backend.post("friendships", "{\"user_id\":\"" + Launch.userId(alice) + "\",\"friend_id\":\"" + Launch.userId(bob) + "\"}");

            String lobby = Launch.run(bob, "client", "world Mine\nkey U\nwait 800\nclick Public Lobbies\nclick OK\nwait 500\n"
                    + "click Join\nwait 2500\nshow\nkey ESCAPE\nclick Save and Quit\nclick Tunnely\nwait 800\nclick Join Friends\n"
                    + "wait 500\nclick Join\nwait 1500\nshow\n", "--name", "Bob");
            assertTrue(lobby.contains("[Tunnely SafeDisconnect] In singleplayer world - saving and exiting"), lobby);
            assertTrue(lobby.contains("[Client] Joined Tunnely: ") && lobby.contains("> show\nscreen: none (in world)"), lobby);
            assertTrue(lobby.substring(lobby.lastIndexOf("> show")).startsWith("> show\nscreen: none (in world)"), lobby);
            host.waitFor("[Server] Bob left the game");

            try (Launch friend = Launch.start(bob, "client", "--name", "Bob")) {
                friend.step("click Tunnely\nwait 800\nclick Join Friends\nwait 500\nclick Join\nwait 1500\n");
                host.waitFor("[Server] Bob joined the game\n[Server] Bob left the game\n[Server] Bob joined the game");
                String full = Launch.run(carol, "client", "click Tunnely\nwait 800\nclick Public Lobbies\nclick OK\nwait 500\n"
                        + "click Join\nwait 1500\nshow\n", "--name", "Carol");
                assertTrue(full.contains("text \"Failed to connect to the server\"") && full.contains("text \"The server is full!\""), full);
            }
        }
    }

    @Test
    void joinerGetsALocalPortPerConnectionAndTheHostsExtraPorts() throws Exception {
        try (RelayPeer host = new RelayPeer("ws://127.0.0.1:" + relay.port + "/host");
             Launch game = Launch.start(bob, "client", "--name", "Bob");
             DatagramSocket voice = new DatagramSocket()) {
            String sessionId = JsonParser.parseString(host.next()).getAsJsonObject().get("sessionId").getAsString();
            host.sendText("{\"type\":\"ports\",\"ports\":[{\"port\":24454,\"protocol\":\"UDP\"}]}");
            String base = "ws://127.0.0.1:" + relay.port;
            game.step(Launch.signUp("Bob"));
            game.send("click Direct Join\nclipboard " + base + "/" + sessionId + "\nclick Paste\nclick Connect\nwait 3000\n");

            JsonObject gameConnect = JsonParser.parseString(host.next()).getAsJsonObject();
            assertEquals(0, gameConnect.get("port").getAsInt());
            try (RelayPeer accepted = new RelayPeer(base + "/accept/" + sessionId + "/" + gameConnect.get("connectionId").getAsString())) {
                assertEquals("Bob\n", accepted.next());
                accepted.send("welcome\n");
                assertTrue(game.step("wait 500\nshow\n").contains("screen: none (in world)"));

                voice.send(new DatagramPacket("hello".getBytes(StandardCharsets.UTF_8), 5, InetAddress.getLoopbackAddress(), 24454));
                JsonObject voiceConnect = JsonParser.parseString(host.next()).getAsJsonObject();
                assertEquals("24454 UDP", voiceConnect.get("port").getAsInt() + " " + voiceConnect.get("protocol").getAsString());
                try (RelayPeer voicePipe = new RelayPeer(base + "/accept/" + sessionId + "/" + voiceConnect.get("connectionId").getAsString())) {
                    assertEquals("hello", voicePipe.next());
                    voicePipe.send("re:hello");
                    DatagramPacket answer = new DatagramPacket(new byte[100], 100);
                    voice.setSoTimeout(10_000);
                    voice.receive(answer);
                    assertEquals("re:hello", new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8));
                }

                int localPort = localPort(game.output());
                try (Socket one = new Socket(InetAddress.getLoopbackAddress(), localPort);
                     Socket two = new Socket(InetAddress.getLoopbackAddress(), localPort)) {
                    String first = JsonParser.parseString(host.next()).getAsJsonObject().get("connectionId").getAsString();
                    String second = JsonParser.parseString(host.next()).getAsJsonObject().get("connectionId").getAsString();
                    assertTrue(!first.equals(second));
                }

                game.step("key U\nwait 800\nclick Direct Join\nclick Paste\nclick Connect\nwait 1000\n");
                assertTrue(localPort(game.output()) != localPort);
                assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), localPort).close());
            }
        }
    }
}
