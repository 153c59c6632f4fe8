package de.melnetra.discord;

import com.google.gson.JsonObject;

import de.melnetra.MelneTra;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;

/**
 * Rich presence over Discord's local IPC: the discord-ipc-N Unix socket, or the named pipe of the
 * same name on Windows. Frames are a little-endian opcode and length followed by UTF-8 JSON.
 *
 * One background daemon thread connects, reconnects while Discord is not running, and sends the
 * latest activity; the client thread only stores it and never waits for Discord.
 */
public final class DiscordIpc {

    private static final int OP_HANDSHAKE = 0;
    private static final int OP_FRAME = 1;
    private static final int OP_CLOSE = 2;
    /**
     * Waits between connection attempts: 1 s after a failed one, doubling up to 15 s. Discord is
     * often started together with the game or restarted, so it is found soon; an attempt only
     * looks for a few socket files.
     */
    private static final long RETRY_MIN_MS = 1_000;
    private static final long RETRY_MAX_MS = 15_000;

    private final String applicationId;
    private final Object lock = new Object();

    /** Guarded by lock: the activity to show, whether it still has to be sent, and the stop flag. */
    private JsonObject activity;
    private boolean pending;
    private boolean running = true;

    /** Only used by the background thread; one of them is set while connected. */
    private SocketChannel channel;
    private RandomAccessFile pipe;

    public DiscordIpc(String applicationId) {
        this.applicationId = applicationId;
        // As a daemon the thread never keeps the JVM alive, even when shutdown is never called.
        Thread thread = new Thread(this::run, "MelneTra-Discord");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stores the activity; the background thread sends it as soon as it is connected. */
    public void setActivity(JsonObject activity) {
        synchronized (lock) {
            this.activity = activity;
            pending = true;
            // Wakes the thread from the wait in run or in pause.
            lock.notifyAll();
        }
    }

    /** Clears the activity and closes the connection, both on the background thread. */
    public void shutdown() {
        synchronized (lock) {
            running = false;
            lock.notifyAll();
        }
    }

    private void run() {
        // Backoff after failed rounds: 1, 2, 4, 8, 15, 15… seconds. It resets to 1 s after any
        // successful connect.
        long retry = RETRY_MIN_MS;
        try {
            while (true) {
                if (!isOpen()) {
                    if (connect()) {
                        retry = RETRY_MIN_MS;
                        synchronized (lock) {
                            // A new connection shows nothing until the latest activity is sent.
                            pending = activity != null;
                        }
                    } else {
                        pause(retry);
                        retry = Math.min(retry * 2, RETRY_MAX_MS);
                    }
                }
                JsonObject next;
                synchronized (lock) {
                    while (running && isOpen() && !pending) lock.wait();
                    if (!running) break;
                    // Not connected: go round and try to connect again.
                    if (!isOpen()) continue;
                    // Only the newest activity is sent. Several setActivity calls between sends
                    // collapse into one.
                    next = activity;
                    pending = false;
                }
                // Sending outside the lock means setActivity never waits on Discord I/O.
                try {
                    sendActivity(next);
                } catch (IOException e) {
                    MelneTra.LOGGER.debug("Discord IPC connection lost", e);
                    // pending was already cleared; the reconnect above sets it again from
                    // activity.
                    close();
                }
            }
        } catch (InterruptedException ignored) {
            // only the JVM interrupts this thread
        }
        // On shutdown the status is cleared first, if still connected, so Discord does not keep
        // showing it.
        if (isOpen()) {
            try {
                sendActivity(null);
            } catch (IOException ignored) {
                // closing anyway
            }
        }
        close();
    }

    /** Waits before the next connection attempt; only shutdown cuts it short. */
    private void pause(long millis) throws InterruptedException {
        // The wait runs to a fixed deadline. A notify from setActivity or a spurious wakeup only
        // makes the loop wait out the rest.
        long until = System.currentTimeMillis() + millis;
        synchronized (lock) {
            for (long left = millis; running && left > 0; left = until - System.currentTimeMillis()) {
                lock.wait(left);
            }
        }
    }

    /** Tries discord-ipc-0 to -9 and performs the handshake on the first that answers. */
    private boolean connect() {
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        for (int i = 0; i < 10; i++) {
            try {
                if (windows) {
                    // A missing pipe throws an IOException, and the loop moves on to the next
                    // index.
                    pipe = new RandomAccessFile("\\\\?\\pipe\\discord-ipc-" + i, "rw");
                } else {
                    Path socket = findSocket("discord-ipc-" + i);
                    if (socket == null) continue;
                    channel = SocketChannel.open(UnixDomainSocketAddress.of(socket));
                }
                JsonObject handshake = new JsonObject();
                handshake.addProperty("v", 1);
                handshake.addProperty("client_id", applicationId);
                write(OP_HANDSHAKE, handshake);
                // The reply to the handshake must arrive. A close frame here throws, and this
                // index is given up.
                read();
                MelneTra.LOGGER.info("Connected to Discord");
                return true;
            } catch (IOException e) {
                // Clears both fields so a half-finished attempt does not make isOpen true.
                close();
            }
        }
        return false;
    }

    private static Path findSocket(String name) {
        // The first directory holding the socket wins, in this order: the system property,
        // XDG_RUNTIME_DIR, TMPDIR, /tmp. Unset ones are skipped.
        for (String dir : new String[]{System.getProperty("melnetra.discordIpcDir"),
                System.getenv("XDG_RUNTIME_DIR"), System.getenv("TMPDIR"), "/tmp"}) {
            if (dir == null) continue;
            Path socket = Path.of(dir, name);
            if (Files.exists(socket)) return socket;
        }
        return null;
    }

    /** Sends SET_ACTIVITY; a null activity clears the status. */
    private void sendActivity(JsonObject activity) throws IOException {
        JsonObject args = new JsonObject();
        args.addProperty("pid", ProcessHandle.current().pid());
        args.add("activity", activity);
        JsonObject frame = new JsonObject();
        frame.addProperty("cmd", "SET_ACTIVITY");
        frame.add("args", args);
        frame.addProperty("nonce", UUID.randomUUID().toString());
        write(OP_FRAME, frame);
        // Discord answers every command; reading the answer keeps the socket buffer empty.
        read();
    }

    private void write(int opcode, JsonObject payload) throws IOException {
        // toString keeps null members, so a cleared activity is sent as "activity":null.
        byte[] data = payload.toString().getBytes(StandardCharsets.UTF_8);
        // An 8-byte header (opcode, then payload length) followed by the payload. A 20-byte
        // payload makes a 28-byte frame.
        ByteBuffer frame = ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(opcode).putInt(data.length).put(data).flip();
        if (channel != null) {
            while (frame.hasRemaining()) channel.write(frame);
        } else {
            // The array holds exactly the frame, since the buffer was allocated to its size.
            pipe.write(frame.array());
        }
    }

    /** Reads one frame; a close frame from Discord (e.g. an unknown application ID) fails. */
    private void read() throws IOException {
        ByteBuffer header = readFully(8).order(ByteOrder.LITTLE_ENDIAN);
        int opcode = header.getInt();
        // The payload is read even when unused, so the next read starts at a frame boundary.
        ByteBuffer payload = readFully(header.getInt());
        if (opcode == OP_CLOSE) {
            throw new IOException("Discord closed the connection: "
                    + new String(payload.array(), StandardCharsets.UTF_8));
        }
    }

    private ByteBuffer readFully(int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        if (channel != null) {
            while (buffer.hasRemaining()) {
                if (channel.read(buffer) < 0) throw new EOFException();
            }
        } else {
            pipe.readFully(buffer.array());
        }
        // Rewinds to position 0 so the caller reads from the start of the buffer.
        buffer.rewind();
        return buffer;
    }

    private boolean isOpen() {
        return channel != null || pipe != null;
    }

    private void close() {
        try {
            if (channel != null) channel.close();
            if (pipe != null) pipe.close();
        } catch (IOException ignored) {
            // nothing left to do with a broken connection
        }
        channel = null;
        pipe = null;
    }
}
