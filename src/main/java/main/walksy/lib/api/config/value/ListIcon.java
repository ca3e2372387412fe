package main.walksy.lib.api.config.value;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * A list row's icon: ordered {@link Ref candidates}, the first that resolves to a
 * real sprite winning, so a registry entry without its own item texture can fall back to its
 * block face.
 */
public record ListIcon(List<ListIcon.Ref> candidates, @Nullable String itemId) {
	/**
	 * An icon built this way has no item id.
	 */
	public ListIcon(List<Ref> candidates) {
		this(candidates, null);
	}

	/**
	 * One atlas sprite.
	 */
	public static ListIcon sprite(Identifier atlas, Identifier texture) {
		return new ListIcon(List.of(new Ref.Sprite(atlas, texture)));
	}

	/**
	 * A standalone texture file.
	 */
	public static ListIcon texture(Identifier texture) {
		return new ListIcon(List.of(new Ref.Texture(texture)));
	}

	/**
	 * A single sprite derived at lookup time.
	 */
	public static ListIcon resolved(Supplier<TextureAtlasSprite> sprite) {
		return new ListIcon(List.of(new Ref.Resolved(sprite)));
	}

	/**
	 * This icon, falling back to {@code other} after every ref of this one misses.
	 */
	public ListIcon or(ListIcon other) {
		List<Ref> merged = new ArrayList<>(candidates);
		merged.addAll(other.candidates());
		// This icon's refs are tried before other's. This icon's item id wins when both have one.
		return new ListIcon(List.copyOf(merged), itemId != null ? itemId : other.itemId());
	}

	/**
	 * The icon with the item id whose item model renders it.
	 */
	public ListIcon withItemModel(String itemId) {
		// The candidates are kept; only the item id is replaced.
		return new ListIcon(candidates, itemId);
	}

	/**
	 * The item id whose item model renders this icon, when there is one.
	 */
	@Nullable
	public String itemId() {
		return itemId;
	}

	/**
	 * One icon source.
	 */
	public sealed interface Ref {
		record Sprite(Identifier atlas, Identifier texture) implements Ref {
		}

		record Texture(Identifier texture) implements Ref {
		}

		/**
		 * The supplier runs at lookup time and may return null, which counts as a miss.
		 */
		record Resolved(Supplier<TextureAtlasSprite> sprite) implements Ref {
		}
	}
}
