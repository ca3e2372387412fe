package main.walksy.lib.core.gui.widget.options.types;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.OptionDescription;
import main.walksy.lib.api.render.AnimatedTextures;
import main.walksy.lib.api.render.CachedTextures;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.animation.Materialize;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.PressFeel;
import main.walksy.lib.core.gui.widget.PressGate;
import main.walksy.lib.core.gui.widget.ResetButton;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.platform.TinyFileDialogs;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/**
 * Row control for a {@link Identifier} value option.
 * Shows a small preview tile and an "Edit Texture" pill; the pill opens a popover (drag & drop
 * is restricted to the open popover via {@link #handleFileDrop}).
 */
public class TextureOptionWidget extends OptionRowWidget<Identifier> {

	private final PressFeel feel = new PressFeel();
	private final PressGate gate = new PressGate();

	/**
	 * Every instance takes two distinct fade keys from this shared counter, one per glass style.
	 */
	private static final AtomicLong FADE_KEYS = new AtomicLong(5838608L);
	private static final float PREVIEW_CORNER_RATIO = 0.3F;
	private static final float HOVER_SPEED = 14.0F;
	private static final String EDIT_LABEL = "Edit Texture";
	private static final float EDIT_PILL_GAP = 8.0F;
	private static final float EDIT_PILL_H_PADDING = 8.0F;
	private static final float DESCRIPTION_SIZE = Type.FOOTNOTE.size();

	private final GlassStyle previewStyle;
	private final GlassStyle editPillStyle;

	private float previewX0, previewY0, previewSize;
	private float pillX0, pillY0, pillW, pillH;

	/** The widget whose popover is open; drag & drop only applies to it. */
	private static TextureOptionWidget dropTarget;

	/** Dropping is scoped to the popover: it only accepts files while the popover is open. */
	private boolean popoverActive;

	/** Eased 0→1 hover value, driving the edit pill's glass hover lift, decoupled from the press
	 *  offset. */
	private float hoverAnim;
	/** Resolved aspect-fit metadata for {@link #resolvedIdentifier}, computed once per texture
	 *  change rather than per frame. */
	private boolean resolved;
	private Identifier resolvedIdentifier;
	private int resolvedWidth = 1, resolvedHeight = 1;
	private int contentX, contentY, contentW = 1, contentH = 1;
	/** The texture currently awaiting decode, or null if none. */
	private Identifier decodePendingId;

	public TextureOptionWidget(Option<Identifier> option, RowContext ctx, int x, int y, int width, int height) {
		super(option, ctx, x, y, width, height);
		previewStyle = ResetButton.knobStyle(12).fadeKey(FADE_KEYS.incrementAndGet());
		editPillStyle = ResetButton.knobStyle(12).fadeKey(FADE_KEYS.incrementAndGet());
	}

	/**
	 * (Re)compute the current texture's aspect-fit metadata whenever its identifier changes. A
	 * texture that is not cache-backed (or is animated) is measured immediately. A cache-backed
	 * texture is loaded via {@link CachedTextures#load}; until the load completes the row keeps
	 * its placeholder dimensions, after which it is forced to re-measure.
	 */
	private void resolve() {
		Identifier id = option.getValue();
		if (resolved && Objects.equals(id, resolvedIdentifier)) return;
		// While a cache-backed load for this identifier is still running, return early so the
		// per-frame call does not start the same load again.
		if (Objects.equals(id, decodePendingId)) return;
		resolvedIdentifier = id;
		// The size and content fields fall back to 1, never 0, because extractFitted divides by
		// contentW and contentH.
		resolvedWidth = 1;
		resolvedHeight = 1;
		contentX = 0;
		contentY = 0;
		contentW = 1;
		contentH = 1;
		if (id == null) {
			resolved = true;
			return;
		}
		if (!CachedTextures.isCacheBacked(id) || AnimatedTextures.isRegistered(id)) {
			resolved = true;
			updateResolvedDimensions(id);
			return;
		}
		decodePendingId = id;
		// The callback clears the pending marker only if it still names this identifier, since a
		// newer import may have replaced it. Resetting resolved makes the next resolve() call skip
		// the early return and measure again.
		CachedTextures.load(id, false, () -> {
			if (Objects.equals(decodePendingId, id)) decodePendingId = null;
			resolved = false;
		});
	}

	private void updateResolvedDimensions(Identifier id) {
		AbstractTexture resolvedTexture = Minecraft.getInstance().getTextureManager().getTexture(AnimatedTextures.currentFrame(id));
		if (resolvedTexture == null) return;
		// The size is clamped to at least 1 so the fit scale never divides by zero.
		resolvedWidth = Math.max(1, resolvedTexture.getTexture().getWidth(0));
		resolvedHeight = Math.max(1, resolvedTexture.getTexture().getHeight(0));
		int[] bounds = computeContentBounds(id, resolvedTexture, resolvedWidth, resolvedHeight);
		contentX = bounds[0];
		contentY = bounds[1];
		contentW = bounds[2];
		contentH = bounds[3];
	}

	/**
	 * Bounding box of a texture's non-transparent content, {@code [x, y, w, h]} in texels. This
	 * lets the preview crop in on the actual content instead of shrinking the whole image,
	 * transparent padding included, to fit.
	 *
	 * <p>A {@link DynamicTexture} with pixels in memory is scanned directly. Otherwise the image
	 * is read from the resource manager. If neither is available, the content is treated as the
	 * full image.</p>
	 */
	private static int[] computeContentBounds(Identifier id, AbstractTexture texture, int fallbackW, int fallbackH) {
		// Pixels already held in memory are scanned directly, without reading the resource again.
		if (texture instanceof DynamicTexture dynamicTexture && dynamicTexture.getPixels() != null) {
			return scanContentBounds(dynamicTexture.getPixels(), fallbackW, fallbackH);
		}
		Optional<Resource> resourceOptional = Minecraft.getInstance().getResourceManager().getResource(id);
		if (resourceOptional.isPresent()) {
			// Both the stream and the native image are closed when the block exits, including on
			// failure.
			try (InputStream stream = resourceOptional.get().open(); NativeImage image = NativeImage.read(stream)) {
				return scanContentBounds(image, fallbackW, fallbackH);
			} catch (IOException exception) {
				WalksyLib.getLogger().err("Failed to read " + id + " for content bounds: " + exception.getMessage());
			}
		}
		return new int[] {0, 0, fallbackW, fallbackH};
	}

	private static int[] scanContentBounds(NativeImage image, int fallbackW, int fallbackH) {
		int w = image.getWidth();
		int h = image.getHeight();
		int[] abgr = image.getPixelsABGR();
		// The minimums start past the far edge and the maximums at -1, so an image with no opaque
		// texel leaves maxX < minX.
		int minX = w, minY = h, maxX = -1, maxY = -1;
		for (int y = 0; y < h; y++) {
			int row = y * w;
			for (int x = 0; x < w; x++) {
				// The top byte of an ABGR pixel is alpha. The unsigned shift yields 0..255, and
				// only fully transparent texels (alpha 0) are skipped.
				if ((abgr[row + x] >>> 24) == 0) continue;
				if (x < minX) minX = x;
				if (x > maxX) maxX = x;
				if (y < minY) minY = y;
				if (y > maxY) maxY = y;
			}
		}
		// A fully transparent image falls back to the whole frame, using the texture's size rather
		// than the scanned image's.
		if (maxX < minX || maxY < minY) return new int[] {0, 0, fallbackW, fallbackH};
		// Opaque texels spanning x 2..5 and y 1..3 give {2, 1, 4, 3}.
		return new int[] {minX, minY, maxX - minX + 1, maxY - minY + 1};
	}

	@Override
	protected void extractControl(WLGraphics2D g, int mouseX, int mouseY, float dt, float a, boolean available) {
		resolve();

		// The pill is right-aligned 8 scaled units from the row edge. The square preview sits one
		// gap to its left, and both are 80% of the label height, vertically centered. The bounds
		// are stored for hit testing and the popover anchor.
		float labelHeight = rowLabelHeight();
		float stripH = labelHeight * 0.8F;
		float pillFontPx = Type.FOOTNOTE.size() * uiScale;
		float labelW = Fonts.SFPRO_DISPLAY.width(EDIT_LABEL, pillFontPx);
		float pw = labelW + EDIT_PILL_H_PADDING * 2 * uiScale;
		float ph = stripH;
		float px1 = getX() + getWidth() - PADDING * uiScale;
		float px0 = px1 - pw;
		float py0 = getY() + (labelHeight - ph) / 2f;
		pillX0 = px0;
		pillY0 = py0;
		pillW = pw;
		pillH = ph;

		float gap = EDIT_PILL_GAP * uiScale;
		float previewX1 = px0 - gap;
		float previewX0 = previewX1 - stripH;
		float previewY0 = getY() + (labelHeight - stripH) / 2f;
		this.previewX0 = previewX0;
		this.previewY0 = previewY0;
		this.previewSize = stripH;

		// Small preview tile: the image aspect-fit inside a rounded rect, or a "?" placeholder
		// when no image is set.
		g.glass().dimensions(previewX0, previewY0, stripH, stripH).cornerRadius(stripH * PREVIEW_CORNER_RATIO).style(previewStyle.scaled(uiScale).opacity(a)).extract();
		ResetButton.lift(false, () -> {
			if (resolvedIdentifier != null) {
				// The image is inset 3 scaled units on each side of the tile.
				extractFitted(g, AnimatedTextures.currentFrame(resolvedIdentifier), resolvedWidth, resolvedHeight, contentX, contentY, contentW, contentH, previewX0 + 3 * uiScale, previewY0 + 3 * uiScale, stripH - 6 * uiScale, stripH - 6 * uiScale, 2f * uiScale, a);
			} else {
				float hintPx = 8 * uiScale;
				float ascent = hintPx * 0.59043f;
				// The baseline sits half an ascent below the tile center, so the glyph is
				// vertically centered.
				float baseline = previewY0 + stripH / 2f + ascent * 0.5f;
				float top = Fonts.SFPRO_DISPLAY.topForBaseline(baseline, hintPx);
				String q = "?";
				float qw = Fonts.SFPRO_DISPLAY.width(q, hintPx);
				Fonts.SFPRO_DISPLAY.extract(g, q, previewX0 + (stripH - qw) / 2f, top, hintPx, ColorUtils.withAlpha(Theme.get().secondaryLabel(), a));
			}
		});

		// Resetting hoverAnim lets the pill fade its hover in from zero after the popover closes.
		// Returning here also skips the cursor request.
		if (popoverActive) {
			// The popover covers the edit pill; don't draw it underneath.
			hoverAnim = 0f;
			return;
		}

		// Edit Texture pill: a glass surface with hover lift and press feel.
		boolean pillHovered = available && isOverControl(mouseX, mouseY) && !coveredByOverlay(mouseX, mouseY);
		WLRenderSystem.cursors().requestControl(isOverControl(mouseX, mouseY) && !coveredByOverlay(mouseX, mouseY), available);
		hoverAnim = MathUtils.approach(hoverAnim, pillHovered ? 1f : 0f, HOVER_SPEED, dt);
		feel.update(PressFeel.held(gate), mouseX, mouseY, px0, py0, pw, ph, uiScale);
		feel.glass(g, stripH / 2f).style(editPillStyle.scaled(uiScale).opacity(a)).hover(hoverAnim).extract();
		ResetButton.lift(false, () -> feel.content(g, () -> extractPillLabel(g, px0, py0, pw, ph, a)));
	}

	private void extractPillLabel(WLGraphics2D g, float px0, float py0, float pw, float ph, float a) {
		float pillFontPx = Type.FOOTNOTE.size() * uiScale;
		float labelW = Fonts.SFPRO_DISPLAY.width(EDIT_LABEL, pillFontPx);
		float pillAscent = pillFontPx * 0.59043f;
		float baseline = py0 + ph / 2f + pillAscent * 0.5f;
		float labelTop = Fonts.SFPRO_DISPLAY.topForBaseline(baseline, pillFontPx);
		Fonts.SFPRO_DISPLAY.extract(g, EDIT_LABEL, px0 + (pw - labelW) / 2f, labelTop, pillFontPx, ColorUtils.withAlpha(Theme.get().label(), a));
	}

	/** Aspect-preserving blit: scales the trimmed content region ({@code contentX/Y/
	 *  contentW/contentH}, see {@link #computeContentBounds}) to fit, centered, inside an
	 *  axis-aligned box, drawn with rounded corners ({@code radius}). A full-frame
	 *  image passes its actual size as the content region and lands identical to a plain
	 *  aspect-fit blit. */
	private static void extractFitted(WLGraphics2D g, Identifier id, int imgW, int imgH, int contentX, int contentY, int contentW, int contentH, float boxX, float boxY, float boxW, float boxH, float radius, float a) {
		// Uniform scale that fits the content in the box. A 32×16 content in a 20×20 box gives
		// scale 0.625 and a 20×10 blit, centered 5 down.
		float scale = Math.min(boxW / contentW, boxH / contentH);
		float w = contentW * scale, h = contentH * scale;
		float x = boxX + (boxW - w) / 2f;
		float y = boxY + (boxH - h) / 2f;
		g.blitRounded(id, x, y, contentX, contentY, w, h, contentW, contentH, imgW, imgH, ColorUtils.withAlpha(-1, a), radius);
	}

	private boolean isOverControl(double mouseX, double mouseY) {
		// The hit area extends 2 scaled units past the pill on every side.
		float s = 2f * uiScale;
		return mouseX >= pillX0 - s && mouseX <= pillX0 + pillW + s && mouseY >= pillY0 - s && mouseY <= pillY0 + pillH + s;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
		// Only the primary button reacts, and only when the row can open popovers.
		if (click.button() != 0 || !isInteractive() || ctx == null || ctx.onOpenPopover() == null) return false;
		if (!isOverControl(click.x(), click.y())) return false;
		// The popover-opening action is handed to the gate together with the hit test.
		// mouseReleased passes the release position to gate.release.
		return gate.arm(this::isOverControl, () -> {
			popoverActive = true;
			// Only one widget at a time receives drops. Opening another popover replaces the
			// target.
			dropTarget = this;
			LiquidRect anchor = new LiquidRect(pillX0, pillY0, pillW, pillH, pillH / 2f);
			ctx.onOpenPopover().accept(anchor, new TexturePickerPopover());
		});
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent click) {
		return gate.release(click.x(), click.y());
	}

	/** Routes a native file drop to the widget whose popover is currently open, if any. Files
	 *  dropped while no popover is open are ignored. */
	public static void handleFileDrop(List<Path> paths) {
		TextureOptionWidget target = dropTarget;
		// dropTarget can still point at a widget whose popover has closed or that is no longer
		// interactive, so both are checked.
		if (target == null || !target.popoverActive || !target.isInteractive()) return;
		for (Path path : paths) {
			// Each dropped file is imported and loaded in turn. decodePendingId ends up naming the
			// last one.
			target.applyImageFile(path);
		}
	}

	private void openFileDialog() {
		TinyFileDialogs.openFile(
				"Select an image",
				CachedTextures.IMAGE_FILTER_PATTERNS,
				"Image files",
				picked -> applyImageFile(Path.of(picked))
		);
	}

	private void applyImageFile(Path source) {
		if (!isInteractive()) return;
		try {
			Identifier id = CachedTextures.importFile(source);
			// The identifier is marked pending before the load starts, so resolve() does not begin
			// a second load for it meanwhile.
			decodePendingId = id;
			resolved = false;
			resolvedIdentifier = id;
			resolvedWidth = 1;
			resolvedHeight = 1;
			contentX = 0;
			contentY = 0;
			contentW = 1;
			contentH = 1;
			CachedTextures.load(id, true, () -> {
				if (Objects.equals(decodePendingId, id)) decodePendingId = null;
				resolved = false;
				// The option value changes only when the load completes. A failed import throws
				// before this point and leaves the option untouched.
				option.setValue(id);
			});
		} catch (IOException exception) {
			WalksyLib.getLogger().err("Failed to load image " + source + ": " + exception.getMessage());
		}
	}

	private final class TexturePickerPopover implements PopoverHost.PopoverContent {

		/**
		 * The popover has its own gate, separate from the widget's, so presses inside the panel do
		 * not affect the pill.
		 */
		private final PressGate gate = new PressGate();

		private static final int BASE_SECTIONS = 3; // name, preview, hint
		private static final int BASE_SIZE = 200;

		@Override
		public int preferredWidth() {
			return Math.round(BASE_SIZE * uiScale);
		}

		@Override
		public int preferredHeight() {
			// Height grows by one line height per wrapped description line plus a 6-unit gap. With
			// no description it stays at the base size.
			int base = Math.round(BASE_SIZE * uiScale);
			List<String> dl = descriptionLines(uiScale, preferredWidth());
			if (dl.isEmpty()) return base;
			return base + Math.round(dl.size() * descriptionLineHeight(uiScale) + 6 * uiScale);
		}

		@Override
		public GlassStyle originStyle() {
			return editPillStyle.scaled(uiScale).layer(PopoverHost.PANEL_LAYER);
		}

		private List<String> descriptionLines(float uiScale, float panelW) {
			OptionDescription desc = option.getDescription();
			// Only TEXT descriptions are shown, and a null or empty text shows nothing.
			if (desc == null || desc.getType() != OptionDescription.Type.TEXT) return List.of();
			String text = desc.getText().get();
			if (text == null || text.isEmpty()) return List.of();
			float textPad = 14f * uiScale;
			// Lines wrap to the panel width minus 14 scaled units of padding on each side.
			return Fonts.SFPRO_DISPLAY.wrap(text, DESCRIPTION_SIZE * uiScale, panelW - textPad * 2f);
		}

		private float descriptionLineHeight(float uiScale) {
			return DESCRIPTION_SIZE * uiScale * 1.3f;
		}

		@Override
		public void extract(WLGraphics2D g, int originX, int originY, int pw, int ph, int mouseX, int mouseY, float deltaSeconds, float reveal) {
			float uiScale = TextureOptionWidget.this.uiScale;
			float pad = 14f * uiScale;
			float cx = originX + pw / 2f;

			List<String> descLines = descriptionLines(uiScale, pw);
			// The stagger count has to equal the number of enter/exit blocks below: 3, or 4 when a
			// description exists.
			int sections = BASE_SECTIONS + (descLines.isEmpty() ? 0 : 1);
			int section = 0;

			// Option name, top-left.
			float nameFont = LABEL_SIZE * uiScale;
			float nameAscent = nameFont * 0.59043f;
			float nameTop = Fonts.SFPRO_DISPLAY.topForBaseline(originY + pad + nameAscent, nameFont);
			// Every Materialize.enter is paired with an exit, so the pose transform does not leak
			// into the next section.
			float alpha = Materialize.enter(g.pose(), Materialize.stagger(reveal, section++, sections), cx, nameTop + nameFont / 2f, uiScale);
			Fonts.SFPRO_DISPLAY.extract(g, option.getName(), originX + pad, nameTop, nameFont, ColorUtils.withAlpha(LABEL_COLOR(), alpha));
			Materialize.exit(g.pose());
			float descTop = nameTop + nameFont + 6f * uiScale;

			if (!descLines.isEmpty()) {
				float descFont = DESCRIPTION_SIZE * uiScale;
				float lineH = descriptionLineHeight(uiScale);
				float cy = descTop + descLines.size() * lineH / 2f;
				alpha = Materialize.enter(g.pose(), Materialize.stagger(reveal, section++, sections), cx, cy, uiScale);
				for (int i = 0; i < descLines.size(); i++) {
					float lineAscent = descFont * 0.59043f;
					float top = Fonts.SFPRO_DISPLAY.topForBaseline(descTop + i * lineH + lineAscent, descFont);
					Fonts.SFPRO_DISPLAY.extract(g, descLines.get(i), originX + pad, top, descFont, ColorUtils.withAlpha(Theme.get().label(), alpha));
				}
				Materialize.exit(g.pose());
				descTop += descLines.size() * lineH;
			}

			// Drop hint anchored to the panel's bottom, centered horizontally.
			String dropHint = "Drop an image anywhere here, or click to browse";
			float dropFont = nameFont * 0.85f;
			float dropWidth = Fonts.SFPRO_DISPLAY.width(dropHint, dropFont);
			// The hint is laid out from the panel's bottom first so the preview can fill the space
			// between the description and the hint.
			float dropBaseline = originY + ph - pad;
			float dropTop = Fonts.SFPRO_DISPLAY.topForBaseline(dropBaseline, dropFont);

			// Preview the current texture (aspect-preserving, centered) above the drop hint.
			float previewTop = descTop + 10f * uiScale;
			float previewBottom = dropTop - 10f * uiScale;
			float previewLeft = originX + pad;
			float previewRight = originX + pw - pad;
			float previewCy = (previewTop + previewBottom) / 2f;
			// resolve() is also called here so the panel preview picks up an import that finishes
			// while it is open.
			resolve();
			alpha = Materialize.enter(g.pose(), Materialize.stagger(reveal, section++, sections), cx, previewCy, uiScale);
			if (resolvedIdentifier != null) {
				extractFitted(g, AnimatedTextures.currentFrame(resolvedIdentifier), resolvedWidth, resolvedHeight, contentX, contentY, contentW, contentH, previewLeft, previewTop, previewRight - previewLeft, previewBottom - previewTop, 6f * uiScale, alpha);
			} else {
				String empty = "No image set";
				float emptyFont = dropFont;
				float emptyWidth = Fonts.SFPRO_DISPLAY.width(empty, emptyFont);
				float emptyAscent = emptyFont * 0.59043f;
				float emptyBaseline = previewTop + (previewBottom - previewTop) / 2f + emptyAscent * 0.5f;
				Fonts.SFPRO_DISPLAY.extract(g, empty, originX + (pw - emptyWidth) / 2f, Fonts.SFPRO_DISPLAY.topForBaseline(emptyBaseline, emptyFont), emptyFont, ColorUtils.withAlpha(Theme.get().label(), alpha));
			}
			Materialize.exit(g.pose());

			alpha = Materialize.enter(g.pose(), Materialize.stagger(reveal, section++, sections), cx, dropTop + dropFont / 2f, uiScale);
			Fonts.SFPRO_DISPLAY.extract(g, dropHint, originX + (pw - dropWidth) / 2f, dropTop, dropFont, ColorUtils.withAlpha(Theme.get().label(), alpha));
			Materialize.exit(g.pose());
		}

		@Override
		public void onClosed() {
			popoverActive = false;
			// The static target is cleared only if it still belongs to this widget, since another
			// popover may already own it.
			if (dropTarget == TextureOptionWidget.this) dropTarget = null;
		}

		@Override
		public boolean hasTriggerHandoff() {
			return true;
		}

		@Override
		public void extractTriggerHandoff(WLGraphics2D g, float handoff) {
			// Redraw the pill label at the trigger, faded by the handoff progress.
			extractPillLabel(g, pillX0, pillY0, pillW, pillH, handoff);
		}

		@Override
		public boolean mouseClicked(MouseButtonEvent click, boolean doubled, int originX, int originY, int pw, int ph) {
			// The whole panel is the click target, with half-open bounds on the right and bottom
			// edges.
			return gate.arm(
					(mx, my) -> mx >= originX && mx < originX + pw && my >= originY && my < originY + ph,
					TextureOptionWidget.this::openFileDialog
			);
		}

		@Override
		public boolean mouseReleased(MouseButtonEvent click) {
			return gate.release(click.x(), click.y());
		}

	}

}
