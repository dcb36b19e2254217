package de.garvitia.loadshift.client.control;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.garvitia.loadshift.analyze.Analyzer;
import de.garvitia.loadshift.analyze.Recommendations;
import de.garvitia.loadshift.client.analyze.FrameHook;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.input.KeyEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Minimal, dependency-free control bridge for a running LoadShift client. It exposes a
 * localhost-only HTTP API (built on the JDK's {@code com.sun.net.httpserver}) that lets an
 * agent observe the game and act through the <em>same input models a person uses</em> —
 * keybindings, open {@code Screen}s, and chat.
 *
 * <h2>Security</h2>
 * Binds to {@link InetAddress#getLoopbackAddress() 127.0.0.1} only — never reachable off-host.
 * The port is overridable via {@code loadshift.control.port} (default 8765). The endpoints that
 * act on the game ({@code /keys}, {@code /screen}, {@code /chat}, {@code /command},
 * {@code /quit}) need the header {@code X-LoadShift-Token} with the random token that each start
 * writes to {@code config/loadshift-control.token} (readable by the owner only); without it they
 * answer 403.
 *
 * <h2>Threading</h2>
 * HTTP requests are handled on a simple executor; every mutation that touches the game is
 * marshalled onto the render thread via {@link Minecraft#execute(Runnable)}. A
 * {@link CompletableFuture} gates each request so screen/state changes are observed in the
 * HTTP response.
 *
 * <h2>Endpoints</h2>
 * All POST endpoints take/return JSON unless noted.
 * <ul>
 *   <li>{@code POST /keys} — {@code {"key":"w","action":"down|up|tap|click","mode":"keybind",
 *       "holdMs":150}}. {@code mode} is {@code "keybind"} (toggles a vanilla
 *       {@link KeyMapping}; the default) or {@code "screen"} (dispatches a
 *       {@link KeyEvent} into the open {@code Screen}).
 *       Key names are Mojang {@code InputConstants} names, optionally without the
 *       {@code key.keyboard.} prefix (e.g. {@code "w"}, {@code "space"}, {@code "key.mouse.left"}).</li>
 *   <li>{@code POST /screen} — {@code {"action":"close|pause"}}. Opens the pause screen
 *       or closes any screen.</li>
 *   <li>{@code POST /chat} (also {@code /command}) — {@code {"text":"/summon pig 0 64 0"}} or
 *       {@code {"command":"…"}}; leading {@code /} sends a command, otherwise a chat message.
 *       Requires an active world connection.</li>
 *   <li>{@code GET /status} — JSON of high-level game state (screen, position, fps, inWorld).</li>
 *   <li>{@code GET /screenshot} — returns a {@code image/png} of the main render target,
 *       captured via {@link Screenshot#takeScreenshot}.</li>
 *   <li>{@code GET /ping} — liveness probe.</li>
 *   <li>{@code /quit} — stops the client.</li>
 * </ul>
 */
public final class ControlServer {

  private static final Logger LOGGER = LoggerFactory.getLogger(ControlServer.class);
  private static final Gson GSON = new Gson();

  /** Max time a request may wait for the render thread before failing with 500. */
  private static final long CLIENT_TIMEOUT_MS = 10_000L;
  /** Max time to wait for an async screenshot callback. */
  private static final long SCREENSHOT_TIMEOUT_MS = 20_000L;

  private static final String TOKEN_HEADER = "X-LoadShift-Token";
  private static final String TOKEN_FILE = "loadshift-control.token";

  private static volatile boolean started;
  private static volatile byte[] token;
  private static HttpServer httpServer;
  private static ScheduledExecutorService releaseScheduler;

  private ControlServer() {
  }

  /** Starts the control server once (idempotent). Safe to call from any thread. */
  public static synchronized void start() {
    if (started) return;
    int port = Integer.getInteger("loadshift.control.port", 8765);
    try {
      ExecutorService httpPool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "pm-control-http");
        t.setDaemon(true);
        return t;
      });
      releaseScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "pm-control-keyrelease");
        t.setDaemon(true);
        return t;
      });

      token = writeToken(FabricLoader.getInstance().getConfigDir().resolve(TOKEN_FILE));
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      httpServer = server;
      server.setExecutor(httpPool);

      server.createContext("/ping", ex -> sendText(ex, 200, "ok"));
      server.createContext("/status", ex -> handle(ex, () -> sendText(ex, 200, statusJson().toString())));
      server.createContext("/keys", ex -> handleWithToken(ex, () -> sendText(ex, 200, handleKeys(readBody(ex)).toString())));
      server.createContext("/screen", ex -> handleWithToken(ex, () -> sendText(ex, 200, handleScreen(readBody(ex)).toString())));
      server.createContext("/chat", ex -> handleWithToken(ex, () -> sendText(ex, 200, handleChat(readBody(ex)).toString())));
      server.createContext("/command", ex -> handleWithToken(ex, () -> sendText(ex, 200, handleChat(readBody(ex)).toString())));
      server.createContext("/screenshot", ex -> handle(ex, () -> {
        byte[] png = takeScreenshotBytes();
        sendPng(ex, png);
      }));
      server.createContext("/quit", ex -> handleWithToken(ex, () -> {
        // Schedules a clean client stop on the render thread, then responds.
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) mc.execute(mc::stop);
        sendText(ex, 200, "quitting");
      }));

      server.start();
      started = true;
      LOGGER.info("Control server listening on http://127.0.0.1:{}", port);
      Runtime.getRuntime().addShutdownHook(new Thread(ControlServer::stop, "pm-control-shutdown"));
    } catch (Exception e) {
      LOGGER.warn("Control server could not be started on port {}: {}", port, e.toString());
    }
  }

  /** Stops the control server (idempotent). */
  public static synchronized void stop() {
    HttpServer server = httpServer;
    if (server != null) {
      httpServer = null;
      server.stop(0);
      LOGGER.info("Control server stopped");
    }
    if (releaseScheduler != null) {
      releaseScheduler.shutdownNow();
      releaseScheduler = null;
    }
    started = false;
  }

  // ---- HTTP plumbing ----

  /** Functional interface for handlers that may throw. */
  private interface Handler {
    void run() throws Exception;
  }

  private static void handle(HttpExchange ex, Handler h) {
    try {
      h.run();
    } catch (Exception e) {
      try {
        sendText(ex, 500, String.valueOf(e));
      } catch (IOException ignored) {
        // connection already gone
      }
    } finally {
      ex.close();
    }
  }

  /** As {@link #handle}, for a request that carries this start's token; others get 403. */
  private static void handleWithToken(HttpExchange ex, Handler h) {
    String given = ex.getRequestHeaders().getFirst(TOKEN_HEADER);
    if (given == null || !MessageDigest.isEqual(token, given.getBytes(StandardCharsets.UTF_8))) {
      handle(ex, () -> sendText(ex, 403, "missing or wrong " + TOKEN_HEADER + " header"));
      return;
    }
    handle(ex, h);
  }

  /** A new random token, written to the file (owner-only where the file system allows it). */
  private static byte[] writeToken(Path file) throws IOException {
    byte[] random = new byte[24];
    new SecureRandom().nextBytes(random);
    String hex = HexFormat.of().formatHex(random);
    Files.createDirectories(file.getParent());
    Files.deleteIfExists(file);
    try {
      Files.createFile(file, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
    } catch (UnsupportedOperationException e) {
      Files.createFile(file);
    }
    Files.writeString(file, hex, StandardCharsets.UTF_8);
    return hex.getBytes(StandardCharsets.UTF_8);
  }

  private static String readBody(HttpExchange ex) throws IOException {
    return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  private static void sendText(HttpExchange ex, int code, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) {
      try (OutputStream os = ex.getResponseBody()) {
        os.write(bytes);
      }
    }
  }

  private static void sendPng(HttpExchange ex, byte[] png) throws IOException {
    ex.getResponseHeaders().set("Content-Type", "image/png");
    ex.sendResponseHeaders(200, png.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(png);
    }
  }

  // ---- Render-thread marshalling ----

  private static <T> T onClient(Function<Minecraft, T> fn, long timeoutMs) throws Exception {
    Minecraft mc = Minecraft.getInstance();
    if (mc == null) {
      throw new IllegalStateException("Minecraft instance not ready yet");
    }
    CompletableFuture<T> future = new CompletableFuture<>();
    mc.execute(() -> {
      try {
        future.complete(fn.apply(Minecraft.getInstance()));
      } catch (Throwable t) {
        future.completeExceptionally(t);
      }
    });
    return future.get(timeoutMs, TimeUnit.MILLISECONDS);
  }

  // ---- Endpoint implementations ----

  private static JsonObject statusJson() throws Exception {
    return onClient(mc -> {
      JsonObject o = new JsonObject();
      o.addProperty("gameLoadFinished", mc.isGameLoadFinished());
      o.addProperty("screen", mc.gui.screen() == null ? null : mc.gui.screen().getClass().getSimpleName());
      o.addProperty("inWorld", mc.level != null);
      o.addProperty("hasPlayer", mc.player != null);
      // Vanilla fps and GPU utilization, plus the analyzer's frame-time snapshot and diagnosis.
      o.addProperty("fps", mc.getFps());
      o.addProperty("gpuUtilization", mc.getGpuUtilization());
      Analyzer.Snapshot snap = FrameHook.ANALYZER.snapshot();
      o.addProperty("analyzerFps", snap.fps());
      o.addProperty("frameP50Ms", snap.p50FrameMs());
      o.addProperty("frameP95Ms", snap.p95FrameMs());
      o.addProperty("frameP99Ms", snap.p99FrameMs());
      o.addProperty("gpuShare", snap.gpuShare());
      o.addProperty("cpuShare", snap.cpuShare());
      o.addProperty("gcShare", snap.gcShare());
      o.addProperty("surfaceWaitShare", snap.surfaceWaitShare());
      o.addProperty("processCpuPct", snap.processCpuPct());
      o.addProperty("samples", snap.samples());
      o.addProperty("diagnosis", snap.diagnosis().name());
      o.addProperty("diagnosisDetail", snap.detail());
      JsonArray rec = new JsonArray();
      for (String r : Recommendations.all(snap.diagnosis())) rec.add(r);
      o.add("recommendations", rec);
      if (mc.player != null) {
        JsonObject p = new JsonObject();
        p.addProperty("x", mc.player.getX());
        p.addProperty("y", mc.player.getY());
        p.addProperty("z", mc.player.getZ());
        p.addProperty("yaw", mc.player.getYRot());
        p.addProperty("pitch", mc.player.getXRot());
        p.addProperty("health", mc.player.getHealth());
        o.add("player", p);
      }
      return o;
    }, CLIENT_TIMEOUT_MS);
  }

  private static JsonObject handleKeys(String body) throws Exception {
    JsonObject in = JsonParser.parseString(body).getAsJsonObject();
    String keyName = in.has("key") ? in.get("key").getAsString() : null;
    String action = in.has("action") ? in.get("action").getAsString() : "tap";
    String mode = in.has("mode") ? in.get("mode").getAsString() : "keybind";
    long holdMs = in.has("holdMs") ? in.get("holdMs").getAsLong() : 150L;
    if (keyName == null) throw new IllegalArgumentException("missing 'key'");

    if ("screen".equals(mode)) {
      int scancode = resolveScancode(keyName);
      return onClient(mc -> {
        if (mc.gui.screen() == null) throw new IllegalStateException("no screen open");
        boolean handled;
        if ("up".equals(action)) {
          handled = mc.gui.screen().keyReleased(new KeyEvent(scancode, 0, 0));
        } else {
          // Any other action dispatches a press.
          handled = mc.gui.screen().keyPressed(new KeyEvent(scancode, 0, 0));
        }
        JsonObject o = new JsonObject();
        o.addProperty("handled", handled);
        return o;
      }, CLIENT_TIMEOUT_MS);
    }

    // keybind mode
    InputConstants.Key key = resolveKey(keyName);
    switch (action) {
      case "down" -> onClient(mc -> {
        KeyMapping.set(key, true);
        return true;
      }, CLIENT_TIMEOUT_MS);
      case "up" -> onClient(mc -> {
        KeyMapping.set(key, false);
        return true;
      }, CLIENT_TIMEOUT_MS);
      case "tap" -> {
        onClient(mc -> {
          KeyMapping.set(key, true);
          return true;
        }, CLIENT_TIMEOUT_MS);
        releaseScheduler.schedule(() -> {
          Minecraft mc = Minecraft.getInstance();
          if (mc != null) mc.execute(() -> KeyMapping.set(key, false));
        }, holdMs, TimeUnit.MILLISECONDS);
      }
      case "click" -> onClient(mc -> {
        KeyMapping.click(key);
        return true;
      }, CLIENT_TIMEOUT_MS);
      default -> throw new IllegalArgumentException("unknown action: " + action);
    }
    JsonObject o = new JsonObject();
    o.addProperty("ok", true);
    o.addProperty("key", keyName);
    o.addProperty("action", action);
    return o;
  }

  /**
   * Mojang InputConstants form: {@code w} → {@code key.keyboard.w}; names starting with
   * {@code key.} and plain numbers pass through unchanged.
   */
  private static InputConstants.Key resolveKey(String name) {
    return InputConstants.getKey(resolveInputName(name));
  }

  private static int resolveScancode(String name) {
    return resolveKey(name).getValue();
  }

  private static String resolveInputName(String name) {
    String n = name.toLowerCase(Locale.ROOT).trim();
    if (n.matches("\\d+")) {
      return n;
    }
    if (n.startsWith("key.")) {
      return n;
    }
    return "key.keyboard." + n;
  }

  private static JsonObject handleScreen(String body) throws Exception {
    JsonObject in = JsonParser.parseString(body).getAsJsonObject();
    String action = in.has("action") ? in.get("action").getAsString() : "close";
    return onClient(mc -> {
      switch (action) {
        case "close" -> mc.setScreenAndShow(null); // closing any screen returns to gameplay
        case "pause" -> mc.pauseGame(false);       // opens the pause menu
        default -> throw new IllegalArgumentException("unknown screen action: " + action);
      }
      JsonObject o = new JsonObject();
      o.addProperty("ok", true);
      return o;
    }, CLIENT_TIMEOUT_MS);
  }

  private static JsonObject handleChat(String body) throws Exception {
    JsonObject in = JsonParser.parseString(body).getAsJsonObject();
    String text = in.has("text") ? in.get("text").getAsString()
        : (in.has("command") ? in.get("command").getAsString() : null);
    if (text == null) throw new IllegalArgumentException("missing 'text' or 'command'");
    return onClient(mc -> {
      if (mc.getConnection() == null) throw new IllegalStateException("not connected to a world");
      if (text.startsWith("/")) {
        mc.getConnection().sendCommand(text.substring(1));
      } else {
        mc.getConnection().sendChat(text);
      }
      JsonObject o = new JsonObject();
      o.addProperty("ok", true);
      return o;
    }, CLIENT_TIMEOUT_MS);
  }

  /** Captures the main render target and returns PNG bytes (blocks up to {@link #SCREENSHOT_TIMEOUT_MS}). */
  private static byte[] takeScreenshotBytes() throws Exception {
    Future<byte[]> future = onClient(mc -> {
      CompletableFuture<byte[]> result = new CompletableFuture<>();
      RenderTarget target = mc.gameRenderer.mainRenderTarget();
      Screenshot.takeScreenshot(target, 1, image -> {
        try (NativeImage img = image) {
          Path tmp = Files.createTempFile("pm-shot", ".png");
          img.writeToFile(tmp.toFile());
          byte[] bytes = Files.readAllBytes(tmp);
          Files.deleteIfExists(tmp);
          result.complete(bytes);
        } catch (Throwable t) {
          result.completeExceptionally(t);
        }
      });
      return result;
    }, CLIENT_TIMEOUT_MS);
    return future.get(SCREENSHOT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
  }
}
