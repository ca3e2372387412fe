/*
 * Draws a config row for a cropped-texture value: a small preview of the current crop next to an
 * "Edit Texture" pill that opens a popover crop editor. Each frame extractControl stores the
 * pill's rectangle, and the click, hover and popover-anchor code all read that stored rectangle.
 * The nested popover turns the option's normalised u/v crop into image-pixel fields. Move,
 * corner-resize and scroll gestures edit those fields, which are written back as fractions on
 * release or after each scroll. A static dropTarget sends OS file drops to the row whose popover
 * is open, and importing a file replaces the value with a centred crop at the option's aspect.
 */
package main.walksy.lib.core.gui.widget.options.types;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.value.CroppedTexture;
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
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * A config option holding a {@link CroppedTexture}: a cropped view into an image the user imported.
 *
 * <p>Shows a small preview of the chosen crop and a pill that opens a {@link PopoverHost popover}
 * editor with the whole image. Within it you drag the crop window to pick a region and drag its
 * corners to resize it, with the window locked to the option's declared crop aspect. Choosing,
 * resetting, or removing an image all live in the editor — the pill itself only opens it.
 */
public class CroppedTextureOptionWidget extends OptionRowWidget<CroppedTexture> {

    /**
     * The gate is armed in mouseClicked with the open action and a hit test, and mouseReleased
     * passes the release point to it. PressFeel.held(gate) feeds the gate's held state into the
     * pill's press animation.
     */
    private final PressGate gate = new PressGate();
    private final PressFeel feel = new PressFeel();

    /**
     * A shared counter that gives every GlassStyle its own fade key. Each row takes two keys with
     * incrementAndGet, so keys are never repeated across instances.
     */
    private static final AtomicLong FADE_KEYS = new AtomicLong(12715888L);

    /** Preview corner radius as a fraction of the shorter dimension. */
    private static final float PREVIEW_CORNER_RATIO = 0.3f;

    /**
     * The rate at which MathUtils.approach moves hoverAnim toward 0 or 1, scaled by the frame's
     * dt.
     */
    private static final float HOVER_SPEED = 14f;

    /**
     * The same string is used to measure the pill width and to draw the label, so the two always
     * match.
     */
    private static final String EDIT_LABEL = "Edit Texture";

    /**
     * The gap between the preview and the pill, in unscaled units, multiplied by uiScale when
     * used.
     */
    private static final float EDIT_PILL_GAP = 8f;
    /**
     * The padding on each side of the label, so the pill is the label width plus twice this value,
     * scaled.
     */
    private static final float EDIT_PILL_H_PADDING = 8f;

    /** The row whose popover the user is currently choosing an image into, so a global file drop lands on it. */
    private static CroppedTextureOptionWidget dropTarget;

    /**
     * Both styles come from the same knob style but use different fade keys, so the preview and
     * the pill fade separately.
     */
    private final GlassStyle previewStyle = ResetButton.knobStyle(12).fadeKey(FADE_KEYS.incrementAndGet());
    private final GlassStyle editPillStyle = ResetButton.knobStyle(12).fadeKey(FADE_KEYS.incrementAndGet());

    /**
     * The pill rectangle is rewritten on every frame by extractControl and read by isOverControl,
     * extractPillLabel and the popover anchor. Until the first frame all four values are zero.
     */
    private float pillX0, pillY0, pillW, pillH;
    /**
     * True from a successful openPopover until onClosed. While it is set, the pill is not drawn,
     * the pill cannot open a second popover, and handleFileDrop may deliver files to this row.
     */
    private boolean popoverActive;
    /**
     * Hover progress from 0 to 1, fed to the pill glass as its hover amount.
     */
    private float hoverAnim;

    public CroppedTextureOptionWidget(Option<CroppedTexture> option, RowContext ctx, int x, int y, int width, int height) {
        super(option, ctx, x, y, width, height);
    }

    /**
     * Routes an OS file drop to the cropped-texture row whose popover is open, loading the first
     * dropped file as that row's image.
     */
    public static void handleFileDrop(List<Path> files) {
        // The static field is read once into a local, so every check below and the import test the
        // same row.
        CroppedTextureOptionWidget target = dropTarget;
        // Drops are ignored when no popover is open, the row is not interactive, or the list is
        // empty. Only the first file is ever used.
        if (target == null || !target.popoverActive || !target.isInteractive() || files.isEmpty()) {
            return;
        }
        target.applyImageFile(files.get(0));
    }

    /**
     * The option's declared width-to-height ratio. A value of zero or less is treated as a free
     * aspect throughout the editor.
     */
    private float aspect() {
        return option.getCropAspect();
    }

    /**
     * Never returns null, so callers can call isEmpty, texture and the u/v getters without a
     * check.
     */
    private CroppedTexture value() {
        CroppedTexture current = option.getValue();
        return current == null ? CroppedTexture.NONE : current;
    }

    @Override
    protected void extractControl(WLGraphics2D graphics, int mouseX, int mouseY, float dt, float alpha, boolean available) {
        // The preview is 80% of the label height. Its width is that height times min(1, aspect),
        // so tall aspects narrow it and wide ones stop at a square. For example, height 16 with
        // aspect 0.5 gives width 8, and with aspect 2 gives width 16.
        float previewH = rowLabelHeight() * 0.8f;
        float previewW = aspect() > 0f ? previewH * Math.min(1f, aspect()) : previewH;
        // The right edge of the controls, inset 8 scaled pixels from the row's edge.
        float rowRight = getX() + getWidth() - PADDING * uiScale;

        float pillTextSize = Type.FOOTNOTE.size() * uiScale;
        this.pillW = Fonts.SFPRO_DISPLAY.width(EDIT_LABEL, pillTextSize) + EDIT_PILL_H_PADDING * 2 * uiScale;
        this.pillH = previewH;
        this.pillX0 = rowRight - pillW;
        // Centres the pill vertically within the label band rather than the full row height.
        this.pillY0 = getY() + (rowLabelHeight() - pillH) / 2f;

        // The preview sits to the left of the pill, separated by the scaled gap.
        float x0 = pillX0 - EDIT_PILL_GAP * uiScale - previewW;
        float y0 = getY() + (rowLabelHeight() - previewH) / 2f;
        graphics.glass().dimensions(x0, y0, previewW, previewH)
                .cornerRadius(Math.min(previewW, previewH) * PREVIEW_CORNER_RATIO)
                .style(previewStyle.scaled(uiScale).opacity(alpha))
                .extract();
        ResetButton.lift(false, () -> extractPreviewContent(graphics, x0, y0, previewW, previewH, alpha));

        // While the popover is open the pill is not drawn here and hover is reset, so hover
        // animates again from 0 after the popover closes.
        if (popoverActive) {
            hoverAnim = 0f;
            return;
        }

        // Hover needs the pointer inside the pill's slop area and not under an overlay. The same
        // result sets the control cursor request.
        boolean editHovered = isOverControl(mouseX, mouseY) && !coveredByOverlay(mouseX, mouseY);
        WLRenderSystem.cursors().requestControl(editHovered, available);
        // The target is 1 only when the row is active and hovered. Otherwise hover eases back
        // toward 0.
        hoverAnim = MathUtils.approach(hoverAnim, available && editHovered ? 1f : 0f, HOVER_SPEED, dt);

        feel.update(PressFeel.held(gate), mouseX, mouseY, pillX0, pillY0, pillW, pillH, uiScale);
        feel.glass(graphics, pillH / 2f)
                .style(editPillStyle.scaled(uiScale).opacity(alpha))
                .hover(hoverAnim).extract();
        ResetButton.lift(false, () -> feel.content(graphics, () -> extractPillLabel(graphics, alpha)));
    }

    /**
     * When the texture is ready, draws only the crop's u/v region of the current animation frame,
     * inset 3 scaled pixels. Otherwise it draws a centred "?".
     */
    private void extractPreviewContent(WLGraphics2D graphics, float x0, float y0, float w, float h, float alpha) {
        CroppedTexture value = value();
        float inset = 3f * uiScale;
        if (!value.isEmpty() && CachedTextures.isReady(value.texture())) {
            graphics.blitUv(AnimatedTextures.currentFrame(value.texture()), x0 + inset, y0 + inset,
                    w - inset * 2, h - inset * 2,
                    value.u0(), value.v0(), value.u1(), value.v1(), ColorUtils.withAlpha(0xFFFFFFFF, alpha));
            return;
        }
        // A value whose texture is not ready asks for a load. The image then shows on a later
        // frame, once isReady returns true.
        if (!value.isEmpty()) {
            CachedTextures.ensureLoaded(value.texture());
        }
        float size = 8f * uiScale;
        String hint = "?";
        // Places the baseline below the rectangle's midline by a fixed fraction of the font size,
        // so the glyph sits vertically centred.
        float top = Fonts.SFPRO_DISPLAY.topForBaseline(y0 + h / 2f + size * 0.59043f * 0.5f, size);
        Fonts.SFPRO_DISPLAY.extract(graphics, hint, x0 + (w - Fonts.SFPRO_DISPLAY.width(hint, size)) / 2f, top,
                size, ColorUtils.withAlpha(Theme.get().secondaryLabel(), alpha));
    }

    private void extractPillLabel(WLGraphics2D graphics, float alpha) {
        float size = Type.FOOTNOTE.size() * uiScale;
        float top = Fonts.SFPRO_DISPLAY.topForBaseline(pillY0 + pillH / 2f + size * 0.59043f * 0.5f, size);
        Fonts.SFPRO_DISPLAY.extract(graphics, EDIT_LABEL,
                pillX0 + (pillW - Fonts.SFPRO_DISPLAY.width(EDIT_LABEL, size)) / 2f, top,
                size, ColorUtils.withAlpha(Theme.get().label(), alpha));
    }

    /**
     * The hit box is the pill grown by 2 scaled pixels on every side, which makes edge clicks more
     * forgiving.
     */
    private boolean isOverControl(double mouseX, double mouseY) {
        float slop = 2f * uiScale;
        return mouseX >= pillX0 - slop && mouseX <= pillX0 + pillW + slop
                && mouseY >= pillY0 - slop && mouseY <= pillY0 + pillH + slop;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only a primary-button click on an interactive row over the pill is handled. Anything
        // else returns false so other handlers can take it.
        if (event.button() != 0 || !isInteractive() || !isOverControl(event.x(), event.y())) {
            return false;
        }

        // The open action is given to the gate together with the hit test instead of running at
        // once. The gate receives the release in mouseReleased.
        return gate.arm(this::isOverControl, () -> {
            // Checked again inside the action, because a popover may already be open or the row
            // may have become inactive since the press.
            if (popoverActive || !isInteractive()) {
                return;
            }
            // The popover is anchored to the pill's own rectangle, with a corner radius of half
            // its height, which makes it fully rounded.
            LiquidRect anchor = new LiquidRect(pillX0, pillY0, pillW, pillH, pillH / 2f);
            // The row is marked active and becomes the drop target only if openPopover reports
            // success. A refused open leaves both unchanged.
            if (openPopover(anchor, new CropEditorPopover())) {
                popoverActive = true;
                // Opening another row's popover replaces this static target. onClosed clears it
                // only if it still points at this row.
                dropTarget = this;
            }
        });
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return gate.release(event.x(), event.y());
    }

    /**
     * The picked path string arrives in a callback and goes through applyImageFile, the same path
     * an OS file drop takes.
     */
    private void openFileDialog() {
        TinyFileDialogs.openFile("Select an image", CachedTextures.IMAGE_FILTER_PATTERNS, "Image files",
                picked -> applyImageFile(Path.of(picked)));
    }

    /** Imports {@code file} as this row's image, registers it, and fits a default centered crop. */
    private void applyImageFile(Path file) {
        // Checked again because the dialog callback or a drop can arrive after the row has become
        // inactive.
        if (!isInteractive()) {
            return;
        }
        final Identifier identifier;
        try {
            // If the import fails, the error is logged and the current value stays untouched.
            identifier = CachedTextures.importFile(file);
        } catch (IOException e) {
            WalksyLib.getLogger().err("Failed to load image " + file + ": " + e.getMessage());
            return;
        }
        // The value is set inside the load callback, once the texture size can be known. Example:
        // a 400x200 image with aspect 1 gets the centred crop CroppedTexture.centered produces for
        // those sizes. If the size is still unknown, the value uses CroppedTexture.of without a
        // crop.
        CachedTextures.load(identifier, true, () -> {
            int[] size = CachedTextures.size(identifier);
            option.setValue(size == null ? CroppedTexture.of(identifier)
                    : CroppedTexture.centered(identifier, size[0], size[1], aspect()));
        });
    }

    /** The popover body: a crop editor over the whole image plus choose/reset/remove buttons. */
    private final class CropEditorPopover implements PopoverHost.PopoverContent {
        private static final int SECTIONS = 4;
        /**
         * The panel size in unscaled units. preferredWidth and preferredHeight multiply it by
         * uiScale and round.
         */
        private static final float WIDTH = 280f;
        private static final float HEIGHT = 340f;
        private static final float TITLE_SIZE = OptionRowWidget.LABEL_SIZE;
        private static final float HINT_SIZE = Type.FOOTNOTE.size();
        private static final float BUTTON_H = 20f;
        private static final float GAP = 8f;
        /**
         * Handles are drawn 7 units wide but hit-tested within 9 units of the corner in each
         * direction, so the grab area is larger than the drawn square.
         */
        private static final float HANDLE_SIZE = 7f;
        private static final float HANDLE_REACH = 9f;
        private static final float OUTLINE = 1.5f;
        private static final float DIM_ALPHA = 0.3f;
        /** Fraction by which one scroll notch grows/shrinks the crop window. */
        private static final float ZOOM_STEP = 0.1f;
        /** Smallest crop width as a fraction of the widest legal window, so it stays grabbable. */
        private static final float MIN_CROP_FRACTION = 0.05f;

        /**
         * Created lazily by ensureButtons and rebuilt when the computed button size changes.
         */
        private ResetButton chooseButton, resetButton, removeButton;

        /** Fitted image rect in screen space, captured each frame for hit testing and drawing. */
        private float imageX, imageY, imageScale = 1f;
        /**
         * imageW and imageH are zero when no image size is known. cornerAt, mouseClicked,
         * mouseScrolled and commit use that to bail out.
         */
        private int imageW, imageH;

        /**
         * While a drag is active, extractEditor stops reseeding the crop from the option, so the
         * edit in progress stays on screen until release commits it.
         */
        private DragMode drag = DragMode.NONE;
        /** Index (0-3) of the corner a resize drag holds. */
        private int dragCorner;
        /** Grab-point offset from the crop's top-left, so a move drag doesn't jump. */
        private float grabX, grabY;
        /** The fixed (opposite) corner a resize drag anchors to. */
        private float anchorX, anchorY;
        // Crop window in image pixels, committed back to the option as fractions.
        private float cropX, cropY, cropW, cropH;

        private enum DragMode {NONE, MOVE, RESIZE}

        /**
         * All three buttons are recreated when chooseButton is missing or its size differs from
         * the requested size. They are never resized in place.
         */
        private void ensureButtons(int width, int height) {
            if (chooseButton != null && chooseButton.getWidth() == width && chooseButton.getHeight() == height) {
                return;
            }
            chooseButton = new ResetButton(0, 0, width, height, "Choose Image", CroppedTextureOptionWidget.this::openFileDialog, 31);
            resetButton = new ResetButton(0, 0, width, height, "Reset Crop", this::resetCrop, 31);
            // Remove writes CroppedTexture.NONE, which value() and the row's preview then treat as
            // empty.
            removeButton = new ResetButton(0, 0, width, height, "Remove", () -> option.setValue(CroppedTexture.NONE), 31);
        }

        /**
         * Empty until the first extract creates the buttons, so the click and release loops do
         * nothing before that.
         */
        private List<ResetButton> buttons() {
            return chooseButton == null ? List.of() : List.of(chooseButton, resetButton, removeButton);
        }

        private float s() {
            return uiScale;
        }

        @Override
        public int preferredWidth() {
            return Math.round(WIDTH * s());
        }

        @Override
        public int preferredHeight() {
            return Math.round(HEIGHT * s());
        }

        @Override
        public GlassStyle originStyle() {
            // The popover's origin style is the edit pill's style on layer 30, matching the glass
            // the popover grows from.
            return editPillStyle.scaled(s()).layer(PopoverHost.PANEL_LAYER);
        }

        /**
         * Lays out the title from the top and the buttons and hint from the bottom, and the editor
         * fills the space left between them. Each section enters in turn using its index out of 4
         * for Materialize.stagger, with every enter paired with an exit.
         */
        @Override
        public void extract(WLGraphics2D graphics, int panelX, int panelY, int panelW, int panelH,
                            int mouseX, int mouseY, float partialTicks, float open) {
            float s = s();
            float pad = 14f * s;
            float cx = panelX + panelW / 2f;
            // Incremented for the title, editor and hint. The buttons reuse the final value, 3,
            // without incrementing.
            int section = 0;

            float titleSize = TITLE_SIZE * s;
            float titleTop = Fonts.SFPRO_DISPLAY.topForBaseline(panelY + pad + titleSize * 0.59043f, titleSize);
            float reveal = Materialize.enter(graphics.pose(), Materialize.stagger(open, section++, SECTIONS), cx, titleTop + titleSize / 2f, s);
            Fonts.SFPRO_DISPLAY.extract(graphics, option.getName(), panelX + pad, titleTop, titleSize,
                    ColorUtils.withAlpha(OptionRowWidget.LABEL_COLOR(), reveal));
            Materialize.exit(graphics.pose());

            float buttonH = BUTTON_H * s;
            // Buttons sit one pad above the panel bottom, and the hint sits one gap above the
            // buttons.
            float buttonY = panelY + panelH - pad - buttonH;
            float hintSize = HINT_SIZE * s;
            float hintTop = buttonY - GAP * s - hintSize;

            float editorTop = titleTop + titleSize + GAP * s;
            // The editor gets whatever height remains between the title and the hint, so a smaller
            // panel shrinks the image area.
            float editorBottom = hintTop - GAP * s;
            float editorX0 = panelX + pad;
            float editorX1 = panelX + panelW - pad;
            reveal = Materialize.enter(graphics.pose(), Materialize.stagger(open, section++, SECTIONS), cx, (editorTop + editorBottom) / 2f, s);
            extractEditor(graphics, editorX0, editorTop, editorX1 - editorX0, editorBottom - editorTop, mouseX, mouseY, reveal);
            Materialize.exit(graphics.pose());

            // The hint changes with whether a loaded image is present, not only whether a value is
            // set.
            String hint = hasImage()
                    ? "Drag to move, drag a corner to resize, scroll to zoom"
                    : "Drop an image here, or choose one below";
            // Truncated to the panel's inner width so a narrow panel cannot overflow.
            hint = Fonts.SFPRO_DISPLAY.truncate(hint, hintSize, panelW - pad * 2);
            reveal = Materialize.enter(graphics.pose(), Materialize.stagger(open, section++, SECTIONS), cx, hintTop + hintSize / 2f, s);
            Fonts.SFPRO_DISPLAY.extract(graphics, hint, cx - Fonts.SFPRO_DISPLAY.width(hint, hintSize) / 2f, hintTop,
                    hintSize, ColorUtils.withAlpha(Theme.get().secondaryLabel(), reveal));
            Materialize.exit(graphics.pose());

            // Three equal columns with two gaps. Example at scale 1 with a panel width of 280:
            // (280 - 28 - 16) / 3 is about 78.7, rounded to 79 for the buttons.
            float buttonW = (panelW - pad * 2 - GAP * s * 2) / 3f;
            float reveal4 = Materialize.stagger(open, section, SECTIONS);
            // This must come before place, because it may create the buttons it positions.
            ensureButtons(Math.round(buttonW), Math.round(buttonH));
            place(chooseButton, editorX0, buttonY, reveal4);
            place(resetButton, editorX0 + buttonW + GAP * s, buttonY, reveal4);
            place(removeButton, editorX0 + (buttonW + GAP * s) * 2, buttonY, reveal4);
            // Reset needs a loaded image, since resetCrop needs its size. Remove only needs a
            // non-empty value, even one that has not finished loading.
            resetButton.active = hasImage();
            removeButton.active = !value().isEmpty();
            graphics.widget(chooseButton, mouseX, mouseY, partialTicks);
            graphics.widget(resetButton, mouseX, mouseY, partialTicks);
            graphics.widget(removeButton, mouseX, mouseY, partialTicks);
        }

        /**
         * Widget coordinates are integers, so the float layout positions are rounded.
         */
        private void place(ResetButton button, float x, float y, float alpha) {
            button.setX(Math.round(x));
            button.setY(Math.round(y));
            button.setAlpha(alpha);
        }

        private boolean hasImage() {
            CroppedTexture value = value();
            return !value.isEmpty() && CachedTextures.isReady(value.texture());
        }

        /**
         * Fits the whole image into the editor rectangle at its own aspect, centred. It saves the
         * offset and scale that every screen-to-image conversion uses until the next frame.
         */
        private void extractEditor(WLGraphics2D graphics, float x, float y, float w, float h,
                                   int mouseX, int mouseY, float alpha) {
            CroppedTexture value = value();
            int[] size = value.isEmpty() ? null : CachedTextures.size(value.texture());
            // size is null when the value is empty or the texture's size is unknown. Zeroing
            // imageW and imageH then disables gestures and commit.
            if (size == null) {
                if (!value.isEmpty()) {
                    CachedTextures.ensureLoaded(value.texture());
                }
                imageW = 0;
                imageH = 0;
                graphics.fillRoundedGradient(x, y, x + w, y + h,
                        emptyColor(alpha), emptyColor(alpha), emptyColor(alpha), emptyColor(alpha), 6 * s());
                return;
            }
            imageW = size[0];
            imageH = size[1];
            // Example: a 400x200 image in a 252x180 area gives scale min(0.63, 0.9) = 0.63. That
            // draws it 252x126, offset 27 down from the top of the area.
            imageScale = Math.min(w / imageW, h / imageH);
            float drawW = imageW * imageScale;
            float drawH = imageH * imageScale;
            imageX = x + (w - drawW) / 2f;
            imageY = y + (h - drawH) / 2f;

            // Seed the on-screen crop from the option whenever we're not mid-drag.
            if (drag == DragMode.NONE) {
                cropX = value.u0() * imageW;
                cropY = value.v0() * imageH;
                cropW = (value.u1() - value.u0()) * imageW;
                cropH = (value.v1() - value.v0()) * imageH;
            }

            Identifier frame = AnimatedTextures.currentFrame(value.texture());
            // Whole image, dimmed, as the backdrop.
            graphics.blitUv(frame, imageX, imageY, drawW, drawH, 0, 0, 1, 1,
                    ColorUtils.withAlpha(0xFFFFFFFF, alpha * DIM_ALPHA));
            // The crop window itself, drawn full-bright.
            float sx0 = toScreenX(cropX), sy0 = toScreenY(cropY);
            float sx1 = toScreenX(cropX + cropW), sy1 = toScreenY(cropY + cropH);
            // The UVs are the crop divided by the image size, so the bright copy lines up exactly
            // over the dimmed backdrop.
            graphics.blitUv(frame, sx0, sy0, sx1 - sx0, sy1 - sy0,
                    cropX / imageW, cropY / imageH, (cropX + cropW) / imageW, (cropY + cropH) / imageH,
                    ColorUtils.withAlpha(0xFFFFFFFF, alpha));
            // Outline plus corner handles, all in the accent colour.
            int accent = ColorUtils.withAlpha(Theme.get().accent(), alpha);
            float o = OUTLINE * s();
            // Four bars of thickness o drawn just outside the crop. The top and bottom bars extend
            // past the corners so the frame is closed.
            graphics.fill(sx0 - o, sy0 - o, sx1 + o, sy0, accent, null);
            graphics.fill(sx0 - o, sy1, sx1 + o, sy1 + o, accent, null);
            graphics.fill(sx0 - o, sy0, sx0, sy1, accent, null);
            graphics.fill(sx1, sy0, sx1 + o, sy1, accent, null);
            float hs = HANDLE_SIZE * s() / 2f;
            int handleColor = ColorUtils.withAlpha(0xFFFFFFFF, alpha);
            // Corner index bits are used everywhere in the editor: bit 0 picks the right edge and
            // bit 1 the bottom edge. So 0 is top-left, 1 top-right, 2 bottom-left and 3
            // bottom-right.
            for (int i = 0; i < 4; i++) {
                float hx = (i & 1) == 0 ? sx0 : sx1;
                float hy = (i & 2) == 0 ? sy0 : sy1;
                // An accent square larger by o drawn under a white square gives each handle an
                // outline.
                graphics.fill(hx - hs - o, hy - hs - o, hx + hs + o, hy + hs + o, accent, null);
                graphics.fill(hx - hs, hy - hs, hx + hs, hy + hs, handleColor, null);
            }
            // Handles take priority: the move cursor appears only when no corner is under the
            // pointer. An active drag keeps its cursor wherever the pointer goes.
            if (drag == DragMode.MOVE || (drag == DragMode.NONE && cornerAt(mouseX, mouseY) < 0 && insideCrop(mouseX, mouseY))) {
                WLRenderSystem.cursors().request(Cursors.Cursor.MOVE);
            } else if (drag == DragMode.RESIZE || cornerAt(mouseX, mouseY) >= 0) {
                WLRenderSystem.cursors().request(Cursors.Cursor.POINTER);
            }
        }

        private int emptyColor(float alpha) {
            return ColorUtils.withAlpha(Theme.get().label(), alpha * 0.06f);
        }

        /**
         * These converters rely on the imageX, imageY and imageScale saved by the last
         * extractEditor, so they reflect the most recent frame.
         */
        private float toScreenX(float imageX) {
            return this.imageX + imageX * imageScale;
        }

        private float toScreenY(float imageY) {
            return this.imageY + imageY * imageScale;
        }

        private float toImageX(double screenX) {
            return (float) ((screenX - this.imageX) / imageScale);
        }

        private float toImageY(double screenY) {
            return (float) ((screenY - this.imageY) / imageScale);
        }

        private boolean insideCrop(double mouseX, double mouseY) {
            float ix = toImageX(mouseX);
            float iy = toImageY(mouseY);
            return ix >= cropX && ix <= cropX + cropW && iy >= cropY && iy <= cropY + cropH;
        }

        private boolean insideImage(double mouseX, double mouseY) {
            float ix = toImageX(mouseX);
            float iy = toImageY(mouseY);
            return ix >= 0f && ix <= imageW && iy >= 0f && iy <= imageH;
        }

        /** Index (0-3) of the crop corner under the cursor, or -1. */
        private int cornerAt(double mouseX, double mouseY) {
            // Returns -1 when no image is present, so stale crop values cannot produce a handle
            // hit.
            if (imageW <= 0) {
                return -1;
            }
            float reach = HANDLE_REACH * s();
            // Corners are checked in index order and the first within reach wins. When a tiny crop
            // makes handles overlap, the lower index is chosen.
            for (int i = 0; i < 4; i++) {
                float hx = toScreenX((i & 1) == 0 ? cropX : cropX + cropW);
                float hy = toScreenY((i & 2) == 0 ? cropY : cropY + cropH);
                if (Math.abs(mouseX - hx) <= reach && Math.abs(mouseY - hy) <= reach) {
                    return i;
                }
            }
            return -1;
        }

        /** Widest crop window that fits the image at the required aspect. */
        private float maxCropWidth() {
            float aspect = aspect();
            // Example on a 1000x800 image: aspect 2 gives min(1000, 1600) = 1000, and aspect 0.5
            // gives min(1000, 400) = 400.
            return aspect > 0f ? Math.min(imageW, imageH * aspect) : imageW;
        }

        /** Crop height that matches {@code width} at the required aspect. */
        private float heightFor(float width, float freeHeight) {
            float aspect = aspect();
            return aspect > 0f ? width / aspect : freeHeight;
        }

        private float minCropWidth() {
            // Never less than one pixel, even for very small images.
            return Math.max(1f, maxCropWidth() * MIN_CROP_FRACTION);
        }

        /** Keeps the crop window fully inside the image. */
        private void clampPosition() {
            // The upper bound is floored at 0, so a crop larger than the image is pinned to the
            // top-left corner instead of getting a negative clamp range.
            cropX = Mth.clamp(cropX, 0f, Math.max(0f, imageW - cropW));
            cropY = Mth.clamp(cropY, 0f, Math.max(0f, imageH - cropH));
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick,
                                    int panelX, int panelY, int panelW, int panelH) {
            // The popover buttons get the click first. The first active button under the pointer
            // takes it.
            for (ResetButton button : buttons()) {
                if (button.active && button.isMouseOver(event.x(), event.y())) {
                    return button.mouseClicked(event, doubleClick);
                }
            }
            // Returns true even when nothing is done, so clicks inside the popover are not passed
            // to what lies behind it.
            if (event.button() != 0 || !hasImage() || imageW <= 0) {
                return true;
            }
            // Corners are tested before the image bounds, so a handle drawn just outside the image
            // can still be grabbed.
            int corner = cornerAt(event.x(), event.y());
            if (corner >= 0) {
                drag = DragMode.RESIZE;
                dragCorner = corner;
                // Anchor the opposite corner so the dragged one follows the pointer.
                anchorX = (corner & 1) == 0 ? cropX + cropW : cropX;
                anchorY = (corner & 2) == 0 ? cropY + cropH : cropY;
            } else if (!insideImage(event.x(), event.y())) {
                // On the backdrop around the image: swallow the click.
                return true;
            } else if (insideCrop(event.x(), event.y())) {
                drag = DragMode.MOVE;
                grabX = toImageX(event.x()) - cropX;
                grabY = toImageY(event.y()) - cropY;
            } else {
                // Click outside the window: jump it there, then let the drag move it on.
                cropX = toImageX(event.x()) - cropW / 2f;
                cropY = toImageY(event.y()) - cropH / 2f;
                clampPosition();
                drag = DragMode.MOVE;
                grabX = toImageX(event.x()) - cropX;
                grabY = toImageY(event.y()) - cropY;
            }
            return true;
        }

        @Override
        public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY,
                                    int panelX, int panelY, int panelW, int panelH) {
            if (drag == DragMode.MOVE) {
                // The position follows the pointer minus the grab offset and is clamped to the
                // image. It is committed only on release.
                cropX = toImageX(event.x()) - grabX;
                cropY = toImageY(event.y()) - grabY;
                clampPosition();
                return true;
            }
            if (drag == DragMode.RESIZE) {
                resizeTo(toImageX(event.x()), toImageY(event.y()));
                return true;
            }
            return false;
        }

        private void resizeTo(float px, float py) {
            boolean right = (dragCorner & 1) != 0;
            boolean bottom = (dragCorner & 2) != 0;
            // Room from the fixed corner to the image edge in the drag direction.
            float maxW = right ? imageW - anchorX : anchorX;
            float maxH = bottom ? imageH - anchorY : anchorY;
            // These are negative when the pointer crosses the anchor. The clamps below then raise
            // them to the minimum size instead of flipping the window.
            float reqW = right ? px - anchorX : anchorX - px;
            float reqH = bottom ? py - anchorY : anchorY - py;
            float aspect = aspect();
            float w, h;
            if (aspect > 0f) {
                // The cap keeps both dimensions within the room, converting the height room to a
                // width through the aspect.
                float cap = Math.min(maxW, maxH * aspect);
                // Follow whichever dimension the pointer reached past; the other is derived.
                w = Math.max(reqW, reqH * aspect);
                // The lower bound drops to the cap when the cap is below the minimum, so the
                // window never grows past the room near an edge.
                w = Mth.clamp(w, Math.min(minCropWidth(), cap), cap);
                h = w / aspect;
            } else {
                w = Mth.clamp(reqW, Math.min(minCropWidth(), maxW), maxW);
                // With a free aspect, width and height are clamped separately, and the height's
                // minimum is based on the image height.
                h = Mth.clamp(reqH, Math.min(Math.max(1f, imageH * MIN_CROP_FRACTION), maxH), maxH);
            }
            cropW = w;
            cropH = h;
            // The window is rebuilt from the anchor so the opposite corner stays exactly where it
            // was.
            cropX = right ? anchorX : anchorX - w;
            cropY = bottom ? anchorY : anchorY - h;
        }

        @Override
        public boolean mouseReleased(MouseButtonEvent event) {
            // The release goes to every button, not just the hovered one, so a button pressed and
            // then left still gets its release.
            boolean any = false;
            for (ResetButton button : buttons()) {
                any |= button.mouseReleased(event);
            }
            if (drag != DragMode.NONE) {
                drag = DragMode.NONE;
                commit();
                return true;
            }
            return any;
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY,
                                     int panelX, int panelY, int panelW, int panelH) {
            // Scrolling is ignored during a drag, without an image, or outside the image, and then
            // returns false so other handlers can use it.
            if (scrollY == 0.0 || !hasImage() || imageW <= 0 || drag != DragMode.NONE
                    || !insideImage(mouseX, mouseY)) {
                return false;
            }
            // Resize the window about its own centre. Scrolling up shrinks it (zooms in), down grows it.
            float cx = cropX + cropW / 2f;
            float cy = cropY + cropH / 2f;
            // Example: scrolling up on a 200-wide crop gives 200 × 0.9 = 180. Scrolling down gives
            // 220 before the clamps.
            float factor = scrollY > 0.0 ? 1f - ZOOM_STEP : 1f + ZOOM_STEP;
            float w = Mth.clamp(cropW * factor, minCropWidth(), maxCropWidth());
            // With a fixed aspect the height follows from the width. With a free aspect the height
            // is scaled by the same factor within 1 to the image height. Either way it is finally
            // capped at the image height.
            float h = Math.min(heightFor(w, Mth.clamp(cropH * factor, 1f, imageH)), imageH);
            cropW = w;
            cropH = h;
            // The window is re-centred on its old centre and then clamped, so near an edge the
            // centre can move.
            cropX = cx - cropW / 2f;
            cropY = cy - cropH / 2f;
            clampPosition();
            // A scroll has no release, so it commits at once.
            commit();
            return true;
        }

        /** Writes the on-screen crop back to the option as normalised fractions. */
        private void commit() {
            // Nothing is written without a known image size, which also avoids dividing by zero.
            if (imageW <= 0) {
                return;
            }
            CroppedTexture prev = value();
            // withCrop keeps the texture and replaces the fractions. Example: a 200x100 crop at
            // 100,50 on a 400x200 image gives 0.25, 0.25, 0.75, 0.75.
            option.setValue(prev.withCrop(cropX / imageW, cropY / imageH,
                    (cropX + cropW) / imageW, (cropY + cropH) / imageH));
        }

        /** Resets the crop to the centred, aspect-fit default. */
        private void resetCrop() {
            CroppedTexture prev = value();
            // If the texture size is unknown the reset does nothing, which matches the reset
            // button being disabled until the image is ready.
            int[] size = CachedTextures.size(prev.texture());
            if (size != null) {
                option.setValue(CroppedTexture.centered(prev.texture(), size[0], size[1], aspect()));
            }
        }

        @Override
        public void onClosed() {
            // Ending the drag makes a reopened editor reseed from the option, so an uncommitted
            // drag is discarded. Clearing popoverActive lets the row draw and open the pill again.
            drag = DragMode.NONE;
            popoverActive = false;
            // The target is cleared only if it still points at this row, so another row's open
            // popover keeps its drops.
            if (dropTarget == CroppedTextureOptionWidget.this) {
                dropTarget = null;
            }
        }

        @Override
        public boolean hasTriggerHandoff() {
            // While popoverActive hides the pill, the popover draws the pill label through
            // extractTriggerHandoff, using its open progress as the label alpha.
            return true;
        }

        @Override
        public void extractTriggerHandoff(WLGraphics2D graphics, float open) {
            extractPillLabel(graphics, open);
        }
    }
}
