/*
 * Shows a page for managing saved profiles through the profile manager: a name field with a Create
 * button, a toolbar of global actions, and a scroll list with one row per profile followed by one
 * row per import file. Each render first calls rebuildIfNeeded, which compares the manager's
 * profiles, import files and active name against the copies last shown and rebuilds the rows only
 * when one of them differs. Because rows are otherwise kept, state inside a row, such as an open
 * rename field or an armed delete, survives between frames. Mouse, key and character events go to
 * the name field and toolbar before the list, and the first handler that returns true ends the
 * dispatch.
 */
package de.melnetra.gui.screens;

import de.melnetra.MelneTra;
import de.melnetra.core.ProfileManager;
import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.gui.components.Button;
import de.melnetra.gui.components.Component;
import de.melnetra.gui.components.Label;
import de.melnetra.gui.components.ScrollList;
import de.melnetra.gui.components.TextField;
import de.melnetra.notification.NotificationType;
import de.melnetra.util.ColorUtil;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/** Profile management: create, load, rename, export, delete, import. */
public class ProfilesPage extends Page {
    private final TextField nameField = new TextField("New profile name...", 24);
    private final Button create = new Button("Create", Button.Style.PRIMARY, this::create);
    private final List<Button> toolbar = new ArrayList<>();
    private final ScrollList list = new ScrollList(4);

    /**
     * Copies of the manager's state that the list was last built from. They start empty, and
     * rebuildIfNeeded also rebuilds while the list has no children, so the first render always
     * fills the list.
     */
    private List<String> shownProfiles = List.of();
    private List<Path> shownImports = List.of();
    private String shownActive = "";

    public ProfilesPage() {
        super("Profiles", "☰");
        // Enter in the name field takes the same path as the Create button, including the
        // empty-name warning.
        nameField.onEnter(s -> create());
        toolbar.add(new Button("Save", Button.Style.SECONDARY, () -> profiles().save()));
        toolbar.add(new Button("Import Clipboard", Button.Style.SECONDARY, () -> profiles().importClipboard()));
        toolbar.add(new Button("Reset Active", Button.Style.SECONDARY, () -> profiles().resetToDefaults()));
        toolbar.add(new Button("Copy Folder Path", Button.Style.GHOST,
                () -> {
                    // Puts the absolute form of the config root path on the system clipboard, then
                    // confirms it with an info notification.
                    Minecraft.getInstance().keyboardHandler.setClipboard(MelneTra.get().config().getRoot()
                            .toAbsolutePath().toString());
                    MelneTra.get().notifications().push("Path copied", "Config folder path is in your clipboard",
                            NotificationType.INFO);
                }));
        toolbar.add(new Button("Refresh", Button.Style.GHOST, () -> profiles().refresh()));
    }

    /**
     * Looked up on every call rather than cached, so buttons and rows always use the manager the
     * client instance currently returns.
     */
    private static ProfileManager profiles() { return MelneTra.get().profiles(); }

    @Override
    public void onOpen() {
        // Re-reads profiles when the page opens; the next render notices any difference from the
        // snapshots and rebuilds the list.
        profiles().refresh();
    }

    private void create() {
        String name = nameField.getText();
        // A null result from sanitize marks the name as unusable, so the field keeps its text and
        // regains focus for correction. The raw text, not the sanitized form, is what gets passed
        // to create.
        if (ProfileManager.sanitize(name) == null) {
            MelneTra.get().notifications().push("Enter a name", "Type a profile name first",
                    NotificationType.WARNING);
            nameField.setFocused(true);
            return;
        }
        profiles().create(name);
        // The field is cleared only after the check passes, so a rejected name stays visible.
        nameField.setText("");
        nameField.setFocused(false);
    }

    private void rebuildIfNeeded() {
        List<String> current = profiles().getProfiles();
        List<Path> imports = profiles().getImportFiles();
        String active = profiles().getActive();
        if (current.equals(shownProfiles) && imports.equals(shownImports) && active.equals(shownActive)
                && !list.getChildren().isEmpty()) {
            return;
        }
        // Rebuilding would replace each ProfileRow with a fresh one whose renaming flag is false,
        // discarding the typed name. The snapshots are left untouched here, so the check fails
        // again and the rebuild happens on the first frame after the rename closes.
        if (list.isCapturingKeys()) return; // rebuild after rename finishes
        shownProfiles = current;
        shownImports = imports;
        shownActive = active;
        // Rows are recreated from scratch, which also disarms any pending delete confirmation.
        list.clear();
        list.add(new Label("Profiles (" + current.size() + ")", true));
        for (String name : current) {
            list.add(new ProfileRow(name));
        }
        list.add(new Label("Import files", true));
        list.add(new Label(() -> "Place .json files in config/melnetra/imports, then click Import", Theme.TEXT_DIM, false));
        if (imports.isEmpty()) {
            list.add(new Label(() -> "No files found", Theme.TEXT_DIM, false));
        }
        for (Path path : imports) {
            list.add(new ImportRow(path));
        }
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
        rebuildIfNeeded();
        drawHeader(g, "Active: " + profiles().getActive()
                + "  •  module settings, keybinds, HUD layout & client settings");

        // Layout is recomputed every frame from the page bounds: the name row sits 32 px below the
        // top, the toolbar 21 px below that, and the list runs from 24 px under the toolbar to the
        // page bottom.
        int rowY = y + 32;
        // The field leaves 70 px on the right: 64 px for Create plus a 6 px gap.
        nameField.setBounds(x, rowY, width - 70, 16);
        nameField.render(g, mx, my, delta);
        create.setBounds(x + width - 64, rowY, 64, 16);
        create.render(g, mx, my, delta);

        int bx = x, by = rowY + 21;
        for (Button b : toolbar) {
            int w = b.preferredWidth();
            // Toolbar buttons that would overflow the page width are not drawn and get empty
            // bounds, so clicks miss them; moving bx to the edge drops every later button too.
            if (bx + w > x + width) {
                b.setBounds(bx, by, 0, 0);
                bx = x + width;
                continue;
            }
            b.setBounds(bx, by, w, 16);
            b.render(g, mx, my, delta);
            bx += w + 4;
        }

        int top = by + 24;
        list.setBounds(x, top, width, y + height - top);
        list.render(g, mx, my, delta);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The name field sees a click first, and the list only gets clicks that nothing above it
        // claimed.
        if (nameField.mouseClicked(mx, my, button)) return true;
        if (create.mouseClicked(mx, my, button)) return true;
        for (Button b : toolbar) {
            if (b.mouseClicked(mx, my, button)) return true;
        }
        return list.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        return list.mouseScrolled(mx, my, amount);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (nameField.keyPressed(event)) return true;
        return list.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (nameField.charTyped(event)) return true;
        return list.charTyped(event);
    }

    @Override
    public boolean isCapturingKeys() {
        // True while text is going into either the name field or a row's rename field.
        return nameField.isFocused() || list.isCapturingKeys();
    }

    /** One saved profile with Load / Rename / Export / Delete actions. */
    private static final class ProfileRow extends Component {
        private final String name;
        private final Button load;
        private final Button rename;
        private final Button export;
        private final Button delete;
        private final TextField renameField = new TextField("New name...", 24);
        /**
         * True while the row shows the rename field in place of the name. While any row has it
         * set, rebuildIfNeeded will not rebuild the list.
         */
        private boolean renaming;
        /**
         * Time in ms of the first Delete click. At 0 the current time minus this value is far
         * above 3000, so the button reads Delete.
         */
        private long deleteArmed;

        ProfileRow(String name) {
            this.name = name;
            this.height = 28;
            // Computed once per row. The list is rebuilt when the active profile changes, so the
            // Load label and its enabled state stay current.
            boolean active = name.equals(profiles().getActive());
            load = new Button(active ? "Active" : "Load",
                    active ? Button.Style.SECONDARY : Button.Style.PRIMARY,
                    () -> profiles().load(name));
            load.setEnabled(!active);
            rename = new Button(() -> renaming ? "OK" : "Rename", Button.Style.SECONDARY, this::toggleRename);
            export = new Button("Export", Button.Style.SECONDARY, () -> profiles().export(name));
            delete = new Button(() -> System.currentTimeMillis() - deleteArmed < 3000 ? "Sure?" : "Delete",
                    Button.Style.DANGER, () -> {
                        // Two-click delete. Clicks at t=10000 and t=11500 delete the profile,
                        // while a second click at t=13500 only re-arms it for another 3000 ms.
                        if (System.currentTimeMillis() - deleteArmed < 3000) {
                            profiles().delete(name);
                            deleteArmed = 0;
                        } else {
                            deleteArmed = System.currentTimeMillis();
                        }
                    });
            renameField.onEnter(s -> confirmRename());
        }

        /**
         * The Rename button doubles as OK: while renaming it commits; otherwise it opens the field
         * pre-filled with the current name and focused.
         */
        private void toggleRename() {
            if (renaming) {
                confirmRename();
            } else {
                renaming = true;
                renameField.setText(name);
                renameField.setFocused(true);
            }
        }

        private void confirmRename() {
            renaming = false;
            renameField.setFocused(false);
            String newName = renameField.getText();
            // An unchanged name skips the manager call. Any other text, including an empty one, is
            // passed on exactly as typed.
            if (!newName.equals(name)) {
                profiles().rename(name, newName);
            }
        }

        @Override
        public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
            boolean active = name.equals(profiles().getActive());
            boolean hovered = isHovered(mx, my);
            int bg = hovered ? Theme.CARD_HOVER : Theme.CARD;
            RenderUtil.roundedRect(g, x, y, width, height, 4, bg);
            if (active) {
                RenderUtil.roundedOutline(g, x, y, width, height, 4, Theme.accent(170));
                RenderUtil.roundedRect(g, x + 3, y + 7, 2, height - 14, 1, Theme.accent());
            }

            // The four buttons share about 62% of the row and are clamped to 48–56 px each. For
            // width 300: (288 * 0.62 - 12) = 166.56, cast to 166, divided by 4 gives 41, which is
            // raised to 48. For width 500 the result is 72, which is capped at 56.
            int bw = Math.max(48, Math.min(56, (int) ((width - 12) * 0.62 - 12) / 4));
            int buttonsW = bw * 4 + 12;
            // The buttons are right-aligned with a 6 px margin; the 12 px in buttonsW covers the
            // three 4 px gaps.
            int bx = x + width - buttonsW - 6;
            int by = y + (height - 16) / 2;

            if (renaming) {
                // The rename field spans from 10 px inside the row to 8 px before the first
                // button.
                renameField.setBounds(x + 10, by, bx - x - 18, 16);
                renameField.render(g, mx, my, delta);
            } else {
                int nameSpace = bx - x - 16;
                // The badge needs 46 px free after the full, untrimmed name for the 38 px pill and
                // its gaps. If that space exists the name always fits, so the badge never sits
                // beside a trimmed name.
                boolean badge = active && nameSpace - RenderUtil.width(name) >= 46;
                String shown = RenderUtil.trim(name, nameSpace);
                RenderUtil.text(g, shown, x + 11, y + 10, Theme.TEXT);
                if (badge) {
                    int nx = x + 11 + RenderUtil.width(shown) + 6;
                    RenderUtil.roundedRect(g, nx, y + 8, 38, 12, 6, Theme.accent(60));
                    RenderUtil.text(g, "ACTIVE", nx + 3, y + 10, ColorUtil.brighten(Theme.accent(), 0.4f));
                }
            }

            // Buttons are placed left to right from bx in the fixed order Load, Rename, Export,
            // Delete, 4 px apart.
            for (Button b : List.of(load, rename, export, delete)) {
                b.setBounds(bx, by, bw, 16);
                b.render(g, mx, my, delta);
                bx += bw + 4;
            }
        }

        @Override
        public boolean mouseClicked(double mx, double my, int button) {
            // A click anywhere except the rename field or the Rename/OK button leaves rename mode
            // without renaming. The button is excluded so that its own click can commit through
            // toggleRename.
            if (renaming && !renameField.mouseClicked(mx, my, button) && !rename.isHovered(mx, my)) {
                renaming = false;
            }
            for (Button b : List.of(load, rename, export, delete)) {
                if (b.mouseClicked(mx, my, button)) return true;
            }
            // Any click that lands on the row counts as handled, even if it misses every button.
            return isHovered(mx, my);
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            if (!renaming) return false;
            // Key code 41 closes the field and discards the typed name. While renaming, every
            // other key goes to the field.
            if (event.key() == 41) {
                renaming = false;
                renameField.setFocused(false);
                return true;
            }
            return renameField.keyPressed(event);
        }

        @Override
        public boolean charTyped(CharacterEvent event) {
            return renaming && renameField.charTyped(event);
        }

        @Override
        public boolean isCapturingKeys() {
            return renaming;
        }
    }

    /**
     * One file from the manager's import list, with an Import button that hands that path to the
     * manager.
     */
    private static final class ImportRow extends Component {
        private final Path path;
        private final Button importButton;

        ImportRow(Path path) {
            this.path = path;
            this.height = 24;
            importButton = new Button("Import", Button.Style.PRIMARY, () -> profiles().importFile(path));
        }

        @Override
        public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
            RenderUtil.roundedRect(g, x, y, width, height, 4, isHovered(mx, my) ? Theme.CARD_HOVER : Theme.CARD);
            // The file name is trimmed to width - 80 so it ends before the 52 px button placed 58
            // px from the right edge.
            RenderUtil.text(g, "⭳ " + RenderUtil.trim(path.getFileName().toString(), width - 80),
                    x + 8, y + 8, Theme.TEXT_SECONDARY);
            importButton.setBounds(x + width - 58, y + 4, 52, 16);
            importButton.render(g, mx, my, delta);
        }

        @Override
        public boolean mouseClicked(double mx, double my, int button) {
            return importButton.mouseClicked(mx, my, button) || isHovered(mx, my);
        }
    }
}
