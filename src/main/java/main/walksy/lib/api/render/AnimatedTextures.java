package main.walksy.lib.api.render;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/**
 * Animated images: an image id maps to the texture of its current frame. Every loaded cached
 * image is registered; a still one has a single frame, its own id.
 */
public final class AnimatedTextures {
    private static final Map<Identifier, Animation> ANIMATIONS = new ConcurrentHashMap<>();

    /** Frame textures with each frame's time on screen; the clock starts at registration. */
    private record Animation(List<Identifier> frames, int[] delaysMs, long startNanos) {
        Identifier at(long nowNanos) {
            int total = 0;
            for (int delay : delaysMs) total += delay;
            if (frames.size() == 1 || total <= 0) return frames.getFirst();
            long t = (nowNanos - startNanos) / 1_000_000L % total;
            for (int i = 0; i < frames.size(); i++) {
                t -= delaysMs[i];
                if (t < 0) return frames.get(i);
            }
            return frames.getLast();
        }
    }

    private AnimatedTextures() {
    }

    /** Registers the frames of {@code id}, replacing earlier ones; {@code delaysMs} has one entry a frame. */
    static void register(Identifier id, List<Identifier> frames, int[] delaysMs) {
        ANIMATIONS.put(id, new Animation(List.copyOf(frames), delaysMs.clone(), System.nanoTime()));
    }

    public static boolean isRegistered(Identifier id) {
        return ANIMATIONS.containsKey(id);
    }

    /** The texture of the current frame of {@code id}; {@code id} itself for a still image. */
    public static Identifier currentFrame(Identifier id) {
        Animation animation = ANIMATIONS.get(id);
        return animation == null ? id : animation.at(System.nanoTime());
    }
}
