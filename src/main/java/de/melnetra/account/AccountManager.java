package de.melnetra.account;

import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.minecraft.UserApiService;
import com.mojang.authlib.services.FriendsService;
import com.mojang.authlib.services.MinecraftServicesDiscoveryService;
import com.mojang.blaze3d.Blaze3D;

import de.melnetra.MelneTra;
import de.melnetra.mixin.MinecraftAccessor;
import de.melnetra.notification.NotificationType;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.social.PlayerSocialManager;
import net.minecraft.client.gui.screens.social.RemoteFriendListUpdateHandler;
import net.minecraft.client.multiplayer.ProfileKeyPairManager;
import net.minecraft.client.multiplayer.chat.report.ReportEnvironment;
import net.minecraft.client.multiplayer.chat.report.ReportingContext;
import net.minecraft.server.Services;
import net.minecraft.util.Util;

/**
 * In-game Account Manager: one active Minecraft session at a time, switched
 * in place. Logins run on one dedicated background thread.
 */
public final class AccountManager {

    /**
     * Lazily created on first get() with no locking, so first use is expected on one thread.
     */
    private static AccountManager instance;

    public static AccountManager get() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    private AccountManager() {
    }

    /**
     * Single thread: logins, switches and store reloads run one at a time in submit order.
     */
    private final Minecraft mc = Minecraft.getInstance();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "MelneTra-Accounts");
        // Daemon so an unfinished login never keeps the JVM alive on exit.
        t.setDaemon(true);
        return t;
    });

    private List<AccountStore.Account> accounts = List.of();
    /**
     * Non-null while an operation runs; doubles as the status text and blocks new select/add
     * calls. Only written on the client thread or before a task is queued.
     */
    private String busy;
    private MicrosoftAuth.DeviceCode deviceCode;
    /**
     * Read by the worker while polling; set from the UI thread by cancelLogin.
     */
    private volatile boolean cancelled;
    /** The running MelneTra launcher process during an "add account" login. */
    private volatile Process launcherProcess;

    public List<AccountStore.Account> accounts() {
        return accounts;
    }

    public String busy() {
        return busy;
    }

    public MicrosoftAuth.DeviceCode deviceCode() {
        return deviceCode;
    }

    /** True while a login step can be aborted. */
    public boolean cancellable() {
        return deviceCode != null || launcherProcess != null;
    }

    /** Whether the active session is the given account. */
    public boolean isCurrent(AccountStore.Account account) {
        // Both sides compared without dashes and ignoring case.
        return account.uuid().equalsIgnoreCase(currentUuid());
    }

    /** The active session's UUID without dashes. */
    public String currentUuid() {
        // For example 123e4567-e89b-12d3-a456-426614174000 becomes
        // 123e4567e89b12d3a456426614174000.
        return mc.getUser().getProfileId().toString().replace("-", "");
    }

    /** Re-reads the account store. */
    public void reload() {
        executor.execute(() -> {
            List<AccountStore.Account> list = AccountStore.list();
            // List is read on the worker but published on the client thread as an immutable copy.
            mc.execute(() -> accounts = List.copyOf(list));
        });
    }

    /** Switches the session to the given account. */
    public void select(AccountStore.Account account) {
        if (busy != null) {
            return;
        }
        // Swapping the session while in a world is refused.
        if (mc.level != null) {
            notify("Leave the world first to switch accounts.", NotificationType.WARNING);
            return;
        }
        boolean current = isCurrent(account);
        busy = current ? "Refreshing session..." : "Switching to " + account.name() + "...";
        executor.execute(() -> switchTo(account, current ? "Session refreshed" : "Switched account"));
    }

    private void switchTo(AccountStore.Account account, String message) {
        try {
            String refresh = AccountStore.loadToken(account.uuid());
            if (refresh == null) {
                throw new MicrosoftAuth.AuthException("The login of " + account.name()
                        + " has expired. Please add the account again.");
            }
            MicrosoftAuth.MsToken ms = MicrosoftAuth.refresh(refresh);
            // Microsoft may rotate the refresh token; the new one replaces the stored one only
            // when sent.
            if (ms.refreshToken() != null) {
                AccountStore.storeToken(account.uuid(), ms.refreshToken());
            }
            MicrosoftAuth.McSession session = MicrosoftAuth.minecraftLogin(ms.accessToken());
            // Stops a refresh token stored for one account from logging into another.
            if (!session.uuid().equalsIgnoreCase(account.uuid())) {
                throw new MicrosoftAuth.AuthException(
                        "This Microsoft login belongs to another Minecraft account. Please add the account again.");
            }
            finish(session, message);
        } catch (MicrosoftAuth.AuthException e) {
            fail(e.getMessage());
        } catch (RuntimeException e) {
            MelneTra.LOGGER.warn("Account switch failed", e);
            fail("Something went wrong: " + e.getMessage());
        }
    }

    /**
     * The MelneTra launcher named by the {@code melnetra.launcher} system
     * property, or {@code null} when it is unset or not an existing file.
     */
    private static Path launcherExe() {
        String path = System.getProperty("melnetra.launcher");
        if (path == null || path.isBlank()) {
            return null;
        }
        Path exe = Path.of(path);
        return Files.isRegularFile(exe) ? exe : null;
    }

    /** Re-logs into the active account (its token may have expired). */
    public void refreshCurrent() {
        for (AccountStore.Account a : accounts) {
            if (isCurrent(a)) {
                select(a);
                return;
            }
        }
        // No stored entry for the active session: nothing to refresh from, so a fresh
        // login is required.
        addAccount();
    }

    /** Adds a new account, through the launcher if present, else by device-code login. */
    public void addAccount() {
        if (busy != null) {
            return;
        }
        // Adding logs into the new account, so the world must be left first.
        if (mc.level != null) {
            notify("Leave the world first to switch accounts.", NotificationType.WARNING);
            return;
        }
        Path launcher = launcherExe();
        if (launcher != null) {
            addWithLauncher(launcher);
            return;
        }
        // No launcher: fall back to the browser device-code login.
        busy = "Starting Microsoft login...";
        executor.execute(() -> {
            // Reset when the attempt starts, after a cancelled one has ended, so a previous cancel
            // doesn't abort this one and this one doesn't revive it.
            cancelled = false;
            try {
                MicrosoftAuth.DeviceCode code = MicrosoftAuth.startDeviceCode();
                // Clipboard and browser are touched only on the client thread.
                mc.execute(() -> {
                    deviceCode = code;
                    busy = "Waiting for the Microsoft login...";
                    mc.keyboardHandler.setClipboard(code.userCode());
                    Blaze3D.openUri(URI.create(code.verificationUri()));
                });
                // Blocks until the user finishes or the supplier reports cancelled.
                MicrosoftAuth.MsToken ms = MicrosoftAuth.pollDeviceCode(code, () -> cancelled);
                mc.execute(() -> busy = "Logging in...");
                // Without a refresh token the account could not be switched to later, so it is not
                // stored.
                if (ms.refreshToken() == null) {
                    throw new MicrosoftAuth.AuthException("Microsoft sent no refresh token.");
                }
                MicrosoftAuth.McSession session = MicrosoftAuth.minecraftLogin(ms.accessToken());
                AccountStore.storeToken(session.uuid(), ms.refreshToken());
                finish(session, "Account added");
            } catch (MicrosoftAuth.AuthException e) {
                // A failure caused by cancelling stays silent; cancelLogin already cleared the
                // status, which may belong to a newer attempt by now.
                if (!cancelled) fail(e.getMessage());
            } catch (InterruptedException e) {
                fail(null);
            } catch (RuntimeException e) {
                MelneTra.LOGGER.warn("Adding an account failed", e);
                fail("Something went wrong: " + e.getMessage());
            }
        });
    }

    /** Adds an account through the launcher's login window. */
    private void addWithLauncher(Path launcher) {
        busy = "Sign in in the Microsoft window...";
        executor.execute(() -> {
            cancelled = false;
            try {
                Process process = new ProcessBuilder(launcher.toString(), "--add-account")
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .start();
                launcherProcess = process;
                // Closing stdin makes any read by the launcher see EOF at once instead of waiting.
                process.getOutputStream().close(); // a stray prompt must not block on stdin
                // Reading stderr fully before waitFor keeps a full pipe buffer from stalling the
                // launcher.
                String errors = new String(process.getErrorStream().readAllBytes(),
                        StandardCharsets.UTF_8).strip();
                int exit = process.waitFor();
                // Cleared so cancellable() turns false once the process ended.
                launcherProcess = null;
                // Checked after the exit so a destroyed process reports no error.
                if (cancelled) {
                    return;
                }
                if (exit != 0) {
                    // The launcher's last MELNETRA-ERROR line gives the reason.
                    String message = null;
                    // The last matching line wins; a message containing "cancelled" is treated as
                    // a user cancel and not shown.
                    for (String line : errors.split("\\R")) {
                        if (line.startsWith("MELNETRA-ERROR: ")) {
                            message = line.substring("MELNETRA-ERROR: ".length()).strip();
                        }
                    }
                    fail(message != null && !message.contains("cancelled") ? message : null);
                    return;
                }
                // On success the launcher is expected to mark the new account active in the shared
                // store.
                AccountStore.Account added = AccountStore.active();
                if (added == null) {
                    throw new MicrosoftAuth.AuthException("The launcher saved no account.");
                }
                // Log into the account the launcher stored as active.
                mc.execute(() -> busy = "Logging in as " + added.name() + "...");
                // Runs the normal refresh path, which also checks the stored token matches the
                // account.
                switchTo(added, "Account added");
            } catch (IOException e) {
                // launcherProcess may be unset if start() itself failed.
                launcherProcess = null;
                fail("Could not start the MelneTra launcher: " + e.getMessage());
            } catch (MicrosoftAuth.AuthException e) {
                fail(e.getMessage());
            } catch (InterruptedException e) {
                fail(null);
            }
        });
    }

    /** Aborts a running add-account login. */
    public void cancelLogin() {
        cancelled = true;
        Process process = launcherProcess;
        if (process != null) {
            // Destroying the launcher makes waitFor return; the worker then sees cancelled and
            // fails silently.
            process.destroy();
        }
        deviceCode = null;
        // Status is cleared at once; the cancelled worker then ends without touching it.
        busy = null;
    }

    /** Swaps the Minecraft session to the freshly acquired profile, on the client thread. */
    private void finish(MicrosoftAuth.McSession session, String message) {
        AccountStore.Account account = new AccountStore.Account(session.uuid(), session.name(), session.xuid());
        // Store is updated on the worker; only the fresh list is handed to the client thread.
        AccountStore.upsert(account);
        List<AccountStore.Account> list = AccountStore.list();

        // Rebuilds the dashed form from 32 hex digits, 8-4-4-4-12, as UUID.fromString needs.
        UUID uuid = UUID.fromString(session.uuid().replaceFirst(
                "(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}+)",
                "$1-$2-$3-$4-$5"));
        User user = new User(session.name(), uuid, session.accessToken(),
                Optional.ofNullable(session.xuid()), Optional.of("YOUR_CLIENT_ID"));

        MinecraftAccessor access = (MinecraftAccessor) mc;
        boolean offline = access.melnetra$isOfflineDeveloperMode();
        MinecraftServicesDiscoveryService discovery = offline
                ? null
                : MinecraftServicesDiscoveryService.create(mc.getProxy(), true);
        UserApiService api = offline ? UserApiService.OFFLINE : discovery.createUserApiService(session.accessToken());
        FriendsService friends = offline ? null : discovery.createFriendsService(session.accessToken());
        // Service objects are built on the worker; only swapping them into Minecraft happens on
        // the client thread.
        ProfileKeyPairManager keys = offline
                ? ProfileKeyPairManager.EMPTY_KEY_MANAGER
                : ProfileKeyPairManager.create(api, user, mc.gameDirectory.toPath());
        mc.execute(() -> {
            access.melnetra$setUser(user);
            access.melnetra$setUserApiService(api);
            access.melnetra$setUserPropertiesFuture(CompletableFuture.supplyAsync(() -> {
                try {
                    return api.fetchProperties();
                } catch (AuthenticationException e) {
                    MelneTra.LOGGER.error("Failed to fetch user properties", e);
                    // A failed property fetch falls back to offline properties instead of failing
                    // the future.
                    return UserApiService.OFFLINE_PROPERTIES;
                }
            }, Util.nonCriticalIoPool()));
            Services services = access.melnetra$getServices();
            access.melnetra$setProfileFuture(offline
                    ? CompletableFuture.completedFuture(null)
                    : CompletableFuture.supplyAsync(
                            () -> services.sessionService().fetchProfile(uuid, true), Util.nonCriticalIoPool()));
            access.melnetra$setProfileKeyPairManager(keys);
            access.melnetra$setReportingContext(ReportingContext.create(ReportEnvironment.local(), api));
            if (friends != null) {
                // The old friend-list handler is closed before its replacement is installed.
                access.melnetra$getRemoteFriendListUpdateHandler().close();
                RemoteFriendListUpdateHandler handler = new RemoteFriendListUpdateHandler(friends, mc);
                PlayerSocialManager social = new PlayerSocialManager(mc, api, friends, handler);
                access.melnetra$setRemoteFriendListUpdateHandler(handler);
                access.melnetra$setPlayerSocialManager(social);
                if (social.isFriendListEnabled()) {
                    handler.start();
                }
            }
            MelneTra.LOGGER.info("Switched Minecraft account to {}", session.name());
            accounts = List.copyOf(list);
            busy = null;
            deviceCode = null;
            // New identity: the backend session belongs to the old account.
            if (MelneTra.get().backend() != null) {
                MelneTra.get().backend().reconnect();
            }
            notify(message + ": " + session.name(), NotificationType.SUCCESS);
        });
    }

    /**
     * A null message clears state without a notification, used for cancels.
     */
    private void fail(String message) {
        mc.execute(() -> {
            busy = null;
            deviceCode = null;
            if (message != null) {
                notify(message, NotificationType.WARNING);
            }
        });
    }

    private static void notify(String message, NotificationType type) {
        MelneTra.get().notifications().push("Account", message, type);
    }
}
