/*
 * Draws a square glass button with a chevron that, when pressed and released over itself, opens a
 * scrollable category list as a popover beside the panel. The press goes through a PressGate whose
 * commit calls openList, which sets popoverActive and hands an anchor, a position and a
 * CategoryListPopover to the openAt callback. While popoverActive is set, the button draws nothing
 * and ignores clicks; the popover's onClosed clears the flag again. The popover wraps a scrollable
 * CategoryListView, smooths wheel scrolling with ScrollGlide, and runs closePopover once a row
 * click commits.
 */
package main.walksy.lib.core.gui.widget.options.category;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.WalksyLibPanelScreen;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.widget.PressFeel;
import main.walksy.lib.core.gui.widget.PressGate;
import main.walksy.lib.core.gui.widget.ScrollGlide;
import main.walksy.lib.core.gui.widget.WLWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.util.Mth;

/**
 * Compact chevron trigger for categories that cannot fit beside the options. The click
 * opens a scrollable category list in a {@link PopoverHost} popover.
 */
public class CategoryOverflowButton extends WLWidget {
    // Source of a distinct glass fade key for each instance.
    private static final AtomicLong FADE_KEYS = new AtomicLong(0x5C0FF0L);
    /**
     * Chevron icon size as a fraction of the button width; for a 20 px button the icon is 8.4 px,
     * drawn 5.8 px in from each edge.
     */
    private static final float CHEVRON_RATIO = 0.42f;
    private static final float HOVER_SPEED = 14f;
    /**
     * Wheel travel per scroll unit, in rows; at uiScale 1 one notch moves the target by 2 * 22 =
     * 44 px.
     */
    private static final float SCROLL_ROWS = 2f;
    private static final float SCROLL_GLIDE_SPEED = 18f;
    /**
     * Gap between panelRight and the popover's left edge, multiplied by uiScale.
     */
    private static final float PANEL_GAP = 10f;

    private final List<Category> categories;
    private final Consumer<Category> onSelect;
    private final Supplier<Category> selectedSupplier;
    private final RowContext.OpenAt openAt;
    private final Runnable closePopover;
    private final float panelRight;
    private final int maxListHeight;
    private final float panelCenterY;
    private final float uiScale;
    private final GlassStyle style;
    private float hoverAnim;
    private final PressGate gate = new PressGate();
    private final PressFeel feel = new PressFeel();
    /**
     * True from openList until the popover's onClosed runs, so one trigger cannot open a second
     * popover.
     */
    private boolean popoverActive;

    public CategoryOverflowButton(List<Category> categories,
                                  Consumer<Category> onSelect,
                                  Supplier<Category> selectedSupplier,
                                  RowContext.OpenAt openAt,
                                  Runnable closePopover,
                                  float panelRight,
                                  int maxListHeight,
                                  float panelCenterY,
                                  int x, int y, int size) {
        // Width and height are both size, so the button is always square.
        super(x, y, size, size);
        this.categories = categories;
        this.onSelect = onSelect;
        this.selectedSupplier = selectedSupplier;
        this.openAt = openAt;
        this.closePopover = closePopover;
        this.panelRight = panelRight;
        // Clamped to at least 1, so the popover height never rounds to zero or below.
        this.maxListHeight = Math.max(1, maxListHeight);
        this.panelCenterY = panelCenterY;
        // The scale is read once here; matches compares it with the current factor, so a scale
        // change makes an existing button stop matching.
        this.uiScale = WLScreen.uiScaleFactor();
        this.style = WalksyLibPanelScreen.floatingChromeStyle()
                .layer(19)
                .tint(WalksyLibPanelScreen.fieldTintColor(), WalksyLibPanelScreen.fieldTintAlpha())
                .fadeKey(FADE_KEYS.incrementAndGet());
    }

    public boolean matches(List<Category> newCategories, int newMaxListHeight,
                           float newPanelCenterY, int x, int y, int size) {
        // maxListHeight is normalized the same way as in the constructor; otherwise a stored 1
        // would never equal a raw 0 or negative argument.
        return this.categories.equals(newCategories)
                && this.maxListHeight == Math.max(1, newMaxListHeight)
                && this.panelCenterY == newPanelCenterY
                && this.getX() == x
                && this.getY() == y
                && this.getWidth() == size
                && this.uiScale == WLScreen.uiScaleFactor();
    }

    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float tickDelta) {
        float alpha = Mth.clamp(this.getAlpha(), 0f, 1f);
        // While the popover is open, the trigger hands its drawing to extractTriggerHandoff, and
        // the hover fade is reset so it starts from zero after the popover closes.
        if (alpha <= 0.001f || this.popoverActive) {
            if (this.popoverActive) this.hoverAnim = 0f;
            return;
        }
        float dt = WLRenderSystem.frameDeltaSeconds();
        // A missing or negative frame time becomes zero, which leaves the hover fade where it is
        // for that frame.
        if (!Float.isFinite(dt) || dt < 0f) dt = 0f;
        // An inactive button gets no hover fade even when the pointer is over it.
        boolean hovered = this.isMouseOver(mouseX, mouseY) && this.active;
        WLRenderSystem.cursors().requestControl(this.isMouseOver(mouseX, mouseY), this.active);
        this.hoverAnim = MathUtils.approach(this.hoverAnim, hovered ? 1f : 0f, HOVER_SPEED, dt);
        // PressFeel is updated from the gate's held state before the glass and content are drawn,
        // so the press response shows in the same frame.
        this.feel.update(PressFeel.held(this.gate), mouseX, mouseY,
                this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.uiScale);
        this.feel.glass(graphics, this.getWidth() / 2f)
                .style(this.style.scaled(this.uiScale).opacity(alpha))
                .hover(this.hoverAnim)
                .extract();
        this.feel.content(graphics, () -> this.extractChevron(graphics, alpha));
    }

    private void extractChevron(WLGraphics2D graphics, float alpha) {
        float iconSize = this.getWidth() * CHEVRON_RATIO;
        float chevronX = this.getX() + (this.getWidth() - iconSize) / 2f;
        float chevronY = this.getY() + (this.getHeight() - iconSize) / 2f;
        Icons.CHEVRON.extract(graphics, chevronX, chevronY, iconSize,
                ColorUtils.withAlpha(Theme.get().label(), alpha));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent mouse, boolean doubleClick) {
        // Only the left button, on an active button with no open popover, and only over the
        // button, starts a press.
        if (mouse.button() == 0 && this.active && !this.popoverActive && this.isMouseOver(mouse.x(), mouse.y())) {
            if (this.openAt == null) return false;
            // The list opens on release, and only if the pointer is still over the button, as the
            // gate checks with isMouseOver.
            return this.gate.arm(this::isMouseOver, () -> this.openList());
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent mouse) {
        return this.gate.release(mouse.x(), mouse.y());
    }

    private void openList() {
        // State is checked again here because the button may have been disabled or a popover
        // opened between press and release.
        if (!this.active || this.popoverActive || this.openAt == null) return;
        this.popoverActive = true;
        // The corner radius is half the width of a square button, so the anchor is a circle that
        // matches the glass shape.
        LiquidRect anchor = new LiquidRect(this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.getWidth() / 2f);
        CategoryListPopover content = new CategoryListPopover();
        // Centres the popover on panelCenterY; for a centre of 200 and a height of 120 the top
        // lands at 140.
        float popoverY = this.panelCenterY - content.preferredHeight() / 2f;
        this.openAt.accept(anchor, this.panelRight + PANEL_GAP * this.uiScale, popoverY, content);
    }

    private final class CategoryListPopover implements PopoverHost.PopoverContent {
        /**
         * Built with scrollable set to true, so every row is laid out, the "N more" notice never
         * appears, and the wheel reaches later rows.
         */
        private final CategoryListView list = new CategoryListView(
                CategoryOverflowButton.this.categories,
                CategoryOverflowButton.this.selectedSupplier,
                CategoryOverflowButton.this.onSelect,
                CategoryOverflowButton.this.uiScale,
                true);
        private float scrollY;
        private float scrollTarget;
        private final ScrollGlide glide = new ScrollGlide();

        @Override
        public GlassStyle originStyle() {
            return PopoverHost.panelStyle(PopoverHost.PANEL_LAYER).scaled(CategoryOverflowButton.this.uiScale);
        }

        @Override
        public boolean keepsOriginStyle() {
            return true;
        }

        @Override
        public boolean bridged() {
            return false;
        }

        @Override
        public void onClosed() {
            // Clears the flag that hides the trigger and blocks new clicks, so the button draws
            // and responds again.
            CategoryOverflowButton.this.popoverActive = false;
        }

        @Override
        public boolean hasTriggerHandoff() {
            return true;
        }

        @Override
        public void extractTriggerHandoff(WLGraphics2D graphics, float handoff) {
            // The chevron fades with the handoff amount times the button's own clamped alpha.
            CategoryOverflowButton.this.extractChevron(graphics,
                    handoff * Mth.clamp(CategoryOverflowButton.this.getAlpha(), 0f, 1f));
        }

        @Override
        public int preferredWidth() {
            return Math.round(this.list.preferredWidth());
        }

        @Override
        public int preferredHeight() {
            // Capped at maxListHeight; when the rows are taller than that, maxScroll turns
            // positive and the wheel handler starts scrolling.
            return Math.min(CategoryOverflowButton.this.maxListHeight,
                    Math.round(this.list.preferredHeight()));
        }

        @Override
        public void extract(WLGraphics2D graphics, int x, int y, int w, int h,
                            int mouseX, int mouseY, float delta, float alpha) {
            // Divides delta by 20 to get seconds, treating delta as ticks at 20 per second.
            float dtSeconds = delta / 20f;
            float max = this.list.maxScroll(h);
            // The target is clamped again on each frame because the available height h, and with
            // it the scroll limit, can change between frames.
            this.scrollTarget = Mth.clamp(this.scrollTarget, 0f, max);
            this.scrollY = Mth.clamp(this.glide.step(this.scrollY, this.scrollTarget, SCROLL_GLIDE_SPEED, dtSeconds), 0f, max);
            // The scissor keeps rows that are scrolled past the popover edge from drawing outside
            // it; finally disables it even if drawing throws.
            graphics.enableScissor(x, y, x + w, y + h);
            try {
                float scroll = ScrollGlide.shown(this.scrollY);
                this.list.extract(graphics, x, y, w, h, mouseX, mouseY, dtSeconds, alpha, scroll);
                this.list.extractScrollIndicator(graphics, x, y, w, h, this.scrollY, alpha);
            } finally {
                graphics.disableScissor();
            }
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount,
                                     double verticalAmount, int x, int y, int w, int h) {
            float max = this.list.maxScroll(h);
            // Returning false when nothing overflows leaves the wheel event free for other
            // handlers.
            if (max <= 0f) return false;
            // A positive verticalAmount lowers the target and moves the list up toward the first
            // row.
            this.scrollTarget = Mth.clamp(
                    this.scrollTarget - (float) verticalAmount * SCROLL_ROWS * this.list.rowHeight(),
                    0f, max);
            return true;
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent mouse, boolean doubleClick,
                                    int x, int y, int w, int h) {
            // The gate commits only if the release stays inside the popover rectangle and over the
            // same row, and after the selection it runs closePopover.
            return this.list.click(mouse.y(), y, h, this.scrollY,
                    (mouseX, mouseY) -> mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h,
                    () -> {
                        if (CategoryOverflowButton.this.closePopover != null) {
                            CategoryOverflowButton.this.closePopover.run();
                        }
                    });
        }

        @Override
        public boolean mouseReleased(MouseButtonEvent mouse) {
            return this.list.release(mouse.x(), mouse.y());
        }
    }
}
