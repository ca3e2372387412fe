package main.walksy.lib.api.config.value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;

import org.jetbrains.annotations.Nullable;

/**
 * An editable description of one item stack: the item id, count, damage, unbreakable flag, custom
 * name (with {@code &} colour codes), lore lines, enchantment levels by id, and, for containers,
 * the contents of their slots.
 */
public final class ItemSpec {

    private static final int CONTAINER_SLOTS = 27;
    /** The highest enchantment level an item can hold; the cap for an enchantment no registry knows. */
    private static final int MAX_ENCHANTMENT_LEVEL = 255;
    private static final String[] ROMAN_TENS = {"", "X", "XX", "XXX", "XL", "L", "LX", "LXX", "LXXX", "XC"};
    private static final String[] ROMAN_ONES = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX"};

    private String itemId;
    private int count = 1;
    private int damage;
    private boolean unbreakable;
    private String customName = "";
    private List<String> lore = new ArrayList<>();
    private Map<String, Integer> enchantments = new LinkedHashMap<>();
    private List<ItemSpec> contents = new ArrayList<>();

    public ItemSpec(String itemId) {
        this.itemId = itemId;
    }

    /** For the config reader, which fills the fields afterwards. */
    private ItemSpec() {
        this("minecraft:air");
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getDamage() {
        return damage;
    }

    public void setDamage(int damage) {
        this.damage = damage;
    }

    public boolean isUnbreakable() {
        return unbreakable;
    }

    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    /** The custom name as typed, with its colour codes; empty when none is set. */
    public String getCustomName() {
        return customName;
    }

    public void setCustomName(@Nullable String customName) {
        this.customName = customName == null ? "" : customName;
    }

    public boolean hasCustomName() {
        return !customName.isEmpty();
    }

    /** The custom name without its colour codes, or the item's own name when none is set. */
    public String displayName() {
        return hasCustomName() ? customName.replaceAll("&[0-9a-fk-orA-FK-OR]", "") : itemDisplayName();
    }

    /** The item's own name in the current language; an id the game does not know reads as words. */
    public String itemDisplayName() {
        Item item = item();
        if (item != null) return Component.translatable(item.getDescriptionId()).getString();
        Identifier id = Identifier.tryParse(itemId);
        return id == null ? itemId : ListEntries.humanize(id);
    }

    public int maxStackSize() {
        return stack().getMaxStackSize();
    }

    public boolean isDamageable() {
        return stack().isDamageableItem();
    }

    public int maxDamage() {
        return stack().getMaxDamage();
    }

    /** The registered item this spec names, or {@code null} for an unknown id. */
    private @Nullable Item item() {
        Identifier id = Identifier.tryParse(itemId);
        return id == null || !BuiltInRegistries.ITEM.containsKey(id) ? null : BuiltInRegistries.ITEM.getValue(id);
    }

    /** One of the item, for its properties; air for an unknown id. */
    private ItemStack stack() {
        Item item = item();
        return new ItemStack(item == null ? Items.AIR : item);
    }

    public List<String> getLore() {
        return Collections.unmodifiableList(lore);
    }

    public void addLoreLine(String line) {
        lore.add(line);
    }

    public void setLoreLine(int index, String line) {
        lore.set(index, line);
    }

    public void removeLoreLine(int index) {
        lore.remove(index);
    }

    /** Enchantment levels by enchantment id, in the order they were added. */
    public Map<String, Integer> getEnchantments() {
        return Collections.unmodifiableMap(enchantments);
    }

    /** The level of {@code id}, or 0 when the item does not carry it. */
    public int getEnchantmentLevel(String id) {
        return enchantments.getOrDefault(id, 0);
    }

    /** Sets the level of {@code id}; a level of 0 or below removes it. */
    public void setEnchantment(String id, int level) {
        if (level <= 0) {
            enchantments.remove(id);
        } else {
            enchantments.put(id, level);
        }
    }

    public void removeEnchantment(String id) {
        enchantments.remove(id);
    }

    /** The ids of the enchantments this item can take; none while no enchantment registry is reachable. */
    public Collection<String> applicableEnchantments() {
        Registry<Enchantment> registry = enchantments();
        if (registry == null) return List.of();
        ItemStack stack = stack();
        List<String> ids = new ArrayList<>();
        for (Enchantment enchantment : registry) {
            Identifier id = registry.getKey(enchantment);
            if (id != null && enchantment.canEnchant(stack)) ids.add(id.toString());
        }
        return ids;
    }

    /** Why no enchantment can be listed for this item, or {@code null} when some can. */
    public @Nullable String enchantmentUnavailableReason() {
        if (enchantments() == null) return "Enchantments load when you join a world";
        return applicableEnchantments().isEmpty() ? "This item can't be enchanted" : null;
    }

    /** The enchantment's name in the current language; an id no registry knows reads as words. */
    public static String enchantmentDisplayName(String id) {
        Enchantment enchantment = enchantment(id);
        if (enchantment != null) return enchantment.description().getString();
        Identifier key = Identifier.tryParse(id);
        return key == null ? id : ListEntries.humanize(key);
    }

    /** The enchantment's highest normal level; {@value #MAX_ENCHANTMENT_LEVEL} for one no registry knows. */
    public static int enchantmentMaxLevel(String id) {
        Enchantment enchantment = enchantment(id);
        return enchantment == null ? MAX_ENCHANTMENT_LEVEL : enchantment.getMaxLevel();
    }

    /** The game's enchantment registry, or {@code null} while none is reachable. */
    public static @Nullable Object enchantmentRegistry() {
        return enchantments();
    }

    /** Enchantments come with a world, so they are reachable only while one is loaded. */
    private static @Nullable Registry<Enchantment> enchantments() {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? null : level.registryAccess().lookup(Registries.ENCHANTMENT).orElse(null);
    }

    private static @Nullable Enchantment enchantment(String id) {
        Registry<Enchantment> registry = enchantments();
        Identifier key = Identifier.tryParse(id);
        return registry == null || key == null ? null : registry.getValue(key);
    }

    /** {@code level} in roman numerals (1 to 399); other levels as plain digits. */
    public static String romanLevel(int level) {
        if (level <= 0 || level >= 400) return String.valueOf(level);
        return "C".repeat(level / 100) + ROMAN_TENS[level / 10 % 10] + ROMAN_ONES[level % 10];
    }

    /** Whether the item holds other items, such as a shulker box. */
    public boolean holdsContainer() {
        return stack().has(DataComponents.CONTAINER);
    }

    /** A fresh, mutable list of the container's 27 slots, {@code null} for an empty slot. */
    public List<ItemSpec> containerContents() {
        List<ItemSpec> slots = new ArrayList<>(contents);
        while (slots.size() < CONTAINER_SLOTS) slots.add(null);
        return slots;
    }

    public void setContainerContents(List<ItemSpec> contents) {
        this.contents = new ArrayList<>(contents);
        // Trailing empty slots are dropped, so an emptied container equals one never filled.
        while (!this.contents.isEmpty() && this.contents.getLast() == null) this.contents.removeLast();
    }

    /**
     * Drops the stack in slot {@code from} onto slot {@code to}: into an empty slot it moves, onto
     * the same item it merges up to the item's stack size, onto another item the two swap.
     */
    public static void drop(List<ItemSpec> slots, int from, int to) {
        ItemSpec moving = slots.get(from);
        ItemSpec target = slots.get(to);
        if (from == to || moving == null) return;
        if (target != null && target.stacksWith(moving)) {
            int moved = Math.min(moving.count, Math.max(0, target.maxStackSize() - target.count));
            target.count += moved;
            moving.count -= moved;
            slots.set(from, moving.count > 0 ? moving : null);
            return;
        }
        slots.set(to, moving);
        slots.set(from, target);
    }

    /** Whether the two describe the same item apart from the count. */
    private boolean stacksWith(ItemSpec other) {
        return itemId.equals(other.itemId) && damage == other.damage && unbreakable == other.unbreakable
                && customName.equals(other.customName) && lore.equals(other.lore)
                && enchantments.equals(other.enchantments) && contents.equals(other.contents);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemSpec other && count == other.count && stacksWith(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemId, count, damage, unbreakable, customName, lore, enchantments, contents);
    }
}
