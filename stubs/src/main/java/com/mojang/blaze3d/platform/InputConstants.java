// Stand-in for the game's input key table (com.mojang.blaze3d.platform.InputConstants): keys by GLFW code, with a
// name ("key.keyboard.left.shift") and a display name ("Left Shift") for every GLFW key and mouse button.
package com.mojang.blaze3d.platform;

import static org.lwjgl.glfw.GLFW.*;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class InputConstants {
    private static final Map<String, Key> BY_NAME = new HashMap<>();

    static {
        for (int c = GLFW_KEY_A; c <= GLFW_KEY_Z; c++) keysym(c, String.valueOf((char) (c + 32)), String.valueOf((char) c));
        for (int c = GLFW_KEY_0; c <= GLFW_KEY_9; c++) keysym(c, String.valueOf((char) c), String.valueOf((char) c));
        for (int n = 1; n <= 25; n++) keysym(GLFW_KEY_F1 + n - 1, "f" + n, "F" + n);
        for (int n = 0; n <= 9; n++) keysym(GLFW_KEY_KP_0 + n, "keypad." + n, "Keypad " + n);
        keysym(GLFW_KEY_SPACE, "space", "Space");
        keysym(GLFW_KEY_APOSTROPHE, "apostrophe", "'");
        keysym(GLFW_KEY_COMMA, "comma", ",");
        keysym(GLFW_KEY_MINUS, "minus", "-");
        keysym(GLFW_KEY_PERIOD, "period", ".");
        keysym(GLFW_KEY_SLASH, "slash", "/");
        keysym(GLFW_KEY_SEMICOLON, "semicolon", ";");
        keysym(GLFW_KEY_EQUAL, "equal", "=");
        keysym(GLFW_KEY_LEFT_BRACKET, "left.bracket", "[");
        keysym(GLFW_KEY_BACKSLASH, "backslash", "\\");
        keysym(GLFW_KEY_RIGHT_BRACKET, "right.bracket", "]");
        keysym(GLFW_KEY_GRAVE_ACCENT, "grave.accent", "`");
        keysym(GLFW_KEY_WORLD_1, "world.1", "World 1");
        keysym(GLFW_KEY_WORLD_2, "world.2", "World 2");
        keysym(GLFW_KEY_ESCAPE, "escape", "Escape");
        keysym(GLFW_KEY_ENTER, "enter", "Enter");
        keysym(GLFW_KEY_TAB, "tab", "Tab");
        keysym(GLFW_KEY_BACKSPACE, "backspace", "Backspace");
        keysym(GLFW_KEY_INSERT, "insert", "Insert");
        keysym(GLFW_KEY_DELETE, "delete", "Delete");
        keysym(GLFW_KEY_RIGHT, "right", "Right Arrow");
        keysym(GLFW_KEY_LEFT, "left", "Left Arrow");
        keysym(GLFW_KEY_DOWN, "down", "Down Arrow");
        keysym(GLFW_KEY_UP, "up", "Up Arrow");
        keysym(GLFW_KEY_PAGE_UP, "page.up", "Page Up");
        keysym(GLFW_KEY_PAGE_DOWN, "page.down", "Page Down");
        keysym(GLFW_KEY_HOME, "home", "Home");
        keysym(GLFW_KEY_END, "end", "End");
        keysym(GLFW_KEY_CAPS_LOCK, "caps.lock", "Caps Lock");
        keysym(GLFW_KEY_SCROLL_LOCK, "scroll.lock", "Scroll Lock");
        keysym(GLFW_KEY_NUM_LOCK, "number.lock", "Num Lock");
        keysym(GLFW_KEY_PRINT_SCREEN, "print.screen", "Print Screen");
        keysym(GLFW_KEY_PAUSE, "pause", "Pause");
        keysym(GLFW_KEY_KP_DECIMAL, "keypad.decimal", "Keypad .");
        keysym(GLFW_KEY_KP_DIVIDE, "keypad.divide", "Keypad /");
        keysym(GLFW_KEY_KP_MULTIPLY, "keypad.multiply", "Keypad *");
        keysym(GLFW_KEY_KP_SUBTRACT, "keypad.subtract", "Keypad -");
        keysym(GLFW_KEY_KP_ADD, "keypad.add", "Keypad +");
        keysym(GLFW_KEY_KP_ENTER, "keypad.enter", "Keypad Enter");
        keysym(GLFW_KEY_KP_EQUAL, "keypad.equal", "Keypad =");
        keysym(GLFW_KEY_LEFT_SHIFT, "left.shift", "Left Shift");
        keysym(GLFW_KEY_LEFT_CONTROL, "left.control", "Left Control");
        keysym(GLFW_KEY_LEFT_ALT, "left.alt", "Left Alt");
        keysym(GLFW_KEY_LEFT_SUPER, "left.win", "Left Win");
        keysym(GLFW_KEY_RIGHT_SHIFT, "right.shift", "Right Shift");
        keysym(GLFW_KEY_RIGHT_CONTROL, "right.control", "Right Control");
        keysym(GLFW_KEY_RIGHT_ALT, "right.alt", "Right Alt");
        keysym(GLFW_KEY_RIGHT_SUPER, "right.win", "Right Win");
        keysym(GLFW_KEY_MENU, "menu", "Menu");
        Type.MOUSE.add(GLFW_MOUSE_BUTTON_LEFT, "key.mouse.left", "Left Button");
        Type.MOUSE.add(GLFW_MOUSE_BUTTON_RIGHT, "key.mouse.right", "Right Button");
        Type.MOUSE.add(GLFW_MOUSE_BUTTON_MIDDLE, "key.mouse.middle", "Middle Button");
        for (int b = GLFW_MOUSE_BUTTON_4; b <= GLFW_MOUSE_BUTTON_LAST; b++) {
            Type.MOUSE.add(b, "key.mouse." + (b + 1), "Button " + (b + 1));
        }
    }

    public static final Key UNKNOWN = Type.KEYSYM.add(GLFW_KEY_UNKNOWN, "key.keyboard.unknown", "Not Bound");

    private InputConstants() {
    }

    private static void keysym(int code, String name, String displayName) {
        Type.KEYSYM.add(code, "key.keyboard." + name, displayName);
    }

    /**
     * This stub looks up only key codes, whereas the game uses the event's scancode when the key
     * code is unknown (-1).
     */
    public static Key getKey(KeyEvent event) {
        return Type.KEYSYM.getOrCreate(event.key());
    }

    /** The key with this name, or {@link #UNKNOWN} for a name that no key has. */
    public static Key getKey(String name) {
        // An unknown name gives UNKNOWN in this stub, whereas the game turns numbered names such
        // as key.keyboard.300 into keys and throws for any other unknown name.
        return BY_NAME.getOrDefault(name, UNKNOWN);
    }

    private enum Type {
        KEYSYM,
        MOUSE;

        private final Map<Integer, Key> byCode = new HashMap<>();

        private Key add(int code, String name, String displayName) {
            Key key = new Key(name, this, code, displayName);
            byCode.put(code, key);
            BY_NAME.put(name, key);
            return key;
        }

        /** The key for a code; a code missing from the table gets a numbered name of its own. */
        private Key getOrCreate(int code) {
            Key key = byCode.get(code);
            if (key != null) return key;
            String suffix = this == MOUSE ? "key.mouse." + (code + 1) : "key.keyboard." + code;
            return add(code, suffix, (this == MOUSE ? "Button " + (code + 1) : "Key " + code));
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;
        private final String displayName;

        private Key(String name, Type type, int value, String displayName) {
            this.name = name;
            this.type = type;
            this.value = value;
            this.displayName = displayName;
        }

        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }

        /**
         * The display name is plain text in this stub, whereas the game translates key names and
         * uses GLFW's layout name for printable keys.
         */
        public Component getDisplayName() {
            return Component.literal(displayName);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key key && key.type == type && key.value == value;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, value);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
