package org.braretec.tunnelyrefab;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the stand-in launcher in its own JVM, as stubs/run does: the game client or server in a game
 * directory with typed commands, or the relay and backend stand-ins.
 */
final class Launch implements AutoCloseable {
    private static final String CLASS_PATH = classPath();

    private final Process process;
    private final Writer input;
    private final StringBuffer output = new StringBuffer();
    private final Thread reader;

    private Launch(Path dir, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", CLASS_PATH, "standin.boot.Launcher"));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        if (dir != null) {
            builder.directory(dir.toFile());
        }
        process = builder.start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    output.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    private static String classPath() {
        try {
            Path target = Paths.get(Launch.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
            return target.resolve("classes") + File.pathSeparator + Files.readString(target.resolve("classpath.txt")).trim();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The game client or dedicated server ("client"/"server") in dir, or the relay/backend with dir null. */
    static Launch start(Path dir, String mode, String... args) throws IOException {
        List<String> all = new ArrayList<>(List.of(mode));
        if (dir != null) {
            all.add(dir.toString());
        }
        all.addAll(List.of(args));
        return new Launch(dir, all.toArray(new String[0]));
    }

    /** Runs a whole script of typed commands and returns everything printed. */
    static String run(Path dir, String mode, String script, String... args) throws Exception {
        try (Launch launch = start(dir, mode, args)) {
            launch.send(script);
            return launch.finish();
        }
    }

    /** The backend stand-in on a free port of this machine. */
    static Launch backend() throws Exception {
        return service("backend");
    }

    /** The relay stand-in on a free port of this machine, region EU. */
    static Launch relay() throws Exception {
        return service("relay", "EU");
    }

    private static Launch service(String mode, String... args) throws Exception {
        int port;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> all = new ArrayList<>(List.of(String.valueOf(port)));
        all.addAll(List.of(args));
        Launch service = start(null, mode, all.toArray(new String[0]));
        service.port = port;
        service.waitFor("Listening");
        return service;
    }

    String get(String tableAndQuery) throws Exception {
        return java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(
                        java.net.URI.create("http://127.0.0.1:" + port + "/rest/v1/" + tableAndQuery)).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString()).body();
    }

    int port;

    /** A game directory whose config points at the backend, with the given extra settings. */
    static Path gameDir(Path dir, Launch backend, String settings) throws IOException {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/tunnelyrefab.json"), "{\"supabaseUrl\": \"http://127.0.0.1:" + backend.port + "\""
                + (settings.isEmpty() ? "" : ", " + settings) + "}");
        return dir;
    }

    /** Typed commands that accept the terms and choose a username, leaving the main menu open. */
    static String signUp(String username) {
        return "click Tunnely\nclick accept these terms\nclick I Agree\nwait 1000\nclick Username\ntype " + username
                + "\nclick Continue\nwait 1500\n";
    }

    /** Sends typed commands and waits until they have all run; returns what they printed. */
    String step(String lines) throws Exception {
        int start = output.length();
        String marker = "wait " + (++steps);
        send(lines + marker + "\n");
        waitFor("> " + marker + "\n", 60);
        return output.substring(start);
    }

    private int steps;

    /** A plain request to the backend stand-in, as a person would make with curl. */
    String post(String table, String json) throws Exception {
        return java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(
                        java.net.URI.create("http://127.0.0.1:" + port + "/rest/v1/" + table))
                .header("Prefer", "return=representation")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(json)).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString()).body();
    }

    /** The backend user id a game directory signed in as. */
    static String userId(Path dir) throws IOException {
        return com.google.gson.JsonParser.parseString(Files.readString(dir.resolve("config/tunnelyrefab.json")))
                .getAsJsonObject().get("supabaseUserId").getAsString();
    }

    /** Stops or resumes the process, as a hung server would: connections wait, nothing answers. */
    void pause(boolean paused) throws Exception {
        new ProcessBuilder("kill", paused ? "-STOP" : "-CONT", String.valueOf(process.pid())).start().waitFor();
    }

    void send(String lines) throws IOException {
        input.write(lines.endsWith("\n") ? lines : lines + "\n");
        input.flush();
    }

    /** Waits until the output holds text, and returns the output so far. */
    String waitFor(String text) throws InterruptedException {
        return waitFor(text, 30);
    }

    String waitFor(String text, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!output.toString().contains(text)) {
            if (System.currentTimeMillis() > end || !process.isAlive() && !output.toString().contains(text)) {
                throw new AssertionError("no \"" + text + "\" in:\n" + output);
            }
            Thread.sleep(50);
        }
        return output.toString();
    }

    String output() {
        return output.toString();
    }

    String finish() throws Exception {
        input.close();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            throw new AssertionError("did not end:\n" + output);
        }
        reader.join(5000);
        return output.toString();
    }

    @Override
    public void close() {
        process.destroy();
    }
}
