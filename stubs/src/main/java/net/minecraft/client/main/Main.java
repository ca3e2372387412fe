// Stand-in for the game's main class (net.minecraft.client.main.Main): the host runner. It starts the stand-in game
// the way the mod loader does (a class loader of its own, every mod's mixins applied by Mixin), calls the mods'
// client entrypoints, fires the client events, and runs a command script against the game instead of a window.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.terraformersmc.modmenu.gui.ModsScreen;
import com.terraformersmc.modmenu.gui.widget.ModListWidget;
import com.terraformersmc.modmenu.gui.widget.entries.ModListEntry;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.impl.launch.HostClassLoader;
import net.fabricmc.loader.impl.launch.HostLauncher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

import stubs.site.SiteApiServer;

/**
 * {@code Main [script]}: runs the script file (standard input when none is named), one command a
 * line ({@code #} starts a comment), then stops the game. Coordinates are GUI units.
 * <ul>
 * <li>{@code tick N}, {@code frame N}: N game ticks (default 1), N frames</li>
 * <li>{@code mods}: opens the mod list; {@code config ID}: that mod's entry there opens its config</li>
 * <li>{@code click X Y [BUTTON]} (the same click again within 250 ms is a double click),
 *     {@code release X Y [BUTTON]}, {@code drag X Y DX DY} (the left button moves from X Y by DX DY),
 *     {@code scroll X Y AMOUNT}</li>
 * <li>{@code key NAME}: press and release a key by its name without {@code key.keyboard.}, with
 *     {@code ctrl+}, {@code shift+}, {@code alt+} in front for modifiers; {@code type TEXT}</li>
 * <li>{@code drop PATH...}: files dropped on the window</li>
 * <li>{@code join}, {@code leave}: a world on a server; {@code payload CHANNEL JSON}: a message the
 *     server sends on a channel, the JSON text as one string; {@code command TEXT}: the player runs
 *     a client command there (no slash)</li>
 * <li>in the world: {@code player NAME X Y Z}: another player enters at a point (the local player,
 *     {@code Player}, stands at 0 0 0); {@code hold NAME ITEM [offhand]}: a player holds an item in
 *     the main hand or the off hand; {@code use NAME [offhand]}: starts using the item in that hand;
 *     {@code attack NAME}: the local player attacks a player; {@code event NAME ID}: the server sends
 *     an entity event (such as 30, shield disabled) for a player; {@code sound ID X Y Z}: a sound
 *     plays at a point</li>
 * <li>{@code screen}: prints the open screen and its widgets (class, x, y, size, message)</li>
 * <li>{@code sleep MS}; {@code stop}: ends the script here</li>
 * </ul>
 */
public final class Main {
    private static final long DOUBLE_CLICK_NANOS = 250_000_000L;

    private final Minecraft minecraft;
    private double mouseX;
    private double mouseY;
    private long lastClickNanos;
    private String lastClick = "";
    /** The client commands, built on joining a world. */
    private CommandDispatcher<FabricClientCommandSource> commands;

    private Main(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static void main(String[] args) throws Throwable {
        if (!(Main.class.getClassLoader() instanceof HostClassLoader)) {
            // The loader's part: this method runs again inside the game class loader
            try {
                HostLauncher.launch(Main.class.getName(), args);
            } catch (Throwable e) {
                e.printStackTrace();
                System.exit(1);
            }
            System.exit(0);
        }
        try (BufferedReader script = args.length > 0 && !args[0].isBlank()
                ? Files.newBufferedReader(Path.of(args[0]))
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            new Main(Minecraft.getInstance()).run(script);
        }
    }

    private void run(BufferedReader script) throws IOException, InterruptedException {
        // The mod-hosting site's API, when the run names data for it (see stubs.site.SiteApiServer).
        SiteApiServer.startIfAsked();
        for (EntrypointContainer<ClientModInitializer> entrypoint
                : FabricLoader.getInstance().getEntrypointContainers("client", ClientModInitializer.class)) {
            entrypoint.getEntrypoint().onInitializeClient();
        }
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(minecraft);
        int number = 0;
        for (String line; (line = script.readLine()) != null; ) {
            number++;
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("stop")) break;
            System.out.println("> " + line);
            try {
                String[] parts = line.split("\\s+", 2);
                command(parts[0], parts.length > 1 ? parts[1] : "");
            } catch (RuntimeException e) {
                throw new IllegalStateException("Script line " + number + ": " + line, e);
            }
        }
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(minecraft);
    }

    private void command(String name, String rest) throws InterruptedException {
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        long window = minecraft.getWindow().handle();
        switch (name) {
            case "tick" -> {
                for (int i = count(args); i > 0; i--) {
                    minecraft.tick();
                    ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
                }
            }
            case "frame" -> {
                for (int i = count(args); i > 0; i--) {
                    minecraft.gameRenderer.render(minecraft.getDeltaTracker(), true);
                }
            }
            case "mods" -> minecraft.setScreen(new ModsScreen(minecraft.screen));
            case "config" -> modListEntry(rest).openConfig();
            case "click" -> {
                int button = args.length > 2 ? Integer.parseInt(args[2]) : 0;
                moveMouse(number(args, 0), number(args, 1));
                long now = System.nanoTime();
                String click = mouseX + " " + mouseY + " " + button;
                boolean doubleClick = click.equals(lastClick) && now - lastClickNanos < DOUBLE_CLICK_NANOS;
                lastClick = click;
                lastClickNanos = now;
                minecraft.mouseHandler.onButton(button, true);
                screen().mouseClicked(new MouseButtonEvent(mouseX, mouseY, button), doubleClick);
            }
            case "release" -> {
                moveMouse(number(args, 0), number(args, 1));
                int button = args.length > 2 ? Integer.parseInt(args[2]) : 0;
                minecraft.mouseHandler.onButton(button, false);
                screen().mouseReleased(new MouseButtonEvent(mouseX, mouseY, button));
            }
            case "drag" -> {
                double dx = number(args, 2);
                double dy = number(args, 3);
                moveMouse(number(args, 0) + dx, number(args, 1) + dy);
                screen().mouseDragged(new MouseButtonEvent(mouseX, mouseY, 0), dx, dy);
            }
            case "scroll" -> {
                moveMouse(number(args, 0), number(args, 1));
                screen().mouseScrolled(mouseX, mouseY, 0, number(args, 2));
            }
            case "key" -> {
                KeyEvent event = keyEvent(rest);
                minecraft.keyboardHandler.keyPress(window, GLFW.GLFW_PRESS, event);
                minecraft.keyboardHandler.keyPress(window, GLFW.GLFW_RELEASE, event);
            }
            case "type" -> rest.codePoints().forEach(c -> minecraft.keyboardHandler.charTyped(window, new CharacterEvent(c, 0)));
            case "drop" -> {
                List<Path> paths = new ArrayList<>();
                for (String path : args) paths.add(Path.of(path).toAbsolutePath());
                minecraft.mouseHandler.onDrop(window, paths, 0);
            }
            case "join" -> {
                if (minecraft.getConnection() != null) throw new IllegalStateException("Already on a server");
                ClientPacketListener connection = new ClientPacketListener();
                minecraft.joinWorld(connection, new ClientLevel(), new LocalPlayer(uuid("Player")));
                ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, new PacketSender() {
                }, minecraft);
                commands = new CommandDispatcher<>();
                ClientCommandRegistrationCallback.EVENT.invoker().register(commands, new CommandBuildContext() {
                });
            }
            case "leave" -> {
                ClientPacketListener connection = minecraft.getConnection();
                if (connection == null) throw new IllegalStateException("Not on a server");
                ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, minecraft);
                minecraft.disconnect();
                commands = null;
            }
            case "payload" -> {
                String[] payload = rest.split("\\s+", 2);
                if (minecraft.getConnection() == null) throw new IllegalStateException("Not on a server");
                Identifier channel = Identifier.tryParse(payload[0]);
                if (channel == null) throw new IllegalArgumentException("Bad channel " + payload[0]);
                if (!ClientPlayNetworking.receive(channel, new FriendlyByteBuf().writeUtf(payload.length > 1 ? payload[1] : ""))) {
                    throw new IllegalArgumentException("Nothing receives " + payload[0]);
                }
            }
            case "command" -> {
                if (commands == null) throw new IllegalStateException("Not in a world");
                commands.execute(rest, new FabricClientCommandSource() {
                });
            }
            case "player" -> {
                Player player = new Player(uuid(args[0]));
                player.setPos(number(args, 1), number(args, 2), number(args, 3));
                level().players().add(player);
            }
            case "hold" -> {
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.tryParse(args[1]));
                if (item == null) throw new IllegalArgumentException("Unknown item " + args[1]);
                player(args[0]).setItemInHand(hand(args, 2), new ItemStack(item));
            }
            case "use" -> player(args[0]).startUsingItem(hand(args, 1));
            case "attack" -> minecraft.gameMode.attack(minecraft.player, player(args[0]));
            case "event" -> player(args[0]).handleEntityEvent(Byte.parseByte(args[1]));
            case "sound" -> {
                Identifier sound = Identifier.tryParse(args[0]);
                level().playSeededSound(null, number(args, 1), number(args, 2), number(args, 3),
                        () -> new SoundEvent(sound), SoundSource.PLAYERS, 1F, 1F, 0L);
            }
            case "screen" -> printScreen();
            case "sleep" -> Thread.sleep(Long.parseLong(args[0]));
            default -> throw new IllegalArgumentException("Unknown command " + name);
        }
    }

    private static int count(String[] args) {
        return args.length > 0 ? Integer.parseInt(args[0]) : 1;
    }

    private static double number(String[] args, int index) {
        if (index >= args.length) throw new IllegalArgumentException("Missing number " + (index + 1));
        return Double.parseDouble(args[index]);
    }

    /** A player's id, made from its name. */
    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    private ClientLevel level() {
        if (minecraft.level == null) throw new IllegalStateException("Not in a world");
        return minecraft.level;
    }

    private Player player(String name) {
        Player player = level().getPlayerByUUID(uuid(name));
        if (player == null) throw new IllegalArgumentException("No player " + name + " in the world");
        return player;
    }

    private static InteractionHand hand(String[] args, int index) {
        return args.length > index && args[index].equals("offhand") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    private Screen screen() {
        if (minecraft.screen == null) throw new IllegalStateException("No screen is open");
        return minecraft.screen;
    }

    /** The mouse moves to a GUI point; the game keeps it in window pixels. */
    private void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
        int scale = minecraft.getWindow().getGuiScale();
        minecraft.mouseHandler.onMove(minecraft.getWindow().handle(), x * scale, y * scale);
    }

    private ModListEntry modListEntry(String id) {
        if (!(minecraft.screen instanceof ModsScreen screen)) throw new IllegalStateException("The mod list is not open");
        for (GuiEventListener child : screen.children()) {
            if (!(child instanceof ModListWidget list)) continue;
            for (ModListEntry entry : list.children()) {
                if (entry.mod.getId().equals(id)) return entry;
            }
        }
        throw new IllegalArgumentException("No mod " + id + " in the mod list");
    }

    private static KeyEvent keyEvent(String spec) {
        int modifiers = 0;
        String[] parts = spec.toLowerCase().split("\\+");
        for (int i = 0; i < parts.length - 1; i++) {
            modifiers |= switch (parts[i]) {
                case "ctrl" -> GLFW.GLFW_MOD_CONTROL;
                case "shift" -> GLFW.GLFW_MOD_SHIFT;
                case "alt" -> GLFW.GLFW_MOD_ALT;
                default -> throw new IllegalArgumentException("Unknown modifier " + parts[i]);
            };
        }
        InputConstants.Key key = InputConstants.getKey("key.keyboard." + parts[parts.length - 1]);
        if (key.equals(InputConstants.UNKNOWN)) throw new IllegalArgumentException("Unknown key " + spec);
        return new KeyEvent(key.getValue(), 0, modifiers);
    }

    private void printScreen() {
        Screen screen = minecraft.screen;
        System.out.println("screen " + (screen == null ? "none" : screen.getClass().getName()));
        if (screen != null) printWidgets(screen.children(), "  ");
    }

    private static StringBuilder bounds(StringBuilder line, int x, int y, int width, int height) {
        return line.append(' ').append(x).append(',').append(y).append(' ').append(width).append('x').append(height).append(" \"");
    }

    /** Each widget, then the widgets it holds (those with a {@code children()} list), indented. */
    private static void printWidgets(List<?> widgets, String indent) {
        for (Object widget : widgets) {
            StringBuilder line = new StringBuilder(indent).append(widget.getClass().getSimpleName());
            if (widget instanceof AbstractWidget w) {
                bounds(line, w.getX(), w.getY(), w.getWidth(), w.getHeight()).append(w.getMessage().getString()).append('"');
            } else if (widget instanceof ModListEntry entry) {
                bounds(line, entry.getX(), entry.getY(), entry.getWidth(), entry.getHeight()).append(entry.mod.getName()).append('"');
            }
            System.out.println(line);
            try {
                Method children = widget.getClass().getMethod("children");
                if (List.class.isAssignableFrom(children.getReturnType()) && children.trySetAccessible()) {
                    printWidgets((List<?>) children.invoke(widget), indent + "  ");
                }
            } catch (NoSuchMethodException e) {
                // holds no widgets
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
