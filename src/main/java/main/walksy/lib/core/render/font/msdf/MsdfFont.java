/*
 * Loads a font either by rasterizing a TrueType/OpenType file into single-channel distance-field
 * glyphs packed into a 2048×2048 texture, or from JSON glyph data plus an already registered atlas
 * texture. It then measures, truncates, wraps and queues text for drawing. Drawing uses one of
 * three paths: a pixel font under the Minecraft UI style, a bitmap atlas built lazily per device
 * pixel size from the retained font data, or distance-field quads sent to MsdfRenderQueue. Style
 * setters rewrite a uniform buffer of three vec4s for the distance-field shader. width() and
 * buildVerticesRaw walk text the same way, applying kerning from the previous found glyph.
 */
package main.walksy.lib.core.render.font.msdf;

import com.google.gson.Gson;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.render.ContentStretch;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.OverlayBounds;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.gpu.Std140Size;
import main.walksy.lib.core.render.gpu.Std140Writer;
import main.walksy.lib.core.render.gpu.WLMapping;
import main.walksy.lib.core.render.gpu.WLUniformBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.lwjgl.BufferUtils;
import org.lwjgl.stb.STBTTFontinfo;
import org.lwjgl.stb.STBTruetype;

@Environment(EnvType.CLIENT) 
public final class MsdfFont {

	/**
	 * Pixel height used for rasterizing; metrics are divided by it into font-size units (an
	 * advance of 64 px becomes 0.5) and multiplied by fontSize at layout.
	 */
	private static final int GLYPH_SIZE = 128;        
	private static final int PADDING = 12;
	/**
	 * Blank border on every side of each packed glyph; its UVs start inside the border, and
	 * packing adds one more pixel between neighbours.
	 */
	private static final int ATLAS_GUTTER = 2;        
	private static final byte ON_EDGE = -128;
	
	private static final float PIXEL_DIST = 10.625f;
	
	/**
	 * Distance range uploaded for fonts built from a font file; JSON fonts upload the range stored
	 * in their atlas data instead.
	 */
	private static final float DISTANCE_RANGE = 24f;

	/**
	 * Largest device pixel size served by a bitmap atlas: getBitmapAtlas returns null above it, so
	 * bigger text uses distance fields, and denseFor clamps oversampled sizes to it.
	 */
	private static final int BITMAP_MAX_DEVICE_PX = 160;
	static final int UBO_SIZE;
	
	/**
	 * Codepoints 32 to 126, the builder's default charset.
	 */
	public static final String ASCII_PRINTABLE;
	
	private final AbstractTexture texture;
	private final float metricsLineHeight;
	private final float metricsDescender;
	/**
	 * Keyed by UTF-16 char value, since every lookup uses text.charAt; characters with no entry
	 * are skipped and do not advance the pen.
	 */
	private final Map<Integer, MsdfGlyph> glyphs;
	/**
	 * Outer key is the left character, inner key the right one; values are in font-size units and
	 * are multiplied by fontSize when applied.
	 */
	private final Map<Integer, Map<Integer, Float>> kernings;
	
	private final float onEdge;
	private final float distanceRange;
	/**
	 * True only for fonts built from JSON data; the stb path passes false.
	 */
	private final boolean isMsdf;   
	
	// Kept so the font data backing ttfInfo stays reachable.
	private final ByteBuffer ttfBuffer;
	/**
	 * Null for JSON fonts, which turns off the bitmap atlas path entirely.
	 */
	private final STBTTFontinfo ttfInfo;
	private final String ttfCharset;
	/**
	 * Atlases keyed by device pixel size; computeIfAbsent on the concurrent map builds each size
	 * once, and JSON fonts get an empty map that getBitmapAtlas never reaches.
	 */
	private final Map<BitmapAtlasKey, BitmapFontAtlas> bitmapAtlases;
	private float thickness = 0f;
	private float smoothness = 0.5f;
	
	private boolean outline = false;
	private int outlineColor = 0xFF000000;
	private float outlineThickness = 0f;
	
	final WLUniformBuffer paramsUbo;
	
	private MsdfFont(final AbstractTexture texture, final float metricsLineHeight, final float metricsDescender, final Map<Integer, MsdfGlyph> glyphs, final Map<Integer, Map<Integer, Float>> kernings, final float onEdge, final float distanceRange, final boolean isMsdf, final ByteBuffer ttfBuffer, final STBTTFontinfo ttfInfo, final String ttfCharset) {
		this.texture = texture;
		this.metricsLineHeight = metricsLineHeight;
		this.metricsDescender = metricsDescender;
		this.glyphs = glyphs;
		this.kernings = kernings;
		this.onEdge = onEdge;
		this.distanceRange = distanceRange;
		this.isMsdf = isMsdf;
		this.ttfBuffer = ttfBuffer;
		this.ttfInfo = ttfInfo;
		this.ttfCharset = ttfCharset;
		this.bitmapAtlases = ttfInfo != null ? new ConcurrentHashMap<>() : Map.of();
		// The buffer must exist before uploadParams, which writes the initial thickness,
		// smoothness and outline state into it.
		this.paramsUbo = WLRenderSystem.uniformBuffer("walksylib msdf params", UBO_SIZE);
		this.uploadParams();
	}
	
	/**
	 * Each setter re-uploads the whole parameter block at once and returns this for chaining.
	 */
	public MsdfFont thickness(final float v) { this.thickness = v; this.uploadParams(); return this; }
	public MsdfFont smoothness(final float v) { this.smoothness = v; this.uploadParams(); return this; }
	/**
	 * The outline flag is on only when thick > 0, so noOutline() turns it off by passing 0.
	 */
	public MsdfFont outline(final int color, final float thick) { this.outline = thick > 0f; this.outlineColor = color; this.outlineThickness = thick; this.uploadParams(); return this; }
	public MsdfFont noOutline() { return this.outline(0, 0); }

	public void extract(final WLGraphics2D g, final String text, final float x, final float y, final float fontSize, final int color) {
		// The pixel shadow follows the theme: on for dark themes, off for light.
		this.extract(g, text, x, y, fontSize, color, Theme.get().isDark());
	}

	public void extractUnshadowed(final WLGraphics2D g, final String text, final float x, final float y, final float fontSize, final int color) {
		this.extract(g, text, x, y, fontSize, color, false);
	}

	private void extract(final WLGraphics2D g, final String text, final float x, final float y, final float fontSize, final int color, final boolean pixelShadow) {
		// Text with no drawable glyph, such as an empty string or only spaces, queues nothing.
		if (this.countRenderable(text) == 0) return;
		
		if (UiStyle.minecraft()) {
			// If the Minecraft-style draw reports false, rendering falls through to the normal
			// paths.
			if (MinecraftFont.draw(g, text, x, y, fontSize, color, pixelShadow)) return;
		}
		
		// The pose is copied so later changes to g's pose do not move text already queued.
		final Matrix3x2f pose = new Matrix3x2f(g.pose());
		final WLRect scissor = g.scissor();
		final BitmapChoice bitmap = this.bitmapFor(fontSize, pose);

		// With content defocus active, the text is queued once per tap with that tap's colour and
		// offset; taps whose alpha is 0 are skipped, and the return stops a sharp copy from being
		// drawn.
		if (WLRenderSystem.contentDefocus().isActive()) {
			for (int i = 0; i < WLRenderSystem.contentDefocus().tapCount(); i++) {
				final int color1 = WLRenderSystem.contentDefocus().tapColor(color, i);
				if ((color1 >>> 24) == 0) continue;
				final float tapX = x + WLRenderSystem.contentDefocus().tapDx(i);
				final float tapY = y + WLRenderSystem.contentDefocus().tapDy(i);
				if (bitmap != null) {
					BitmapTextRenderQueue.enqueue(g, bitmap.atlas(), bitmap.layoutScale(), text, pose, tapX, tapY, color1, scissor);
				} else {
					MsdfRenderQueue.enqueue(this, text, pose, tapX, tapY, fontSize, color1, scissor);
				}
			}
			return;
		}

		if (bitmap != null) {
			BitmapTextRenderQueue.enqueue(g, bitmap.atlas(), bitmap.layoutScale(), text, pose, x, y, color, scissor);
		} else {
			MsdfRenderQueue.enqueue(this, text, pose, x, y, fontSize, color, scissor);
		}
	}
	
	public void extractWithShadow(final WLGraphics2D g, final String text, final float x, final float y, final float fontSize, final int color) {
		this.extractWithShadow(g, text, x, y, fontSize, color, 1.0f, 1.0f, shadowColor(color));
	}

	public void extractWithShadow(final WLGraphics2D g, final String text, final float x, final float y, final float fontSize, final int color, final float dx, final float dy, final int shadowColor) {
		if (this.countRenderable(text) == 0) return;

		// Under defocus or the Minecraft style, this falls back to extract, so the given offset
		// and shadow colour are not used.
		if (WLRenderSystem.contentDefocus().isActive() || UiStyle.minecraft()) {
			this.extract(g, text, x, y, fontSize, color);
			return;
		}

		final Matrix3x2f pose = new Matrix3x2f(g.pose());
		final WLRect scissor = g.scissor();
		final BitmapChoice bitmap = this.bitmapFor(fontSize, pose);
		if (bitmap != null) {
			// The bitmap queue receives text and shadow in one call together with the offset.
			BitmapTextRenderQueue.enqueueShadowed(g, bitmap.atlas(), bitmap.layoutScale(), text, pose, x, y, color, dx, dy, shadowColor, scissor);
		} else {
			// The shadow is queued before the text so that the text is queued on top of it.
			MsdfRenderQueue.enqueue(this, text, pose, x + dx, y + dy, fontSize, shadowColor, scissor);
			MsdfRenderQueue.enqueue(this, text, pose, x, y, fontSize, color, scissor);
		}
	}

	/**
	 * Keeps alpha and quarters each colour channel; masking with 0xFC first clears the two low
	 * bits of each channel so the shift cannot carry bits into the channel below, e.g. 0xFFFFFFFF
	 * becomes 0xFF3F3F3F.
	 */
	private static int shadowColor(final int color) {
		return (color & 0xFF000000) | ((color & 0x00FCFCFC) >> 2);
	}

	void buildVerticesRaw(final ByteBuffer buf, final Matrix3x2f pose, final String text, final float fontSize, final float startX, final float startY, final int color, @Nullable final OverlayBounds bounds, @Nullable final ContentStretch stretch) {
		float curX = startX;
		// startY is the top of the line; with lineHeight 1.2, descender −0.25 and fontSize 20, the
		// baseline sits 19 units lower.
		final float baselineY = startY + (this.metricsLineHeight + this.metricsDescender) * fontSize;
		int prevCp = -1;

		for (int i = 0; i < text.length(); i++) {
			// A character missing from glyphs is skipped without resetting prevCp, so kerning
			// pairs across it.
			final int cp = text.charAt(i);
			final MsdfGlyph glyph = this.glyphs.get(cp);

			if (glyph != null) {
				// prevCp starts at −1, so no kern applies before the first glyph. Glyphs that are
				// not renderable still advance the pen, as in width().
				final Map<Integer, Float> kernRow = this.kernings.get(prevCp);
				if (kernRow != null) curX += kernRow.getOrDefault(cp, 0f) * fontSize;
				
				final float advance = glyph.isRenderable()
						? glyph.emitRaw(buf, pose, fontSize, curX, baselineY, color, bounds, stretch)
						: glyph.getAdvance() * fontSize;
				curX += advance;
				prevCp = cp;
			}
		}
	}
	
	AbstractTexture getTexture()            { return this.texture; }
	WLUniformBuffer getParamsUbo() { return this.paramsUbo; }

	/**
	 * layoutScale is the normal atlas size divided by the chosen atlas size, so a denser atlas is
	 * drawn at the normal text size.
	 */
	private record BitmapChoice(BitmapFontAtlas atlas, float layoutScale) {}

	@Nullable
	private BitmapChoice bitmapFor(final float fontSize, final Matrix3x2f pose) {
		final BitmapFontAtlas normal = this.getBitmapAtlas(fontSize);
		if (normal == null) return null;
		
		// Stretched content and transformed poses get an oversampled atlas so glyphs stay sharp
		// when scaled.
		if (ContentStretch.current() != null) return this.denseFor(normal, MsdfFont.STRETCH_OVERSAMPLE);
		if (!DevicePixels.isNearlyUnscaled(pose)) return this.denseFor(normal, MsdfFont.MOTION_OVERSAMPLE);
		
		return new BitmapChoice(normal, 1.0f);
	}

	/**
	 * Builds the atlas for a size ahead of time so the first draw does not pay for it.
	 */
	public void warm(final float fontSize) { this.getBitmapAtlas(fontSize); }
	public void warmStretched(final float fontSize) {
		final BitmapFontAtlas normal = this.getBitmapAtlas(fontSize);
		if (normal != null) this.denseFor(normal, MsdfFont.STRETCH_OVERSAMPLE);
	}
	
	/**
	 * With normal 20 px and oversample 3, dense is min(60, 160) = 60 and scale is 1/3; with normal
	 * 80 it clamps to 160 and scale 0.5; at 160 it equals normal and the normal atlas is returned
	 * with scale 1.
	 */
	private BitmapChoice denseFor(final BitmapFontAtlas normal, final int oversample) {
		final int normalPx = normal.physicalSize();
		final int densePx = Math.max(normalPx, Math.min(normalPx * oversample, MsdfFont.BITMAP_MAX_DEVICE_PX));
		if (densePx == normalPx) return new BitmapChoice(normal, 1.0f);
		
		final BitmapFontAtlas dense = this.bitmapAtlases.computeIfAbsent(new BitmapAtlasKey(densePx), key -> BitmapFontAtlas.create(this.ttfInfo, this.ttfCharset, key.physicalSize()));
		return new BitmapChoice(dense, normalPx / (float) densePx);
	}
	
	private BitmapFontAtlas getBitmapAtlas(final float fontSize) {
		if (this.ttfInfo == null || fontSize <= 0f) return null;
		
		// The logical size is converted to device pixels, e.g. fontSize 9 at 2 device pixels per
		// logical unit gives 18, and never goes below 1.
		final int physicalSize = Math.max(1, Math.round(fontSize * DevicePixels.perLogicalY())); 
		if (physicalSize > MsdfFont.BITMAP_MAX_DEVICE_PX) return null;
		
		final BitmapAtlasKey atlasKey = new BitmapAtlasKey(physicalSize);
		return this.bitmapAtlases.computeIfAbsent(atlasKey, key -> BitmapFontAtlas.create(this.ttfInfo, this.ttfCharset, key.physicalSize()));
	}
	
	public float width(final String text, final float fontSize) {
		// Sources are tried in order: pixel font, bitmap atlas, then distance-field advances plus
		// kerning.
		if (UiStyle.minecraft()) {
			final BitmapFontAtlas pixel = PixelFont.atlas();
			if (pixel != null) return PixelFont.width(pixel, text, fontSize);
		}
		
		final BitmapFontAtlas bitmapAtlas = this.getBitmapAtlas(fontSize);
		if (bitmapAtlas != null) return bitmapAtlas.width(text);
		
		float w = 0f;
		int prevCp = -1;
		for (int i = 0; i < text.length(); i++) {
			final int cp = text.charAt(i);
			final MsdfGlyph g = this.glyphs.get(cp);
			// Unknown characters are skipped without resetting prevCp, as in buildVerticesRaw.
			if (g == null) continue;
			final Map<Integer, Float> kernRow = this.kernings.get(prevCp);
			if (kernRow != null) w += kernRow.getOrDefault(cp, 0f) * fontSize;
			w += g.getAdvance() * fontSize;
			prevCp = cp;
		}
		return w;
	}

	/**
	 * Text that fits is returned as is; otherwise characters are removed from the end until the
	 * prefix fits in the space left after the ellipsis, and trailing whitespace is stripped before
	 * appending it.
	 */
	public String truncate(final String text, final float fontSize, final float maxWidth) {
		if (text == null) return "";
		if (this.width(text, fontSize) <= maxWidth) return text;

		final float room = maxWidth - this.width(MsdfFont.ELLIPSIS, fontSize);
		// When the ellipsis alone uses up maxWidth, only the ellipsis is returned.
		if (room <= 0f) return MsdfFont.ELLIPSIS;

		int end = text.length();
		while (end > 0 && this.width(text.substring(0, end), fontSize) > room) end--;
		return text.substring(0, end).stripTrailing() + MsdfFont.ELLIPSIS;
	}

	/**
	 * Greedy wrapping: words split on whitespace runs are rejoined with single spaces, and a word
	 * wider than maxWidth gets its own line unbroken; null or blank input gives an empty list.
	 */
	public List<String> wrap(final String text, final float fontSize, final float maxWidth) {
		final List<String> lines = new ArrayList<>();
		if (text == null || text.isBlank()) return lines;

		StringBuilder line = new StringBuilder();
		for (final String word : text.trim().split("\\s+")) {
			final String candidate = line.isEmpty() ? word : line + " " + word;
			// The !line.isEmpty() check makes the first word of each line always accepted, even if
			// it overflows.
			if (this.width(candidate, fontSize) > maxWidth && !line.isEmpty()) {
				lines.add(line.toString());
				line = new StringBuilder(word);
			} else {
				line = new StringBuilder(candidate);
			}
		}
		if (!line.isEmpty()) lines.add(line.toString());
		return lines;
	}
	 
    public float height(final float fontSize) {
		if (UiStyle.minecraft() && PixelFont.atlas() != null) return PixelFont.height(fontSize);
		return this.metricsLineHeight * fontSize;
    }

	public boolean pixelated(final float fontSize) {
		return UiStyle.minecraft() && PixelFont.atlas() != null;
	}

	public float topForPixelCenter(final float centerY, final float fontSize) {
		return centerY - PixelFont.ascent(fontSize) / 2f;
	}

	public float leftForPixelCenter(final float centerX, final String text, final float fontSize) {
		return centerX - (this.width(text, fontSize) - PixelFont.unit(fontSize)) / 2f;
	}

	public float topForBaseline(final float baselineY, final float fontSize) {
		// Inverse of the baseline offset used in buildVerticesRaw, so text can be placed by its
		// baseline.
		if (!UiStyle.minecraft() || PixelFont.atlas() == null) return baselineY - (this.metricsLineHeight + this.metricsDescender) * fontSize;
		return baselineY - PixelFont.ascent(fontSize);
	}
	
	int countRenderable(final String text) {
		int n = 0;
		for (int i = 0; i < text.length(); i++) {
			final MsdfGlyph g = this.glyphs.get((int) text.charAt(i));
			if (g != null && g.isRenderable()) n++;
		}
		return n;
	}
	
	/**
	 * Layout: (onEdge, range, thickness, smoothness), (outline thickness, outline flag, MSDF flag,
	 * 0), then outline RGBA unpacked from ARGB, e.g. 0xFF000000 gives (0, 0, 0, 1); the order must
	 * match the three vec4s counted for UBO_SIZE.
	 */
	void uploadParams() {
		if (this.paramsUbo == null) return;
		final float oA = ((this.outlineColor >> 24) & 0xFF) / 255f;
		final float oR = ((this.outlineColor >> 16) & 0xFF) / 255f;
		final float oG = ((this.outlineColor >>  8) & 0xFF) / 255f;
		final float oB = ( this.outlineColor        & 0xFF) / 255f;
		final WLMapping map = this.paramsUbo.map();
		try {
			final Std140Writer b = map.writer();
			b.putVec4(this.onEdge, this.distanceRange, this.thickness, this.smoothness);
			b.putVec4(this.outlineThickness, this.outline ? 1f : 0f, this.isMsdf ? 1f : 0f, 0f);
			b.putVec4(oR, oG, oB, oA);
		} finally {
			// Closed in finally so the mapping is released even if a write throws.
			map.close();
		}
	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	public static final class Builder {
		private Identifier fontId; 
		private Identifier dataId; 
		private Identifier atlasId; 
		private String charset = MsdfFont.ASCII_PRINTABLE;
		
		private Builder() {}
		
		/**
		 * ttf, otf and font all set the same field.
		 */
		public Builder ttf(final Identifier id) {this.fontId = id; return this; }
		public Builder otf(final Identifier id) {this.fontId = id; return this; }
		public Builder font(final Identifier id) {this.fontId = id; return this; }
		public Builder data(final Identifier id) {this. dataId = id; return this; }
		public Builder atlas(final Identifier id) {this.atlasId = id; return this; }
		public Builder charset(final String cs) { this.charset = cs; return this; }
		
		public MsdfFont build() {
			// When both a font file and JSON data are set, the font file wins.
			if (this.fontId != null) return this.buildFromFont();
			if (this.dataId != null) return this.buildFromJson();
			throw new IllegalStateException("MsdfFont.Builder: call ttf()/otf()/font() or data()+atlas()");
		}
		
		private MsdfFont buildFromFont() {
			record GlyphBitmap(int code, ByteBuffer pixels, int w, int h, int xoff, int yoff) {}
			record PackPos(int u0, int v0) {}

			final Minecraft mc = Minecraft.getInstance();

			final ResourceManager resourceManager = mc.getResourceManager();
			if (resourceManager == null)
				throw new IllegalStateException(
						"Cannot build MsdfFont before Minecraft resources are initialized: " + this.fontId);

			final ByteBuffer ttfBuf;
			// The bytes are copied into a direct buffer from BufferUtils, as stb reads native
			// memory; flip makes the bytes readable from position 0.
			try (final InputStream stream = resourceManager.open(this.fontId)) {
				final byte[] raw = stream.readAllBytes();
				ttfBuf = BufferUtils.createByteBuffer(raw.length);
				ttfBuf.put(raw).flip();
			} catch (final IOException e) {
				throw new RuntimeException("Cannot open font: " + this.fontId, e);
			}

			final STBTTFontinfo info = STBTTFontinfo.create();
			if (!STBTruetype.stbtt_InitFont(info, ttfBuf))
				throw new RuntimeException("stbtt_InitFont failed (not a valid TTF/OTF?): " + this.fontId);

			final float scale = STBTruetype.stbtt_ScaleForPixelHeight(info, MsdfFont.GLYPH_SIZE);

			final IntBuffer ascBuf = BufferUtils.createIntBuffer(1);
			final IntBuffer dscBuf = BufferUtils.createIntBuffer(1);
			final IntBuffer gapBuf = BufferUtils.createIntBuffer(1);
			STBTruetype.stbtt_GetFontVMetrics(info, ascBuf, dscBuf, gapBuf);

			final float ascender = ascBuf.get(0) * scale / MsdfFont.GLYPH_SIZE;
			final float descender = dscBuf.get(0) * scale / MsdfFont.GLYPH_SIZE;
			final float lineGap = gapBuf.get(0) * scale / MsdfFont.GLYPH_SIZE;
			// With ascender 0.9, descender −0.25 and gap 0.05, lineHeight is 1.2 font sizes.
			final float lineHeight = ascender - descender + lineGap;

			final List<GlyphBitmap> bitmaps = new ArrayList<>(this.charset.length());
			final IntBuffer wb = BufferUtils.createIntBuffer(1);
			final IntBuffer hb = BufferUtils.createIntBuffer(1);
			final IntBuffer xb = BufferUtils.createIntBuffer(1);
			final IntBuffer yb = BufferUtils.createIntBuffer(1);
			final List<Integer> blanks = new ArrayList<>();

			for (int i = 0; i < this.charset.length(); i++) {
				final int cp = this.charset.charAt(i);
				final ByteBuffer bm = STBTruetype.stbtt_GetCodepointSDF(
						info, scale, cp, MsdfFont.PADDING, MsdfFont.ON_EDGE, MsdfFont.PIXEL_DIST,
						wb, hb, xb, yb);
				// Codepoints with no SDF bitmap get an advance-only glyph entry below.
				if (bm == null || wb.get(0) <= 0 || hb.get(0) <= 0) { blanks.add(cp); continue; }
				bitmaps.add(new GlyphBitmap(cp, bm, wb.get(0), hb.get(0), xb.get(0), yb.get(0)));
			}

			// Shelf packing: glyphs go left to right and wrap to a new row when too wide; once one
			// does not fit vertically, packing stops and the remaining glyphs get no position and
			// no glyph entry.
			final int atlasW = 2048;
			final int atlasH = 2048;
			int curX = 0, curY = 0, rowH = 0;
			final Map<Integer, PackPos> packPos = new HashMap<>(bitmaps.size());

			for (final GlyphBitmap bm : bitmaps) {
				final int packedW = bm.w() + 2 * MsdfFont.ATLAS_GUTTER;
				final int packedH = bm.h() + 2 * MsdfFont.ATLAS_GUTTER;
				if (curX + packedW > atlasW) { curX = 0; curY += rowH + 1; rowH = 0; }
				if (curY + packedH > atlasH) break; 
				packPos.put(bm.code(), new PackPos(curX + MsdfFont.ATLAS_GUTTER, curY + MsdfFont.ATLAS_GUTTER));
				if (packedH > rowH) rowH = packedH;
				curX += packedW + 1;
			}

			// RGBA atlas cleared to zero before glyphs are written.
			final NativeImage img = new NativeImage(NativeImage.Format.RGBA, atlasW, atlasH, true);
			img.fillRect(0, 0, atlasW, atlasH, 0);

			for (final GlyphBitmap bm : bitmaps) {
				final PackPos pos = packPos.get(bm.code());
				if (pos != null)
					AtlasGlyphWriter.writeGrayscaleGlyphWithGutter(
							img, bm.pixels(), pos.u0(), pos.v0(),
							bm.w(), bm.h(), MsdfFont.ATLAS_GUTTER);
				// Every SDF bitmap is freed after copying, including ones that were not packed.
				STBTruetype.stbtt_FreeSDF(bm.pixels());
			}

			final DynamicTexture dynTex = new DynamicTexture(img::toString, img);
			// Slashes and colons are replaced so the font id forms a single path segment of the
			// texture id, one per font id.
			final String uid = this.fontId.toDebugFileName()
					.replace("/", "_").replace(":", "_");
			final Identifier texId = Identifier.fromNamespaceAndPath("walksylib", "msdf_atlas/" + uid);

			mc.getTextureManager().register(texId, dynTex);

			final IntBuffer advBuf = BufferUtils.createIntBuffer(1);
			final IntBuffer lsbBuf = BufferUtils.createIntBuffer(1);
			final Map<Integer, MsdfGlyph> glyphs = new HashMap<>();

			for (final GlyphBitmap bm : bitmaps) {
				final PackPos pos = packPos.get(bm.code());
				if (pos == null) continue;

				STBTruetype.stbtt_GetCodepointHMetrics(info, bm.code(), advBuf, lsbBuf);
				final float advance = advBuf.get(0) * scale / MsdfFont.GLYPH_SIZE;

				final float pLeft   =  bm.xoff() / (float) MsdfFont.GLYPH_SIZE;
				// stb's y offset grows downward, so it is negated to get the top above the
				// baseline; xoff 2, yoff −90, w 60, h 100 give left 0.0156, top 0.703, right
				// 0.484, bottom −0.078.
				final float pTop    = -bm.yoff() / (float) MsdfFont.GLYPH_SIZE;
				final float pRight  = pLeft  + bm.w() / (float) MsdfFont.GLYPH_SIZE;
				final float pBottom = pTop   - bm.h() / (float) MsdfFont.GLYPH_SIZE;

				glyphs.put(bm.code(), MsdfGlyph.fromRaw(
						bm.code(), advance,
						pLeft, pTop, pRight, pBottom,
						pos.u0(), pos.v0(),
						pos.u0() + bm.w(), pos.v0() + bm.h(),
						atlasW, atlasH));
			}

			for (final int cp : blanks) {
				// Glyph index 0 means the font lacks the codepoint, so it stays unmapped rather
				// than getting an advance.
				if (STBTruetype.stbtt_FindGlyphIndex(info, cp) == 0) continue;
				STBTruetype.stbtt_GetCodepointHMetrics(info, cp, advBuf, lsbBuf);
				final float advance = advBuf.get(0) * scale / MsdfFont.GLYPH_SIZE;
				glyphs.put(cp, MsdfGlyph.fromRaw(
						cp, advance,
						0f, 0f, 0f, 0f,
						0, 0, 0, 0,
						atlasW, atlasH));
			}

			// Every ordered pair of charset characters is queried (9025 for printable ASCII), and
			// only nonzero kerning is stored.
			final Map<Integer, Map<Integer, Float>> kernings = new HashMap<>();
			for (int ci = 0; ci < this.charset.length(); ci++) {
				for (int cj = 0; cj < this.charset.length(); cj++) {
					final int a = this.charset.charAt(ci);
					final int b = this.charset.charAt(cj);
					final int kern = STBTruetype.stbtt_GetCodepointKernAdvance(info, a, b);
					if (kern != 0)
						kernings.computeIfAbsent(a, key -> new HashMap<>()).put(b, kern * scale / MsdfFont.GLYPH_SIZE);
				}
			}

			final float onEdgeNorm = 0.5019608f;
			return new MsdfFont(dynTex, lineHeight, descender, glyphs, kernings,
					onEdgeNorm, MsdfFont.DISTANCE_RANGE, false,
					ttfBuf, info, this.charset);
		}
		
		/**
		 * The JSON path looks up an existing atlas texture instead of building one, and keeps no
		 * font data, so bitmap atlases are never used for it.
		 */
		private MsdfFont buildFromJson() {
			if (this.atlasId == null) throw new IllegalStateException("MsdfFont.Builder: atlas() required with data()");

			final Minecraft mc = Minecraft.getInstance();

			final ResourceManager resourceManager = mc.getResourceManager();
			if (resourceManager == null)
				throw new IllegalStateException(
						"Cannot build MsdfFont before Minecraft resources are initialized: " + this.dataId);

			final FontData fontData;
			try (final InputStream stream = resourceManager.open(this.dataId);
				 final InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
				fontData = new Gson().fromJson(reader, FontData.class);
			} catch (final IOException e) {
				throw new RuntimeException("Cannot read MSDF font data: " + this.dataId, e);
			}

			final AbstractTexture tex = mc.getTextureManager().getTexture(this.atlasId);
			final float aw = fontData.atlas().width(), ah = fontData.atlas().height();
			final Map<Integer, MsdfGlyph> glyphs = new HashMap<>();
			for (final FontData.GlyphData gd : fontData.glyphs())
				glyphs.put(gd.unicode(), new MsdfGlyph(gd, aw, ah));

			final Map<Integer, Map<Integer, Float>> kernings = new HashMap<>();
			// Kerning data is optional; without it no pairs are kerned.
			if (fontData.kernings() != null)
				for (final FontData.KerningData k : fontData.kernings())
					kernings.computeIfAbsent(k.leftChar(), key -> new HashMap<>()).put(k.rightChar(), k.advance());

			final float lineHeight = fontData.metrics().lineHeight();
			final float descender  = fontData.metrics().descender();
			final float range      = fontData.atlas().range();

			return new MsdfFont(tex, lineHeight, descender, glyphs, kernings, 0.5f, range, true, null, null, null);
		}
		
	}
	
	private record BitmapAtlasKey(int physicalSize) {}
	
	static {
		// The size counts the same three vec4s that uploadParams writes, so both must change
		// together.
		final Std140Size c = new Std140Size();
		c.putVec4();
		c.putVec4();
		c.putVec4();
		UBO_SIZE = c.get();
		
		// Characters 32 through 126 inclusive, 95 in all.
		final StringBuilder sb = new StringBuilder(96);
		for (int i = 32; i < 127; i++)
			sb.append((char) i);
		ASCII_PRINTABLE = sb.toString();
	}

	private static final String ELLIPSIS = "...";
	/**
	 * Oversample factors for stretched content and for non-unscaled poses, clamped by
	 * BITMAP_MAX_DEVICE_PX in denseFor.
	 */
	private static final int STRETCH_OVERSAMPLE = 3;
	private static final int MOTION_OVERSAMPLE = 2;
}
