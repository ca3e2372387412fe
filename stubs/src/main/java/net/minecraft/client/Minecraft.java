// Stand-in for the game's client class (net.minecraft.client.Minecraft): only what this project calls.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;

/**
 * The one client, created on first use; the thread that creates it is the game thread. The player
 * and level are null until a world is joined.
 */
public final class Minecraft {
    private static Minecraft instance;

    @Nullable
    public LocalPlayer player;
    @Nullable
    public ClientLevel level;
    @Nullable
    public Screen screen;
    @Nullable
    public MultiPlayerGameMode gameMode;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    private final Thread gameThread = Thread.currentThread();
    private final Window window = new Window(0L, 1280, 720);
    private final RenderTarget mainRenderTarget = new RenderTarget("Main", window.getWidth(), window.getHeight());
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final ModelManager modelManager = new ModelManager();
    private final ToastManager toastManager = new ToastManager();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    @Nullable
    private ClientPacketListener connection;

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Queues {@code task} for the game thread; it runs at the next {@link #runAllTasks}, even when queued from that thread. */
    public void schedule(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks, once per game loop pass. */
    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    /** One game tick: the queued tasks, then the screen and the player. */
    public void tick() {
        runAllTasks();
        if (screen != null) {
            screen.tick();
        }
        if (player != null) {
            player.tick();
        }
    }

    /** Enters {@code level} as {@code player}, over {@code connection}. */
    public void joinWorld(ClientPacketListener connection, ClientLevel level, LocalPlayer player) {
        this.connection = connection;
        this.level = level;
        this.player = player;
        this.gameMode = new MultiPlayerGameMode();
        level.players().add(player);
    }

    /** Leaves the world: no connection, level or player. */
    public void disconnect() {
        connection = null;
        level = null;
        player = null;
        gameMode = null;
    }

    /** Shows {@code screen} (null for none): the old one is told it was removed, the new one is built at the GUI size. */
    public void setScreen(@Nullable Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public Window getWindow() {
        return window;
    }

    /** The frame's colour target, the size of the window. */
    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public ToastManager getToastManager() {
        return toastManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    /** The server connection; null when not connected. */
    @Nullable
    public ClientPacketListener getConnection() {
        return connection;
    }
}
