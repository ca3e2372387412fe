package main.walksy.lib.core.toast;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.config.internal.AppearanceConfig;
import main.walksy.lib.core.render.ContentStratum;
import main.walksy.lib.core.render.TextQueueMark;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;

/**
 * The notifications on screen, as a stack of {@link ToastCard}s in the corner the Appearance page
 * names, the newest nearest the corner.
 */
public final class WLToastManager {

    /** Space between the stack and the screen edges, and between cards, before scaling. */
    private static final float MARGIN = 8f;
    private static final float GAP = 6f;

    /** Cards in the order they were posted. */
    private final List<ToastCard> cards = new ArrayList<>();

    /** Shows {@code toast}, or swaps it into the card already showing a toast with its id. */
    public void submit(WLToast toast) {
        Object id = toast.getId();
        if (id != null) {
            for (ToastCard card : this.cards) {
                if (id.equals(card.id())) {
                    card.replaceWith(toast);
                    return;
                }
            }
        }
        this.cards.add(new ToastCard(toast));
    }

    /**
     * Advances and draws every card on the top layer, over everything else in the frame, and
     * drops the cards that have left.
     */
    public void render(WLGraphics2D graphics) {
        if (this.cards.isEmpty()) return;
        AppearanceConfig appearance = WalksyLib.getInstance().getAppearancePage();
        ToastCorner corner = appearance.toastCorner();
        boolean bottom = corner == ToastCorner.BOTTOM_LEFT || corner == ToastCorner.BOTTOM_RIGHT;
        float scale = appearance.toastSizeScale();
        float dt = WLRenderSystem.frameDeltaSeconds();
        float windowWidth = graphics.guiWidth();
        float windowHeight = graphics.guiHeight();
        float margin = MARGIN * scale;

        ContentStratum stratum = WLRenderSystem.contentStratum();
        TextQueueMark text = WLRenderSystem.textMark();
        stratum.beginTop();
        try {
            // How far from the corner's edge the next card's slot starts.
            float reach = margin;
            for (int i = this.cards.size() - 1; i >= 0; i--) {
                ToastCard card = this.cards.get(i);
                card.measure(scale, windowWidth - margin * 2f);
                card.update(dt, bottom ? windowHeight - reach - card.height() : reach);
                card.extract(graphics, windowWidth, margin, corner);
                reach += (card.height() + GAP * scale) * card.occupancy();
            }
        } finally {
            stratum.endTop();
            WLRenderSystem.markTopText(text);
        }
        this.cards.removeIf(ToastCard::isGone);
    }
}
