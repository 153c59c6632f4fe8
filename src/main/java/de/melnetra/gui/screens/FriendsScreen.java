/*
 * Renders an overlay for managing friends: sending, accepting, declining and cancelling requests,
 * listing friends, and chatting with one friend at a time. Each frame, renderScaled sizes a
 * centred panel and checks the login state. It then either draws the list and chat side by side or
 * shows one of them, depending on panel width. The list rows are rebuilt only when the backend
 * hands over a different friends object. Actions call asynchronous backend methods whose success
 * and error callbacks clear a busy flag and show a timed status line. The chatWith field drives
 * which pane is shown, how clicks and scrolls are routed, and which conversation the backend chat
 * keeps open.
 */
package de.melnetra.gui.screens;

import de.melnetra.MelneTra;
import de.melnetra.backend.Backend;
import de.melnetra.backend.FriendChat;
import de.melnetra.backend.Models;
import de.melnetra.gui.EyScreen;
import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.gui.animations.Animation;
import de.melnetra.gui.components.Button;
import de.melnetra.gui.components.Component;
import de.melnetra.gui.components.Label;
import de.melnetra.gui.components.ScrollList;
import de.melnetra.gui.components.TextField;
import de.melnetra.notification.NotificationType;
import de.melnetra.util.ColorUtil;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.world.item.component.ResolvableProfile;

/**
 * Friend manager overlay: send, accept and decline friend requests, watch
 * incoming requests and open conversations.
 *
 * <p>Adapts between a single stacked column (below {@value #TWO_PANE_MIN_WIDTH} px
 * of panel width: either the list or the active chat) and a two-pane master/detail
 * layout (list on the left, chat on the right).</p>
 */
public class FriendsScreen extends EyScreen {

    /**
     * Checked with matches(), so the whole trimmed input must fit: for example "Al" fails on
     * length and "a-b" fails on the dash.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");
    /**
     * Compared with the panel width pw, not the screen width; for example a virtual width of 400
     * gives pw 376, which is below 440, so only one column is shown.
     */
    private static final int TWO_PANE_MIN_WIDTH = 440;
    /**
     * The body starts this many pixels below the panel top, and the divider line is drawn on the
     * header's last pixel row.
     */
    private static final int HEADER_H = 32;

    private final Screen parent;

    private final Button close;
    private final Button refresh;

    /**
     * The 16 passed here equals the upper length bound that NAME accepts.
     */
    private final TextField nameField = new TextField("Minecraft name", 16).icon("+");
    private final Button add;

    private final ScrollList list = new ScrollList(3);

    /**
     * Status line under the add field; renderList shows it only while the current time is before
     * messageUntil.
     */
    private String message;
    private int messageColor = Theme.TEXT_DIM;
    private long messageUntil;
    /**
     * True while a friend request is in flight; it blocks repeat submits and disables the Add
     * button until either callback clears it.
     */
    private boolean sending;

    /**
     * Compared by reference, so the backend must supply a new Friends object for any change to
     * show; when the data is still null, resetting this to null does not trigger a rebuild.
     */
    private Object builtFrom; // identity of the last data the list was built from
    private boolean builtLoggedIn;

    // -- chat --
    private Models.Friend chatWith;
    /**
     * Transcript component; reset() points it at a friend's conversation, and render() then reads
     * that conversation from the backend on each frame.
     */
    private final ChatView chatView = new ChatView();
    private final TextField chatField = new TextField("Write a message...", 256);
    private final Button send;
    private final Button back;
    private long removeConfirmUntil; // two-click confirmation: arming window end time, 0 = not armed
    /**
     * The label is a supplier read at render time, so it reads "Sure?" only while the confirmation
     * window is armed.
     */
    private final Button remove;

    /**
     * Guards against a second removal call while one is pending; it also disables the remove
     * button.
     */
    private boolean removing;
    private boolean chatSending;
    /**
     * Set by a failed send and cleared by the next send or when another chat opens; while it is
     * set, the transcript gives up 14 px for the error line.
     */
    private String chatError;

    /**
     * Recomputed each frame only while logged in; the click and scroll handlers read the value
     * from the last rendered frame.
     */
    private boolean twoPane = true;

    public FriendsScreen(Screen parent) {
        super("Friends");
        this.parent = parent;

        close = new Button("Close", Button.Style.SECONDARY, this::onClose);
        refresh = new Button("Refresh", Button.Style.SECONDARY, () -> backend().refreshFriends());

        add = new Button("Add", Button.Style.PRIMARY, this::sendRequest);
        nameField.onEnter(name -> sendRequest());

        send = new Button("Send", Button.Style.PRIMARY, this::sendChat);
        chatField.onEnter(text -> sendChat());
        back = new Button("\u2039 Back", Button.Style.GHOST, this::closeChat);
        // The remove action is two-step: the first click arms the confirmation window and a second
        // click inside it performs the removal.
        remove = new Button(() -> System.currentTimeMillis() < removeConfirmUntil
                ? "Sure?" : "Remove friend", Button.Style.GHOST, this::removeChatFriend);
    }

    /**
     * Looked up through the mod singleton on every call instead of being cached in a field.
     */
    private static Backend backend() {
        return MelneTra.get().backend();
    }

    private static boolean loggedIn() {
        return backend().isLoggedIn();
    }

    /**
     * Null until the backend has delivered friend data at least once; callers treat null as
     * "loading".
     */
    private static Models.Friends friendsData() {
        return backend().friends().get();
    }

    @Override
    protected void init() {
        super.init();
        Backend b = backend();
        // A refresh is requested only when logged in and the cached friends data reports itself
        // stale for the 15_000 argument; fresher data is reused as it is.
        if (loggedIn() && b.friends().isStale(15_000)) {
            b.refreshFriends();
        }
        builtFrom = null; // force a rebuild on the next frame
        if (chatWith != null) {
            // Reopen the conversation that was active before.
            b.chat().open(chatWith.uuid());
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one rather than closing to the game.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void removed() {
        // Closing the backend chat here pairs with init(), which reopens the conversation for
        // chatWith when the screen comes back.
        backend().chat().close();
        nameField.setFocused(false);
        chatField.setFocused(false);
        super.removed();
    }

    // -- actions --

    private void show(String text, int color) {
        message = text;
        messageColor = color;
        // Messages expire 6000 ms after being shown; a later show() replaces the text and restarts
        // the timer.
        messageUntil = System.currentTimeMillis() + 6_000;
    }

    private void sendRequest() {
        // Surrounding whitespace is removed before validation, so " Steve " is sent as "Steve".
        String name = nameField.getText().trim();
        if (sending) {
            return;
        }
        if (!NAME.matcher(name).matches()) {
            show("Enter a valid Minecraft name (3-16 letters, digits or _)", Theme.WARNING);
            return;
        }
        sending = true;
        show("Sending request to " + name + "...", Theme.TEXT_DIM);
        // On success the field is cleared and the backend's text is shown in the success colour;
        // on error the typed name stays so it can be corrected.
        backend().sendFriendRequest(name, ok -> {
            sending = false;
            nameField.setText("");
            show(ok, Theme.SUCCESS);
        }, error -> {
            sending = false;
            show(error, Theme.ERROR);
        });
    }

    /**
     * The row is null for actions that don't come from a list row, such as removing a friend from
     * the chat header. Only successes also push a notification; failures just show the status
     * line.
     */
    private void done(Row row, String text, boolean ok) {
        if (row != null) {
            row.busy = false;
        }
        show(text, ok ? Theme.SUCCESS : Theme.ERROR);
        if (ok) {
            MelneTra.get().notifications().push("Friends", text, NotificationType.SUCCESS);
        }
    }

    // -- chat --

    /** Opens the conversation with {@code friend} (from a click on a friend row). */
    public void openChat(Models.Friend friend) {
        // Opening the friend whose chat is already active only refocuses the input, so the
        // transcript, scroll position and draft text stay as they are.
        if (chatWith != null && chatWith.uuid().equals(friend.uuid())) {
            chatField.setFocused(true);
            return;
        }
        chatWith = friend;
        chatError = null;
        // Switching conversations disarms any pending remove confirmation so it cannot carry over
        // to another friend.
        removeConfirmUntil = 0;
        chatField.setText("");
        nameField.setFocused(false);
        chatField.setFocused(true);
        chatView.reset(friend.uuid()); // also scrolls to the newest message
        backend().chat().open(friend.uuid());
    }

    /**
     * Clears the active conversation, releases input focus and closes the backend chat; the list
     * rebuild matters in single-pane mode, where the list replaces the chat.
     */
    private void closeChat() {
        chatWith = null;
        chatField.setFocused(false);
        backend().chat().close();
        builtFrom = null; // rebuild: single-pane shows the list again
    }

    private void sendChat() {
        // strip() removes Unicode whitespace too, so a message made only of spaces is ignored by
        // the isEmpty check below.
        String text = chatField.getText().strip();
        if (chatWith == null || chatSending || text.isEmpty()) {
            return;
        }
        chatSending = true;
        chatError = null;
        // On success the input is cleared and the transcript jumps to the newest message; on
        // failure the text stays in the field for a retry and the error shows above it.
        backend().chat().send(chatWith.uuid(), text, () -> {
            chatSending = false;
            chatField.setText("");
            chatView.scrollToBottom();
        }, error -> {
            chatSending = false;
            chatError = error;
        });
    }

    private void removeChatFriend() {
        if (chatWith == null || removing) {
            return;
        }
        // Arming example: a click at time t sets the window to t+3000. A second click at t+1200
        // falls inside it and removes the friend. A click at t+3500 just re-arms the window.
        if (System.currentTimeMillis() >= removeConfirmUntil) {
            removeConfirmUntil = System.currentTimeMillis() + 3_000;
            return;
        }
        removeConfirmUntil = 0;
        removing = true;
        // The friend is captured before the asynchronous call because chatWith may change or
        // become null before a callback runs.
        Models.Friend friend = chatWith;
        // The chat is not closed here; once the refreshed list no longer contains this friend,
        // renderScaled closes it.
        backend().removeFriend(friend, ok -> {
            removing = false;
            done(null, ok, true);
        }, err -> {
            removing = false;
            done(null, err, false);
        });
    }

    /** The live {@link de.melnetra.backend.Models.Friend} entry behind {@link #chatWith}
     *  (fresh online/username from the friend list), falling back to the snapshot
     *  when the list doesn't have them anymore (e.g. just removed). */
    private Models.Friend currentChatFriend() {
        // Linear search by uuid; chatWith must be non-null, which holds because the only callers
        // run while a chat is open.
        Models.Friends f = friendsData();
        if (f != null) {
            for (Models.Friend friend : f.friends()) {
                if (friend.uuid().equals(chatWith.uuid())) {
                    return friend;
                }
            }
        }
        return chatWith;
    }

    // -- list building --

    /** Rebuilds the list only when the backend delivered new data
     *  or the login state changed. */
    private void rebuildIfNeeded(Backend b) {
        Models.Friends f = friendsData();
        // Skips all work when both the data object and the login state are the same as at the last
        // build.
        if (f == builtFrom && loggedIn() == builtLoggedIn) {
            return;
        }
        builtFrom = f;
        builtLoggedIn = loggedIn();
        // Clearing happens before the null check, so missing data leaves an empty list instead of
        // stale rows.
        list.clear();
        if (f == null) {
            return;
        }

        if (!f.incoming().isEmpty()) {
            // Sections are added in a fixed order: incoming requests (only if any), then friends
            // with a count out of maxFriends, then sent requests (only if any).
            list.add(new Label("Requests  (" + f.incoming().size() + ")", true));
            for (Models.Friend r : f.incoming()) {
                list.add(new Row(r, Kind.INCOMING));
            }
        }
        list.add(new Label("Friends  (" + f.friends().size() + "/" + f.maxFriends() + ")", true));
        if (f.friends().isEmpty()) {
            list.add(new Label("No friends yet.", false));
        }
        // Sorted in a copy so the backend's list keeps its own order.
        List<Models.Friend> friends = new ArrayList<>(f.friends());
        // Online friends come first, then names in case-insensitive order; for example an online
        // "zed" sorts before an offline "Amy", and online "bob" and "Alice" give Alice, bob.
        friends.sort((a, c) -> a.online() != c.online()
                ? (a.online() ? -1 : 1)
                : a.username().compareToIgnoreCase(c.username()));
        for (Models.Friend friend : friends) {
            list.add(new Row(friend, Kind.FRIEND));
        }
        if (!f.outgoing().isEmpty()) {
            list.add(new Label("Sent  (" + f.outgoing().size() + ")", true));
            for (Models.Friend r : f.outgoing()) {
                list.add(new Row(r, Kind.OUTGOING));
            }
        }
    }

    @Override
    protected void renderScaled(GuiGraphicsExtractor g, int mx, int my, float delta) {
        Backend b = backend();
        // o is the eased open progress from 0 to 1; at 0 the panel sits 10 px lower with no
        // shadow, and at 1 it is centred with shadow alpha 0.5.
        float o = Animation.easeOutCubic(openAnimation.get());

        // The panel is capped at 720x440 and otherwise keeps a 12 px margin on each side of the
        // virtual screen.
        int pw = Math.min(720, vw - 24);
        int ph = Math.min(440, vh - 24);
        int px = (vw - pw) / 2;
        int py = (vh - ph) / 2 + Math.round((1f - o) * 10);

        RenderUtil.shadow(g, px, py, pw, ph, 6, 10, 0.5f * o);
        RenderUtil.roundedRect(g, px, py, pw, ph, 6, Theme.panel(Theme.PANEL));
        RenderUtil.roundedOutline(g, px, py, pw, ph, 6, Theme.BORDER);

        RenderUtil.text(g, "\u263A FRIENDS", px + 12, py + 12, Theme.accent());

        // header actions
        close.setBounds(px + pw - close.preferredWidth() - 8, py + 8, close.preferredWidth(), 16);
        // Placed 4 px left of the close button, so close must receive its bounds first.
        refresh.setBounds(close.x - refresh.preferredWidth() - 4, py + 8, refresh.preferredWidth(), 16);
        // Disabled while a friends load is running, so repeated clicks can't stack refreshes.
        refresh.setEnabled(loggedIn() && !b.friends().isLoading());

        // subtitle summary, dropped if the buttons would cover it
        Models.Friends f = friendsData();
        // Three cases: not connected, loaded data not yet present, or counts with a singular or
        // plural noun.
        String subtitle = !loggedIn() ? "Not connected"
                : f == null ? "Loading..."
                : f.friends().size() + (f.friends().size() == 1 ? " friend" : " friends")
                        + "  \u2022  " + f.onlineCount() + " online with MelneTra";
        int subX = px + 12 + RenderUtil.width("\u263A FRIENDS") + 8;
        // The subtitle is drawn only if it ends at least 8 px left of the refresh button;
        // otherwise it is skipped.
        if (subX + RenderUtil.width(subtitle) <= refresh.x - 8) {
            RenderUtil.text(g, subtitle, subX, py + 12, Theme.TEXT_SECONDARY);
        }

        close.render(g, mx, my, delta);
        refresh.render(g, mx, my, delta);

        g.fill(px + 1, py + HEADER_H - 1, px + pw - 1, py + HEADER_H, Theme.BORDER);

        int bodyY = py + HEADER_H;
        int bodyH = ph - HEADER_H;

        // When logged out, both fields lose focus so keystrokes are not captured by hidden inputs,
        // and the body shows only a reason text.
        if (!loggedIn()) {
            nameField.setFocused(false);
            chatField.setFocused(false);
            String reason = b.getState() == Backend.State.DISABLED
                    ? "Turn on Online Services under Settings to use friends."
                    : b.getState() == Backend.State.OFFLINE
                            ? "MelneTra services are not reachable right now."
                            : "Connecting to MelneTra services...";
            RenderUtil.centeredText(g, reason, px + pw / 2, bodyY + bodyH / 2 - 4, Theme.TEXT_DIM);
            return;
        }

        // Runs only when data is present, so a missing list never closes the chat; the
        // conversation closes once the friend is absent from loaded data.
        if (chatWith != null && f != null
                && f.friends().stream().noneMatch(fr -> fr.uuid().equals(chatWith.uuid()))) {
            closeChat(); // the friendship is gone
        }
        // Evaluated after the possible closeChat above, so this frame's layout already reflects a
        // closed conversation.
        twoPane = pw >= TWO_PANE_MIN_WIDTH;

        if (twoPane) {
            // The list takes 36% of the panel width, capped at 240; for example pw 720 gives 259,
            // so 240 is used, and pw 500 gives 180.
            int listW = Math.min(240, Math.round(pw * 0.36f));
            // left: friend panel
            RenderUtil.roundedRect(g, px + 1, bodyY, listW, bodyH - 1, 6, Theme.panel(Theme.SIDEBAR));
            renderList(g, b, px + 10, bodyY + 10, listW - 18, bodyH - 18, mx, my, delta);
            // divider
            g.fill(px + listW + 1, bodyY, px + listW + 2, py + ph - 1, Theme.BORDER);
            // right: chat (always present)
            int cx = px + listW + 14;
            // Leaves 14 px after the divider and 12 px at the right edge for the chat area.
            int cw = pw - listW - 26;
            if (chatWith != null) {
                renderChat(g, cx, bodyY + 10, cw, bodyH - 20, mx, my, delta, false);
            } else {
                renderEmpty(g, f, cx, bodyY, cw, bodyH);
            }
        } else if (chatWith != null) {
            renderChat(g, px + 10, bodyY + 10, pw - 20, bodyH - 20, mx, my, delta, true);
        } else {
            renderList(g, b, px + 10, bodyY + 10, pw - 20, bodyH - 18, mx, my, delta);
        }
    }

    private void renderList(GuiGraphicsExtractor g, Backend b, int x, int y, int w, int h, int mx, int my,
            float delta) {
        // The Add button is at least 40 px wide, and the name field takes the rest minus a 4 px
        // gap.
        int addW = Math.max(40, add.preferredWidth());
        nameField.setBounds(x, y, w - addW - 4, 18);
        nameField.render(g, mx, my, delta);
        add.setBounds(x + w - addW, y, addW, 18);
        add.setEnabled(!sending);
        add.render(g, mx, my, delta);

        int msgY = y + 23;
        Models.Friends f = friendsData();
        // Status priority: an unexpired action message first, then the load error only when no
        // data was ever received, otherwise the static hint.
        if (message != null && System.currentTimeMillis() < messageUntil) {
            RenderUtil.text(g, RenderUtil.trim(message, w), x + 1, msgY, messageColor);
        } else if (b.friends().getError() != null && f == null) {
            RenderUtil.text(g, RenderUtil.trim(b.friends().getError(), w), x + 1, msgY, Theme.ERROR);
        } else {
            RenderUtil.text(g, RenderUtil.trim("Both players need MelneTra.", w), x + 1, msgY, Theme.TEXT_DIM);
        }

        // The rebuild runs before the list gets its bounds, so new rows are laid out in this same
        // frame.
        rebuildIfNeeded(b);
        int top = msgY + 14;
        list.setBounds(x, top, w, y + h - top);
        // An empty list means no data yet; it shows "Loading..." only while a load is running,
        // otherwise nothing.
        if (list.getChildren().isEmpty()) {
            RenderUtil.text(g, b.friends().isLoading() ? "Loading..." : "", x + 2, top + 4, Theme.TEXT_DIM);
        } else {
            list.render(g, mx, my, delta);
        }
    }

    /** Empty-state panel shown in the two-pane right side before a chat is open. */
    private void renderEmpty(GuiGraphicsExtractor g, Models.Friends f, int x, int y, int w, int h) {
        int cx = x + w / 2;
        int cy = y + h / 2 - 20;
        // pulse swings between 0 and 1 about every 3.8 s (2π·600 ms), so the glow alpha swings
        // between 30 and 55.
        float pulse = (float) (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 600.0));
        RenderUtil.glow(g, cx, cy, 34, Theme.accent(Math.round(30 + 25 * pulse)));
        RenderUtil.circle(g, cx, cy, 16, Theme.accent(60));
        RenderUtil.scaledText(g, "\u263A", cx - RenderUtil.width("\u263A") * 1.6f / 2f + 1, cy - 6, 1.6f,
                Theme.accent(), false);

        RenderUtil.centeredText(g, "Pick a friend to chat", cx, cy + 26, Theme.TEXT);
        String hint;
        // Hint priority: loading, pending incoming requests, no friends yet, then the online
        // count.
        if (f == null) {
            hint = "Loading your friends...";
        } else if (!f.incoming().isEmpty()) {
            hint = f.incoming().size() + (f.incoming().size() == 1 ? " friend request is" : " friend requests are")
                    + " waiting on the left";
        } else if (f.friends().isEmpty()) {
            hint = "Add someone by their Minecraft name on the left";
        } else {
            hint = f.onlineCount() + " of " + f.friends().size() + " friends online with MelneTra";
        }
        RenderUtil.centeredText(g, RenderUtil.trim(hint, w - 10), cx, cy + 40, Theme.TEXT_DIM);
    }

    /** Renders the chat for {@link #chatWith} filling {@code w}x{@code h} at
     *  ({@code x},{@code y}) — shared by the single-pane and two-pane layouts.
     *  {@code withBack} adds the back-to-list button (single-pane only). */
    private void renderChat(GuiGraphicsExtractor g, int x, int y, int w, int h, int mx, int my, float delta,
            boolean withBack) {
        // Uses the live list entry so the name and online state follow refreshes during the
        // conversation.
        Models.Friend friend = currentChatFriend();
        int left = x;

        if (withBack) {
            back.setBounds(x, y + 1, 44, 15);
            back.render(g, mx, my, delta);
            // The avatar and name move 52 px right to clear the 44 px back button and a gap.
            left += 52;
        }
        Avatar.draw(g, friend, left + 9, y + 9, 9, true);
        int removeW = remove.preferredWidth();
        remove.setBounds(x + w - removeW, y + 1, removeW, 15);
        remove.style(System.currentTimeMillis() < removeConfirmUntil ? Button.Style.DANGER : Button.Style.GHOST);
        remove.setEnabled(!removing);
        remove.render(g, mx, my, delta);

        // Space left for the name between the avatar text column and the remove button. It is
        // divided by 1.2 because the name is drawn at 1.2x scale; for example 120 px of room trims
        // the unscaled name to 100 px.
        int nameRoom = x + w - removeW - 8 - (left + 23);
        RenderUtil.scaledText(g, RenderUtil.trim(friend.username(),
                Math.round(nameRoom / 1.2f)), left + 23, y, 1.2f, Theme.TEXT, false);
        RenderUtil.text(g, friend.online() ? "Online with MelneTra" : "Offline",
                left + 23, y + 12, friend.online() ? Theme.SUCCESS : Theme.TEXT_DIM);

        RenderUtil.rect(g, x, y + 24, w, 1, Theme.BORDER);

        int inputY = y + h - 18;
        // The transcript ends above the input, leaving 14 px for an error line when there is one
        // and a 4 px gap otherwise.
        chatView.setBounds(x, y + 28, w, inputY - (y + 28) - (chatError != null ? 14 : 4));
        chatView.render(g, mx, my, delta);
        if (chatError != null) {
            RenderUtil.text(g, RenderUtil.trim(chatError, w), x + 1, inputY - 11, Theme.ERROR);
        }

        int sendW = 50;
        chatField.setBounds(x, inputY, w - sendW - 6, 18);
        chatField.render(g, mx, my, delta);
        send.setBounds(x + w - sendW, inputY, sendW, 18);
        // Disabled while a send is pending or the field is blank, the same cases sendChat ignores.
        send.setEnabled(!chatSending && !chatField.getText().isBlank());
        send.render(g, mx, my, delta);
    }

    /** True when the vertical list column should be on screen (single-pane and no
     *  conversation open → list visible; otherwise the chat takes over). */
    private boolean listVisible() {
        return twoPane || chatWith == null;
    }

    private boolean chatVisible() {
        // In two-pane mode this and listVisible can both be true, and onClick then routes to the
        // chat controls first.
        return chatWith != null;
    }

    @Override
    protected boolean onClick(double mx, double my, int button) {
        // The header buttons are checked before the login test so Close and Refresh still work
        // while disconnected.
        if (close.mouseClicked(mx, my, button)) {
            return true;
        }
        if (refresh.mouseClicked(mx, my, button)) {
            return true;
        }
        if (!loggedIn()) {
            return false;
        }
        if (chatVisible()) {
            // Back is only drawn in single-pane mode, and a hidden button keeps its old bounds, so
            // it is tested only then.
            if (!twoPane && back.mouseClicked(mx, my, button)) {
                return true;
            }
            if (remove.mouseClicked(mx, my, button)) {
                return true;
            }
            if (send.mouseClicked(mx, my, button)) {
                return true;
            }
            if (chatField.mouseClicked(mx, my, button)) {
                // Focusing one input unfocuses the other, so typed keys reach just one field.
                nameField.setFocused(false);
                return true;
            }
            if (chatView.mouseClicked(mx, my, button)) {
                return true;
            }
        }
        // Reached after the chat checks found no hit; in two-pane mode both blocks can run for the
        // same click.
        if (listVisible()) {
            if (add.mouseClicked(mx, my, button)) {
                return true;
            }
            if (nameField.mouseClicked(mx, my, button)) {
                chatField.setFocused(false);
                return true;
            }
            // The list's result is returned directly, so a click that hits no row reports
            // unhandled.
            return list.mouseClicked(mx, my, button);
        }
        return false;
    }

    @Override
    protected boolean onScroll(double mx, double my, double amount) {
        // The transcript gets the wheel first; the list only scrolls when the pointer isn't over a
        // visible transcript.
        if (chatVisible() && chatView.mouseScrolled(mx, my, amount)) {
            return true;
        }
        return listVisible() && list.mouseScrolled(mx, my, amount);
    }

    @Override
    protected boolean onKey(KeyEvent event) {
        // A focused field gets the key first; keys it doesn't handle fall through to the Esc
        // handling below.
        if (chatField.isFocused() && chatField.keyPressed(event)) {
            return true;
        }
        if (nameField.isFocused() && nameField.keyPressed(event)) {
            return true;
        }
        // Esc steps out of a conversation first, closes the screen from the friend list.
        if (event.key() == 41) {
            if (chatWith != null) {
                closeChat();
                return true;
            }
            onClose();
            return true;
        }
        return false;
    }

    @Override
    protected boolean onChar(CharacterEvent event) {
        if (chatField.isFocused()) {
            return chatField.charTyped(event);
        }
        if (!nameField.isFocused()) {
            return false;
        }
        int cp = event.codepoint();
        // Only ASCII letters, digits and underscore reach the name field. Any other character is
        // consumed without input by returning true; for example '-' or 'é' (code point 233) return
        // true and nothing is typed.
        boolean allowed = cp < 128 && (Character.isLetterOrDigit(cp) || cp == '_');
        return !allowed || nameField.charTyped(event);
    }

    /**
     * Returning false leaves Esc to onKey, which steps out of a chat before closing the screen.
     */
    public boolean shouldCloseOnEsc() {
        return false;
    }

    /**
     * Decides which buttons a row gets and what its second line says.
     */
    private enum Kind {
        INCOMING, FRIEND, OUTGOING
    }

    /** One list row: a hoverable panel with avatar, texts and state-dependent buttons. */
    private final class Row extends Component {

        private final Models.Friend friend;
        private final Kind kind;
        private final Button primary;
        private final Button secondary;
        /**
         * Eased toward 1 while hovered and 0 otherwise, and blends the row's background and border
         * colours.
         */
        private final Animation hover = new Animation(0f, 16f);
        /**
         * Set when a row action starts and cleared by done(); while set, the row's buttons are
         * disabled.
         */
        private boolean busy;

        Row(Models.Friend friend, Kind kind) {
            this.friend = friend;
            this.kind = kind;
            this.height = 28;

            Backend b = backend();
            // Incoming rows get accept and decline, outgoing rows get cancel only, and friend rows
            // get no buttons; the backend is captured once per row.
            switch (kind) {
                case INCOMING -> {
                    primary = new Button("\u2714", Button.Style.PRIMARY, () -> {
                        busy = true;
                        b.acceptFriendRequest(friend,
                                ok -> done(Row.this, ok, true),
                                err -> done(Row.this, err, false));
                    });
                    secondary = new Button("\u2716", Button.Style.SECONDARY, () -> {
                        busy = true;
                        b.declineFriendRequest(friend,
                                ok -> done(Row.this, ok, true),
                                err -> done(Row.this, err, false));
                    });
                }
                case OUTGOING -> {
                    primary = null;
                    secondary = new Button("\u2716", Button.Style.SECONDARY, () -> {
                        busy = true;
                        b.cancelFriendRequest(friend,
                                ok -> done(Row.this, ok, true),
                                err -> done(Row.this, err, false));
                    });
                }
                default -> {
                    primary = null;
                    secondary = null;
                }
            }
        }

        private boolean selected() {
            // Only friend rows can be selected, and only the one matching the open conversation.
            return kind == Kind.FRIEND && chatWith != null && chatWith.uuid().equals(friend.uuid());
        }

        private String subline() {
            return switch (kind) {
                case INCOMING -> "Wants to be friends \u00B7 " + ago(friend.since());
                case FRIEND -> friend.online() ? "Online with MelneTra" : "Offline";
                case OUTGOING -> "Request sent " + ago(friend.since());
            };
        }

        @Override
        public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
            hover.setTarget(isHovered(mx, my) ? 1f : 0f);
            boolean sel = selected();
            // Unread counts are only looked up for friend rows; request rows always use 0.
            int unread = kind == Kind.FRIEND ? backend().chat().unread(friend.uuid()) : 0;
            int bg = sel ? Theme.accent(55)
                    : ColorUtil.lerp(Theme.CARD, Theme.CARD_HOVER, hover.get());
            RenderUtil.roundedRect(g, x, y, width, height, 6, bg);
            // Border priority: selected, then incoming request or unread messages, otherwise the
            // hover blend.
            int border = sel ? Theme.accent(170)
                    : (kind == Kind.INCOMING || unread > 0) ? Theme.accent(130)
                    : ColorUtil.lerp(Theme.BORDER, Theme.accent(110), hover.get());
            RenderUtil.roundedOutline(g, x, y, width, height, 6, border);
            if (sel) {
                RenderUtil.roundedRect(g, x + 2, y + 6, 2, height - 12, 1, Theme.accent());
            }

            Avatar.draw(g, friend, x + 15, y + height / 2, 9, kind != Kind.OUTGOING);

            // unread pill uses the right-hand space; the text makes way for it
            int buttonsW = (primary != null ? 20 : 0) + (secondary != null ? 20 : 0);
            // Text starts at x+30; 32 px are kept for the avatar column and 4 px as margin before
            // the buttons.
            int textW = width - 32 - buttonsW - 4;
            int badgeW = 0;
            String badge = null;
            if (unread > 0) {
                // Counts above 99 are capped in the label; for example 150 shows "99+".
                badge = unread > 99 ? "99+" : String.valueOf(unread);
                badgeW = Math.max(11, RenderUtil.width(badge) + 6);
            }
            // When a badge is shown, the name is shortened by its width plus 4 px.
            String name = RenderUtil.trim(friend.username(), textW - (badge != null ? badgeW + 4 : 0));
            RenderUtil.text(g, name, x + 30, y + 5, Theme.TEXT);
            if (badge != null) {
                // The badge sits at the right edge; only friend rows can have unread counts, and
                // they have no buttons, so the two never overlap.
                int bx = x + width - 6 - badgeW;
                RenderUtil.roundedRect(g, bx, y + (height - 11) / 2, badgeW, 11, 5, Theme.accent());
                RenderUtil.text(g, badge, bx + (badgeW - RenderUtil.width(badge)) / 2 + 1,
                        y + (height - 11) / 2 + 2, 0xFFFFFFFF);
            }
            int subColor = kind == Kind.FRIEND && friend.online() ? Theme.SUCCESS : Theme.TEXT_DIM;
            // Unread messages replace the usual status line, for example "1 new message" or "3 new
            // messages".
            String sub = unread > 0 ? unread + (unread == 1 ? " new message" : " new messages") : subline();
            RenderUtil.text(g, RenderUtil.trim(sub, textW - (badge != null ? badgeW + 4 : 0)),
                    x + 30, y + 16, unread > 0 ? Theme.accent() : subColor);

            // Buttons are laid out right to left. With x 0 and width 200, secondary goes at 178,
            // then primary at 158 after the 3 px gap.
            int bx = x + width - 5;
            int by = y + (height - 15) / 2;
            if (secondary != null) {
                bx -= 17;
                secondary.setBounds(bx, by, 17, 15);
                secondary.setEnabled(!busy);
                secondary.render(g, mx, my, delta);
                bx -= 3;
            }
            if (primary != null) {
                bx -= 17;
                primary.setBounds(bx, by, 17, 15);
                primary.setEnabled(!busy);
                primary.render(g, mx, my, delta);
            }
        }

        @Override
        public boolean mouseClicked(double mx, double my, int button) {
            // The action buttons claim the click first, so pressing one never also opens a chat.
            if (primary != null && primary.mouseClicked(mx, my, button)) {
                return true;
            }
            if (secondary != null && secondary.mouseClicked(mx, my, button)) {
                return true;
            }
            // A conversation opens only on left click (button 1) of a friend row; request rows
            // ignore it.
            if (kind == Kind.FRIEND && button == 1 && isHovered(mx, my)) {
                openChat(friend);
                return true;
            }
            return false;
        }
    }

    /**
     * Per-friend player face, drawn by the vanilla {@link PlayerFaceExtractor}
     * from an unresolved {@link ResolvableProfile} cached per uuid.
     */
    private static final class Avatar {

        /**
         * Cache keyed by uuid string, shared by every screen instance; HashMap.computeIfAbsent
         * stores nothing when the function returns null, so a malformed uuid is parsed again on
         * each draw.
         */
        private static final Map<String, ResolvableProfile> PROFILES = new HashMap<>();

        private static ResolvableProfile profile(String uuid) {
            return PROFILES.computeIfAbsent(uuid, id -> {
                try {
                    return ResolvableProfile.createUnresolved(UUID.fromString(id));
                } catch (IllegalArgumentException e) {
                    return null; // malformed uuid from the backend — drawn as a plain square
                }
            });
        }

        static void draw(GuiGraphicsExtractor g, Models.Friend friend, int cx, int cy, int r, boolean onlineDot) {
            // The face is always 16 px, centred on (cx, cy), with a 2 px rounded frame around it.
            int size = 16;
            int x = cx - size / 2;
            int y = cy - size / 2;
            RenderUtil.roundedRect(g, x - 2, y - 2, size + 4, size + 4, 4, Theme.ELEMENT_HOVER);
            ResolvableProfile profile = profile(friend.uuid());
            if (profile != null) {
                PlayerFaceExtractor.extractRenderState(g, profile, x, y, size);
            } else {
                RenderUtil.rect(g, x, y, size, size, Theme.ELEMENT);
            }
            // The status dot sits at the face's lower right, a 3 px ring in the card colour under
            // a 2 px dot.
            if (onlineDot) {
                RenderUtil.circle(g, cx + 8, cy + 8, 3, Theme.CARD);
                RenderUtil.circle(g, cx + 8, cy + 8, 2, friend.online() ? Theme.SUCCESS : Theme.TEXT_DIM);
            }
        }
    }

    /**
     * Scrollable message transcript: chat bubbles aligned to the sides, a date
     * divider per calendar day and a "load older" header. Lines are wrapped and
     * measured again only when the conversation version or the width changes.
     */
    private final class ChatView extends Component {

        /**
         * Vertical step between wrapped lines of a bubble.
         */
        private static final int LINE = 10;
        private static final int PAD = 4;
        /**
         * Space between consecutive items; it is added after each item and removed after the last
         * in contentHeight.
         */
        private static final int GAP = 3;
        private static final int DAY_HEADER_H = 14;
        private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
        private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

        /**
         * day is non-null only on the first message of a new local day; height includes that 14 px
         * header, and bubbleW is the widest wrapped line plus padding.
         */
        private record Item(String day, Models.ChatMessage message, List<String> lines,
                            int bubbleW, int height, boolean own) {}

        private String friendUuid;
        private final List<Item> items = new ArrayList<>();
        /**
         * -1 never equals a real version, so the first render always lays out.
         */
        private int layoutVersion = -1;
        private int layoutWidth = -1;
        private int contentHeight; // total px of all items

        /** Scroll offset from the bottom: 0 = newest message in view. */
        private double scroll;
        private int loadOlderY = Integer.MIN_VALUE; // screen-space row of the header link

        void reset(String uuid) {
            // Resetting layoutVersion makes the next render lay out the new conversation even when
            // its version matches the old one.
            friendUuid = uuid;
            items.clear();
            layoutVersion = -1;
            scroll = 0;
        }

        void scrollToBottom() {
            scroll = 0;
        }

        private FriendChat.Conversation conversation() {
            return backend().chat().conversation(friendUuid);
        }

        private void layout(FriendChat.Conversation c) {
            // The cache key is the conversation version plus the component width; a resize
            // re-wraps every message.
            if (c.version() == layoutVersion && width == layoutWidth) {
                return;
            }
            layoutVersion = c.version();
            layoutWidth = width;
            items.clear();
            String me = FriendChat.selfUuid();
            // Bubble text may use 72% of the width minus padding, with a 40 px minimum; for
            // example width 300 gives 216 - 8 = 208.
            int maxText = Math.max(40, (int) (width * 0.72f) - PAD * 2);
            LocalDate lastDay = null;
            int total = 0;
            for (Models.ChatMessage m : c.messages()) {
                ZonedDateTime time = local(m.sentAt());
                String day = null;
                // Messages without a parseable time get no day header and leave lastDay unchanged.
                if (time != null && !time.toLocalDate().equals(lastDay)) {
                    lastDay = time.toLocalDate();
                    day = dayLabel(lastDay);
                }
                List<String> lines = wrapHard(m.content(), maxText);
                int textW = 0;
                for (String l : lines) {
                    textW = Math.max(textW, RenderUtil.width(l));
                }
                // For example, 3 wrapped lines give 30 + 8 - 1 = 37 px, or 51 px when the day
                // header is included.
                int h = lines.size() * LINE + PAD * 2 - 1 + (day != null ? DAY_HEADER_H : 0);
                items.add(new Item(day, m, lines, textW + PAD * 2, h, m.from().equals(me)));
                total += h + GAP;
            }
            // The trailing GAP is removed; with no messages the total stays 0.
            contentHeight = Math.max(0, total - GAP);
        }

        /** Vertical space taken by the top "load older" row (0 when not available). */
        private int topExtra(FriendChat.Conversation c) {
            // 14 px is reserved while more history exists or a page is loading.
            return c.hasMore() || c.isLoading() ? 14 : 0;
        }

        @Override
        public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
            FriendChat.Conversation c = conversation();
            layout(c);

            // scroll is clamped every frame, so a resize or a shorter conversation cannot leave it
            // past the top.
            int full = contentHeight + topExtra(c);
            double maxScroll = Math.max(0, full - height);
            scroll = Math.max(0, Math.min(maxScroll, scroll));

            // Layout has already run, but nothing else is drawn until the first page arrives or
            // fails.
            if (!c.isLoaded()) {
                String text = c.error() != null ? c.error() : "Loading messages...";
                RenderUtil.centeredText(g, text, x + width / 2, y + height / 2 - 4,
                        c.error() != null ? Theme.ERROR : Theme.TEXT_DIM);
                return;
            }
            if (items.isEmpty()) {
                Models.Friend f = currentChatFriend();
                RenderUtil.centeredText(g, "No messages yet. Say hi to " + f.username() + "!",
                        x + width / 2, y + height / 2 - 4, Theme.TEXT_DIM);
                return;
            }

            g.enableScissor(x, y, x + width, y + height);
            // Content is anchored to the bottom. With scroll 0 the last item ends at the bottom
            // edge; for example height 100 and full 60 start at y+40.
            int cy = y + height - full + (int) Math.round(scroll);
            loadOlderY = Integer.MIN_VALUE;
            if (topExtra(c) > 0) {
                // Records this frame's position of the load-older row for mouseClicked.
                loadOlderY = cy;
                boolean hovered = RenderUtil.hovered(mx, my, x, cy, width, 14) && isHovered(mx, my);
                String label = c.isLoading() ? "Loading..." : "Load older messages";
                RenderUtil.centeredText(g, label, x + width / 2, cy + 3,
                        hovered && !c.isLoading() ? Theme.accent() : Theme.TEXT_DIM);
                cy += 14;
            }
            for (Item it : items) {
                // Items fully outside the view are skipped, but cy still advances so later items
                // stay in place.
                if (cy + it.height >= y && cy <= y + height) {
                    drawItem(g, it, cy);
                }
                cy += it.height + GAP;
            }
            g.disableScissor();

            if (full > height) {
                // The thumb's share of the track equals the visible share, at least 14 px; for
                // example height 100 and full 400 give a 25 px thumb.
                int barH = Math.max(14, Math.round(height * (height / (float) full)));
                // Scroll 0 puts the thumb at the bottom and maxScroll puts it at the top; for
                // example maxScroll 300 and scroll 300 give barY = y.
                int barY = y + Math.round((height - barH) * (float) (1 - scroll / Math.max(1, maxScroll)));
                RenderUtil.roundedRect(g, x + width - 2, barY, 2, barH, 1, Theme.accent(140));
            }
        }

        private void drawItem(GuiGraphicsExtractor g, Item it, int top) {
            int by = top;
            if (it.day != null) {
                int w = RenderUtil.width(it.day);
                int cx = x + width / 2;
                // Divider lines run from each side toward the centred label, clamped so a wide
                // label never gives a negative width.
                RenderUtil.rect(g, x + 4, by + 5, Math.max(0, width / 2 - w / 2 - 10), 1, Theme.BORDER);
                RenderUtil.rect(g, cx + w / 2 + 6, by + 5, Math.max(0, width / 2 - w / 2 - 10), 1, Theme.BORDER);
                RenderUtil.centeredText(g, it.day, cx, by + 1, Theme.TEXT_DIM);
                by += DAY_HEADER_H;
            }
            int bh = it.lines.size() * LINE + PAD * 2 - 1;
            // Own messages are right-aligned 6 px in from the edge, which keeps them clear of the
            // 2 px scrollbar.
            int bx = it.own ? x + width - 6 - it.bubbleW : x;
            RenderUtil.roundedRect(g, bx, by, it.bubbleW, bh, 5,
                    it.own ? Theme.accent(210) : Theme.ELEMENT);
            int ty = by + PAD;
            for (String line : it.lines) {
                RenderUtil.text(g, line, bx + PAD, ty, it.own ? 0xFFFFFFFF : Theme.TEXT);
                ty += LINE;
            }
            ZonedDateTime time = local(it.message.sentAt());
            if (time != null) {
                String t = TIME.format(time);
                int tw = RenderUtil.width(t);
                // The time goes outside the bubble, to the left of own messages and to the right
                // of others.
                int tx = it.own ? bx - tw - 4 : bx + it.bubbleW + 4;
                RenderUtil.text(g, t, tx, by + bh - LINE + 1, Theme.TEXT_DIM);
            }
        }

        @Override
        public boolean mouseClicked(double mx, double my, int button) {
            if (!isHovered(mx, my)) {
                return false;
            }
            FriendChat.Conversation c = conversation();
            // Hit-testing uses the row position recorded by the last render; MIN_VALUE means no
            // load-older row was drawn.
            if (loadOlderY != Integer.MIN_VALUE && my >= loadOlderY && my < loadOlderY + 14
                    && c.hasMore() && !c.isLoading()) {
                backend().chat().loadOlder(friendUuid);
                return true;
            }
            return false;
        }

        @Override
        public boolean mouseScrolled(double mx, double my, double amount) {
            if (!isHovered(mx, my)) {
                return false;
            }
            // scroll counts up from the bottom, 24 px per wheel unit; render() clamps it later.
            scroll += amount * 24;
            // scrolling up into the oldest messages fetches the next page
            FriendChat.Conversation c = conversation();
            // The unclamped offset is tested, so scrolling at or past the top of loaded content
            // asks for the next older page unless one is already loading.
            if (scroll >= contentHeight + topExtra(c) - height && c.hasMore() && !c.isLoading()) {
                backend().chat().loadOlder(friendUuid);
            }
            return true;
        }

        /** Greedy word wrap that also hard-breaks words longer than {@code maxWidth}. */
        private static List<String> wrapHard(String text, int maxWidth) {
            List<String> out = new ArrayList<>();
            StringBuilder line = new StringBuilder();
            // Splitting on single spaces keeps runs of spaces, because empty words join with an
            // extra space when they fit.
            for (String word : text.split(" ")) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (RenderUtil.width(candidate) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (!line.isEmpty()) {
                    out.add(line.toString());
                    line.setLength(0);
                }
                // Words that don't fit on a line are broken by code point, not char, so surrogate
                // pairs are never split across lines.
                for (int i = 0; i < word.length(); ) {
                    int cp = word.codePointAt(i);
                    String ch = new String(Character.toChars(cp));
                    if (!line.isEmpty() && RenderUtil.width(line + ch) > maxWidth) {
                        out.add(line.toString());
                        line.setLength(0);
                    }
                    line.append(ch);
                    i += Character.charCount(cp);
                }
            }
            // Empty text still yields one empty line, so every bubble has at least one line of
            // height.
            if (!line.isEmpty() || out.isEmpty()) {
                out.add(line.toString());
            }
            return out;
        }

        private static ZonedDateTime local(String iso) {
            if (iso == null) {
                return null;
            }
            try {
                // Instant.parse needs an ISO-8601 instant such as one ending in Z; any parse
                // failure yields null so that message shows no time.
                return Instant.parse(iso).atZone(ZoneId.systemDefault());
            } catch (Exception e) {
                return null;
            }
        }

        private static String dayLabel(LocalDate day) {
            // Today and yesterday are judged in the system default zone, the same zone local()
            // converts to.
            LocalDate today = LocalDate.now();
            if (day.equals(today)) {
                return "Today";
            }
            if (day.equals(today.minusDays(1))) {
                return "Yesterday";
            }
            return DATE.format(day);
        }
    }

    /** "3 h ago"-style relative time from an ISO timestamp, "" when missing/broken. */
    private static String ago(String iso) {
        if (iso == null) {
            return "";
        }
        try {
            // Future timestamps clamp to 0 and give "just now". Examples: 5400 s gives "1 h ago"
            // by integer division, 90000 s gives "yesterday", and 200000 s gives "2 days ago".
            long seconds = Math.max(0, Duration.between(Instant.parse(iso), Instant.now()).getSeconds());
            if (seconds < 60) {
                return "just now";
            }
            if (seconds < 3600) {
                return seconds / 60 + " min ago";
            }
            if (seconds < 86_400) {
                return seconds / 3600 + " h ago";
            }
            long days = seconds / 86_400;
            return days == 1 ? "yesterday" : days + " days ago";
        } catch (Exception e) {
            return "";
        }
    }
}
