package main.walksy.lib.core.gui.widget.options.types;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.value.ModLinks;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.WLButton;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.mods.Mod;
import main.walksy.lib.core.platform.WLClient;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.font.Fonts;

import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ContactInformation;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * A row of buttons that open the mod's web links: the homepage, source and issue addresses from
 * the contact block of the mod file of the mod whose config holds the option. One pill per link
 * the mod gives, right-aligned, each opening its address on release over it.
 */
public class ModLinksOptionWidget extends OptionRowWidget<ModLinks> {

    private static final float PILL_HEIGHT_RATIO = 0.7f;
    private static final float PILL_H_PADDING = 8f;
    private static final float PILL_GAP = 4f;
    /** The contact keys shown, with their pill labels, in order. */
    private static final String[][] CONTACTS = {{"homepage", "Homepage"}, {"sources", "Source"}, {"issues", "Issues"}};

    private final List<WLButton> buttons = new ArrayList<>();

    public ModLinksOptionWidget(Option<ModLinks> option, RowContext ctx, int x, int y, int width, int height) {
        super(option, ctx, x, y, width, height);
        ModContainer mod = owner(option);
        if (mod == null) return;
        ContactInformation contact = mod.getMetadata().getContact();
        for (String[] key : CONTACTS) {
            contact.get(key[0]).filter(url -> !url.isBlank())
                    .ifPresent(url -> buttons.add(new WLButton(0, 0, 1, 1, key[1], b -> WLClient.openUri(url))));
        }
    }

    /** The mod whose config holds {@code option}, or null when no loaded mod's does. */
    private static ModContainer owner(Option<?> option) {
        for (Mod mod : WalksyLib.getInstance().getModEntryPointList().getMods()) {
            Config config = mod.getContainer() == null ? null : mod.getConfig();
            if (config != null && config.options().anyMatch(o -> o == option)) return mod.getContainer();
        }
        return null;
    }

    @Override
    protected void extractControl(WLGraphics2D graphics, int mouseX, int mouseY, float dt, float alpha, boolean available) {
        float h = rowLabelHeight() * PILL_HEIGHT_RATIO;
        float textSize = Math.max(Type.CAPTION2.size() * uiScale, h * 0.46f);
        float y = getY() + (rowLabelHeight() - h) / 2f;
        float x1 = getX() + getWidth() - PADDING * uiScale;
        // Laid out from the right, so the first link ends up leftmost.
        for (int i = buttons.size() - 1; i >= 0; i--) {
            WLButton button = buttons.get(i);
            float w = Fonts.SFPRO_DISPLAY.width(button.getLabel(), textSize) + 2f * PILL_H_PADDING * uiScale;
            button.setX(Math.round(x1 - w));
            button.setY(Math.round(y));
            button.setWidth(Math.max(1, Math.round(w)));
            button.setHeight(Math.max(1, Math.round(h)));
            button.setCornerRadius(h / 2f);
            button.setTextSize(textSize);
            button.setAlpha(alpha);
            button.active = available;
            boolean hoverable = !coveredByOverlay(mouseX, mouseY);
            graphics.widget(button, hoverable ? mouseX : -10_000, hoverable ? mouseY : -10_000, dt);
            x1 -= w + PILL_GAP * uiScale;
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 0 || !isInteractive() || coveredByOverlay(event.x(), event.y())) return false;
        for (WLButton button : buttons) {
            if (button.isMouseOver(event.x(), event.y())) return button.mouseClicked(event, doubleClick);
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        boolean handled = false;
        for (WLButton button : buttons) handled |= WLButton.release(button, event);
        return handled;
    }
}
