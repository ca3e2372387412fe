// Stand-in for the game's item data components (net.minecraft.core.component.DataComponents): only what this project calls.
package net.minecraft.core.component;

public final class DataComponents {
    /** Items with this component hold other items (shulker boxes). */
    public static final DataComponentType<Object> CONTAINER = new DataComponentType<>("container");

    private DataComponents() {
    }
}
