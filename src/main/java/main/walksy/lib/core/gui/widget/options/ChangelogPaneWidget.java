package main.walksy.lib.core.gui.widget.options;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.config.internal.ChangelogConfig;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.PressGate;
import main.walksy.lib.core.gui.widget.ResetButton;
import main.walksy.lib.core.gui.widget.WLWidget;
import main.walksy.lib.core.gui.widget.options.control.PillSelectorWidget;
import main.walksy.lib.core.mods.remote.Changelog;
import main.walksy.lib.core.mods.remote.ModUpdate;
import main.walksy.lib.core.mods.remote.ModrinthApi;
import main.walksy.lib.core.platform.WLClient;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.font.msdf.MsdfFont;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.fabricmc.loader.api.Version;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * The changelog pane, drawn as a vertical timeline: a rail runs down the left with a dot for each
 * release, the installed version's dot ringed and tinted in the accent color. Each release is a glass
 * card holding its version, build type, date and supported game versions above its notes.
 *
 * <p>The full pane shows a hero row (installed version, update status, a "Full changelog" link and an
 * optional game-version filter) above the cards. The {@link #sinceInstalled} variant shows only the
 * releases newer than the installed version for this game version.
 */
public final class ChangelogPaneWidget extends WLWidget {
    private final PressGate gate = new PressGate();

    /** Holds a version-pill press for its whole click; only the pill captures. */
    private final PressGate pillGate = new PressGate();

    // Geometry, reference values at uiScale 1, multiplied by the UI scale when used.
    private static final float RAIL_X = 7f;
    private static final float RAIL_WIDTH = 1.5f;
    private static final float DOT_RADIUS = 4.5f;
    private static final float RING_RADIUS = 8f;
    private static final float CARD_LEFT = 24f;
    private static final float CARD_GAP = 12f;
    private static final float CARD_CORNER = 12f;
    private static final float PAD_X = 14f;
    private static final float PAD_Y = 12f;
    private static final float BULLET_INDENT = 11f;
    private static final float BULLET_RADIUS = 1.6f;
    private static final float HEADING_GAP = 5f;
    private static final float LINE_SPACING = 1.45f;
    // Pill chip: a tinted fill sized around the label, the label drawn in the full color.
    private static final float PILL_PAD_X = 6f;
    private static final float PILL_GAP = 5f;
    private static final float PILL_HEIGHT = 1.55f;
    private static final float PILL_FILL_ALPHA = 0.18f;
    // Hero row of the full pane: a label on the left, the "Full changelog" link at the far right and
    // the version filter pill left of it.
    private static final float HERO_HEIGHT = 30f;
    private static final float HERO_GAP = 14f;
    private static final float STATE_HEIGHT = 120f;
    private static final float FILTER_GAP = 8f;
    private static final float HOVER_SPEED = 14f;
    /** At most this many notes, headings included, render per release; the rest are counted in the footer. */
    private static final int MAX_NOTES = 12;
    private static final String ALL_VERSIONS_LABEL = "All versions";

    /** List at most this many versions inline before collapsing to a range. */
    private static final int MAX_VERSIONS_LISTED = 3;
    /** Max rows of the version-filter popover list before it scrolls. */
    private static final int FILTER_VISIBLE_ROWS = 5;
    // Build type to an index into Theme.systemPalette().
    private static final int RELEASE = 3;
    private static final int BETA = 1;
    private static final int ALPHA = 0;

    private final float uiScale = WLScreen.uiScaleFactor();
    private final GlassStyle cardStyle = ResetButton.knobStyle(10);

    private final Changelog.State state;
    private final String installed;
    private final boolean sinceInstalled;
    /** The release list, captured once so the filter popover and cards agree. */
    private final List<Changelog.Release> releases;
    /** Game versions the filter popover lists. */
    private final List<String> gameVersions;

    /** The newest release for this game version, or the newest release overall when there is none. */
    private final Changelog.Release latestForGame;

    /** True when the installed version is among the releases published for this game version. */
    private final boolean installedForGame;

    /** Version filter; null in the since-installed variant or when there is nothing to filter. */
    private final PillSelectorWidget<String> filterPill;

    /** Fired when a filter change alters the rendered card list so the host rebuilds the sheet. */
    private final Runnable onResize;

    /** One wrapped line of a release's notes, positioned relative to the card body. */
    private record Line(Kind kind, String text, float offset) {
    }

    /** How a wrapped note line is drawn. */
    private enum Kind {HEADING, BULLET, BULLET_CONTINUED, TEXT}

    /** One release, fully laid out against the current width. All offsets are content-local. */
    private record Block(Changelog.Release release,
                         String type, int typeColor, boolean installed, boolean latest,
                         String date, String versions, List<Line> lines, int hidden,
                         float offset, float height) {
    }

    private final List<Block> blocks = new ArrayList<>();
    private float[] hoverAnim = new float[0];

    /** Bounds of the hero link or the retry button; empty when neither is shown. */
    private float linkX0, linkY0, linkX1, linkY1;

    /** Hover animation of the hero link or the retry button. */
    private float linkHover;

    /** The full-pane constructor also receives the host pane's popover wiring, which makes the
     *  version filter available and gives it a way to rebuild the list after a change. */
    public ChangelogPaneWidget(int x, int y, int width, RowContext ctx, Runnable onResize) {
        this(x, y, width, false, ctx, onResize);
    }

    /** Pass {@code sinceInstalled} to show only the releases newer than the installed version. */
    public ChangelogPaneWidget(int x, int y, int width, boolean sinceInstalled) {
        this(x, y, width, sinceInstalled, null, null);
    }

    private ChangelogPaneWidget(int x, int y, int width, boolean sinceInstalled, RowContext ctx, Runnable onResize) {
        super(x, y, width, 1);
        this.state = WalksyLib.getInstance().getChangelog().state();
        this.installed = WalksyLib.getInstance().getChangelogPage().installedVersion();
        this.sinceInstalled = sinceInstalled;
        this.onResize = onResize;
        this.releases = WalksyLib.getInstance().getChangelog().releases();
        List<Changelog.Release> forThisGame = WalksyLib.getInstance().getChangelogPage().forGameVersion(releases, ModrinthApi.gameVersion());
        // Index 0 is taken as the newest release. With no release for this game version it falls
        // back to the first overall, and to null on an empty list.
        this.latestForGame = forThisGame.isEmpty() ? (releases.isEmpty() ? null : releases.get(0)) : forThisGame.get(0);
        // Matched by exact string equality of version numbers, so "1.0" and "1.0.0" count as
        // different.
        this.installedForGame = forThisGame.stream().anyMatch(release -> release.versionNumber().equals(installed));
        this.gameVersions = WalksyLib.getInstance().getChangelogPage().gameVersions(releases);
        // Full pane only: the filter lists "" (all versions) followed by each game version.
        List<String> filters = new ArrayList<>();
        // The empty string stands for "All versions"; filterLabel maps it back for display.
        filters.add("");
        filters.addAll(gameVersions);
        // A size above one means at least one real game version exists besides the "All" entry.
        // The popover callbacks are required because the pill cannot open without them.
        boolean filterable = !sinceInstalled && ctx != null && ctx.onOpenPopoverAt() != null && filters.size() > 1;
        this.filterPill = filterable

                ? new PillSelectorWidget<>(this::filter, this::applyFilter, filters, ChangelogPaneWidget::filterLabel,
                PillSelectorWidget.defaultStyle().fadeKey(3299467524L), uiScale, 30,
                ctx.onOpenPopoverAt(), ctx.onClosePopover())
                .maxVisibleRows(FILTER_VISIBLE_ROWS)
                .heldBy(pillGate::isArmed)
                : null;
        List<Changelog.Release> shown = sinceInstalled ? newerThanInstalled(releases) : filtered();
        // When not loaded, or when nothing passes the selection, blocks stay empty and the height
        // is fixed at STATE_HEIGHT. extract uses empty blocks to draw the state message instead of
        // cards.
        if (state == Changelog.State.LOADED && !shown.isEmpty()) {
            layout(shown);
        } else {
            setHeight(Math.round(STATE_HEIGHT * uiScale));
        }
    }

    /** The pill reports the active filter as a string, and an empty version is the "All" row. */
    private static String filterLabel(String version) {
        return version.isEmpty() ? ALL_VERSIONS_LABEL : version;
    }

    /** The persisted version filter for the current version list. */
    private String filter() {
        return WalksyLib.getInstance().getChangelogPage().versionFilter(gameVersions);
    }

    /** The cards' selection: the releases for the chosen version, capped to ten. */
    private List<Changelog.Release> filtered() {
        List<Changelog.Release> matching = WalksyLib.getInstance().getChangelogPage().forGameVersion(releases, filter());
        // At most ten cards. subList is a view over the matching list, not a copy.
        return matching.subList(0, Math.min(10, matching.size()));
    }

    /** A new version picked: persist it, rebuild the cards, and let the host re-level the sheet. */
    private void applyFilter(String version) {
        // Choosing the current filter again is a no-op, so the cards are not rebuilt and the host
        // is not asked to resize.
        if (version.equals(filter())) return;
        WalksyLib.getInstance().getChangelogPage().setVersionFilter(version);
        // layout appends to blocks, so the old cards must be cleared first or they would stay in
        // the list.
        blocks.clear();
        layout(filtered());
        if (onResize != null) onResize.run();
    }

    /** The since-installed variant's range: up to ten releases newer than {@code installed} for this
     *  game version. With none newer it falls back to the newest release for this game version, and
     *  then to the newest release overall. */
    private List<Changelog.Release> newerThanInstalled(List<Changelog.Release> releases) {
        // Releases without game versions count as matching every game version.
        String game = ModrinthApi.gameVersion();
        List<Changelog.Release> forThisGame = releases.stream()
                .filter(release -> release.gameVersions().isEmpty() || release.gameVersions().contains(game))
                .toList();
        // Compare versions semantically rather than by list order.
        Version current = ModUpdate.parse(installed);
        // If the installed version does not parse, nothing counts as newer and the fallbacks below
        // apply.
        List<Changelog.Release> newer = current == null ? List.of() : forThisGame.stream()
                .filter(release -> {
                    Version version = ModUpdate.parse(release.versionNumber());
                    // Releases whose version does not parse are left out instead of being ordered
                    // arbitrarily.
                    return version != null && version.compareTo(current) > 0;
                })
                .toList();
        if (!newer.isEmpty()) return newer.subList(0, Math.min(10, newer.size()));
        if (!forThisGame.isEmpty()) return forThisGame.subList(0, 1);
        // When releases is empty the empty list itself is returned, which sends the constructor to
        // the state message.
        return releases.isEmpty() ? releases : releases.subList(0, 1);
    }

    private float s(float value) {
        return value * uiScale;
    }

    private float cardX() {
        return getX() + s(CARD_LEFT);
    }

    private float cardW() {
        // Clamped to 1 so a widget narrower than CARD_LEFT still yields a positive card width for
        // wrapping.
        return Math.max(1f, getWidth() - s(CARD_LEFT));
    }

    private float versionSize() {
        return Type.TITLE3.size() * uiScale;
    }

    private float metaSize() {
        return Type.CAPTION1.size() * uiScale;
    }

    private float bodySize() {
        return Type.SUBHEADLINE.size() * uiScale;
    }

    private float headerHeight() {
        // The title line takes 1.3× its size, the game-version row 1.6× the caption size, plus 6
        // scaled pixels. With a title size of 20 and a caption size of 12 at scale 1, that is 26 +
        // 19.2 + 6 = 51.2.
        return versionSize() * 1.3f + metaSize() * 1.6f + s(6f);
    }

    private float footerHeight() {
        return metaSize() * 2.2f;
    }

    private float lineHeight() {
        return bodySize() * LINE_SPACING;
    }

    /** Wraps every block's lines once; card heights are final from here. */
    private void layout(List<Changelog.Release> releases) {
        // Inner text width at scale 1: a 400-wide widget gives cardW 376, minus 2 × 14 padding,
        // for 348.
        float textW = cardW() - s(PAD_X) * 2f;
        float bodySize = bodySize();
        // The full pane reserves the hero row above the cards.
        float offset = sinceInstalled ? 0f : s(HERO_HEIGHT + HERO_GAP);
        for (int r = 0; r < releases.size(); r++) {
            Changelog.Release release = releases.get(r);
            List<ChangelogConfig.Note> notes = WalksyLib.getInstance().getChangelogPage().notes(release.changelog());
            List<Line> lines = new ArrayList<>();
            float y = 0f;
            // Only the first MAX_NOTES notes are wrapped. The remainder becomes the hidden count
            // shown in the footer.
            int shown = Math.min(notes.size(), MAX_NOTES);
            for (int i = 0; i < shown; i++) {
                ChangelogConfig.Note note = notes.get(i);
                if (note.heading()) {
                    // The extra gap goes above a heading only when something precedes it, so a
                    // leading heading sits flush with the body top.
                    if (i > 0) y += s(HEADING_GAP);
                    for (String part : Fonts.SFPRO_DISPLAY_BOLD.wrap(note.text(), bodySize, textW)) {
                        lines.add(new Line(Kind.HEADING, part, y));
                        y += lineHeight();
                    }
                } else {
                    boolean bullet = note.bullet();
                    List<String> wrapped = Fonts.SFPRO_DISPLAY.wrap(note.text(), bodySize,
                            bullet ? textW - s(BULLET_INDENT) : textW);
                    for (int w = 0; w < wrapped.size(); w++) {
                        lines.add(new Line(bullet ? (w == 0 ? Kind.BULLET : Kind.BULLET_CONTINUED) : Kind.TEXT,
                                wrapped.get(w), y));
                        y += lineHeight();
                    }
                }
            }
            // A release with no notes still gets one placeholder line, so its card never has an
            // empty body.
            if (notes.isEmpty()) {
                lines.add(new Line(Kind.TEXT, "No notes were written for this version.", y));
                y += lineHeight();
            }
            int typeIndex = typeIndex(release.type());
            // Example at scale 1: 24 padding + 51.2 header + 3 lines of 14.5 (body size 10 × 1.45)
            // + footer 26.4 (caption 12 × 2.2) = 145.1.
            float height = s(PAD_Y) * 2f + headerHeight() + y + footerHeight();
            blocks.add(new Block(release, WalksyLib.getInstance().getChangelogPage().typeName(release.type()),
                    Theme.get().systemPalette()[typeIndex], release.versionNumber().equals(installed),
                    r == 0, WalksyLib.getInstance().getChangelogPage().formatDate(release),
                    versions(release.gameVersions()), lines,
                    Math.max(0, notes.size() - shown), offset, height));
            offset += height + s(CARD_GAP);
        }
        // Reallocated to match the new block count, which also resets every card's hover animation
        // to zero.
        hoverAnim = new float[blocks.size()];
        // The gap added after the last card is removed. With a hero of 44 and cards of 100 and
        // 120, offset ends at 288 and the height is 276.
        setHeight(Math.round(offset - s(CARD_GAP)));
    }

    private static int typeIndex(String type) {
        // Locale.ROOT keeps the lower-casing independent of the user's locale. Any type other than
        // alpha or beta, including unknown ones, gets the release color.
        return switch (type.toLowerCase(Locale.ROOT)) {
            case "alpha" -> ALPHA;
            case "beta" -> BETA;
            default -> RELEASE;
        };
    }

    /** "Minecraft a, b, c" for short lists, otherwise "Minecraft first - last (n versions)". */
    private static String versions(List<String> versions) {
        if (versions.isEmpty()) return "";
        if (versions.size() <= MAX_VERSIONS_LISTED) return "Minecraft " + String.join(", ", versions);
        // Uses the list's first and last entries as given. Five versions from 1.20 to 1.21 read
        // "Minecraft 1.20 - 1.21 (5 versions)".
        return "Minecraft " + versions.get(0) + " - " + versions.get(versions.size() - 1)
                + " (" + versions.size() + " versions)";
    }

    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float delta) {
        // The alpha is clamped to [0, 1] before it is multiplied into colors. Near-zero alpha
        // skips drawing entirely.
        float alpha = Math.max(0f, Math.min(1f, getAlpha()));
        if (alpha <= 0.001f) return;
        if (blocks.isEmpty()) {
            extractState(graphics, mouseX, mouseY, alpha);
            return;
        }
        float dt = WLRenderSystem.frameDeltaSeconds();
        if (!sinceInstalled) extractHero(graphics, mouseX, mouseY, dt, alpha);
        extractRail(graphics, alpha);
        for (int i = 0; i < blocks.size(); i++) {
            Block block = blocks.get(i);
            float x = cardX(), y = getY() + block.offset(), w = cardW();
            boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + block.height();
            WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);
            hoverAnim[i] = MathUtils.approach(hoverAnim[i], hovered ? 1f : 0f, HOVER_SPEED, dt);
            graphics.glass().dimensions(x, y, w, block.height()).cornerRadius(s(CARD_CORNER))
                    .style(cardStyle.scaled(uiScale).opacity(alpha).fadeKey(3299467526L + i))
                    .hover(hoverAnim[i]).extract();
            // A loop index is not effectively final, so a copy is taken for the lambda.
            final int index = i;
            ResetButton.lift(false, () -> extractCard(graphics, block, x, y, w, alpha, hoverAnim[index]));
        }
    }

    private void extractHero(WLGraphics2D graphics, int mouseX, int mouseY, float dt, float alpha) {
        float y = getY(), h = s(HERO_HEIGHT), centerY = y + h / 2f;
        // Hero left: the installed version, or the mod name when it is unknown.
        float size = Type.HEADLINE.size() * uiScale;
        // An empty installed version shows the mod name instead of "Installed ".
        String label = installed.isEmpty() ? "WalksyLib" : "Installed " + installed;
        float textX = getX();
        drawText(graphics, Fonts.SFPRO_DISPLAY_BOLD, label, textX, centerY, size,
                ColorUtils.withAlpha(Theme.get().label(), alpha));
        // A read-only status pill beside the version: update available, or up to date. Meta sized,
        // tinted in a semantic color, matching the row pills.
        if (installedForGame && latestForGame != null) {
            boolean current = latestForGame.versionNumber().equals(installed);
            int color = Theme.get().systemPalette()[current ? RELEASE : BETA];
            pill(graphics, current ? "Up to date" : "Update available: " + latestForGame.versionNumber(),
                    textX + Fonts.SFPRO_DISPLAY_BOLD.width(label, size) + s(10f), centerY, metaSize(), color, alpha);
        }
        // Hero right: the "Full changelog" link button at the far right, sized to its label.
        String link = "Full changelog";
        float linkSize = metaSize();
        float linkW = Fonts.SFPRO_DISPLAY_MEDIUM.width(link, linkSize) + s(16f);
        float linkH = linkSize * 2.2f;
        // The link bounds are recomputed each frame and read by mouseClicked. They reflect the
        // last drawn frame.
        linkX1 = getX() + getWidth();
        linkX0 = linkX1 - linkW;
        linkY0 = centerY - linkH / 2f;
        linkY1 = centerY + linkH / 2f;
        boolean hovered = mouseX >= linkX0 && mouseX < linkX1 && mouseY >= linkY0 && mouseY < linkY1;
        WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);
        linkHover = MathUtils.approach(linkHover, hovered ? 1f : 0f, HOVER_SPEED, dt);

        graphics.glass().dimensions(linkX0, linkY0, linkW, linkH).cornerRadius(linkH / 2f)
                .style(cardStyle.scaled(uiScale).opacity(alpha).fadeKey(3299467525L))
                .hover(linkHover).extract();
        ResetButton.lift(false, () -> drawText(graphics, Fonts.SFPRO_DISPLAY_MEDIUM, link,
                linkX0 + (linkW - Fonts.SFPRO_DISPLAY_MEDIUM.width(link, linkSize)) / 2f, centerY,
                linkSize, ColorUtils.withAlpha(Theme.get().accent(), alpha)));
        // The filter pill sits immediately left of the link button.
        if (filterPill != null) {
            filterPill.extract(graphics, alpha, linkX0 - s(FILTER_GAP), y, h, mouseX, mouseY, dt * 20f);
        }
    }

    /** The timeline rail between the first and last dots, then one dot per release, ringed for the
     *  installed version. */
    private void extractRail(WLGraphics2D graphics, float alpha) {
        float railX = getX() + s(RAIL_X);
        float first = dotY(blocks.get(0)), last = dotY(blocks.get(blocks.size() - 1));
        float half = s(RAIL_WIDTH) / 2f;
        // A single card puts the first and last dots at the same y, so no rail segment is drawn.
        if (last > first) {
            graphics.fill(railX - half, first, railX + half, last,
                    ColorUtils.withAlpha(Theme.get().separator(), alpha), null);
        }
        for (Block block : blocks) {
            float cy = dotY(block);
            if (block.installed()) {
                // translucent ring behind the installed version's dot
                float ring = s(RING_RADIUS);
                int ringColor = ColorUtils.withAlpha(ColorUtils.withAlpha(Theme.get().accent(), 0.3f), alpha);
                graphics.fillRoundedGradient(railX - ring, cy - ring, railX + ring, cy + ring,
                        ringColor, ringColor, ringColor, ringColor, ring);
            }
            float dot = s(DOT_RADIUS);
            int dotColor = ColorUtils.withAlpha(block.installed() ? Theme.get().accent() : block.typeColor(), alpha);
            graphics.fillRoundedGradient(railX - dot, cy - dot, railX + dot, cy + dot,
                    dotColor, dotColor, dotColor, dotColor, dot);
        }
    }

    /** The dot's y, aligned with the center of the card's version title. */
    private float dotY(Block block) {
        // Must stay in step with versionCenter in extractCard, or the dots drift off the version
        // titles.
        return getY() + block.offset() + s(PAD_Y) + versionSize() * 0.65f;
    }

    private void extractCard(WLGraphics2D graphics, Block block, float x, float y, float w, float alpha, float hover) {
        float padX = s(PAD_X), padY = s(PAD_Y), left = x + padX, right = x + w - padX;
        float versionSize = versionSize(), metaSize = metaSize(), bodySize = bodySize();

        // Header: version, build tag, and state pill as measured pill chips; the date pins right.
        float versionCenter = y + padY + versionSize * 0.65f;
        drawText(graphics, Fonts.SFPRO_DISPLAY_BOLD, block.release().versionNumber(), left, versionCenter,
                versionSize, ColorUtils.withAlpha(Theme.get().label(), alpha));
        // Chips start 10 scaled pixels after the version text. Each chip advances pillX by its
        // returned width plus PILL_GAP.
        float pillX = left + Fonts.SFPRO_DISPLAY_BOLD.width(block.release().versionNumber(), versionSize) + s(10f);
        pillX += pill(graphics, block.type(), pillX, versionCenter, metaSize, block.typeColor(), alpha) + s(PILL_GAP);
        if (block.installed()) {
            pill(graphics, "Installed", pillX, versionCenter, metaSize, Theme.get().accent(), alpha);
        } else if (block.latest()) {
            pill(graphics, "Latest", pillX, versionCenter, metaSize, Theme.get().systemPalette()[RELEASE], alpha);
        }
        drawText(graphics, Fonts.SFPRO_DISPLAY, block.date(),
                right - Fonts.SFPRO_DISPLAY.width(block.date(), metaSize), versionCenter,
                metaSize, ColorUtils.withAlpha(Theme.get().secondaryLabel(), alpha));
        if (!block.versions().isEmpty()) {
            // Sits under the title's 1.3× line, centered within the 1.6× meta row reserved by
            // headerHeight.
            float versionsCenter = y + padY + versionSize * 1.3f + metaSize * 0.8f;
            drawText(graphics, Fonts.SFPRO_DISPLAY,
                    Fonts.SFPRO_DISPLAY.truncate(block.versions(), metaSize, right - left),
                    left, versionsCenter, metaSize, ColorUtils.withAlpha(Theme.get().tertiaryLabel(), alpha));
        }

        // Body: each line centers in its own slot.
        float bodyTop = y + padY + headerHeight();
        float lineH = lineHeight();
        int bodyColor = ColorUtils.withAlpha(Theme.get().secondaryLabel(), alpha);
        int headingColor = ColorUtils.withAlpha(Theme.get().label(), alpha);
        float indent = s(BULLET_INDENT);
        for (Line line : block.lines()) {
            float center = bodyTop + line.offset() + lineH / 2f;
            switch (line.kind()) {
                case HEADING -> drawText(graphics, Fonts.SFPRO_DISPLAY_BOLD, line.text(), left, center, bodySize, headingColor);
                case BULLET -> {
                    float dot = s(BULLET_RADIUS), dotX = left + indent * 0.35f;
                    int dotColor = ColorUtils.withAlpha(block.typeColor(), alpha);
                    graphics.fillRoundedGradient(dotX - dot, center - dot, dotX + dot, center + dot,
                            dotColor, dotColor, dotColor, dotColor, dot);
                    drawText(graphics, Fonts.SFPRO_DISPLAY, line.text(), left + indent, center, bodySize, bodyColor);
                }
                case BULLET_CONTINUED -> drawText(graphics, Fonts.SFPRO_DISPLAY, line.text(), left + indent, center, bodySize, bodyColor);
                case TEXT -> drawText(graphics, Fonts.SFPRO_DISPLAY, line.text(), left, center, bodySize, bodyColor);
            }
        }

        // Footer: anchored to the card bottom so it reads as inside regardless of note length.
        String footer = block.hidden() > 0
                ? block.hidden() + " more " + (block.hidden() == 1 ? "line" : "lines") + " - Open on Modrinth"
                : "Open on Modrinth";
        // Computed from the card's bottom edge, so it stays in place whatever the note count,
        // within the footerHeight reserved by the layout.
        float footerCenter = y + block.height() - padY - footerHeight() / 2f + metaSize * 0.3f;
        int footerColor = ColorUtils.withAlpha(ColorUtils.withAlpha(Theme.get().accent(), 0.75f + 0.25f * hover), alpha);
        drawText(graphics, Fonts.SFPRO_DISPLAY_MEDIUM, footer, left, footerCenter, metaSize, footerColor);
    }

    /** A tinted chip centered at {@code centerY} starting at {@code x}; returns its total width. */
    private float pill(WLGraphics2D graphics, String text, float x, float centerY, float size, int color, float alpha) {
        float textW = Fonts.SFPRO_DISPLAY_MEDIUM.width(text, size);
        float w = textW + s(PILL_PAD_X) * 2f;
        float h = size * PILL_HEIGHT;
        int fill = ColorUtils.withAlpha(ColorUtils.withAlpha(color, PILL_FILL_ALPHA), alpha);
        graphics.fillRoundedGradient(x, centerY - h / 2f, x + w, centerY + h / 2f, fill, fill, fill, fill, h / 2f);
        drawText(graphics, Fonts.SFPRO_DISPLAY_MEDIUM, text, x + s(PILL_PAD_X), centerY, size, ColorUtils.withAlpha(color, alpha));
        return w;
    }

    /** Draws text vertically centered on {@code centerY}, placing the baseline half a cap height below it. */
    private static void drawText(WLGraphics2D graphics, MsdfFont font, String text, float x, float centerY, float size, int color) {
        // Example: at size 16 the baseline lands 16 × 0.59043 × 0.5 ≈ 4.72 below centerY.
        float capHeightRatio = 0.59043f;
        font.extract(graphics, text, x,
                font.topForBaseline(centerY + size * capHeightRatio * 0.5f, size), size, color);
    }

    // State blocks: centered title and truncated body; a failed fetch adds a retry button.

    private void extractState(WLGraphics2D graphics, int mouseX, int mouseY, float alpha) {
        float centerX = getX() + getWidth() / 2f, centerY = getY() + getHeight() / 2f;
        float titleSize = Type.HEADLINE.size() * uiScale, bodySize = bodySize();
        String title = switch (state) {
            case FAILED -> "Could not reach Modrinth";
            case LOADED -> "No updates yet";
            default -> "Fetching updates...";
        };
        String body = switch (state) {
            case FAILED -> WalksyLib.getInstance().getChangelog().error();
            case LOADED -> "WalksyLib has not published anything on Modrinth.";
            default -> "Looking up WalksyLib's recent releases.";
        };
        drawText(graphics, Fonts.SFPRO_DISPLAY_BOLD, title,
                centerX - Fonts.SFPRO_DISPLAY_BOLD.width(title, titleSize) / 2f, centerY - titleSize,
                titleSize, ColorUtils.withAlpha(Theme.get().label(), alpha));
        // A null error message draws as an empty line. Long messages are truncated to the widget
        // width.
        String shownBody = Fonts.SFPRO_DISPLAY.truncate(body == null ? "" : body, bodySize, getWidth());
        drawText(graphics, Fonts.SFPRO_DISPLAY,
                shownBody, centerX - Fonts.SFPRO_DISPLAY.width(shownBody, bodySize) / 2f,
                centerY + bodySize * 0.4f, bodySize, ColorUtils.withAlpha(Theme.get().secondaryLabel(), alpha));
        if (state != Changelog.State.FAILED) {
            // Zero-width bounds disable the hit test in mouseClicked while no retry button is
            // shown.
            linkX0 = linkX1 = 0f;
            return;
        }

        String retry = "Try Again";
        float size = metaSize();
        float w = Fonts.SFPRO_DISPLAY_MEDIUM.width(retry, size) + s(18f);
        float h = size * 2.2f;
        linkX0 = centerX - w / 2f;
        linkX1 = centerX + w / 2f;
        // The retry button starts 1.8 body sizes below the center, clear of the body line drawn at
        // +0.4.
        linkY0 = centerY + bodySize * 1.8f;
        linkY1 = linkY0 + h;
        boolean hovered = mouseX >= linkX0 && mouseX < linkX1 && mouseY >= linkY0 && mouseY < linkY1;
        WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);
        linkHover = MathUtils.approach(linkHover, hovered ? 1f : 0f, HOVER_SPEED, WLRenderSystem.frameDeltaSeconds());
        graphics.glass().dimensions(linkX0, linkY0, w, h).cornerRadius(h / 2f)
                .style(cardStyle.scaled(uiScale).opacity(alpha).fadeKey(3299467525L))
                .hover(linkHover).extract();
        ResetButton.lift(false, () -> drawText(graphics, Fonts.SFPRO_DISPLAY_MEDIUM, retry,
                centerX - Fonts.SFPRO_DISPLAY_MEDIUM.width(retry, size) / 2f, linkY0 + h / 2f,
                size, ColorUtils.withAlpha(Theme.get().accent(), alpha)));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x(), my = event.y();
        // The filter pill takes the press first; its dropdown opens on release.
        if (filterPill != null && !blocks.isEmpty() && !filterPill.isOpen() && filterPill.isOverPill(mx, my)) {
            // The pill arms on press and opens on release. The open check runs again inside
            // because the popover may have opened between press and release.
            return pillGate.arm(filterPill::isOverPill, () -> {
                if (!filterPill.isOpen()) filterPill.open();
            });
        }
        // The hero link opens the full changelog; the retry button reloads it.
        if (linkX1 > linkX0 && mx >= linkX0 && mx < linkX1 && my >= linkY0 && my < linkY1) {
            return gate.arm((px, py) -> px >= linkX0 && px < linkX1 && py >= linkY0 && py < linkY1,
                    // no cards means the retry button is showing
                    () -> {
                        // Blocks are empty here only in the failed state, because extractState
                        // zeroes the bounds for every other state. So this refresh runs only from
                        // the retry button.
                        if (blocks.isEmpty()) WalksyLib.getInstance().getChangelog().refresh();
                        else WLClient.openUri(WalksyLib.getInstance().getChangelog().changelogUrl());
                    });
        }

        for (Block block : blocks) {
            float x = cardX(), y = getY() + block.offset();
            if (mx >= x && mx < x + cardW() && my >= y && my < y + block.height()) {
                // The release test recomputes the card bounds from getY() at release time instead
                // of capturing x and y, so a widget moved mid-click is tested at its current
                // position.
                return gate.arm((px, py) -> px >= cardX() && px < cardX() + cardW()
                                && py >= getY() + block.offset() && py < getY() + block.offset() + block.height(),
                        () -> WLClient.openUri(WalksyLib.getInstance().getChangelog().versionUrl(block.release())));
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        boolean pill = pillGate.release(event.x(), event.y());
        // Both gates must see every release. pillGate is released first into a local so that a
        // true result from gate cannot short-circuit past it.
        return gate.release(event.x(), event.y()) || pill;
    }

}
