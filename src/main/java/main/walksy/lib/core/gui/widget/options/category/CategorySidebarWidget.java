/*
 * Draws a scrollable category list beside a panel. It slides in from the panel's right edge and
 * grows to full size as a static presence value rises toward 1, and reverses as it falls to 0.
 * Presence is static, so all instances share it: setWanted picks the target, tickPresence eases
 * toward it, and snapToWanted jumps straight to it. The constructor sizes the widget from the
 * list's preferred size and centres it on centerY. Rendering eases scrollY toward a target that
 * mouseScrolled sets, and clicks and scrolling only act once presence is full.
 */
package main.walksy.lib.core.gui.widget.options.category;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.WalksyLibPanelScreen;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.gui.widget.ScrollGlide;
import main.walksy.lib.core.gui.widget.WLWidget;
import main.walksy.lib.core.render.TextQueueMark;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2fStack;

/**
 * Floating category list that glides out of the panel's side edge as an ordinary absolutely-positioned widget.
 */
public class CategorySidebarWidget extends WLWidget {
    private static final float PANEL_GAP = 10.0f;
    private static final float CORNER_RADIUS = 12.0f;
    private static final float PRESENCE_SPEED = 11.0f;
    private static final float REST_SCALE = 0.9f;
    private static final float SLIDE_END = 0.62f;
    private static final float SCROLL_ROWS = 2.0f;
    private static final float SCROLL_GLIDE_SPEED = 14.0f;

    /**
     * Runs from 0 (hidden) to 1 (fully shown), and tickPresence snaps it to the nearest end when
     * it comes within 0.001.
     */
    private static float presence;
    private static boolean wanted;

    private final List<Category> categories;
    private final CategoryListView list;
    private final float uiScale;
    private final float clipLeft;
    private final float centerY;
    private final int maxHeight;
    private float scrollY;
    private float scrollTarget;
    private final ScrollGlide glide = new ScrollGlide();

    public static void setWanted(boolean value) {
        wanted = value;
    }

    public static void snapToWanted() {
        presence = wanted ? 1.0f : 0.0f;
    }

    public static void tickPresence(float dt) {
        if (!Float.isFinite(dt) || dt <= 0.0f) {
            return;
        }
        final float target = wanted ? 1.0f : 0.0f;
        // Moves a fraction 1 - exp(-11*dt) of the remaining gap each tick, so at dt = 1/60 it
        // covers about 0.167 of the gap. The minecraft style skips the easing and jumps straight
        // to the target.
        presence = UiStyle.minecraft() ? target : presence + (target - presence) * (1.0f - (float) Math.exp(-PRESENCE_SPEED * dt));
        // Snapping lets the exact checks elsewhere (>= 0.999 for input, <= 0.001 for isGone)
        // actually be reached.
        if (presence > 0.999f) {
            presence = 1.0f;
        } else if (presence < 0.001f) {
            presence = 0.0f;
        }
    }

    public static boolean isGone() {
        return presence <= 0.001f;
    }

    public boolean isLeaving() {
        return !wanted;
    }

    public CategorySidebarWidget(List<Category> categories, Consumer<Category> onSelect,
                                 Supplier<Category> selectedSupplier, float panelRight, float centerY, int maxHeight) {
        super(0, 0, 1, 1);
        this.categories = categories;
        this.centerY = centerY;
        this.maxHeight = maxHeight;
        this.uiScale = WLScreen.uiScaleFactor();
        this.list = new CategoryListView(categories, selectedSupplier, onSelect, uiScale, true);

        setWidth(Math.max(1, Math.round(list.preferredWidth())));
        int height = Math.round(list.preferredHeight());
        // Height is capped at maxHeight, and rows that do not fit are reached by scrolling.
        setHeight(Math.max(1, Math.min(maxHeight, height)));
        // Used as the left edge of the outer scissor, so the part of the list still sliding in
        // stays hidden past the panel edge.
        this.clipLeft = panelRight;
        setX(Math.round(panelRight + PANEL_GAP * uiScale));
        setY(Math.round(centerY - getHeight() / 2.0f));
    }

    public boolean matches(List<Category> categories, float panelRight, float centerY, int maxHeight) {
        // Recomputes x with the constructor's formula, so a different panelRight or uiScale makes
        // the result false.
        return this.categories.equals(categories)
                && getX() == Math.round(panelRight + PANEL_GAP * uiScale)
                && this.centerY == centerY
                && this.maxHeight == maxHeight
                && uiScale == WLScreen.uiScaleFactor();
    }

    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float partialTick) {
        final float alpha = Math.max(0.0f, Math.min(1.0f, getAlpha()));
        final float p = presence;
        if (alpha <= 0.001f || p <= 0.001f) {
            return;
        }
        final float dt = WLRenderSystem.frameDeltaSeconds();
        // A negative or non-finite delta counts as 0, which freezes the scroll glide for that
        // frame.
        final float frameDt = Float.isFinite(dt) && dt >= 0.0f ? dt : 0.0f;

        // The first 62% of presence slides and fades the list in, and the rest scales it from 0.9
        // to 1. At p = 0.31, slideT = smooth(0.5) = 0.5, so the list is shifted by half of width
        // plus gap at scale 0.9. At p = 0.81, slideT = 1 and standT = smooth(0.5) = 0.5, giving
        // scale 0.95.
        final float slideT = smooth(Mth.clamp(p / SLIDE_END, 0.0f, 1.0f));
        final float standT = smooth(Mth.clamp((p - SLIDE_END) / (1.0f - SLIDE_END), 0.0f, 1.0f));
        final float slide = (getWidth() + PANEL_GAP * uiScale) * (1.0f - slideT);
        final float scale = REST_SCALE + (1.0f - REST_SCALE) * standT;
        final float cx = getX() + getWidth() / 2.0f;
        final float cy = getY() + getHeight() / 2.0f;
        final float fade = alpha * slideT;

        final int clip = Math.round(clipLeft);
        graphics.enableScissor(clip, 0, clip + 10000, 10000);
        final Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        // The scale is applied about the widget centre, and the whole result is then shifted left
        // by slide.
        pose.translate(-slide, 0.0f);
        pose.translate(cx, cy);
        pose.scale(scale, scale);
        pose.translate(-cx, -cy);
        try {
            graphics.glass()
                    .dimensions(getX(), getY(), getWidth(), getHeight())
                    .cornerRadius(CORNER_RADIUS * uiScale)
                    .style(WalksyLibPanelScreen.panelStyle().scaled(uiScale).layer(WalksyLibPanelScreen.SIDEBAR_LAYER).opacity(fade))
                    .extract();
            graphics.enableScissor(Math.round(getX()), Math.round(getY()),
                    Math.round(getX() + getWidth()), Math.round(getY() + getHeight()));
            try {
                // The target is re-clamped against the current maxScroll before the glide steps
                // toward it, and the stepped value is clamped to the same range.
                scrollTarget = Mth.clamp(scrollTarget, 0.0f, list.maxScroll(getHeight()));
                scrollY = Mth.clamp(glide.step(scrollY, scrollTarget, SCROLL_GLIDE_SPEED, frameDt),
                        0.0f, list.maxScroll(getHeight()));
                // The mark is taken before the list draws, and both the stratum end and the text
                // marking sit in finally blocks, so they run even if drawing throws.
                TextQueueMark textMark = WLRenderSystem.textMark();
                WLRenderSystem.contentStratum().begin();
                try {
                    list.extract(graphics, getX(), getY(), getWidth(), getHeight(), mouseX, mouseY, frameDt, fade,
                            ScrollGlide.shown(scrollY));
                    list.extractScrollIndicator(graphics, getX(), getY(), getWidth(), getHeight(), scrollY, fade);
                } finally {
                    WLRenderSystem.contentStratum().end();
                    WLRenderSystem.markContentText(textMark);
                }
            } finally {
                graphics.disableScissor();
            }
        } finally {
            pose.popMatrix();
            graphics.disableScissor();
        }
	}

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        float max = list.maxScroll(getHeight());
        // Ignored when nothing can scroll, when the list is not fully present, or when the cursor
        // is outside it.
        if (max <= 0 || presence < 0.999f || !isMouseOver(mouseX, mouseY)) {
            return false;
        }

        // A positive wheel value lowers the target. With rowHeight 20, one notch down (scrollY =
        // -1) adds 2 * 20 = 40, clamped to max.
        scrollTarget = Mth.clamp(scrollTarget - (float) scrollY * SCROLL_ROWS * list.rowHeight(), 0.0f, max);
        return true;
    }

    /**
     * Smoothstep 3t^2 - 2t^3, which has zero slope at 0 and 1, so each phase starts and ends
     * gently.
     */
    private static float smooth(float t) {
        return t * t * (3.0f - 2.0f * t);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button counts, and only while the widget is active and fully present.
        if (event.button() == 0 && active && presence >= 0.999f && isMouseOver(event.x(), event.y())) {
            return list.click(event.y(), getY(), getHeight(), scrollY, this::isMouseOver, null);
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releases are passed on without the presence and hover checks that clicks use.
        return list.release(event.x(), event.y());
    }
}
