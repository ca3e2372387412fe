package main.walksy.lib.api.sound;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;

import main.walksy.lib.core.WalksyLib;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Works out which player a heard sound belongs to. Players are recorded as candidates together
 * with a value; a matching sound within the radius is attributed to the nearest recorded
 * candidate, for as long as the record has not expired.
 *
 * @param <T> what is recorded with each candidate
 */
public final class SoundAttributor<T> {

    private final Predicate<Holder<SoundEvent>> sounds;
    private final double radius;
    private final int expireAfterTicks;
    private final BiPredicate<Player, T> candidateFilter;
    private final Predicate<SoundHeard> intercept;
    private final Consumer<Attribution<T>> onAttributed;

    /** Recorded candidates by player id, in recording order. */
    private final Map<UUID, Candidate<T>> candidates = new LinkedHashMap<>();

    private SoundAttributor(Builder<T> builder) {
        this.sounds = builder.sounds;
        this.radius = builder.radius;
        this.expireAfterTicks = builder.expireAfterTicks;
        this.candidateFilter = builder.candidateFilter;
        this.intercept = builder.intercept;
        this.onAttributed = builder.onAttributed;
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    /** Records {@code player} as a candidate with {@code value}, replacing an earlier record. */
    public void record(Player player, T value) {
        this.candidates.put(player.getUUID(), new Candidate<>(player, value, this.expireAfterTicks));
    }

    /** On while {@code player} holds an unexpired record. */
    public boolean isRecorded(Player player) {
        return this.candidates.containsKey(player.getUUID());
    }

    /** Handles one sound heard at {@code x, y, z}. */
    public void onSound(Holder<SoundEvent> sound, double x, double y, double z) {
        if (!this.sounds.test(sound)) {
            return;
        }
        SoundHeard heard = new SoundHeard(new Vec3(x, y, z), this.radius);
        if (this.intercept.test(heard)) {
            return;
        }
        Candidate<T> nearest = null;
        double nearestSq = this.radius * this.radius;
        for (Candidate<T> candidate : this.candidates.values()) {
            if (!this.candidateFilter.test(candidate.player, candidate.value)) {
                continue;
            }
            double distanceSq = candidate.player.position().distanceToSqr(heard.position);
            if (distanceSq <= nearestSq) {
                nearest = candidate;
                nearestSq = distanceSq;
            }
        }
        if (nearest != null) {
            this.onAttributed.accept(new Attribution<>(nearest.player, nearest.value, nearestSq, heard.position));
        }
    }

    /** Ages every record by one tick and drops the expired ones. */
    public void tick() {
        this.candidates.values().removeIf(candidate -> --candidate.ticksLeft <= 0);
    }

    public void clear() {
        this.candidates.clear();
    }

    private static final class Candidate<T> {
        private final Player player;
        private final T value;
        private int ticksLeft;

        private Candidate(Player player, T value, int ticksLeft) {
            this.player = player;
            this.value = value;
            this.ticksLeft = ticksLeft;
        }
    }

    /** A matching sound, before it is attributed. */
    public static final class SoundHeard {
        private final Vec3 position;
        private final double radius;

        private SoundHeard(Vec3 position, double radius) {
            this.position = position;
            this.radius = radius;
        }

        /** The player nearest the sound within the radius that passes {@code filter}, if any. */
        public @Nullable Player nearestPlayer(Predicate<Player> filter) {
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null) {
                return null;
            }
            Player nearest = null;
            double nearestSq = this.radius * this.radius;
            for (Player player : level.players()) {
                double distanceSq = player.position().distanceToSqr(this.position);
                if (distanceSq <= nearestSq && filter.test(player)) {
                    nearest = player;
                    nearestSq = distanceSq;
                }
            }
            return nearest;
        }
    }

    /** A sound given to a recorded candidate. */
    public record Attribution<T>(Player player, T value, double distanceSq, Vec3 soundPosition) {
    }

    public static final class Builder<T> {
        private Predicate<Holder<SoundEvent>> sounds = sound -> true;
        /** Sixteen blocks, the distance a sound is heard at full volume. */
        private double radius = 16.0D;
        private int expireAfterTicks = 20;
        private BiPredicate<Player, T> candidateFilter = (player, value) -> true;
        private Predicate<SoundHeard> intercept = heard -> false;
        private Consumer<Attribution<T>> onAttributed = attribution -> {};

        private Builder() {
        }

        /** Which sounds are attributed. */
        public Builder<T> sounds(Predicate<Holder<SoundEvent>> sounds) {
            this.sounds = sounds;
            return this;
        }

        /** How far from a candidate a sound may be, in blocks. */
        public Builder<T> radius(double radius) {
            this.radius = radius;
            return this;
        }

        /** How many ticks a record stays a candidate. */
        public Builder<T> expireAfterTicks(int ticks) {
            this.expireAfterTicks = ticks;
            return this;
        }

        /** Which records may take a sound right now. */
        public Builder<T> candidateFilter(BiPredicate<Player, T> filter) {
            this.candidateFilter = filter;
            return this;
        }

        /** Sees a matching sound first; returning true consumes it. */
        public Builder<T> intercept(Predicate<SoundHeard> intercept) {
            this.intercept = intercept;
            return this;
        }

        public Builder<T> onAttributed(Consumer<Attribution<T>> onAttributed) {
            this.onAttributed = onAttributed;
            return this;
        }

        /** Builds the attributor and starts feeding it every sound the client plays. */
        public SoundAttributor<T> register() {
            SoundAttributor<T> attributor = new SoundAttributor<>(this);
            WalksyLib.getInstance().getSoundAttributors().add(attributor);
            return attributor;
        }
    }
}
