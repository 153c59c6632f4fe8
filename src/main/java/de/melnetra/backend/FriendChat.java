package de.melnetra.backend;

import com.google.gson.JsonObject;

import de.melnetra.MelneTra;
import de.melnetra.notification.NotificationType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

public final class FriendChat {
    public static final class Conversation {
        /**
         * Keyed by message id, so the natural order is oldest first and firstKey() is the oldest
         * one loaded.
         */
        private final TreeMap<Long, Models.ChatMessage> messages = new TreeMap<>();
        private boolean loaded, loading, hasMore;
        private String error;
        /** Bumped on every change so scroll state can follow new messages. */
        private int version;

        public List<Models.ChatMessage> messages() { return new ArrayList<>(messages.values()); }
        public boolean isLoaded() { return loaded; }
        public boolean isLoading() { return loading; }
        public boolean hasMore() { return hasMore; }
        public String error() { return error; }
        public int version() { return version; }

        void add(Models.ChatMessage m) {
            // A duplicate id replaces the stored message without a version bump, so a message seen
            // in both sync and a page does not count twice.
            if (messages.put(m.id(), m) == null) version++;
        }
    }

    /** Poll intervals: active chat vs background inbox watch. */
    private static final long POLL_BACKGROUND = 10_000L;
    private static final long POLL_OPEN = 2_000L;
    private static final int PAGE = 50;
    /** Longest message sent; longer text is cut before sending. */
    public static final int MAX_LENGTH = 256;

    private final Backend backend;
    /** Loaded conversations, keyed by the friend's UUID. */
    private final Map<String, Conversation> conversations = new HashMap<>();
    /**
     * Replaced as a whole on each poll, not merged: the server's counts are authoritative.
     */
    private Map<String, Integer> unread = new HashMap<>();
    private Long cursor;
    private boolean polling;
    private long nextPoll;
    /** The friend whose chat is open in some UI; its messages raise no notifications. */
    private String openFriend;

    FriendChat(Backend backend) {
        this.backend = backend;
    }

    void reset() {
        conversations.clear();
        unread = new HashMap<>();
        cursor = null;
        polling = false;
        nextPoll = 0;
    }

    void tick() {
        // Only one sync runs at a time. Its success and error paths both clear polling.
        if (polling || System.currentTimeMillis() < nextPoll) return;
        poll();
    }

    private void poll() {
        polling = true;
        String path = "/v1/me/messages/sync" + (cursor != null ? "?after=" + cursor : "");
        backend.call("GET", path, null, true, json -> {
            polling = false;
            JsonObject o = Json.obj(json);
            Map<String, Integer> counts = new HashMap<>();
            JsonObject u = Json.obj(o, "unread");
            for (String key : u.keySet()) counts.put(key, u.get(key).getAsInt());
            // Decided before the cursor is set. Only the very first batch after a reset counts as
            // the startup backlog.
            boolean first = cursor == null;
            List<Models.ChatMessage> incoming = Json.list(o.get("messages"), Models.ChatMessage::of);
            // lastId is read without a presence check, so the server has to send it in every sync
            // reply.
            cursor = o.get("lastId").getAsLong();
            received(incoming, first, counts);
            // A full catch-up batch means more is waiting - pull again right away
            nextPoll = Json.bool(o, "hasMore") ? 0 : System.currentTimeMillis() + interval();
        }, e -> {
            polling = false;
            nextPoll = System.currentTimeMillis() + 30_000; // back off behind outages
        });
    }

    private long interval() { return openFriend != null ? POLL_OPEN : POLL_BACKGROUND; }

    private void received(List<Models.ChatMessage> messages, boolean first, Map<String, Integer> counts) {
        String me = selfUuid();
        boolean readOpen = false;
        for (Models.ChatMessage m : messages) {
            String friend = m.from().equals(me) ? m.to() : m.from();
            Conversation c = conversations.get(friend);
            // Messages go only into conversations whose history is loaded. Otherwise they would
            // leave a gap, and later pages fill them in.
            if (c != null && c.loaded) c.add(m);
            if (m.from().equals(me)) continue; // echo of our own send
            // Messages of the startup backlog are left to the summary below.
            if (friend.equals(openFriend)) readOpen = true;
            else if (!first) MelneTra.get().notifications().push(nameOf(friend), m.content(), NotificationType.INFO);
        }
        // Removed before summing, so the startup summary does not count the chat that is already
        // open.
        if (openFriend != null) counts.remove(openFriend); // the open chat counts as read
        if (first) { // the backlog waiting at startup shows as one summary, not a flood
            int total = counts.values().stream().mapToInt(Integer::intValue).sum();
            if (total > 0) MelneTra.get().notifications().push("Messages",
                    total == 1 ? "1 unread message from a friend"
                            : total + " unread messages from friends", NotificationType.INFO);
        }
        unread = counts;
        if (readOpen) markRead(openFriend); // messages in the open chat are read right away
    }

    // ---- conversation access -----------------------------------------------------

    /** Opens a friend's chat: marks its history read, loads its tail on first open. */
    public void open(String friendUuid) {
        openFriend = friendUuid;
        Conversation c = conversation(friendUuid);
        if (!c.loaded && !c.loading) loadOlder(friendUuid);
        if (unread.getOrDefault(friendUuid, 0) > 0) markRead(friendUuid);
        unread.remove(friendUuid);
        // Pulls the next poll forward to within 500 ms, but never pushes back one that is already
        // due sooner.
        nextPoll = Math.min(nextPoll, System.currentTimeMillis() + 500);
    }

    public void close() { openFriend = null; }

    public Conversation conversation(String friendUuid) {
        return conversations.computeIfAbsent(friendUuid, k -> new Conversation());
    }

    /** Loads one older page into the conversation below what is already shown. */
    public void loadOlder(String friendUuid) {
        Conversation c = conversation(friendUuid);
        if (c.loading) return;
        c.loading = true;
        c.error = null;
        String path = "/v1/me/friends/" + friendUuid + "/messages?limit=" + PAGE
                + (c.loaded && !c.messages.isEmpty() ? "&before=" + c.messages.firstKey() : "");
        backend.call("GET", path, null, true, json -> {
            JsonObject o = Json.obj(json);
            Json.list(o.get("messages"), Models.ChatMessage::of).forEach(c::add);
            c.hasMore = Json.bool(o, "hasMore");
            c.loaded = true;
            c.loading = false;
            // Bumped explicitly, because a page that is empty or all duplicates would otherwise
            // leave the version unchanged.
            c.version++;
        }, e -> {
            c.loading = false;
            c.error = e.getStatus() == 403 ? "You are no longer friends." : e.getMessage();
            c.version++;
        });
    }

    public void send(String friendUuid, String text, Runnable onSuccess, Consumer<String> onError) {
        String content = text.strip();
        // Whitespace-only text is dropped silently, and neither callback is run.
        if (content.isEmpty()) return;
        // cut to MAX_LENGTH before sending
        JsonObject body = new JsonObject();
        // The cut counts UTF-16 chars, so it can split a surrogate pair at position 256.
        body.addProperty("content", content.length() > MAX_LENGTH ? content.substring(0, MAX_LENGTH) : content);
        backend.call("POST", "/v1/me/friends/" + friendUuid + "/messages", body, true, json -> {
            Models.ChatMessage m = Models.ChatMessage.of(Json.obj(Json.obj(json), "message"));
            Conversation c = conversation(friendUuid);
            if (c.loaded) c.add(m); // else it arrives when the conversation loads
            onSuccess.run();
        }, e -> onError.accept(switch (e.getStatus()) {
            case 0 -> "MelneTra services are not reachable";
            case 403 -> "You can only chat with your friends.";
            case 429 -> "Slow down a little.";
            default -> e.getMessage();
        }));
    }

    private void markRead(String friendUuid) {
        // Fire-and-forget. Failures are ignored, and the next sync's counts show the true state.
        backend.call("POST", "/v1/me/friends/" + friendUuid + "/messages/read", null, true, json -> {}, e -> {});
    }

    // ---- inbox state ----------------------------------------------------------------

    public int unread(String friendUuid) { return unread.getOrDefault(friendUuid, 0); }
    public int totalUnread() { return unread.values().stream().mapToInt(Integer::intValue).sum(); }

    /** The friend list changed: drop history with people who are not friends anymore. */
    void friendsChanged(Models.Friends f) {
        Set<String> current = new HashSet<>();
        f.friends().forEach(friend -> current.add(friend.uuid()));
        conversations.keySet().removeIf(uuid -> !current.contains(uuid));
        unread.keySet().removeIf(uuid -> !current.contains(uuid));
    }

    /** This player's UUID, or "" when the session has none. */
    public static String selfUuid() {
        User user = Minecraft.getInstance().getUser();
        // Returning "" means a session without a profile never matches any message sender.
        return user != null && user.getProfileId() != null ? user.getProfileId().toString() : "";
    }

    private String nameOf(String uuid) {
        Models.Friends f = backend.friends().get();
        if (f != null) {
            for (Models.Friend friend : f.friends()) {
                if (friend.uuid().equals(uuid)) return friend.username();
            }
        }
        return "Friend";
    }
}
