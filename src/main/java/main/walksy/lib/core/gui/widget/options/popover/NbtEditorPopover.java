package main.walksy.lib.core.gui.widget.options.popover;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import main.walksy.lib.api.config.value.ItemSpec;
import main.walksy.lib.core.config.serialization.ConfigSerializer;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.SearchBar;
import main.walksy.lib.core.gui.widget.options.control.TextFieldControl;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.TextQueueMark;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.lwjgl.glfw.GLFW;

import org.jetbrains.annotations.Nullable;

/**
 * A sheet beside the item editor for editing an item's raw data as text. Edits go through the
 * item editor's own edit path.
 *
 * <p>The data is the item as its option saves it, every field of it: the id, count, damage,
 * unbreakable flag, custom name, lore, enchantments and container contents, written as a compound
 * ({@code {"itemId":"minecraft:stone","count":3,...}}). The field holds it on one line; Enter
 * applies it, replacing the whole item. Text that does not read as an item, or one without an
 * id, changes nothing and shows why. Below the field the current data shows, one key a line.
 */
public final class NbtEditorPopover implements PopoverHost.PopoverContent {

    private static final float WIDTH = 300f, PAD = 14f, FIELD_H = 18f, GAP = 8f, MAX_LINES = 12;
    private static final float TITLE_SIZE = Type.HEADLINE.size(), TEXT_SIZE = Type.FOOTNOTE.size();
    private static final String HINT = "Enter applies the data to the item";

    private final Supplier<ItemSpec> spec;
    private final Consumer<Consumer<ItemSpec>> edit;
    private final Runnable requestClose;
    private final Supplier<GlassStyle> originStyle;
    private final float uiScale;
    private final int panelLayer;
    private final long fadeKey;
    private final TextFieldControl field;

    @Nullable
    private BiConsumer<WLGraphics2D, Float> triggerHandoff;
    private int widthLimit = Integer.MAX_VALUE;
    /** Why the last Enter changed nothing, or null. */
    @Nullable
    private String error;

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
        this.field = new TextFieldControl(data(false), text -> error = null, "No item",
                SearchBar.defaultStyle().layer(panelLayer + 1).fadeKey(fadeKey), uiScale);
    }

    /** The item's data as text, pretty with one key a line or compact on one; empty without an item. */
    private String data(boolean pretty) {
        ItemSpec item = spec.get();
        if (item == null) return "";
        JsonElement tree = ConfigSerializer.GSON.toJsonTree(item);
        return pretty ? ConfigSerializer.GSON.toJson(tree) : tree.toString();
    }

    /** Reads the field and, when it holds an item, makes the edited item that item. */
    private void apply() {
        ItemSpec parsed;
        try {
            JsonElement tree = JsonParser.parseString(field.getText());
            if (!tree.isJsonObject() || !tree.getAsJsonObject().has("itemId")) {
                error = "The data names no itemId";
                return;
            }
            parsed = ConfigSerializer.GSON.fromJson(tree, ItemSpec.class);
        } catch (JsonParseException e) {
            error = "Not item data: " + e.getMessage();
            return;
        }
        error = null;
        edit.accept(item -> {
            item.setItemId(parsed.getItemId());
            item.setCount(parsed.getCount());
            item.setDamage(parsed.getDamage());
            item.setUnbreakable(parsed.isUnbreakable());
            item.setCustomName(parsed.getCustomName());
            while (!item.getLore().isEmpty()) item.removeLoreLine(item.getLore().size() - 1);
            parsed.getLore().forEach(item::addLoreLine);
            List.copyOf(item.getEnchantments().keySet()).forEach(item::removeEnchantment);
            parsed.getEnchantments().forEach(item::setEnchantment);
            item.setContainerContents(parsed.containerContents());
        });
    }

    private float s() {
        return uiScale;
    }

    private float fieldY(int panelY) {
        return panelY + PAD * s() + TITLE_SIZE * 1.3f * s() + GAP * s();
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
        return Math.min(widthLimit, Math.round(WIDTH * s()));
    }

    @Override
    public int preferredHeight() {
        float lines = (TEXT_SIZE * 1.3f) * (MAX_LINES + 1) + GAP;
        return Math.round(fieldY(0) + (FIELD_H + GAP + PAD) * s() + lines * s());
    }

    @Override
    public boolean growFromTop() {
        return true;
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
        float s = s();
        float x0 = panelX + PAD * s, x1 = panelX + panelW - PAD * s;
        float fieldY = fieldY(panelY);
        // While not being edited the field follows the item, so edits made in the item editor show.
        field.syncText(data(false));
        field.extract(graphics, x0, fieldY, x1 - x0, FIELD_H * s, mouseX, mouseY, delta, alpha, spec.get() != null, true);
        WLRenderSystem.cursors().requestIf(field.isOver(mouseX, mouseY), Cursors.Cursor.TEXT);

        TextQueueMark textMark = WLRenderSystem.textMark();
        WLRenderSystem.contentStratum().beginPopover(panelLayer);
        try {
            float titleSize = TITLE_SIZE * s;
            Fonts.SFPRO_DISPLAY_BOLD.extract(graphics, "NBT", x0,
                    Fonts.SFPRO_DISPLAY_BOLD.topForBaseline(panelY + PAD * s + titleSize, titleSize), titleSize,
                    ColorUtils.withAlpha(style().title(), alpha));
            float size = TEXT_SIZE * s, line = size * 1.3f;
            float y = fieldY + (FIELD_H + GAP) * s;
            String status = error != null ? error : HINT;
            Fonts.SFPRO_DISPLAY.extract(graphics, Fonts.SFPRO_DISPLAY.truncate(status, size, x1 - x0), x0,
                    Fonts.SFPRO_DISPLAY.topForBaseline(y + size, size), size,
                    ColorUtils.withAlpha(error != null ? Theme.get().destructive() : style().tertiaryLabel(), alpha));
            y += line + GAP * s;
            String[] lines = data(true).split("\n");
            for (int i = 0; i < lines.length && i < MAX_LINES; i++) {
                String text = i == MAX_LINES - 1 && lines.length > MAX_LINES ? "\u2026" : lines[i];
                Fonts.SFPRO_DISPLAY.extract(graphics, Fonts.SFPRO_DISPLAY.truncate(text, size, x1 - x0), x0,
                        Fonts.SFPRO_DISPLAY.topForBaseline(y + size, size), size,
                        ColorUtils.withAlpha(style().label(), alpha));
                y += line;
            }
        } finally {
            WLRenderSystem.contentStratum().endPopover();
            WLRenderSystem.markPopoverText(textMark);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick, int panelX, int panelY, int panelW, int panelH) {
        if (event.button() != 0) return false;
        boolean over = field.isOver(event.x(), event.y());
        field.setFocused(over);
        if (over) field.clicked(event, doubleClick);
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY, int panelX, int panelY, int panelW,
                                int panelH) {
        return field.isFocused() && field.dragged(event, dragX, dragY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!field.isFocused()) return false;
        if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) apply();
        return field.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return field.isFocused() && field.charTyped(event);
    }
}
