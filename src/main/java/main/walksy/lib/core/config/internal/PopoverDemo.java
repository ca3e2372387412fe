package main.walksy.lib.core.config.internal;

import java.util.List;

import main.walksy.lib.core.gui.liquid.MorphProfile;
import main.walksy.lib.core.render.texture.Icons;

/**
 * A demo popover: its morph profile, press physics and the rows it lists.
 */
public record PopoverDemo(
        MorphProfile profile,
        float pressSwell,
        float pressWhite,
        float pressStiffness,
        float pressDamping,
        boolean openOnPress,
        List<PopoverDemo.Item> items
) {
    /**
     * The destructive flag marks rows such as the two delete actions in screenshot().
     */
    public record Item(String label, Icons.Icon icon, boolean destructive) {
    }

    /** A short menu of two plain actions. */
    public static List<Item> music() {
        // Each call builds a fresh List.of list. It cannot be modified and rejects null rows.
        return List.of(
                new Item("History", Icons.CHANGELOG, false),
                new Item("Recognise Music", Icons.PULSE, false)
        );
    }

    /** A taller menu with a save and two destructive actions. */
    public static List<Item> screenshot() {
        return List.of(
                new Item("Save to Photos", Icons.PLUS, false),
                new Item("Copy and Delete", Icons.COPY, true),
                new Item("Delete Screenshot", Icons.TRASH, true)
        );
    }
}
