package main.walksy.lib.core.gui.modal;

import java.util.function.Supplier;

import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;

import net.minecraft.client.input.MouseButtonEvent;

import org.jetbrains.annotations.Nullable;

/**
 * A yes/no question: an optional icon and title over the message, with Cancel and a confirm
 * button. Confirming runs {@code onConfirm}; either answer then asks the host to close.
 */
public final class ConfirmPopover implements PopoverHost.PopoverContent {

    private final String message;
    private final String confirmLabel;
    private final Runnable onConfirm;
    @Nullable
    private final Runnable onClosed;
    private final Runnable requestClose;
    @Nullable
    private final Supplier<GlassStyle> originStyle;
    private final int panelLayer;

    @Nullable
    private String title;
    @Nullable
    private Icons.Icon icon;
    private int iconColor;
    @Nullable
    private Runnable onCancel;

    public ConfirmPopover(String message, String confirmLabel, Runnable onConfirm, @Nullable Runnable onClosed,
                          Runnable requestClose, @Nullable Supplier<GlassStyle> originStyle, int panelLayer) {
        this.message = message;
        this.confirmLabel = confirmLabel;
        this.onConfirm = onConfirm;
        this.onClosed = onClosed;
        this.requestClose = requestClose;
        this.originStyle = originStyle;
        this.panelLayer = panelLayer;
    }

    /** A bold title over the message. */
    public ConfirmPopover title(String title) {
        this.title = title;
        return this;
    }

    /** An icon over the title, drawn in {@code argb}. */
    public ConfirmPopover icon(Icons.Icon icon, int argb) {
        this.icon = icon;
        this.iconColor = argb;
        return this;
    }

    /** Runs when the question is answered with Cancel. */
    public ConfirmPopover onCancel(Runnable onCancel) {
        this.onCancel = onCancel;
        return this;
    }

    @Override
    @Nullable
    public GlassStyle originStyle() {
        return originStyle == null ? null : originStyle.get();
    }

    @Override
    public void onClosed() {
        if (onClosed != null) {
            onClosed.run();
        }
    }

    @Override
    public void extract(WLGraphics2D graphics, int panelX, int panelY, int panelW, int panelH, int mouseX, int mouseY,
                        float delta, float alpha) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick, int panelX, int panelY, int panelW, int panelH) {
        throw new UnsupportedOperationException("TODO");
    }
}
