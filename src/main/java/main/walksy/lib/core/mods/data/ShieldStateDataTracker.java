/*
 * Tracks shield state for every player on the client. Per-tick counters record how long each
 * player has held a shield up, and a cooldown map stands in for other players' shield cooldowns.
 * The local player instead reads its real item cooldown. A disable comes from three sources:
 * entity status packets, the shield-break sound that SoundAttributor matches to a player the local
 * player hit with an axe, or a break deferred by one tick. Tick must run once per client tick,
 * because the counters, the cooldowns and the deferred break all advance there.
 */
package main.walksy.lib.core.mods.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import main.walksy.lib.api.data.ShieldState;
import main.walksy.lib.api.event.WalksyLibEvents;
import main.walksy.lib.api.sound.SoundAttributor;
import main.walksy.lib.core.platform.WLRegistries;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

public final class ShieldStateDataTracker implements ShieldState {
    private static final int ATTACK_ENTRY_TTL_TICKS = 20;
    private static final int COOLDOWN_TICKS = 100;
    private static final int BLOCKING_TICKS = 3;
    private static final int USING_TICKS = 5;
    private static final int LOCAL_COOLDOWN_GRACE_TICKS = 2;
    private static final double SOUND_MATCH_RADIUS = 6.0D;
    private static final byte SHIELD_DISABLE_STATUS = 30;

    /**
     * A break kept for the next tick: the target's UUID and the tick it was created on.
     */
    private record PendingBreak(java.util.UUID target, int createdTick) {}

    private final Map<UUID, Integer> shieldUseTicks = new HashMap<>();
    private final Map<UUID, Integer> cooldowns = new HashMap<>();

    /**
     * Matches sounds whose id contains "shield.break" within 6 blocks, for up to 20 ticks after
     * the hit. Only non-local players recorded as blocking (true) qualify.
     */
    private final SoundAttributor<Boolean> shieldBreaks = SoundAttributor.<Boolean>builder()
            .sounds(sound -> WLRegistries.soundId(sound.value()).toString().toLowerCase(Locale.ROOT)
                    .contains("shield.break"))
            .radius(SOUND_MATCH_RADIUS)
            .expireAfterTicks(ATTACK_ENTRY_TTL_TICKS)
            .candidateFilter((player, blocking) -> Boolean.TRUE.equals(blocking)
                    && player != Minecraft.getInstance().player)
            .intercept(this::interceptLocalBreak)
            .onAttributed(this::onShieldBreak)
            .register();

    private int localShieldCooldownTicks;

    private int currentTick;

    @Nullable private PendingBreak pendingBreak;

    /**
     * Clear resets only this tracker's own fields. Any entries recorded inside shieldBreaks are
     * left alone.
     */
    public void clear() {
        this.shieldUseTicks.clear();
        this.cooldowns.clear();
        this.localShieldCooldownTicks = 0;
        this.currentTick = 0;
        this.pendingBreak = null;
    }

    /**
     * A null player is ignored, because getPlayerByUUID or nearestPlayer can pass one in. The
     * cooldown always resets to 100 ticks, but the event fires only for players that shieldBreaks
     * has recorded.
     */
    public void disable(@Nullable Player player) {
        if (player == null) {
            return;
        }
        this.cooldowns.put(player.getUUID(), COOLDOWN_TICKS);
        if (this.shieldBreaks.isRecorded(player)) {
            WalksyLibEvents.SHIELD_DISABLE.invoker().disable(player);
        }
    }

    public void tick() {
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        if (level == null) {
            return;
        }
        this.currentTick++;

        Set<UUID> present = new HashSet<>();
        // Use ticks count the consecutive ticks a player is raising a shield. The entry is removed
        // as soon as they stop, and retainAll drops players who are no longer in the level.
        for (Player player : level.players()) {
            UUID uuid = player.getUUID();
            present.add(uuid);
            if (isUsingShieldItem(player)) {
                this.shieldUseTicks.merge(uuid, 1, Integer::sum);
            } else {
                this.shieldUseTicks.remove(uuid);
            }
        }
        this.shieldUseTicks.keySet().retainAll(present);

        // Counts the consecutive ticks the local shield has been on cooldown, resetting to 0 as
        // soon as it is off.
        this.localShieldCooldownTicks = client.player != null && localShieldOnCooldown(client.player)
                ? this.localShieldCooldownTicks + 1
                : 0;

        // resolve a shield break that was deferred by at least one tick
        if (this.pendingBreak != null && (this.currentTick - this.pendingBreak.createdTick()) >= 1) {
            // If the local shield is on cooldown by now, the sound is taken as the local player's
            // own break and the target is not disabled. Either way the pending break is dropped.
            if (client.player == null || !localShieldOnCooldown(client.player)) {
                this.disable(level.getPlayerByUUID(this.pendingBreak.target()));
            }
            this.pendingBreak = null;
        }

        // Each cooldown counts down once per tick and is removed at 0. A disable at 100 therefore
        // clears after 100 ticks.
        this.cooldowns.replaceAll((uuid, ticks) -> ticks - 1);
        this.cooldowns.values().removeIf(ticks -> ticks <= 0);
    }


    /**
     * Once the local shield has been on cooldown for more than 2 ticks, the break is given to the
     * nearest other player and the hook returns true. With no local player it returns true without
     * disabling anyone.
     */
    private boolean interceptLocalBreak(SoundAttributor.SoundHeard heard) {
        LocalPlayer local = Minecraft.getInstance().player;
        if (local == null) {
            return true;
        }
        if (this.localShieldCooldownTicks > LOCAL_COOLDOWN_GRACE_TICKS) {
            this.disable(heard.nearestPlayer(player -> player != local));
            return true;
        }
        return false;
    }

    private void onShieldBreak(SoundAttributor.Attribution<Boolean> attribution) {
        LocalPlayer local = Minecraft.getInstance().player;
        // The break is applied at once when the attributed player is closer to the sound than the
        // local player. For example, 4 against 9 squared blocks applies it now, while 16 against 9
        // defers it.
        if (local != null && attribution.distanceSq() < local.position().distanceToSqr(attribution.soundPosition())) {
            this.disable(attribution.player());
        } else {
            // defer one tick so the local shield cooldown can be checked first
            this.pendingBreak = new PendingBreak(attribution.player().getUUID(), this.currentTick);
        }
    }


    /**
     * The local player is skipped because its cooldown is read from its own item cooldowns.
     */
    public void handleEntityStatus(Player player, byte status) {
        if (status == SHIELD_DISABLE_STATUS
                && player != Minecraft.getInstance().player) {
            this.disable(player);
        }
    }

    public void handlePlayerAttack(Player target) {
        LocalPlayer local = Minecraft.getInstance().player;
        if (local != null && disablesShield(local)) {
            // The target is recorded as blocking when it has held a shield for at least 3 ticks.
            // Recording happens only when the local player's weapon is an axe.
            this.shieldBreaks.record(target, shieldUseTicks(target) >= BLOCKING_TICKS);
        }
    }

    @Override
    public boolean isCoolingDown(@Nullable Player player) {
        if (player == null) {
            return false;
        }
        LocalPlayer local = Minecraft.getInstance().player;
        return player == local ? localShieldOnCooldown(local) : this.cooldowns.containsKey(player.getUUID());
    }

    @Override
    public float getCooldownProgress(@Nullable Player player) {
        if (player == null) {
            return 0.0F;
        }
        LocalPlayer local = Minecraft.getInstance().player;
        if (player == local) {
            return local.getCooldowns().getCooldownPercent(new ItemStack(Items.SHIELD), 0.0F);
        }
        int remaining = this.cooldowns.getOrDefault(player.getUUID(), 0);
        // Remaining ticks over 100, clamped to 0–1. For example, 50 remaining gives 0.5, and a
        // player not in the map gives 0.
        return Math.max(0.0F, Math.min(1.0F, remaining / (float) COOLDOWN_TICKS));
    }

    @Override
    public boolean isUsingShield(Player player) {
        return this.isUsingShield(player, true);
    }

    @Override
    public boolean isUsingShield(Player player, boolean factorDelay) {
        if (!factorDelay) {
            return this.isUsingShieldItem(player);
        }
        // With the delay, a shield counts as in use only after 5 consecutive ticks of use.
        return this.shieldUseTicks(player) >= USING_TICKS;
    }

    @Override
    public int shieldUseTicks(Player player) {
        return this.shieldUseTicks.getOrDefault(player.getUUID(), 0);
    }

    private boolean isUsingShieldItem(Player player) {
        return player.isUsingItem()
                && (player.getItemInHand(player.getUsedItemHand()).is(Items.SHIELD) || this.isHoldingUsableShield(player));
    }

    @Override
    public boolean isHoldingUsableShield(Player player) {
        ItemStack mainHand = player.getMainHandItem();
        boolean holdingShield = mainHand.is(Items.SHIELD) || player.getOffhandItem().is(Items.SHIELD);
        // A shield in the main hand always counts. One in the offhand counts only when the
        // main-hand item has a use duration of 0.
        return holdingShield && (mainHand.is(Items.SHIELD) || mainHand.getUseDuration(player) == 0);
    }

    public boolean disablesShield(Player player) {
        return player.getWeaponItem().is(ItemTags.AXES);
    }

    private static boolean localShieldOnCooldown(LocalPlayer player) {
        return player.getCooldowns().isOnCooldown(new ItemStack(Items.SHIELD));
    }
}
