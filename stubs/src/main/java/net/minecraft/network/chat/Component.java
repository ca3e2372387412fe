// Stand-in for the game's text component (net.minecraft.network.chat.Component): only what this project calls.
package net.minecraft.network.chat;

import net.minecraft.locale.Language;

/**
 * Literal text, or a translation key looked up in the current {@link Language} when read.
 */
public final class Component {
    private final String text;
    private final boolean translate;

    private Component(String text, boolean translate) {
        this.text = text;
        this.translate = translate;
    }

    public static Component literal(String text) {
        return new Component(text, false);
    }

    public static Component translatable(String key) {
        return new Component(key, true);
    }

    public String getString() {
        return translate ? Language.getInstance().getOrDefault(text) : text;
    }
}
