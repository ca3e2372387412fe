// Stand-in for the game's particle type (net.minecraft.core.particles.ParticleType): the project only lists them by id.
package net.minecraft.core.particles;

public final class ParticleType<T> {
}
