// Stand-in for the Discord client's local IPC (stubs/standin): the discord-ipc-0 socket DiscordIpc talks to.
package standin.discord;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.EOFException;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Listens on {@code <dir>/discord-ipc-0}. Frames are a little-endian opcode and length, then UTF-8 JSON.
 * Keeps every frame received, answers the handshake with READY and each SET_ACTIVITY with its own nonce.
 */
public final class DiscordServer implements AutoCloseable {

    public record Frame(int opcode, JsonObject json) {}

    public final Path socket;
    public final List<Frame> frames = new CopyOnWriteArrayList<>();
    /** Connections currently open. */
    public final AtomicInteger open = new AtomicInteger();
    private final ServerSocketChannel server;
    private final List<SocketChannel> clients = new CopyOnWriteArrayList<>();

    public DiscordServer(Path dir) throws IOException {
        socket = dir.resolve("discord-ipc-0");
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        Thread accept = new Thread(this::accept, "Discord stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    /** Discord quits: the socket goes, and with it every connection. */
    @Override
    public void close() throws IOException {
        server.close();
        Files.deleteIfExists(socket);
        for (SocketChannel client : clients) client.close();
    }

    private void accept() {
        try {
            while (true) {
                SocketChannel client = server.accept();
                Thread thread = new Thread(() -> serve(client), "Discord stand-in client");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException closed) {
            // close() ends the loop
        }
    }

    private void serve(SocketChannel client) {
        open.incrementAndGet();
        clients.add(client);
        try (client) {
            while (true) {
                ByteBuffer header = read(client, 8);
                int opcode = header.getInt();
                JsonObject json = JsonParser.parseString(
                        StandardCharsets.UTF_8.decode(read(client, header.getInt())).toString()).getAsJsonObject();
                frames.add(new Frame(opcode, json));
                // Any handshake gets READY in this stub, with no check of client_id or version,
                // whereas Discord closes the connection with an error for an invalid client id.
                if (opcode == 0) {
                    JsonObject user = new JsonObject();
                    user.addProperty("id", "1");
                    user.addProperty("username", "standin");
                    JsonObject data = new JsonObject();
                    data.addProperty("v", 1);
                    data.add("user", user);
                    // READY carries only v and a minimal user in this stub; Discord's READY also
                    // includes a config object.
                    write(client, reply("DISPATCH", "READY", data, JsonNull.INSTANCE));
                } else if (opcode == 1 && "SET_ACTIVITY".equals(json.get("cmd").getAsString())) {
                    write(client, reply("SET_ACTIVITY", null, json.getAsJsonObject("args").get("activity"),
                            json.get("nonce")));
                } else if (opcode == 2) {
                    return;
                }
            }
        } catch (IOException gone) {
            // the client closed the connection
        } finally {
            clients.remove(client);
            open.decrementAndGet();
        }
    }

    private static JsonObject reply(String cmd, String evt, JsonElement data, JsonElement nonce) {
        JsonObject o = new JsonObject();
        o.addProperty("cmd", cmd);
        o.add("data", data);
        o.addProperty("evt", evt);
        o.add("nonce", nonce);
        return o;
    }

    private static void write(SocketChannel client, JsonObject payload) throws IOException {
        byte[] data = payload.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(1).putInt(data.length).put(data).flip();
        while (frame.hasRemaining()) client.write(frame);
    }

    private static ByteBuffer read(SocketChannel client, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            if (client.read(buffer) < 0) throw new EOFException();
        }
        return buffer.flip();
    }
}
