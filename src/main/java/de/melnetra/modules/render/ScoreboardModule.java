/*
 * Replaces the sidebar scoreboard with a HUD panel that draws an objective's title and a limited
 * number of score rows. A client-tick listener runs update(), which picks the objective, filters,
 * sorts and trims its scores, formats each row and stores the title and rows in fields. The HUD
 * element's size and render methods only read those fields. A null title means there is nothing to
 * show, and in preview the title() and rows() helpers then return sample data. A static instance
 * lets other code ask replacesVanilla() whether the custom sidebar is in charge.
 */
package de.melnetra.modules.render;

import de.melnetra.core.Events;
import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.hud.HUDElement;
import de.melnetra.modules.Category;
import de.melnetra.settings.BooleanSetting;
import de.melnetra.settings.ColorSetting;
import de.melnetra.settings.ModeSetting;
import de.melnetra.settings.NumberSetting;
import de.melnetra.util.ColorUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.network.chat.numbers.StyledFormat;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/**
 * A cleaner sidebar: more lines, optional score numbers, accent title bar, and the whole board can be moved
 * anywhere as a HUD element.
 *
 * <p>The rows are rebuilt once per client tick; every frame reuses that list instead of walking the
 * scoreboard again.
 */
public class ScoreboardModule extends de.melnetra.modules.Module {
    /**
     * Hiding only suppresses the panel through hasContent. replacesVanilla does not check it, so
     * an enabled module still counts as replacing the vanilla sidebar while hidden.
     */
    private final BooleanSetting hide = add(new BooleanSetting("Hide Scoreboard", "Hide the scoreboard completely", false));
    private final BooleanSetting showNumbers = add(new BooleanSetting("Show Numbers", "Show the (red) score numbers on the right", true));
    /**
     * Pure white is treated as "keep the server colour" in renderContent rather than as a colour
     * of its own.
     */
    private final ColorSetting numberColor = add(new ColorSetting("Number Color", "Colour of the score numbers (white = server colour)", 0xFFFFFFFF, false));
    private final ModeSetting titleStyle = add(new ModeSetting("Title Style", "Look of the title bar", "Accent Bar", "Accent Bar", "Plain", "Hidden"));
    private final ModeSetting titleAlign = add(new ModeSetting("Title Align", "Alignment of the title", "Center", "Center", "Left"));
    /**
     * The range is 1 to 15. It is applied as the stream limit in update, after hidden entries are
     * filtered out and the rest are sorted.
     */
    private final NumberSetting maxLines = add(new NumberSetting("Max Lines", "Maximum number of entries shown", 15, 1, 15, 1));
    private final NumberSetting lineSpacing = add(new NumberSetting("Line Spacing", "Extra space between lines", 0, 0, 4, 1).suffix("px"));

    /** Highest score first, ties by owner name. */
    private static final Comparator<PlayerScoreEntry> ORDER = Comparator
            .comparingInt(PlayerScoreEntry::value).reversed()
            .thenComparing(PlayerScoreEntry::owner, String.CASE_INSENSITIVE_ORDER);

    /**
     * Null whenever there is no level, player or displayed objective. hasContent and the preview
     * helpers key off this.
     */
    private Component title;
    /**
     * update replaces this with a new list rather than refilling it. It starts empty so readers
     * never see null.
     */
    private List<Row> rows = List.of();

    /** Last created instance, for the static check below. */
    private static ScoreboardModule instance;

    /** Whether the custom sidebar replaces the vanilla one. Disabling the module brings vanilla back. */
    public static boolean replacesVanilla() {
        // Stays false until a module has been constructed.
        return instance != null && instance.isEnabled();
    }

    public ScoreboardModule() {
        super("Scoreboard", "Move, restyle or hide the scoreboard sidebar", Category.RENDER);
        // The number colour setting is only shown while numbers are drawn.
        numberColor.visibleWhen(showNumbers::isEnabled);
        instance = this;
        // Every client tick refreshes title and rows from the current scoreboard.
        on(Events.ClientTick.class, e -> update());

        hud(new HUDElement("scoreboard", "Scoreboard", 0.995, 0.5) {

            @Override
            public boolean hasContent() {
                // Preview samples do not count here, so the panel shows only when a real objective
                // exists and the board is not hidden.
                return title != null && !hide.isEnabled();
            }

            @Override
            public int getWidth() {
                // Width is the widest of the title and each row. A row with numbers needs its
                // name, plus the score width, plus an 8px gap. For example, a 50px name with a
                // 12px score gives 70, and the 8px padding makes 78.
                int max = title(true) == null ? 0 : RenderUtil.font().width(title(true));
                for (Row row : rows(true)) {
                    int w = RenderUtil.font().width(row.name());
                    if (showNumbers.isEnabled()) w += row.scoreWidth() + 8;
                    max = Math.max(max, w);
                }
                return max + 8;
            }

            @Override
            public int getHeight() {
                // A 12px title plus four rows at the default 10px line height gives 12 + 40 + 8 -
                // 2 = 58.
                return titleHeight() + rows(true).size() * lineHeight() + 8 - 2;
            }

            @Override
            protected void renderContent(GuiGraphicsExtractor g, boolean preview) {
                int w = getWidth();
                int y = 4;

                Component t = title(preview);
                if (!titleStyle.is("Hidden") && t != null) {
                    if (titleStyle.is("Accent Bar")) {
                        // The bar spans the full width and covers the title line and its padding:
                        // 12 + 4 - 2 = 14px.
                        RenderUtil.rect(g, 0, 0, w, titleHeight() + 4 - 2, ColorUtil.withAlpha(Theme.accent(), 85));
                    }
                    // For example, a 30px-wide title in a 78px panel starts at x = (78 - 30) / 2 =
                    // 24.
                    int tx = titleAlign.is("Center") ? (w - RenderUtil.font().width(t)) / 2 : 4;
                    g.text(RenderUtil.font(), t, tx, y, textColor.getColor(), textShadow.isEnabled());
                    y += titleHeight();
                }

                for (Row row : rows(preview)) {
                    g.text(RenderUtil.font(), row.name(), 4, y, textColor.getColor(), textShadow.isEnabled());
                    if (showNumbers.isEnabled()) {
                        int col = numberColor.getColor();
                        // White keeps the server's colour; any other replaces the score's own,
                        // which would win over the colour passed here.
                        Component score = col == 0xFFFFFFFF ? row.score() : row.score().copy().withColor(col & 0xFFFFFF);
                        // Right-aligned so the score ends 4px inside the panel, using the width
                        // measured in update.
                        g.text(RenderUtil.font(), score, w - 4 - row.scoreWidth(), y, col, textShadow.isEnabled());
                    }
                    y += lineHeight();
                }
            }
        });
    }

    private int lineHeight() {
        // The base line is 10px, plus 0 to 4px of extra spacing from the setting.
        return 10 + lineSpacing.getInt();
    }

    private int titleHeight() {
        // A hidden title takes no height, so the rows start right at the top padding.
        return titleStyle.is("Hidden") ? 0 : 12;
    }

    private Component title(boolean preview) {
        // The sample title is used only when the real one is null and preview is on.
        if (title == null && preview) return Component.literal("MelneTra");
        return title;
    }

    private List<Row> rows(boolean preview) {
        if (title == null && preview) {
            List<Row> sample = new ArrayList<>();
            String[] names = {"Kills", "Deaths", "Coins", "Server: play.example"};
            for (int i = 0; i < names.length; i++) {
                // Sample scores count down from 4 to 1 in red, so the preview resembles a sorted
                // sidebar.
                Component score = Component.literal(String.valueOf(names.length - i)).withStyle(ChatFormatting.RED);
                sample.add(new Row(Component.literal(names[i]), score, RenderUtil.font().width(score)));
            }
            return sample;
        }
        return rows;
    }

    private void update() {
        // Clearing both fields keeps hasContent false until a world and player exist.
        if (mc.level == null || mc.player == null) {
            title = null;
            rows = List.of();
            return;
        }
        Scoreboard scoreboard = mc.level.getScoreboard();
        Objective objective = null;

        // A team with a colour has its own team sidebar slot. An objective shown there wins over
        // the general sidebar.
        PlayerTeam team = scoreboard.getPlayersTeam(mc.player.getScoreboardName());
        if (team != null && team.getColor().isPresent()) {
            objective = scoreboard.getDisplayObjective(team.getColor().get().displaySlot());
        }
        if (objective == null) {
            objective = scoreboard.getDisplayObjective(DisplaySlot.SIDEBAR);
        }
        if (objective == null) {
            title = null;
            rows = List.of();
            return;
        }

        // The objective's own number format is used if it has one; otherwise the default sidebar
        // style applies.
        NumberFormat format = objective.numberFormatOrDefault(StyledFormat.SIDEBAR_DEFAULT);
        List<Row> list = new ArrayList<>();
        // Hidden scores are dropped before sorting and limiting, so they never use up one of the
        // max lines.
        scoreboard.listPlayerScores(objective).stream()
                .filter(entry -> !entry.isHidden())
                .sorted(ORDER)
                .limit(maxLines.getInt())
                .forEach(entry -> {
                    // Each name is formatted through the owner's team, as the vanilla sidebar
                    // does.
                    Component name = PlayerTeam.formatNameForTeam(scoreboard.getPlayersTeam(entry.owner()), entry.ownerName());
                    Component score = entry.formatValue(format);
                    list.add(new Row(name, score, RenderUtil.font().width(score)));
                });

        // Title and rows are assigned only after the list is complete.
        title = objective.getDisplayName();
        rows = list;
    }

    /** One entry, measured once per tick instead of every frame. */
    private record Row(Component name, Component score, int scoreWidth) {}
}
