package de.melnetra.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import de.melnetra.MelneTra;
import de.melnetra.notification.NotificationManager;
import de.melnetra.notification.NotificationType;
import de.melnetra.settings.ClientSettings;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

/**
 * Client for the MelneTra backend: content, login, profile, shop, daily rewards, advent calendar
 * and friends. Remote calls run asynchronously; their callbacks run on the main thread.
 */
public final class Backend {

	public enum State { DISABLED, CONNECTING, ONLINE, OFFLINE }

	private static final long STATUS_INTERVAL = 5 * 60 * 1000L;
	private static final long CONTENT_INTERVAL = 10 * 60 * 1000L;
	private static final long RETRY_INTERVAL = 60 * 1000L;
	private static final long FRIENDS_INTERVAL = 2 * 60 * 1000L;

	public static final String BACKEND_URL = "https://backend.service.example";

	private final Minecraft mc = Minecraft.getInstance();
	private final ClientSettings settings;
	private final BackendHttp http = new BackendHttp();
	private final CosmeticManager cosmetics;
	private final SpotifyStatus spotify = new SpotifyStatus(this);

	private final Remote<Models.Status> status = new Remote<>();
	private final Remote<List<Models.NewsItem>> news = new Remote<>();
	private final Remote<List<Models.Changelog>> changelogs = new Remote<>();
	private final Remote<List<Models.Partner>> partners = new Remote<>();
	private final Remote<List<Models.Cosmetic>> catalog = new Remote<>();
	private final Remote<Models.Profile> profile = new Remote<>();

	private final Remote<Models.Friends> friends = new Remote<>();

	private final Remote<Models.Daily> daily = new Remote<>();
	/** `nextClaimAt` of the last daily reward we notified about, to notify exactly once. */
	private String dailyNotifiedFor;
	/** The door we already notified about, to notify exactly once. */
	private String adventNotifiedFor;
	/** The coin transaction history. */
	private final Remote<List<Models.CoinTransaction>> transactions = new Remote<>();
	/** A purchase is in flight: blocks double-clicks until the backend answers. */
	private boolean purchasing;
	/** A daily-reward claim is in flight: blocks double-clicks until the backend answers. */
	private boolean claiming;

	/** The advent calendar. */
	private final Remote<Models.Advent> advent = new Remote<>();

	/** An advent door is being opened: blocks double-clicks. 0 = idle, otherwise the day. */
	private int openingDoor;

	private final FriendChat chat = new FriendChat(this);

	/** Incoming friend-request UUIDs seen in the last friends response, to detect new ones. */
	private Set<String> knownIncoming;
	/** Outgoing friend-request UUIDs seen in the last friends response, to spot new friends. */
	private Set<String> knownOutgoing;
	/** Pending-request count from the last heartbeat, to trigger a refresh on changes. */
	private int lastFriendRequestCount = -1;
	/** A refresh was requested while one was already running. */
	private boolean friendsReloadQueued;

	private final Map<String, Models.NewsItem> newsDetails = new LinkedHashMap<>();

	private Backend.State state = Backend.State.DISABLED;
	private String lastError;
	/** Incremented on every (re)start so in-flight results of a previous epoch are ignored. */
	private int generation;
	private boolean started;

	private String token;
	private long tokenExpiresAt;
	private long lastHeartbeat;
	private long heartbeatInterval = 60 * 1000L;
	private long lastLoginAttempt;
	private boolean loggingIn;
	private boolean updateNotified;
	private boolean countedSelf;
	/** The account is banned from every MelneTra service (see BanStore). */
	private boolean banned;
	/** The reason from the 403 banned response, `null` when there is none. */
	private String banReason;
	private final BanStore banStore = new BanStore();

	public Backend(ClientSettings settings) {
		this.settings = settings;
		this.cosmetics = new CosmeticManager(this, http);

		settings.onlineServices.onChange(v -> restart());
	}

	public void start() {
		started = true;
		restart();
	}

	private void restart() {
		if (!started) return;
		// Bumping the generation before clearing state makes every in-flight callback from the
		// previous session a no-op when it arrives.
		generation++;
		token = null;
		loggingIn = false;
		countedSelf = false;
		// The ban is read back from the store on every restart, so a known-banned account stays
		// marked banned before any request completes.
		banned = banStore.isBanned(currentAccount());
		banReason = banned ? banStore.reason(currentAccount()) : null;
		status.clear();
		news.clear();
		changelogs.clear();
		partners.clear();
		catalog.clear();
		profile.clear();
		clearFriends();
		daily.clear();
		transactions.clear();
		advent.clear();
		purchasing = false;
		claiming = false;
		openingDoor = 0;
		chat.reset();
		newsDetails.clear();
		cosmetics.reset();
		spotify.reset();

		// The cached state is cleared even when disabled, so switching online services off leaves
		// no stale data on screen.
		if (!settings.onlineServices.isEnabled()) {
			state = Backend.State.DISABLED;
			return;
		}

		state = Backend.State.CONNECTING;
		lastError = null;
		refreshAll();
		login();
	}

	/** Restarts all backend connections. */
	public void reconnect() {
		restart();
	}

	public void shutdown() {
		// No logout is sent without a token; any failure or timeout is ignored so that shutdown
		// always reaches http.shutdown().
		if (token != null) {
			try {
				// Logout with a short timeout so the game can close quickly.
				http.request("POST", url("/v1/me/logout"), null, token).get(1, TimeUnit.SECONDS);
			} catch (Exception ignored) {
			}
		}
		http.shutdown();
	}

	public void tick() {
		long now = System.currentTimeMillis();
		if (!started || state == Backend.State.DISABLED) return;

		// While OFFLINE the status is polled every minute instead of every five, and its success
		// through load() is what flips the state back to ONLINE.
		if (status.isStale(state == Backend.State.OFFLINE ? RETRY_INTERVAL : STATUS_INTERVAL)) {
			refreshStatus();
		}
		if (state == Backend.State.ONLINE) {
			if (news.isStale(CONTENT_INTERVAL)) refreshNews();
			if (changelogs.isStale(CONTENT_INTERVAL)) refreshChangelogs();
			if (partners.isStale(CONTENT_INTERVAL)) refreshPartners();
			if (catalog.isStale(CONTENT_INTERVAL)) refreshCatalog();
		}

		// The token counts as expired one minute early, so a call started just before expiry does
		// not reach the backend with a dead token.
		boolean tokenValid = token != null && now < tokenExpiresAt - 60 * 1000L;
		// Re-login is only attempted while ONLINE and at most once per RETRY_INTERVAL; while
		// OFFLINE, the status poll must bring the state back to ONLINE first.
		if (!tokenValid && !loggingIn && state == Backend.State.ONLINE && now - lastLoginAttempt > RETRY_INTERVAL) {
			login();
		}
		if (tokenValid && now - lastHeartbeat > heartbeatInterval) {
			heartbeat();
		}
		// Periodically reconciles the friend list in case a change was missed.
		if (tokenValid && friends.isStale(FRIENDS_INTERVAL)) refreshFriends();
		if (tokenValid) chat.tick();
		// Polls the daily state while it reports claimed today and claimable.
		Models.Daily dailyState = daily.get();
		// Only polls while a claim is reported for today yet claimable again, at most once per
		// RETRY_INTERVAL, so the state can settle without a request every tick.
		if (tokenValid && dailyState != null && dailyState.claimedToday() && dailyState.claimable()
				&& daily.isStale(RETRY_INTERVAL)) {
			refreshDaily();
		}
		// Polls the advent calendar once its next door is reached.
		Models.Advent adventState = advent.get();
		if (tokenValid && adventState != null && adventState.nextDoorReached() && advent.isStale(RETRY_INTERVAL)) {
			refreshAdvent();
		}
		cosmetics.tick();
	}

	private String baseUrl() {
		String override = System.getProperty("melnetra.backend");
		String base = override == null || override.isBlank() ? Backend.BACKEND_URL : override;
		base = base.trim();
		while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
		return base;
	}

	String url(String path) {
		return baseUrl() + path;
	}

	/**
	 * Performs an authenticated (or anonymous) JSON call and runs the callbacks on the main
	 * thread, ignoring results from a previous generation. A 401 drops the token.
	 */
	void call(String method, String path, JsonElement body, boolean auth, Consumer<JsonElement> onSuccess, Consumer<BackendException> onError) {
		int gen = generation;
		CompletableFuture<JsonElement> future = http.request(method, url(path), body, auth ? token : null);
		future.whenComplete((json, error) -> mc.execute(() -> {
			// Results from an earlier generation are dropped here, so a restart or account switch
			// never lets a stale response overwrite freshly cleared state; every callback below
			// relies on this check.
			if (gen != generation) return;
			if (error == null) {
				onSuccess.accept(json);
				return;
			}

			// Futures from whenComplete usually wrap the real failure in a CompletionException;
			// unwrapping first lets a BackendException thrown by the HTTP layer keep its status
			// and code.
			Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
			// Anything that is not a BackendException becomes status 0, which the code below
			// treats as "unreachable" and which callers map to the "not reachable" message.
			BackendException be = cause instanceof BackendException b ? b : new BackendException(0, "error", BackendHttp.describe(cause));

			// Only authenticated calls drop the token on 401, so an anonymous content request
			// never logs the user out.
			if (be.getStatus() == 401 && auth) {
				token = null;
			}
			if (be.getStatus() == 403 && "banned".equals(be.getCode())) {
				onBanned(path, be.getMessage());
			}
			// Status 0 is the only trigger for OFFLINE; HTTP error statuses leave the connection
			// state alone.
			if (be.getStatus() == 0) {
				markOffline(be.getMessage());
			}
			onError.accept(be);
		}));
	}

	/** Loads a Remote from a GET endpoint through the given mapper. */
	private <T> void load(Remote<T> target, String path, java.util.function.Function<JsonElement, T> mapper) {
		load(target, path, mapper, () -> {});
	}

	/**
	 * begin() marks the target as loading before the request goes out; the mapper runs on the main
	 * thread, and an exception from it escapes the callback without calling fail().
	 */
	private <T> void load(Remote<T> target, String path, java.util.function.Function<JsonElement, T> mapper, Runnable after) {
		target.begin();
		call("GET", path, null, false, json -> {
			target.succeed(mapper.apply(json));
			markOnline();
			after.run();
		}, e -> target.fail(e.getMessage()));
	}

	/**
	 * The backend reported a ban. Drops the token and stores the ban; only responses from the
	 * login endpoints carry a reason.
	 */
	private void onBanned(String path, String message) {
		token = null;
		// Only the /v1/auth/ endpoints carry a reason; a ban seen on any other path is stored
		// without one and does not overwrite a reason stored earlier.
		if (!path.startsWith("/v1/auth/")) {
			// Allows the next tick to log in again right away.
			lastLoginAttempt = 0;
			if (!banned) {
				banned = true;
				banStore.ban(currentAccount(), null);
			}
			return;
		}

		// Removes the "Banned: " prefix, 8 characters long; for example "Banned: spam " gives
		// "spam", and a bare "Banned: " gives an empty string, which becomes null below.
		String reason = message != null && message.startsWith("Banned: ") ? message.substring(8).trim() : null;
		if (reason != null && reason.isEmpty()) reason = null;
		// Logs only on a new ban or a changed reason, so repeated 403s while banned do not flood
		// the log.
		if (!banned || !Objects.equals(reason, banReason)) {
			MelneTra.LOGGER.info("This account is banned from MelneTra services{}", reason == null ? "" : ": " + reason);
		}
		banned = true;
		banReason = reason;
		banStore.ban(currentAccount(), reason);
	}

	private UUID currentAccount() {
		User user = mc.getUser();
		return user == null ? null : user.getProfileId();
	}

	/** The account is banned from every MelneTra service. See {@link #banReason()}. */
	public boolean isBanned() {
		return banned;
	}

	/** The backend's reason for the ban, `null` when there is none. */
	public String banReason() {
		return banReason;
	}

	private void markOnline() {
		if (state == Backend.State.CONNECTING || state == Backend.State.OFFLINE) state = Backend.State.ONLINE;
		lastError = null;
	}

	private void markOffline(String reason) {
		if (state == Backend.State.DISABLED) return;
		state = Backend.State.OFFLINE;
		lastError = reason;
	}

	// --- Content ---

	public void refreshAll() {
		refreshStatus();
		refreshNews();
		refreshChangelogs();
		refreshPartners();
		refreshCatalog();
	}

	public void refreshStatus() {
		String version = URLEncoder.encode(MelneTra.VERSION, StandardCharsets.UTF_8);
		load(status, "/v1/status?version=" + version, json -> Models.Status.of(Json.obj(json)), this::afterStatus);
	}

	private void afterStatus() {
		Models.Status s = status.get();
		if (s == null || updateNotified) return;
		if (s.updateAvailable()) {
			updateNotified = true;
			MelneTra.get().updates().announce(s.latestVersion(), s.updateRequired());
		}
	}

	public void refreshNews() {
		load(news, "/v1/news?limit=20", json -> Json.list(Json.obj(json).get("items"), Models.NewsItem::of));
	}

	public void refreshChangelogs() {
		load(changelogs, "/v1/changelogs?limit=20", json -> Json.list(Json.obj(json).get("items"), Models.Changelog::of));
	}

	public void refreshPartners() {
		load(partners, "/v1/partners", json -> Json.list(Json.obj(json).get("items"), Models.Partner::of));
	}

	public void refreshCatalog() {
		load(catalog, "/v1/cosmetics", json -> Json.list(Json.obj(json).get("items"), Models.Cosmetic::of));
	}

	public void loadNewsDetail(String slug) {
		// A null value means the post is loading, so a second call during that time does nothing;
		// on error the entry is removed so a later call can retry.
		if (newsDetails.containsKey(slug)) return;
		newsDetails.put(slug, null);
		call("GET", "/v1/news/" + URLEncoder.encode(slug, StandardCharsets.UTF_8), null, false,
				json -> newsDetails.put(slug, Models.NewsItem.of(Json.obj(json))),
				e -> newsDetails.remove(slug));
	}

	/** Re-fetches a news post unless it is already loading. */
	public void reloadNewsDetail(String slug) {
		// Skips a reload while the post is loading; otherwise the cached post is dropped and
		// fetched again.
		if (newsDetails.containsKey(slug) && newsDetails.get(slug) == null) return; // already loading
		newsDetails.remove(slug);
		loadNewsDetail(slug);
	}

	public Models.NewsItem getNewsDetail(String slug) {
		return newsDetails.get(slug);
	}

	// --- Auth ---

	private void login() {
		User user = mc.getUser();
		// The loggingIn flag makes sure only one challenge/verify sequence runs at a time, and
		// each failure path clears it.
		if (user == null || loggingIn) return;
		loggingIn = true;
		lastLoginAttempt = System.currentTimeMillis();
		profile.begin();

		int gen = generation;
		// The challenge is anonymous because no token exists yet; the token only comes from the
		// verify call below.
		call("POST", "/v1/auth/challenge", null, false, challenge -> {
			String serverId = Json.str(Json.obj(challenge), "serverId");
			if (serverId == null) {
				loginFailed("Invalid challenge");
				return;
			}
			// joinServer blocks, so it runs off the main thread.
			http.runAsync(() -> mc.services().sessionService().joinServer(user.getProfileId(), user.getAccessToken(), serverId))
					.whenComplete((ok, error) -> mc.execute(() -> {
						// The generation is checked again because joinServer completes outside
						// call(), which has no protection against stale results here.
						if (gen != generation) return;
						if (error != null) {
							MelneTra.LOGGER.debug("Mojang joinServer failed: {}", BackendHttp.describe(error));
						}
						// Verify is sent even if joinServer failed; the backend then decides
						// whether the session is valid, and the failure is only logged at debug
						// level.
						verify(user.getName(), serverId);
					}));
		}, e -> loginFailed(e.getMessage()));
	}

	private void verify(String username, String serverId) {
		JsonObject body = new JsonObject();
		body.addProperty("username", username);
		body.addProperty("serverId", serverId);
		body.addProperty("clientVersion", MelneTra.VERSION);

		call("POST", "/v1/auth/verify", body, false, json -> {
			JsonObject o = Json.obj(json);
			token = Json.str(o, "token");
			// If expiresAt is missing or cannot be parsed, the token is assumed to last one hour
			// from now.
			tokenExpiresAt = parseTime(Json.str(o, "expiresAt"), System.currentTimeMillis() + 60 * 60 * 1000L);
			loggingIn = false;
			// A successful verify proves the account is no longer banned, so both the flag and the
			// stored ban are cleared.
			banned = false;
			banReason = null;
			banStore.unban(currentAccount());
			markOnline();
			MelneTra.LOGGER.info("Logged in to the MelneTra backend as {}", username);
			loadProfile();
			heartbeat();
		}, e -> loginFailed(e.getMessage()));
	}

	private void loginFailed(String reason) {
		loggingIn = false;
		profile.fail(reason);
		MelneTra.LOGGER.info("MelneTra backend login failed: {}", reason);
	}

	// --- Profile & heartbeat ---

	public void loadProfile() {
		if (token == null) return;
		profile.begin();
		call("GET", "/v1/me", null, true, json -> {
			Models.Profile p = Models.Profile.of(Json.obj(json));
			profile.succeed(p);
			cosmetics.updateLocal(p);
			// Loads the daily reward and advent state once, if they are not loaded yet.
			if (!daily.hasValue() && !daily.isLoading()) refreshDaily();
			if (!advent.hasValue() && !advent.isLoading()) refreshAdvent();
		}, e -> profile.fail(e.getMessage()));
	}

	private void heartbeat() {
		lastHeartbeat = System.currentTimeMillis();
		JsonObject body = new JsonObject();
		body.addProperty("clientVersion", MelneTra.VERSION);
		call("POST", "/v1/me/heartbeat", body, true, json -> {
			int next = Json.integer(Json.obj(json), "nextHeartbeatSeconds");
			// Intervals under 15 seconds are ignored, so the backend cannot make the client send
			// heartbeats more often than that; for example a value of 30 gives 30000 ms.
			if (next >= 15) heartbeatInterval = next * 1000L;

			JsonObject hb = Json.obj(json);
			if (hb.has("friendRequests")) {
				int requests = Json.integer(hb, "friendRequests");
				// A count of -1 means there is no baseline yet, so the first heartbeat only
				// records the count; after that, any change triggers one friends refresh.
				if (requests != lastFriendRequestCount && lastFriendRequestCount != -1) {
					refreshFriends();
				}
				lastFriendRequestCount = requests;
			}
			// The heartbeat also carries the coin balance.
			if (hb.has("coins")) applyCoins(Json.integer(hb, "coins"), false);

			// Runs once per login (restart clears the flag), so the status seen after the first
			// heartbeat includes this client.
			if (!countedSelf) {
				countedSelf = true;
				// Reloads the status once after the first heartbeat.
				refreshStatus();
			}
		}, e -> { /* heartbeats fail silently */ });
	}

	public void equip(String slot, String cosmeticId, Consumer<String> onError) {
		if (token == null) {
			onError.accept("Not logged in");
			return;
		}
		JsonObject body = new JsonObject();
		body.addProperty("slot", slot);
		if (cosmeticId == null) body.add("cosmeticId", JsonNull.INSTANCE);
		else body.addProperty("cosmeticId", cosmeticId);

		call("PUT", "/v1/me/cosmetics/equipped", body, true, json -> {
			Map<String, Models.Cosmetic> equipped = Models.Profile.equipped(Json.obj(Json.obj(json), "equipped"));
			if (profile.get() != null) {
				profile.succeed(profile.get().withEquipped(equipped));
				cosmetics.updateLocal(profile.get());
			}
		}, e -> onError.accept(e.getMessage()));
	}

	/**
	 * Sets an equipped slot's placement offset (-6..6), applying the change instantly and
	 * saving it after a short pause so that quick successive edits send only one request.
	 */
	public void setOffset(String slot, int value, Consumer<String> onError) {
		Models.Profile p = profile.get();
		if (token == null || p == null) {
			onError.accept("Not logged in");
			return;
		}
		// Values are clamped to -6..6; for example 9 becomes 6 and -10 becomes -6.
		int clamped = Math.max(-6, Math.min(6, value));
		Models.Profile updated = p.withOffset(slot, clamped);
		profile.succeed(updated);
		cosmetics.updateLocal(updated);

		// Each edit takes a new counter value; when the 400 ms timer fires, only the latest edit
		// is still current and sends its request, so a quick series of edits results in one PUT.
		int edit = ++offsetEdits;
		java.util.concurrent.CompletableFuture.delayedExecutor(400, java.util.concurrent.TimeUnit.MILLISECONDS)
				.execute(() -> mc.execute(() -> {
					if (edit != offsetEdits || token == null) return; // superseded or logged out
					JsonObject body = new JsonObject();
					body.addProperty("slot", slot);
					body.addProperty("offset", clamped);
					call("PUT", "/v1/me/cosmetics/offset", body, true, json -> {}, e -> onError.accept(e.getMessage()));
				}));
	}

	private int offsetEdits;

	/**
	 * Sets one style option of the equipped item of a slot. The change is applied instantly
	 * and saved after a short pause, sending the slot's `currency` and `color` together.
	 */
	public void setStyle(String slot, String option, String value, Consumer<String> onError) {
		Models.Profile p = profile.get();
		if (token == null || p == null) {
			onError.accept("Not logged in");
			return;
		}
		Models.Profile updated = p.withStyle(slot, option, value);
		profile.succeed(updated);
		cosmetics.updateLocal(updated);

		int edit = ++styleEdits;
		java.util.concurrent.CompletableFuture.delayedExecutor(400, java.util.concurrent.TimeUnit.MILLISECONDS)
				.execute(() -> mc.execute(() -> {
					if (edit != styleEdits || token == null) return;
					// The style is read again when the timer fires, so the request contains the
					// final currency and color even after several edits to either option.
					Models.Profile now = profile.get();
					if (now == null) return;
					com.google.gson.JsonObject style = new com.google.gson.JsonObject();
					for (String key : new String[]{"currency", "color"}) {
						String v = now.style(slot, key);
						if (v == null) style.add(key, com.google.gson.JsonNull.INSTANCE);
						else style.addProperty(key, v);
					}
					JsonObject body = new JsonObject();
					body.addProperty("slot", slot);
					body.add("style", style);
					call("PUT", "/v1/me/cosmetics/style", body, true, json -> {}, e -> onError.accept(e.getMessage()));
				}));
	}

	private int styleEdits;

	/**
	 * Confirms a website sign-in with the code shown by the website. Errors are returned
	 * human-readable, mapped from status codes.
	 */
	public void confirmWebLogin(String code, Consumer<String> onSuccess, Consumer<String> onError) {
		if (token == null) {
			onError.accept("Not logged in to MelneTra services");
			return;
		}
		JsonObject body = new JsonObject();
		body.addProperty("code", code.trim());
		call("POST", "/v1/me/web-logins/confirm", body, true, json -> {
			String ip = Json.str(Json.obj(json), "ip");
			onSuccess.accept(ip == null ? "The browser is now logged in" : "Browser at " + ip + " is now logged in");
		}, e -> {
			String message;
			switch (e.getStatus()) {
				case 403 -> message = "This account has no CMS access";
				case 404 -> message = "Unknown or expired code";
				case 409 -> message = "This code was already confirmed";
				case 429 -> message = "Too many attempts, wait a minute";
				default -> message = e.getMessage();
			}
			onError.accept(message);
		});
	}

	/**
	 * Applies a coin balance from a backend response when it changed, and reloads the wallet
	 * history when asked to or when it was already loaded.
	 */
	private void applyCoins(int coins, boolean reloadHistory) {
		Models.Profile p = profile.get();
		// Nothing happens when the balance has not changed, so a heartbeat with the same coin
		// count does not reload the wallet history.
		if (p == null || p.coins() == coins) return;
		profile.succeed(p.withCoins(coins));
		if (reloadHistory || transactions.hasValue()) refreshWallet();
	}

	/** Loads the daily reward state. Safe to call repeatedly: only one request flies at a time. */
	public void refreshDaily() {
		if (token == null || daily.isLoading()) return;
		daily.begin();
		call("GET", "/v1/me/daily", null, true, json -> {
			Models.Daily d = Models.Daily.of(Json.obj(json));
			daily.succeed(d);
			notifyDaily(d);
		}, e -> daily.fail(e.getMessage()));
	}

	/** Posts a notification once per claimable reward, keyed by its next claim time. */
	private void notifyDaily(Models.Daily d) {
		// The nextClaimAt value acts as the key, so each claimable reward raises exactly one
		// notification, however often the state is polled.
		if (!d.claimable() || Objects.equals(dailyNotifiedFor, d.nextClaimAt())) return;
		dailyNotifiedFor = d.nextClaimAt();
		String bonus = d.next().bonus() > 0 ? " (with streak bonus!)" : "";
		MelneTra.get().notifications().push("Daily reward", "Claim " + d.next().coins() + " EyCoins in the menu" + bonus, NotificationType.INFO);
	}

	/** Loads the wallet history and reconciles the balance with the server's. */
	public void refreshWallet() {
		if (token == null || transactions.isLoading()) return;
		transactions.begin();
		call("GET", "/v1/me/wallet", null, true, json -> {
			JsonObject o = Json.obj(json);
			transactions.succeed(Json.list(o.get("transactions"), Models.CoinTransaction::of));
			applyCoins(Json.integer(o, "coins"), false);
		}, e -> transactions.fail(e.getMessage()));
	}

	public boolean isClaiming() {
		return claiming;
	}

	/**
	 * Claims today's reward, then reconciles balance and wallet history. A 409 triggers a
	 * refresh of the daily state. Errors are returned human-readable.
	 */
	public void claimDaily(Consumer<Models.DailyReward> onSuccess, Consumer<String> onError) {
		if (token == null) {
			onError.accept("Not logged in to MelneTra services");
			return;
		}
		// A second claim while one is in flight is ignored without calling onError; the flag is
		// cleared on both success and failure.
		if (claiming) return;
		claiming = true;
		call("POST", "/v1/me/daily/claim", null, true, json -> {
			claiming = false;
			JsonObject o = Json.obj(json);
			Models.Daily d = Models.Daily.of(Json.obj(o, "status"));
			daily.succeed(d);
			// Marks the new state as already notified.
			dailyNotifiedFor = d.nextClaimAt();
			applyCoins(Json.integer(o, "coins"), true);
			onSuccess.accept(Models.DailyReward.of(Json.obj(o, "reward")));
		}, e -> {
			claiming = false;
			// A 409 means the local daily state is out of date, so it is fetched again to bring
			// the menu up to date.
			if (e.getStatus() == 409) refreshDaily();
			onError.accept(e.getStatus() == 0 ? "MelneTra services are not reachable" : e.getMessage());
		});
	}

	public boolean isPurchasing() {
		return purchasing;
	}

	/**
	 * Buys (or renews) an item, then reconciles the balance and reloads the profile. 402 and
	 * 409 also reload the profile. Errors are returned human-readable.
	 */
	public void purchase(Models.Cosmetic cosmetic, Consumer<String> onSuccess, Consumer<String> onError) {
		if (token == null) {
			onError.accept("Not logged in to MelneTra services");
			return;
		}
		if (purchasing) return;
		purchasing = true;
		JsonObject body = new JsonObject();
		body.addProperty("cosmeticId", cosmetic.id());
		call("POST", "/v1/me/shop/purchase", body, true, json -> {
			purchasing = false;
			JsonObject o = Json.obj(json);
			applyCoins(Json.integer(o, "coins"), true);
			loadProfile(); // reloads the inventory with the bought item
			boolean renewed = Json.bool(o, "renewed");
			onSuccess.accept((renewed ? "Renewed " : "Bought ") + cosmetic.name() + " for " + cosmetic.durationDays() + " days");
		}, e -> {
			purchasing = false;
			// On 402 and 409 the profile is reloaded because the balance or inventory shown to the
			// user is probably outdated.
			if (e.getStatus() == 402 || e.getStatus() == 409) loadProfile();
			onError.accept(e.getStatus() == 0 ? "MelneTra services are not reachable" : e.getMessage());
		});
	}

	public Remote<Models.Daily> daily() {
		return daily;
	}

	/** Loads the advent calendar. Safe to call repeatedly: only one request flies at a time. */
	public void refreshAdvent() {
		if (token == null || advent.isLoading()) return;
		advent.begin();
		call("GET", "/v1/me/advent", null, true, json -> {
			Models.Advent a = Models.Advent.of(Json.obj(json));
			advent.succeed(a);
			notifyAdvent(a);
		}, e -> advent.fail(e.getMessage()));
	}

	/** Posts one notification per openable door, keyed by year and day. */
	private void notifyAdvent(Models.Advent a) {
		Models.AdventDoor door = a.openable();
		if (door == null) return;
		String key = a.year() + "-" + door.day();
		if (key.equals(adventNotifiedFor)) return;
		adventNotifiedFor = key;
		String text = door.day() == 24
				? "The big door 24 is waiting for you under \"Advent\" in the menu!"
				: "Door " + door.day() + " is waiting for you under \"Advent\" in the menu";
		MelneTra.get().notifications().push("Advent calendar", text, NotificationType.INFO);
	}

	/** The day of the door being opened, 0 while idle. */
	public int openingDoor() {
		return openingDoor;
	}

	/**
	 * Opens a door, then reconciles calendar, balance and, for cosmetic rewards, the profile.
	 * 400 and 409 trigger a refresh of the calendar. Errors are returned human-readable.
	 */
	public void openAdventDoor(int day, Consumer<Models.AdventReward> onSuccess, Consumer<String> onError) {
		if (token == null) {
			onError.accept("Not logged in to MelneTra services");
			return;
		}
		// openingDoor doubles as the lock: 0 means idle, so a door opening already in flight makes
		// further clicks do nothing.
		if (openingDoor != 0) return;
		openingDoor = day;
		JsonObject body = new JsonObject();
		body.addProperty("day", day);
		call("POST", "/v1/me/advent/open", body, true, json -> {
			openingDoor = 0;
			JsonObject o = Json.obj(json);
			Models.Advent a = Models.Advent.of(Json.obj(o, "calendar"));
			advent.succeed(a);
			// Marks the opened door as already notified.
			adventNotifiedFor = a.year() + "-" + day;
			Models.AdventReward reward = Models.AdventReward.of(Json.obj(o, "reward"));
			applyCoins(Json.integer(o, "coins"), true);
			// Reloads the profile so cosmetic rewards show up in the inventory.
			if (reward.hasCosmetic()) loadProfile();
			onSuccess.accept(reward);
		}, e -> {
			openingDoor = 0;
			if (e.getStatus() == 409 || e.getStatus() == 400) refreshAdvent();
			String message;
			// A null code is mapped to "" because switching on a null String throws a
			// NullPointerException.
			switch (e.getCode() == null ? "" : e.getCode()) {
				case "door_locked" -> message = "This door opens on " + day + " December";
				case "door_missed" -> message = "This door can't be opened any more";
				case "already_opened" -> message = "You already opened this door";
				case "advent_closed" -> message = e.getMessage();
				default -> message = e.getStatus() == 0 ? "MelneTra services are not reachable" : e.getMessage();
			}
			onError.accept(message);
		});
	}

	public Remote<Models.Advent> advent() {
		return advent;
	}

	public Remote<List<Models.CoinTransaction>> transactions() {
		return transactions;
	}

	// --- Friends ---

	private void clearFriends() {
		friends.clear();
		knownIncoming = null;
		knownOutgoing = null;
		lastFriendRequestCount = -1;
		friendsReloadQueued = false;
	}

	/**
	 * Reloads all friends and requests. Safe to call repeatedly: requests arriving during a
	 * flight collapse into exactly one follow-up refresh.
	 */
	public void refreshFriends() {
		if (token == null) return;
		// A refresh requested during a request is queued instead of sent; all such requests result
		// in one follow-up refresh after the current one succeeds.
		if (friends.isLoading()) {
			friendsReloadQueued = true;
			return;
		}
		friends.begin();
		call("GET", "/v1/me/friends", null, true, json -> {
			Models.Friends f = Models.Friends.of(Json.obj(json));
			// The changes are computed before succeed() overwrites the list; knownIncoming and
			// knownOutgoing keep the previous snapshot for the comparison.
			notifyFriendChanges(f);
			friends.succeed(f);
			chat.friendsChanged(f);
			// Syncs the request count so later heartbeats only refresh on further changes.
			lastFriendRequestCount = f.incoming().size();
			if (friendsReloadQueued) {
				friendsReloadQueued = false;
				refreshFriends();
			}
		}, e -> {
			// On failure the queued refresh is dropped, so a failing backend is not retried in a
			// loop; the periodic refresh in tick() reconciles later.
			friendsReloadQueued = false;
			friends.fail(e.getMessage());
		});
	}

	/**
	 * Diffs the fresh request sets against the last known ones and notifies about new requests
	 * and accepted ones. The first snapshot posts one summary instead of a notification per
	 * open request.
	 */
	private void notifyFriendChanges(Models.Friends f) {
		Set<String> incoming = new java.util.HashSet<>();
		Set<String> outgoing = new java.util.HashSet<>();
		f.incoming().forEach(r -> incoming.add(r.uuid()));
		f.outgoing().forEach(r -> outgoing.add(r.uuid()));

		NotificationManager notifications = MelneTra.get().notifications();
		// A null knownIncoming means this is the first snapshot since a restart; one summary
		// replaces a notification for each request that was already pending.
		if (knownIncoming == null) {
			if (!f.incoming().isEmpty()) {
				int n = f.incoming().size();
				notifications.push("Friend requests", n == 1
						? f.incoming().get(0).username() + " wants to be your friend"
						: n + " open friend requests", NotificationType.INFO);
			}
		} else {
			for (Models.Friend r : f.incoming()) {
				if (!knownIncoming.contains(r.uuid())) {
					notifications.push("Friend request", r.username() + " wants to be your friend", NotificationType.INFO);
				}
			}
			// A friend who was an outgoing request has accepted it.
			for (Models.Friend accepted : f.friends()) {
				// knownOutgoing is never null here because it is always set together with
				// knownIncoming.
				if (knownOutgoing.contains(accepted.uuid())) {
					notifications.push("Friend added", accepted.username() + " accepted your friend request", NotificationType.SUCCESS);
				}
			}
		}
		knownIncoming = incoming;
		knownOutgoing = outgoing;
	}

	/** A friend action succeeded: refresh the lists and report back. */
	private void friendActionDone(Consumer<String> onSuccess, String message) {
		refreshFriends();
		onSuccess.accept(message);
	}

	/** Authenticated friend calls that fail with human-readable messages like the shop mutations. */
	private void friendCall(String method, String path, JsonElement body, Consumer<JsonElement> onSuccess, Consumer<String> onError) {
		if (token == null) {
			onError.accept("Not logged in to MelneTra services");
			return;
		}
		call(method, path, body, true, onSuccess, e -> onError.accept(e.getStatus() == 0 ? "MelneTra services are not reachable" : e.getMessage()));
	}

	public void sendFriendRequest(String username, Consumer<String> onSuccess, Consumer<String> onError) {
		JsonObject body = new JsonObject();
		body.addProperty("username", username.trim());
		friendCall("POST", "/v1/me/friends/requests", body, json -> {
			JsonObject o = Json.obj(json);
			String name = Json.str(Json.obj(o, "player"), "username", username);
			friendActionDone(onSuccess, "accepted".equals(Json.str(o, "status"))
					? "You are now friends with " + name
					: "Friend request sent to " + name);
		}, onError);
	}

	public void acceptFriendRequest(Models.Friend from, Consumer<String> onSuccess, Consumer<String> onError) {
		friendCall("POST", "/v1/me/friends/requests/" + from.uuid() + "/accept", null,
				json -> friendActionDone(onSuccess, "You are now friends with " + from.username()), onError);
	}

	public void declineFriendRequest(Models.Friend from, Consumer<String> onSuccess, Consumer<String> onError) {
		friendCall("POST", "/v1/me/friends/requests/" + from.uuid() + "/decline", null,
				json -> friendActionDone(onSuccess, "Request from " + from.username() + " declined"), onError);
	}

	public void cancelFriendRequest(Models.Friend to, Consumer<String> onSuccess, Consumer<String> onError) {
		friendCall("DELETE", "/v1/me/friends/requests/" + to.uuid(), null,
				json -> friendActionDone(onSuccess, "Request to " + to.username() + " withdrawn"), onError);
	}

	public void removeFriend(Models.Friend friend, Consumer<String> onSuccess, Consumer<String> onError) {
		friendCall("DELETE", "/v1/me/friends/" + friend.uuid(), null,
				json -> friendActionDone(onSuccess, friend.username() + " was removed from your friends"), onError);
	}

	// --- Chat ---

	public FriendChat chat() {
		return chat;
	}

	public Remote<Models.Friends> friends() {
		return friends;
	}

	private static long parseTime(String iso, long fallback) {
		try {
			return iso == null ? fallback : Instant.parse(iso).toEpochMilli();
		} catch (Exception e) {
			return fallback;
		}
	}

	public Backend.State getState() {
		return state;
	}

	public String getLastError() {
		return lastError;
	}

	public boolean isLoggedIn() {
		return token != null;
	}

	public Remote<Models.Status> status() {
		return status;
	}

	public Remote<List<Models.NewsItem>> news() {
		return news;
	}

	public Remote<List<Models.Changelog>> changelogs() {
		return changelogs;
	}

	public Remote<List<Models.Partner>> partners() {
		return partners;
	}

	public Remote<List<Models.Cosmetic>> catalog() {
		return catalog;
	}

	public Remote<Models.Profile> profile() {
		return profile;
	}

	public CosmeticManager cosmetics() {
		return cosmetics;
	}

	public SpotifyStatus spotify() {
		return spotify;
	}

	int generation() {
		return generation;
	}
}
