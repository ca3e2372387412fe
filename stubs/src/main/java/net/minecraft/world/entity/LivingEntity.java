// Stand-in for the game's living entity (net.minecraft.world.entity.LivingEntity): only what this project calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/** Holds an item in each hand and may be using the item in one of them. */
public abstract class LivingEntity extends Entity {
    private ItemStack mainHand = new ItemStack(Items.AIR);
    private ItemStack offHand = new ItemStack(Items.AIR);
    @Nullable
    private InteractionHand usedHand;

    protected LivingEntity(UUID uuid) {
        super(uuid);
    }

    public boolean isUsingItem() {
        return usedHand != null;
    }

    /** The hand in use, the main hand when none is. */
    public InteractionHand getUsedItemHand() {
        return usedHand == null ? InteractionHand.MAIN_HAND : usedHand;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? mainHand : offHand;
    }

    public ItemStack getMainHandItem() {
        return mainHand;
    }

    public ItemStack getOffhandItem() {
        return offHand;
    }

    /** What an attack is made with: the main-hand item. */
    public ItemStack getWeaponItem() {
        return mainHand;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack;
        else offHand = stack;
    }

    /** Starts using the item in {@code hand}, such as raising a shield. */
    public void startUsingItem(InteractionHand hand) {
        usedHand = hand;
    }
}
