package de.melnetra.settings;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * A named, persisted value of a module, HUD element or the client. Listeners and the global
 * change hook only run when the value really changes; after a profile load, listeners see each
 * value that differs from the one they last saw.
 */
public abstract class Setting<T> {

    /**
     * Installed once the profiles are loaded; volatile because changes may come from any thread.
     */
    private static volatile Runnable globalChangeHook;

    /** Reset silently since the last {@link #announceSilentResets}; loads run on the client thread. */
    private static final Set<Setting<?>> silentlyReset = new LinkedHashSet<>();

    private final String name;
    private final String description;
    private final T defaultValue;
    private final List<Consumer<T>> listeners = new ArrayList<>();
    /**
     * Visible unless visibleWhen sets a predicate.
     */
    private BooleanSupplier visibility = () -> true;
    private T value;
    /** The value the listeners last saw. */
    private T announced;

    protected Setting(String name, String description, T defaultValue) {
        this.name = name;
        this.description = description;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
        // Listeners are not called for the default at construction; announced starts equal to it,
        // so only later differences reach them.
        this.announced = defaultValue;
    }

    /** Runs after every real change of any setting, e.g. to mark the config dirty. */
    public static void setGlobalChangeHook(Runnable hook) {
        globalChangeHook = hook;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** ID derived from the name the same way as Module.getId: "Update Rate" gives "update_rate". */
    public String getId() {
        return name.toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    public T get() {
        return value;
    }

    public T getDefault() {
        return defaultValue;
    }

    /**
     * Stores the value after {@link #normalize} and notifies listeners and the global hook; a
     * value equal to the current one changes nothing.
     */
    public void set(T newValue) {
        T normalized = normalize(newValue);
        // Compared after normalize, so a request that normalizes to the current value, such as a
        // rejected mode or a value clamped to it, also runs nothing.
        if (Objects.equals(normalized, value)) return;
        value = normalized;
        announce();
        // Read into a local once, since the volatile field may be replaced between the null check
        // and the run.
        Runnable hook = globalChangeHook;
        if (hook != null) hook.run();
    }

    /** Back to the default with the usual notifications, so a reset from the GUI is saved. */
    public void reset() {
        set(defaultValue);
    }

    /**
     * Back to the default without listeners or the global hook, used before loading a profile;
     * {@link #announceSilentResets} tells the listeners once the load is done.
     */
    public void resetSilently() {
        // Skips normalize and announce; announced keeps the old value so announceSilentResets can
        // compare against it.
        value = defaultValue;
        // A LinkedHashSet keeps reset order and holds a setting reset twice only once.
        silentlyReset.add(this);
    }

    /**
     * Ends a load that began with silent resets: each of those settings whose value now differs
     * from the one its listeners last saw, also one the load left at or brought back to its
     * default, runs its listeners. The global hook does not run.
     */
    public static void announceSilentResets() {
        // Copied and cleared before any listener runs, so a listener that resets silently again
        // adds to a fresh set, not the one being iterated.
        List<Setting<?>> reset = List.copyOf(silentlyReset);
        silentlyReset.clear();
        for (Setting<?> setting : reset) {
            // A setting loaded back to the value its listeners last saw stays quiet: announced 3,
            // reset to default 1, loaded 3 gives no call.
            if (!Objects.equals(setting.value, setting.announced)) setting.announce();
        }
    }

    private void announce() {
        // Captured once, so every listener in this pass gets the same value.
        T seen = value;
        announced = seen;
        for (Consumer<T> listener : listeners) {
            listener.accept(seen);
        }
    }

    public abstract JsonElement toJson();

    /**
     * Loads a stored value through {@link #set}; input of the wrong type never throws and keeps
     * the current value. After a silent reset, a value equal to the default is left to
     * {@link #announceSilentResets}.
     */
    public void fromJson(JsonElement json) {
        // parse returns null for the wrong type, and for JSON null in every subclass here, so null
        // means nothing to load.
        T parsed = parse(json);
        if (parsed != null) set(parsed);
    }

    /** The value stored in the json, or null if it does not hold one of this setting's type. */
    protected abstract T parse(JsonElement json);

    /**
     * Maps a requested value to the one stored, e.g. clamped; returning the current value rejects
     * the request.
     */
    protected T normalize(T requested) {
        return requested;
    }

    public void onChange(Consumer<T> listener) {
        // Listeners run in the order they were added.
        listeners.add(listener);
    }

    /** The setting is only shown in menus while the predicate holds. */
    public void visibleWhen(BooleanSupplier predicate) {
        // Replaces any earlier predicate; only the last one counts.
        visibility = predicate;
    }

    public boolean isVisible() {
        return visibility.getAsBoolean();
    }
}
