package main.walksy.lib.core.toast;

import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;

import org.jetbrains.annotations.Nullable;

/**
 * One notification: its text, icon, level and how long it stays up. Posting a toast with the id
 * of one already showing replaces that one's content.
 */
public final class WLToast {

    /** How long a toast stays up unless {@link #seconds(float)} says otherwise. */
    private static final float DEFAULT_SECONDS = 5.0F;

    private final String title;
    private final @Nullable String message;
    private @Nullable Icons.Icon icon;
    private @Nullable String id;
    private float seconds = DEFAULT_SECONDS;
    private ToastLevel level = ToastLevel.INFO;
    private @Nullable ToastContent content;

    private WLToast(String title, @Nullable String message) {
        this.title = title;
        this.message = message;
    }

    public static WLToast of(String title, @Nullable String message) {
        return new WLToast(title, message);
    }

    public WLToast icon(Icons.Icon icon) {
        this.icon = icon;
        return this;
    }

    /** A toast posted with the same id replaces this one. */
    public WLToast id(String id) {
        this.id = id;
        return this;
    }

    /** How long the toast stays up; zero or less keeps it until it is dismissed. */
    public WLToast seconds(float seconds) {
        this.seconds = seconds;
        return this;
    }

    public WLToast info() {
        this.level = ToastLevel.INFO;
        return this;
    }

    public WLToast success() {
        this.level = ToastLevel.SUCCESS;
        return this;
    }

    public WLToast warning() {
        this.level = ToastLevel.WARNING;
        return this;
    }

    public WLToast error() {
        this.level = ToastLevel.ERROR;
        return this;
    }

    public @Nullable Object getId() {
        return this.id;
    }

    public float getSeconds() {
        return this.seconds;
    }

    public @Nullable ToastContent getContent() {
        return this.content;
    }

    /** The icon as drawn on the card, or null for a toast without one. */
    public @Nullable ToastIcon resolveIcon() {
        Icons.Icon glyph = this.icon;
        if (glyph == null) {
            return null;
        }
        return (graphics, x, y, size, accentArgb, opacity, layer) ->
                glyph.extract(graphics, x, y, size, ColorUtils.withAlpha(accentArgb, opacity));
    }

    public String getTitle() {
        return this.title;
    }

    public @Nullable String getMessage() {
        return this.message;
    }

    /** The accent of the toast's level in the current theme. */
    public int resolveAccent() {
        return this.level.accent();
    }
}
