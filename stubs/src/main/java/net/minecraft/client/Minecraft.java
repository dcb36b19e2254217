// Stand-in for the game client (Minecraft): no real game, only what the mod's jobs need. A frame
// loop with stand-in render work (-Dstandin.cpuMs busy CPU, -Dstandin.gpuMs sleep, both scaled by
// (renderDistance/12)^2), HUD and screen drawn into a frame image, a vsync surface wait and the FPS
// limiter; 20 client ticks a second that fire END_CLIENT_TICK, move the player while the forward
// key is down and drain the execute() queue. The frame points carry the names the mixins target.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.Mixins;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Minecraft {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static final long TICK_NANOS = 50_000_000L;
    private static volatile Minecraft instance;

    public volatile LocalPlayer player;
    public volatile ClientLevel level;
    public final Options options;
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final GameRenderer gameRenderer;
    final FramerateLimitTracker framerateLimitTracker = new FramerateLimitTracker();

    private final Window window = new Window(854, 480, 2);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final long cpuNanos = (long) (Double.parseDouble(System.getProperty("standin.cpuMs", "2")) * 1e6);
    private final long gpuNanos = (long) (Double.parseDouble(System.getProperty("standin.gpuMs", "3")) * 1e6);
    /** One entity model, compiled every frame as the stand-in's entity rendering. */
    private final ModelPart.Cube entityCube = new ModelPart.Cube(-4, -8, -4, 8, 8, 8);
    private final PoseStack poseStack = new PoseStack();
    private volatile ClientPacketListener connection;
    private volatile boolean running = true;
    private volatile boolean loadFinished;
    private volatile int fps;
    private volatile double gpuUtilization;
    private long nextTick = System.nanoTime();
    private long fpsSecondStart = System.nanoTime();
    private int framesThisSecond;
    private long verticesThisFrame;

    public Minecraft(Path gameDir) {
        instance = this;
        options = new Options(gameDir);
        gameRenderer = new GameRenderer(window.getWidth(), window.getHeight());
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public boolean isGameLoadFinished() {
        return loadFinished;
    }

    public int getFps() {
        return fps;
    }

    public double getGpuUtilization() {
        return gpuUtilization;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Ends the frame loop; {@link #run()} then fires CLIENT_STOPPING. */
    public void stop() {
        running = false;
    }

    public void setScreenAndShow(Screen screen) {
        gui.setScreen(screen);
    }

    public void pauseGame(boolean pauseOnly) {
        // pauseOnly is ignored here; the game passes it on to the PauseScreen to hide the menu
        // buttons.
        if (gui.screen() == null) {
            gui.setScreen(new PauseScreen());
        }
    }

    /** No resources or shaders are rendered here: logs what a reload would pick up. */
    public void reloadResourcePacks() {
        // Nothing is returned here, where the game's version returns a future that completes when
        // the reload ends.
        Path iris = FabricLoader.getInstance().getConfigDir().resolve("iris.properties");
        Properties props = read(iris);
        LOGGER.info("Reloading resource packs: iris.properties enableShaders={} shaderPack={}",
                props.getProperty("enableShaders", "(unset)"), props.getProperty("shaderPack", "(none)"));
        String pack = props.getProperty("shaderPack");
        if (pack != null && !pack.isBlank()) {
            Path options = FabricLoader.getInstance().getGameDir().resolve("shaderpacks").resolve(pack + ".txt");
            LOGGER.info("Reloading resource packs: shader options of {}: {}", pack, new java.util.TreeMap<>(read(options)));
        }
    }

    private static Properties read(Path file) {
        Properties props = new Properties();
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                LOGGER.warn("{} unreadable: {}", file, e.toString());
            }
        }
        return props;
    }

    /** Host: marks console or key input, which keeps the AFK throttle away. */
    public void markInput() {
        framerateLimitTracker.onInputReceived();
    }

    /** Host: joins the stand-in world with the given connection. */
    public void joinWorld(ClientPacketListener connection) {
        this.connection = connection;
        level = new ClientLevel();
        player = new LocalPlayer(0, 64, 0);
        LOGGER.info("Joined the stand-in world");
    }

    /** Host: runs frames until {@link #stop()}, then saves the options and fires CLIENT_STOPPING. */
    public void run() {
        loadFinished = true;
        while (running) {
            runTick(true);
        }
        options.save();
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
        LOGGER.info("Stopping!");
    }

    /** One frame. */
    public void runTick(boolean advanceGameTime) {
        Mixins.fire(this, "runTick", "HEAD", advanceGameTime);
        long frameStart = System.nanoTime();
        for (int i = 0; i < 10 && frameStart - nextTick >= 0; i++) {
            tick();
            nextTick += TICK_NANOS;
        }
        if (frameStart - nextTick >= 0) {
            nextTick = frameStart + TICK_NANOS;
        }
        long renderStart = System.nanoTime();
        renderWorld();
        long gpuSleep = System.nanoTime() - renderStart;
        drawFrame();
        window.updateDisplay();
        // Only the AFK throttle exists here; the game's tracker also lowers the rate in menus
        // outside a world and while the window is minimized.
        int limit = framerateLimitTracker.getThrottleReason() == FramerateLimitTracker.ThrottleReason.NONE
                ? options.framerateLimit().get() : FramerateLimitTracker.THROTTLED_FPS;
        if (limit < 260) {
            RenderSystem.limitDisplayFPS(limit);
        }
        Mixins.fire(this, "runTick", "TAIL", advanceGameTime);
        long now = System.nanoTime();
        // Taken from the wall time of renderWorld, busy CPU wait included, while the game measures
        // GPU time with timer queries.
        gpuUtilization = 100.0 * gpuSleep / Math.max(1, now - frameStart);
        framesThisSecond++;
        if (now - fpsSecondStart >= 1_000_000_000L) {
            fps = framesThisSecond;
            framesThisSecond = 0;
            fpsSecondStart = now;
        }
    }

    /** One client tick. */
    public void tick() {
        LocalPlayer p = player;
        // Forward moves the player 0.2 blocks along +Z per tick, ignoring facing and physics,
        // unlike the game's movement.
        if (p != null && options.keyUp.isDown()) {
            p.setPos(p.getX(), p.getY(), p.getZ() + 0.2);
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        // Queued tasks run here only inside client ticks, after END_CLIENT_TICK, while the game
        // drains its queue once per frame in runTick.
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    /** Stand-in render work: the entity model, busy CPU and a sleep that plays the GPU's part. */
    private void renderWorld() {
        double scale = Math.pow(options.renderDistance().get() / 12.0, 2);
        verticesThisFrame = 0;
        VertexConsumer counter = (x, y, z, color, u, v, overlay, light, nx, ny, nz) -> verticesThisFrame++;
        entityCube.compile(poseStack.last(), counter, 0xF000F0, 0, 0xFFFFFFFF);
        long busyUntil = System.nanoTime() + (long) (cpuNanos * scale);
        while (System.nanoTime() - busyUntil < 0) {
            Thread.onSpinWait();
        }
        LockSupport.parkNanos((long) (gpuNanos * scale));
    }

    private void drawFrame() {
        Graphics2D g = gameRenderer.mainRenderTarget().image().createGraphics();
        try {
            g.setColor(new Color(0x78A7FF));
            g.fillRect(0, 0, window.getWidth(), window.getHeight());
            g.setColor(new Color(0x5D9B3A));
            g.fillRect(0, window.getHeight() * 2 / 3, window.getWidth(), window.getHeight() / 3);
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(g, window.getGuiScale(), font);
            if (level != null) {
                for (HudElement element : HudElementRegistry.elements()) {
                    element.extractRenderState(graphics, DeltaTracker.ONE);
                }
            }
            Screen screen = gui.screen();
            if (screen != null) {
                graphics.fill(0, 0, window.getGuiScaledWidth(), window.getGuiScaledHeight(), 0xA0101010);
                screen.extractRenderState(graphics, 0, 0, 1.0f);
            }
        } finally {
            g.dispose();
        }
    }
}
