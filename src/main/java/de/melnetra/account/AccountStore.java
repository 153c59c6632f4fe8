/*
 * Keeps a list of launcher accounts, one marked active, in a JSON file under a per-OS data
 * directory, and keeps each account's refresh token apart from that list, keyed by uuid. Nothing
 * is cached: every call rereads the whole file, and every write replaces it through a temp file
 * and a rename. The public methods are synchronized on the class, so read-modify-write sequences
 * within one JVM don't interleave. On Windows, tokens are cut into chunks stored as generic
 * credentials through JNA calls into Advapi32, plus a count entry. Elsewhere they go into a JSON
 * object in the Fabric config dir. upsert both saves an account and makes it active.
 */
package de.melnetra.account;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;

import de.melnetra.MelneTra;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Multi-account persistence for the launcher.
 *
 * <p>Stores only display info (UUID, name, xuid) and which account is active as plaintext JSON
 * in the launcher's data directory ({@code accounts.json}). Refresh tokens are stored
 * separately via {@link #loadToken}/{@link #storeToken}/{@link #deleteToken}: Windows Credential
 * Manager on Windows (via JNA {@code Advapi32}), a plain 0600 config-dir JSON file on macOS/Linux.
 */
public final class AccountStore {

    /**
     * Holds display data only. xuid may be null; it is written as JSON null and read back as null
     * by str.
     */
    public record Account(String uuid, String name, String xuid) {}

    /**
     * Lower-cased once at class load with the ROOT locale, so the contains checks don't depend on
     * the default locale. An absent property gives "", which falls through to the XDG branch.
     */
    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    private static final boolean WINDOWS = OS.contains("win");

    /**
     * serializeNulls keeps an explicit "xuid": null member in the output; without it Gson would
     * drop JsonNull members when writing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

    private AccountStore() {}

    // ── accounts.json (display info + active flag, no secrets) ──────────────

    /** The launcher's own data dir (NOT .minecraft) for accounts.json. */
    static Path launcherDir() {
        String home = System.getProperty("user.home");
        if (WINDOWS) {
            // If APPDATA is unset, the path falls back to home plus "/AppData/Roaming".
            String appData = System.getenv("APPDATA");
            return Path.of(appData != null ? appData : home + "/AppData/Roaming", "de.melnetra.launcher");
        }
        if (OS.contains("mac")) {
            return Path.of(home, "Library", "Application Support", "de.melnetra.launcher");
        }
        // A blank or unset XDG_DATA_HOME falls back to home + "/.local/share", giving e.g.
        // ~/.local/share/de.melnetra.launcher.
        String xdg = System.getenv("XDG_DATA_HOME");
        return Path.of(xdg != null && !xdg.isBlank() ? xdg : home + "/.local/share", "de.melnetra.launcher");
    }

    private static Path accountsFile() {
        return launcherDir().resolve("accounts.json");
    }

    /**
     * Skips any entry that is not an object or lacks a primitive uuid or name, instead of failing.
     * A missing, unreadable or malformed file yields an empty list.
     */
    public static synchronized List<Account> list() {
        List<Account> out = new ArrayList<>();
        JsonObject root = readAccounts();
        JsonElement arr = root.get("accounts");
        if (arr == null || !arr.isJsonArray()) return out;
        for (JsonElement el : arr.getAsJsonArray()) {
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            String uuid = str(o, "uuid");
            String name = str(o, "name");
            if (uuid == null || name == null) continue;
            out.add(new Account(uuid, name, str(o, "xuid")));
        }
        return out;
    }

    /**
     * Reads the file twice, once here and once inside list(); the synchronized lock is reentrant,
     * so the nested call proceeds. The uuid match ignores case, so a stored "ABC" matches an
     * active "abc". Returns null when there is no "active" key or no entry matches it.
     */
    public static synchronized Account active() {
        JsonObject root = readAccounts();
        String activeUuid = str(root, "active");
        if (activeUuid == null) return null;
        for (Account a : list()) {
            if (a.uuid().equalsIgnoreCase(activeUuid)) return a;
        }
        return null;
    }

    /**
     * If "accounts" is missing or not an array, it is replaced by a fresh array holding only this
     * account. Either way the call ends by making this uuid the active one and rewriting the file.
     */
    public static synchronized void upsert(Account account) {
        JsonObject root = readAccounts();
        JsonArray arr = root.has("accounts") && root.get("accounts").isJsonArray()
                ? root.getAsJsonArray("accounts") : new JsonArray();

        JsonObject obj = new JsonObject();
        obj.addProperty("uuid", account.uuid());
        obj.addProperty("name", account.name());
        if (account.xuid() == null) obj.add("xuid", JsonNull.INSTANCE);
        else obj.addProperty("xuid", account.xuid());

        boolean replaced = false;
        // The loop doesn't stop at the first hit, so every entry whose uuid matches ignoring case
        // is overwritten with the same new object. Only when none matched is the object appended.
        for (int i = 0; i < arr.size(); i++) {
            JsonElement el = arr.get(i);
            if (el.isJsonObject() && account.uuid().equalsIgnoreCase(str(el.getAsJsonObject(), "uuid"))) {
                arr.set(i, obj);
                replaced = true;
            }
        }
        if (!replaced) arr.add(obj);
        root.add("accounts", arr);
        root.addProperty("active", account.uuid());
        writeAccounts(root);
    }

    /**
     * Gson parse errors arrive as RuntimeException and are caught along with IOException. Any
     * failure is logged and treated as an empty file, so callers can't tell "no accounts yet" from
     * "unreadable".
     */
    private static JsonObject readAccounts() {
        Path file = accountsFile();
        if (!Files.isRegularFile(file)) return new JsonObject();
        try {
            JsonElement el = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            return el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
        } catch (IOException | RuntimeException e) {
            MelneTra.LOGGER.warn("Could not read the launcher accounts: {}", e.toString());
            return new JsonObject();
        }
    }

    /**
     * Writes the full JSON to a sibling temp file, then moves it over the target with ATOMIC_MOVE,
     * so a reader sees either the old or the new content. Errors are logged and not thrown, so
     * callers get no signal that the save failed.
     */
    private static void writeAccounts(JsonObject root) {
        Path file = accountsFile();
        try {
            // Needed because the first save can happen before the launcher directory exists.
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling("accounts.json.tmp");
            Files.writeString(tmp, GSON.toJson(root), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            MelneTra.LOGGER.warn("Could not save the launcher accounts: {}", e.toString());
        }
    }

    // ── Refresh token secure storage (per account uuid) ─────────────────────

    private static final int CRED_TYPE_GENERIC = 1;

    /**
     * The Persist value given to every credential that credWrite creates.
     */
    private static final int CRED_PERSIST_ENTERPRISE = 3;

    /** Tokens are split into credentials of at most this many chars each. */
    private static final int CHUNK = 1000;

    /**
     * Each credential target is "<segment>.MelneTra Launcher", so all chunks of one uuid share
     * this suffix.
     */
    private static final String SERVICE = "MelneTra Launcher";

    /**
     * On Windows, reads the count entry "<uuid>:n", then concatenates chunks "<uuid>:0" through
     * n-1 in order. A non-numeric count or any missing chunk gives null rather than a partial
     * token. Example: a 2500-char token stored with n=3 is rebuilt from chunks of 1000, 1000 and
     * 500 chars. A count of 0, or only empty chunks, also gives null. Elsewhere the token is the
     * uuid's primitive value in the secrets JSON, or null.
     */
    public static synchronized String loadToken(String uuid) {
        if (!WINDOWS) return str(readSecrets(), uuid);
        String countStr = credRead(uuid + ":n");
        if (countStr == null) return null;
        int n;
        try { n = Integer.parseInt(countStr.trim()); } catch (NumberFormatException e) { return null; }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            String part = credRead(uuid + ":" + i);
            if (part == null) return null;
            sb.append(part);
        }
        return sb.isEmpty() ? null : sb.toString();
    }

    /**
     * On Windows, removes every old chunk and the count before writing the new chunks, and writes
     * the count last. If writing stops partway, loadToken finds no count and returns null instead
     * of mixing old and new pieces. An empty token writes no chunks and a count of "0", which
     * loadToken reads back as null. Write failures are only logged.
     */
    public static synchronized void storeToken(String uuid, String token) {
        if (!WINDOWS) {
            JsonObject secrets = readSecrets();
            secrets.addProperty(uuid, token);
            writeSecrets(secrets);
            return;
        }
        String oldCountStr = credRead(uuid + ":n");
        int oldCount = 0;
        try { oldCount = oldCountStr == null ? 0 : Integer.parseInt(oldCountStr.trim()); } catch (NumberFormatException ignored) {}
        // Sweeps at least indices 0..7 even when the old count is missing or unparsable, and
        // further when it is larger. Example: old count 3 deletes 0..7; old count 12 deletes
        // 0..11.
        for (int i = 0; i < Math.max(oldCount, 8); i++) credDelete(uuid + ":" + i);
        credDelete(uuid + ":n");

        int parts = 0;
        // Steps through the token in CHUNK-sized slices, so each blob holds at most 2000 UTF-16LE
        // bytes. Example: 2500 chars give slices [0,1000), [1000,2000) and [2000,2500), leaving
        // parts = 3.
        for (int i = 0; i < token.length(); i += CHUNK) {
            credWrite(uuid + ":" + parts++, token.substring(i, Math.min(token.length(), i + CHUNK)));
        }
        credWrite(uuid + ":n", Integer.toString(parts));
    }

    /**
     * Uses the same deletion sweep as storeToken. On other systems it removes the key and rewrites
     * the file even when the key was absent.
     */
    public static synchronized void deleteToken(String uuid) {
        if (!WINDOWS) {
            JsonObject secrets = readSecrets();
            secrets.remove(uuid);
            writeSecrets(secrets);
            return;
        }
        String countStr = credRead(uuid + ":n");
        int oldCount = 0;
        try { oldCount = countStr == null ? 0 : Integer.parseInt(countStr.trim()); } catch (NumberFormatException ignored) {}
        for (int i = 0; i < Math.max(oldCount, 8); i++) credDelete(uuid + ":" + i);
        credDelete(uuid + ":n");
    }

    // ── Fallback refresh token file for macOS/Linux ────────────────────────

    private static Path secretsFile() {
        // Resolved through the Fabric loader's config dir, not launcherDir(), so tokens and
        // accounts.json live in different places.
        return FabricLoader.getInstance().getConfigDir().resolve("melnetra").resolve("accounts-secrets.json");
    }

    /**
     * Any read or parse failure quietly gives an empty object; unlike readAccounts, nothing is
     * logged.
     */
    private static JsonObject readSecrets() {
        try {
            Path file = secretsFile();
            if (!Files.isRegularFile(file)) return new JsonObject();
            JsonElement el = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            return el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
        } catch (IOException | RuntimeException e) {
            return new JsonObject();
        }
    }

    /**
     * Owner-only permissions are applied only when this call creates the file, and before any
     * token is written to it. An existing file keeps its current mode. The content is written in
     * place, with no temp file.
     */
    private static void writeSecrets(JsonObject secrets) {
        Path file = secretsFile();
        try {
            Files.createDirectories(file.getParent());
            if (!Files.exists(file)) {
                Files.createFile(file);
                try {
                    Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
                } catch (UnsupportedOperationException ignored) {
                    // Non-POSIX file system: permissions cannot be restricted this way.
                }
            }
            Files.writeString(file, secrets.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            MelneTra.LOGGER.warn("Could not save the account login: {}", e.toString());
        }
    }

    // ── JNA binding to Advapi32 CredRead/CredWrite/CredDelete/CredFree ─────

    @Structure.FieldOrder({"Flags", "Type", "TargetName", "Comment", "LastWritten",
            "CredentialBlobSize", "CredentialBlob", "Persist", "AttributeCount",
            "Attributes", "TargetAlias", "UserName"})
    public static class Credential extends Structure {
        // The field order must match the native CREDENTIALW layout given in FieldOrder, because
        // JNA lays out and reads the fields in that order.
        public int Flags;
        public int Type;
        public WString TargetName;
        public WString Comment;
        // Embedded by value, as in the native struct. credWrite passes a zeroed FILETIME.
        public WinBase.FILETIME LastWritten;
        // Counts bytes, not chars: a UTF-16LE blob takes two bytes per char.
        public int CredentialBlobSize;
        public Pointer CredentialBlob;
        public int Persist;
        public int AttributeCount;
        public Pointer Attributes;
        public WString TargetAlias;
        public WString UserName;

        public Credential() {}
        // Maps the struct onto the native memory that CredReadW returned, and read() copies the
        // fields at once. The Java fields stay valid, but CredentialBlob still points into that
        // native memory until CredFree.
        public Credential(Pointer p) { super(p); read(); }
    }

    private interface CredApi extends StdCallLibrary {
        /**
         * The library is loaded when the interface is first initialized, which happens only on a
         * Windows credential call; other systems never reach this.
         */
        CredApi INSTANCE = Native.load("Advapi32", CredApi.class);

        /**
         * On success, fills cred with a native buffer that must later be released with CredFree.
         */
        boolean CredReadW(WString target, int type, int flags, PointerByReference cred);
        boolean CredWriteW(Credential cred, int flags);
        boolean CredDeleteW(WString target, int type, int flags);
        void CredFree(Pointer buffer);
    }

    /**
     * Example: segment "abc:0" becomes target "abc:0.MelneTra Launcher".
     */
    private static String target(String segment) { return segment + "." + SERVICE; }

    /**
     * A false return, such as for a missing credential, gives null. An existing credential with no
     * blob gives "", so callers can tell empty from missing. The blob is decoded as UTF-16LE to
     * match credWrite. CredFree runs in finally, even if reading the struct throws.
     */
    private static String credRead(String segment) {
        PointerByReference ref = new PointerByReference();
        if (!CredApi.INSTANCE.CredReadW(new WString(target(segment)), CRED_TYPE_GENERIC, 0, ref)) {
            return null;
        }
        Pointer ptr = ref.getValue();
        try {
            Credential c = new Credential(ptr);
            if (c.CredentialBlob == null || c.CredentialBlobSize <= 0) return "";
            byte[] blob = c.CredentialBlob.getByteArray(0, c.CredentialBlobSize);
            return new String(blob, StandardCharsets.UTF_16LE);
        } finally {
            CredApi.INSTANCE.CredFree(ptr);
        }
    }

    private static void credWrite(String segment, String value) {
        byte[] blob = value.getBytes(StandardCharsets.UTF_16LE);
        // JNA's Memory rejects a size of zero, so an empty value still allocates one byte, while
        // CredentialBlobSize stays 0.
        Memory mem = new Memory(Math.max(1, blob.length));
        mem.write(0, blob, 0, blob.length);

        Credential c = new Credential();
        c.Type = CRED_TYPE_GENERIC;
        c.TargetName = new WString(target(segment));
        c.Comment = new WString("keyring v3.6.3");
        c.LastWritten = new WinBase.FILETIME();
        c.CredentialBlobSize = blob.length;
        c.CredentialBlob = mem;
        c.Persist = CRED_PERSIST_ENTERPRISE;
        c.TargetAlias = new WString("");
        // UserName carries the bare segment, e.g. "abc:n", while TargetName adds the service
        // suffix.
        c.UserName = new WString(segment);

        try {
            // Failures are logged with the native last-error code and not thrown, so storeToken
            // continues with the next chunk.
            if (!CredApi.INSTANCE.CredWriteW(c, 0)) {
                MelneTra.LOGGER.warn("Could not save the account login in the Windows Credential Manager (error {})",
                        Native.getLastError());
            }
        } finally {
            // Best effort: zero out our copy of the value before the memory is freed.
            mem.clear();
        }
    }

    private static void credDelete(String segment) {
        // The result is ignored: during storeToken's and deleteToken's sweeps, most indices
        // usually have no credential.
        CredApi.INSTANCE.CredDeleteW(new WString(target(segment)), CRED_TYPE_GENERIC, 0);
    }

    /**
     * Returns null for a missing key, JSON null, an object or an array. Numbers and booleans come
     * back as their string form, e.g. 42 becomes "42".
     */
    private static String str(JsonObject o, String key) {
        JsonElement el = o.get(key);
        return el != null && el.isJsonPrimitive() ? el.getAsString() : null;
    }
}
