package main.walksy.lib.core.gui.widget.options.popover;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import main.walksy.lib.api.config.value.ItemSpec;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.glass.api.GlassStyle;

import net.minecraft.client.input.MouseButtonEvent;

import org.jetbrains.annotations.Nullable;

/**
 * A sheet beside the item editor for editing an item's raw data as text. Edits go through the
 * item editor's own edit path.
 */
public final class NbtEditorPopover implements PopoverHost.PopoverContent {

    private final Supplier<ItemSpec> spec;
    private final Consumer<Consumer<ItemSpec>> edit;
    private final Runnable requestClose;
    private final Supplier<GlassStyle> originStyle;
    private final float uiScale;
    private final int panelLayer;
    private final long fadeKey;

    @Nullable
    private BiConsumer<WLGraphics2D, Float> triggerHandoff;
    private int widthLimit = Integer.MAX_VALUE;

    /**
     * @param spec the item being edited; its value may be null
     * @param edit applies a change to the item
     */
    public NbtEditorPopover(Supplier<ItemSpec> spec, Consumer<Consumer<ItemSpec>> edit, Runnable requestClose,
                            Supplier<GlassStyle> originStyle, float uiScale, int panelLayer, long fadeKey) {
        this.spec = spec;
        this.edit = edit;
        this.requestClose = requestClose;
        this.originStyle = originStyle;
        this.uiScale = uiScale;
        this.panelLayer = panelLayer;
        this.fadeKey = fadeKey;
    }

    /** Draws the trigger's label while the sheet hands off from it. */
    public NbtEditorPopover withTriggerHandoff(BiConsumer<WLGraphics2D, Float> handoff) {
        this.triggerHandoff = handoff;
        return this;
    }

    /** Keeps the sheet at most {@code width} wide. */
    public void limitWidth(int width) {
        this.widthLimit = width;
    }

    @Override
    public int preferredWidth() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    @Nullable
    public GlassStyle originStyle() {
        return originStyle.get();
    }

    @Override
    public boolean hasTriggerHandoff() {
        return triggerHandoff != null;
    }

    @Override
    public void extractTriggerHandoff(WLGraphics2D graphics, float fade) {
        if (triggerHandoff != null) {
            triggerHandoff.accept(graphics, fade);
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
