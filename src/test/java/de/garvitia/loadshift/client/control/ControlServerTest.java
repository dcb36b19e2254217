/*
 * Starts a test game with the control server switched on and drives it over loopback HTTP, as a
 * client using the token the game writes into its config folder. The game runs on its own thread;
 * a future hands its instance back so the test can check player position and chat messages
 * directly. Requests go through get and post, which add the token header, except two built by
 * hand, one to show a missing token is refused and one for the screenshot. The test ends with
 * /quit and expects the game thread to exit.
 */
package de.garvitia.loadshift.client.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.garvitia.loadshift.TestGame;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The control server of a running game, over HTTP on loopback. */
class ControlServerTest {
    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * Set by the test before any request; get and post send to this port with this token.
     */
    private int port;
    private String token;

    @Test
    void drivesTheRunningGame(@TempDir Path dir) throws Exception {
        // Port 0 lets the OS pick a free port; the socket closes at the end of the try so the game
        // can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Set before TestGame.start so the game it starts sees them.
        System.setProperty("loadshift.control", "true");
        System.setProperty("loadshift.control.port", String.valueOf(port));
        CompletableFuture<Minecraft> started = new CompletableFuture<>();
        // mc.run() blocks until the game quits, so it runs here; the future carries back the
        // instance once start returns, or the start failure.
        Thread client = new Thread(() -> {
            try {
                Minecraft mc = TestGame.start(dir);
                started.complete(mc);
                mc.run();
            } catch (Exception e) {
                started.completeExceptionally(e);
            }
        });
        client.start();
        // Waits at most 20 seconds; a failed start surfaces here as an ExecutionException.
        Minecraft mc = started.get(20, TimeUnit.SECONDS);
        token = Files.readString(dir.resolve("config/loadshift-control.token"));

        assertEquals("ok", get("/ping").body());
        // The 1.5 s pause lets the game gather frames: status must then show at least 60 samples,
        // a positive p99 and a diagnosis other than SAMPLING.
        Thread.sleep(1500);
        JsonObject status = JsonParser.parseString(get("/status").body()).getAsJsonObject();
        assertTrue(status.get("inWorld").getAsBoolean() && status.get("samples").getAsInt() >= 60, status.toString());
        assertTrue(status.get("frameP99Ms").getAsDouble() > 0 && !"SAMPLING".equals(status.get("diagnosis").getAsString()));

        // An unknown key name gives 500 with the message from InputConstants.getKey; a body
        // without a key also gives 500.
        HttpResponse<String> bad = post("/keys", "{\"key\":\"nosuch\"}");
        assertEquals(500, bad.statusCode());
        assertTrue(bad.body().contains("Unknown key name: key.keyboard.nosuch"), bad.body());
        assertEquals(500, post("/keys", "{\"action\":\"tap\"}").statusCode());

        // The key stays held, so after 300 ms the player must have moved past z 0.5.
        post("/keys", "{\"key\":\"w\",\"action\":\"down\"}");
        Thread.sleep(300);
        assertTrue(mc.player.getZ() > 0.5);
        post("/screen", "{\"action\":\"pause\"}");
        assertEquals("PauseScreen", JsonParser.parseString(get("/status").body()).getAsJsonObject().get("screen").getAsString());
        assertEquals("{\"handled\":true}", post("/keys", "{\"key\":\"tab\",\"mode\":\"screen\"}").body());
        post("/screen", "{\"action\":\"close\"}");
        // Built without the X-LoadShift-Token header, so the server answers 403 and the chat
        // command must not run.
        HttpResponse<String> noToken = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/chat"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"text\":\"/loadshift off\"}")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(403, noToken.statusCode());
        Thread.sleep(200);
        assertTrue(!mc.gui.messages.contains("LoadShift disabled"));
        post("/chat", "{\"text\":\"/loadshift off\"}");
        Thread.sleep(200);
        assertTrue(mc.gui.messages.contains("LoadShift disabled"));

        byte[] png = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/screenshot")).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
        // A PNG file starts with one signature byte followed by the letters PNG.
        assertEquals("PNG", new String(png, 1, 3));

        assertEquals("quitting", get("/quit").body());
        // Waits up to 10 s for the game loop to return after /quit.
        client.join(10_000);
        assertTrue(!client.isAlive());
    }

    private HttpResponse<String> get(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("X-LoadShift-Token", token).build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> post(String path, String body) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("X-LoadShift-Token", token).POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
