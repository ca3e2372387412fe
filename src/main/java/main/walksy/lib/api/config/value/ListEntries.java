package main.walksy.lib.api.config.value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import main.walksy.lib.core.platform.WLClient;
import main.walksy.lib.core.platform.WLModels;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

/**
 * Where a list picker gets its entries.
 *
 * <p> The built-in registries ship as factories: {@link #items()}, {@link #blocks()},
 * {@link #sounds()}, {@link #particles()} and {@link #entities()}, each resolved on first use,
 * with display names and, where available, {@link ListIcon}s.
 *
 * <p> Anything else implements this directly. {@link #allowsCustom()} lets the picker accept a
 * typed value that is not in {@link #values()}.
 */
public interface ListEntries {
	/**
	 * The stored values, in display order.
	 */
	List<String> values();

	/**
	 * The human-readable name shown for a value. Defaults to the value itself.
	 */
	default String label(String value) {
		return value;
	}

	/**
	 * The row icon for a value, or {@code null} for none.
	 */
	@Nullable
	default ListIcon icon(String value) {
		return null;
	}

	/**
	 * Whether the picker may store a typed value that is not among {@link #values()}.
	 */
	default boolean allowsCustom() {
		return false;
	}

	/**
	 * Every item in the item registry, sorted by translated display name, with an item icon per row
	 * that falls back to the block icon.
	 */
	static ListEntries items() {
		return new RegistryEntries<>(BuiltInRegistries.ITEM,
				item -> Component.translatable(item.getDescriptionId()).getString(),
				ListEntries::itemIcon);
	}

	/**
	 * Every block in the block registry, with translated display names and block icons.
	 */
	static ListEntries blocks() {
		return new RegistryEntries<>(BuiltInRegistries.BLOCK, block -> block.getName().getString(),
                ListEntries::blockIcon);
	}

	/**
	 * Every sound in the sound registry, humanized for display.
	 */
	static ListEntries sounds() {
		// With no labeller, labels come from humanize. With no icon factory, icon() returns null.
		return new RegistryEntries<>(BuiltInRegistries.SOUND_EVENT, null, null);
	}

	/**
	 * Every particle type in the particle registry, humanized for display, with particle sprites.
	 */
	static ListEntries particles() {
		return new RegistryEntries<>(BuiltInRegistries.PARTICLE_TYPE, null,
				id -> ListIcon.sprite(TextureAtlas.LOCATION_PARTICLES,
						id.withPrefix("particle/")));
	}

	/**
	 * The current server's online player names. Allows custom names.
	 */
	static ListEntries onlinePlayers() {
		return new ListEntries() {
			@Override
			public List<String> values() {
				// Fetched on every call, so the list tracks players joining and leaving.
				return WLClient.onlinePlayerNames();
			}

			@Override
			public boolean allowsCustom() {
				return true;
			}
		};
	}

	/**
	 * Every entity type in the registry, labelled with its translated display name.
	 */
	static ListEntries entities() {
		return new RegistryEntries<>(BuiltInRegistries.ENTITY_TYPE, type -> type.getDescription().getString(),
				null);
	}

	/**
	 * A fixed list of values; no custom values (see {@link #allowsCustom()}).
	 */
	static ListEntries of(Collection<String> values) {
		// The copy freezes the list: later changes to the source are not seen, and null elements
		// throw.
		List<String> snapshot = List.copyOf(values);
		return () -> snapshot;
	}

	/**
	 * A fixed list with custom display names and optional icons. Closed set, no custom values.
	 */
	static ListEntries of(Collection<String> values, Function<String, String> label,
						  @Nullable Function<String, ListIcon> icon) {
		List<String> snapshot = List.copyOf(values);
		return new ListEntries() {
			@Override
			public List<String> values() {
				return snapshot;
			}

			@Override
			public String label(String value) {
				return label.apply(value);
			}

			@Override
			public ListIcon icon(String value) {
				return icon == null ? null : icon.apply(value);
			}
		};
	}

	// Tries the item texture first, then the block icon, and records the item id so the
	// item model can be rendered.
	private static ListIcon itemIcon(Identifier id) {
		return ListIcon.sprite(TextureAtlas.LOCATION_ITEMS, id.withPrefix("item/"))
				.or(blockIcon(id))
				.withItemModel(id.toString());
	}

	private static ListIcon blockIcon(Identifier id) {
		return ListIcon.sprite(TextureAtlas.LOCATION_BLOCKS, id.withPrefix("block/"))
				.or(ListIcon.resolved(() -> particleSprite(id)));
	}

	/**
	 * The block's particle sprite, or null for air or an unknown id. Deferred through
	 * {@link ListIcon.Ref.Resolved}.
	 */
	private static TextureAtlasSprite particleSprite(Identifier id) {
		Block block = BuiltInRegistries.BLOCK.getValue(id);
		// Air has no icon, and a missing block is treated the same way.
		return block == null || block == Blocks.AIR ? null : WLModels.particleSprite(block);
	}

	/**
	 * "minecraft:potion_of_swiftness" → "Potion Of Swiftness".
	 */
	static String humanize(Identifier id) {
		StringBuilder out = new StringBuilder(id.getPath().length());
		// Slashes become spaces before splitting on underscores, so only underscore words are
		// capitalized: "block/stone_bricks" gives "Block stone Bricks".
		for (String word : id.getPath().replace('/', ' ').split("_")) {
			// Leading, trailing or doubled underscores leave empty words, which are skipped.
			if (word.isEmpty()) continue;
			if (!out.isEmpty()) out.append(' ');
			out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		}
		// A path with no words falls back to the full id.
		return out.isEmpty() ? id.toString() : out.toString();
	}

	/**
	 * One registry snapshot behind values, labels and icons. Values are sorted by their
	 * lower-cased labels; icons are cached per value.
	 */
	final class RegistryEntries<T> implements ListEntries {
		private final Registry<T> registry;
		@Nullable
		private final Function<T, String> labeller;
		@Nullable
		private final Function<Identifier, ListIcon> iconFactory;
		private List<String> values;
		private Map<String, String> labels;
		private final Map<String, ListIcon> iconCache = new HashMap<>();

		RegistryEntries(Registry<T> registry, @Nullable Function<T, String> labeller,
						@Nullable Function<Identifier, ListIcon> iconFactory) {
			this.registry = registry;
			this.labeller = labeller;
			this.iconFactory = iconFactory;
		}

		@Override
		public List<String> values() {
			// values and labels are both filled by the same single pass, on the first call to
			// either.
			if (values == null) resolve();
			return values;
		}

		@Override
		public String label(String value) {
			if (labels == null) resolve();
			return labels.getOrDefault(value, value);
		}

		@Override
		public ListIcon icon(String value) {
			if (iconFactory == null) return null;
			// containsKey also finds cached nulls, so an id with no icon is not looked up again.
			if (iconCache.containsKey(value)) return iconCache.get(value);
			Identifier id = Identifier.tryParse(value);
			// A value that does not parse as an identifier gets no icon, and that null is cached
			// too.
			ListIcon icon = id == null ? null : iconFactory.apply(id);
			iconCache.put(value, icon);
			return icon;
		}

		private void resolve() {
			List<String> ids = new ArrayList<>();
			Map<String, String> names = new HashMap<>();
			for (T entry : registry) {
				Identifier id = registry.getKey(entry);
				// Entries with no key are left out of both values and labels.
				if (id == null) continue;
				String value = id.toString();
				ids.add(value);
				names.put(value, labeller == null ? humanize(id) : labeller.apply(entry));
			}
			// Labels are lower-cased with Locale.ROOT so the order does not depend on the default
			// locale. The sort is stable, so equal labels keep registry order.
			ids.sort(Comparator.comparing(v -> names.get(v).toLowerCase(Locale.ROOT)));
			labels = names;
			values = List.copyOf(ids);
		}
	}
}
