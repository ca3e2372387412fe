/*
 * Builds an attributor that matches only sounds whose path is "boom" within 4 blocks, lets records
 * expire after 2 ticks, and allows only candidates recorded with true. Players sit on the x axis
 * and every sound plays at the origin. The nearest player, at 1, is not allowed, the one at -5 is
 * out of range, and the one at 3 is farther than the one at 2. After two ticks the records have
 * expired, so a later boom goes to nobody.
 */
package main.walksy.lib.api.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.Test;

class SoundAttributorTest {

    @Test
    void aMatchingSoundGoesToTheNearestAllowedCandidateInRangeUntilItsRecordExpires() {
        List<Player> heard = new ArrayList<>();
        SoundAttributor<Boolean> attributor = SoundAttributor.<Boolean>builder()
                .sounds(sound -> sound.value().location().getPath().equals("boom"))
                .radius(4)
                .expireAfterTicks(2)
                .candidateFilter((player, allowed) -> allowed)
                .onAttributed(attribution -> heard.add(attribution.player()))
                .register();
        Player near = at(2);
        Player far = at(3);
        Player nearestButNotAllowed = at(1);
        Player outOfRange = at(-5);
        attributor.record(far, true);
        attributor.record(near, true);
        attributor.record(nearestButNotAllowed, false);
        attributor.record(outOfRange, true);

        // The click matches no sound rule, so only the boom is attributed.
        attributor.onSound(sound("click"), 0, 0, 0);
        attributor.onSound(sound("boom"), 0, 0, 0);
        assertEquals(List.of(near), heard);

        // One tick leaves the record, while the second reaches the 2-tick expiry.
        attributor.tick();
        assertTrue(attributor.isRecorded(near));
        attributor.tick();
        assertFalse(attributor.isRecorded(near));
        attributor.onSound(sound("boom"), 0, 0, 0);
        assertEquals(1, heard.size());
    }

    private static Player at(double x) {
        Player player = new Player(UUID.randomUUID());
        player.setPos(x, 0, 0);
        return player;
    }

    private static Holder<SoundEvent> sound(String path) {
        // A holder built from a lambda that returns a new sound event with the given path in the
        // default namespace.
        return () -> new SoundEvent(Identifier.withDefaultNamespace(path));
    }
}
