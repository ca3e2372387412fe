package main.walksy.lib.api.config.value;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import main.walksy.lib.core.WalksyLib;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * A key binding owned by the library: it lives in the library's key-bind config, not in the
 * game's controls list, and is driven by raw key input ({@link #handleLocalKey}).
 *
 * <p>A mapping made before the library starts is held until {@link #attachPending()} registers it
 * with the {@linkplain main.walksy.lib.core.keybinds.KeyBinds key-bind registry}; one made later is
 * registered at once.
 */
public final class WLKeyMapping {

    private static final List<WLKeyMapping> PENDING = new ArrayList<>();
    private static final List<WLKeyMapping> ATTACHED = new ArrayList<>();
    private static boolean attached;

    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private boolean down;
    private int clicks;

    /**
     * @param name     translation key of the binding's name, also its save key
     * @param category translation key of the group it is listed under
     */
    public WLKeyMapping(String name, InputConstants.Key defaultKey, String category) {
        this(name, defaultKey, category, defaultKey);
        if (attached) {
            attach(this);
        } else {
            PENDING.add(this);
        }
    }

    private WLKeyMapping(String name, InputConstants.Key defaultKey, String category, InputConstants.Key key) {
        this.name = name;
        this.category = category;
        this.defaultKey = defaultKey;
        this.key = key;
    }

    /** A detached value bound to {@code key}, as read from a config file; it is never registered. */
    public static WLKeyMapping ofKey(InputConstants.Key key) {
        return new WLKeyMapping("", key, "", key);
    }

    /** Registers every mapping made so far; later mappings register as they are made. */
    public static void attachPending() {
        attached = true;
        for (WLKeyMapping mapping : PENDING) attach(mapping);
        PENDING.clear();
    }

    private static void attach(WLKeyMapping mapping) {
        ATTACHED.add(mapping);
        WalksyLib.getInstance().getKeyBinds().register(mapping);
    }

    /** Feeds one raw key event to every registered mapping bound to {@code key}. */
    public static void handleLocalKey(int key, int action, int scancode) {
        for (WLKeyMapping mapping : ATTACHED) {
            if (mapping.isUnbound() || mapping.key.getValue() != key) continue;
            if (action == GLFW.GLFW_PRESS) {
                mapping.down = true;
                mapping.clicks++;
            } else if (action == GLFW.GLFW_RELEASE) {
                mapping.down = false;
            }
        }
    }

    /** Whether the bound key is held. */
    public boolean isDown() {
        return down;
    }

    /** Takes one press of the bound key, if any are waiting. */
    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    public String name() {
        return name;
    }

    public String category() {
        return category;
    }

    public InputConstants.Key currentKey() {
        return key;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public void rebind(InputConstants.Key key) {
        this.key = key;
        this.down = false;
    }

    /** This mapping's name and category on its default key, detached and never registered. */
    public WLKeyMapping onDefaultKey() {
        return new WLKeyMapping(name, defaultKey, category, defaultKey);
    }

    public Component displayKeyMessage() {
        return key.getDisplayName();
    }

    /** Always false: a library mapping is never one of the game's own bindings. */
    public boolean isVanilla() {
        return false;
    }

    /** Always false: a library mapping never stands for one of the game's own bindings. */
    public boolean wraps(KeyMapping mapping) {
        return false;
    }

    /** Mappings are equal when name, category and current key match. */
    @Override
    public boolean equals(Object o) {
        return o instanceof WLKeyMapping other && other.name.equals(name) && other.category.equals(category)
                && other.key.equals(key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, category, key);
    }
}
