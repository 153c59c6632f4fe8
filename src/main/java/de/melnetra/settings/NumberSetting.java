package de.melnetra.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** A number within [min, max] that moves in steps of {@code step} from min. */
public class NumberSetting extends Setting<Double> {

    private final double min;
    private final double max;
    private final double step;
    private String suffix = "";

    public NumberSetting(String name, String description, double defaultValue, double min, double max, double step) {
        super(name, description, defaultValue);
        this.min = min;
        this.max = max;
        this.step = step;
    }

    /** Unit shown after the value, e.g. "x" or "%". */
    public NumberSetting suffix(String suffix) {
        this.suffix = suffix;
        return this;
    }

    public double getDouble() {
        return get();
    }

    public float getFloat() {
        return get().floatValue();
    }

    public int getInt() {
        return (int) Math.round(get());
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double getStep() {
        return step;
    }

    /** Position of the value within the range, 0 at min and 1 at max. */
    public double getPercent() {
        // When max is not above min, 0 is returned rather than dividing by zero or by a negative
        // span.
        return max > min ? (get() - min) / (max - min) : 0;
    }

    /** Sets the value from a slider position; positions outside 0..1 end at min or max. */
    public void setPercent(double percent) {
        set(min + Math.max(0, Math.min(1, percent)) * (max - min));
    }

    /**
     * The value plus the suffix, with at most as many decimals as the step and at least one for a
     * fractional step: "1.0x", "1.05x", "85%".
     */
    public String format() {
        int decimals = decimals();
        // With step 0.05, 1.0 becomes 1.00 and strips to 1 (scale 0); 100 strips to 1E+2 (scale
        // -2).
        BigDecimal value = BigDecimal.valueOf(get()).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros();
        // Raises the scale back to at least min(1, decimals): 1 becomes "1.0" for a fractional
        // step, and 1E+2 becomes 100 for a whole step.
        if (value.scale() < Math.min(1, decimals)) value = value.setScale(Math.min(1, decimals));
        return value.toPlainString() + suffix;
    }

    private int decimals() {
        // 0.05 gives 2, 0.5 gives 1, 5 gives 0; 10 strips to scale -1, hence the max with 0.
        // Without a step, 2 decimals.
        return step > 0 ? Math.max(0, BigDecimal.valueOf(step).stripTrailingZeros().scale()) : 2;
    }

    /**
     * Clamped to the range and snapped to the nearest step from min; rounding to 9 decimals drops
     * the float noise, so 0.6 + 8 * 0.05 is stored as 1.0. NaN keeps the current value.
     */
    @Override
    protected Double normalize(Double requested) {
        // Checked first because Math.max and Math.min pass NaN through, so it would be stored.
        // Infinities clamp to min or max.
        if (requested.isNaN()) return get();
        double v = Math.max(min, Math.min(max, requested));
        if (step > 0) {
            // Math.min again because rounding can pass max: min 0, max 1, step 0.4 rounds 1.0 to
            // step 3, which is 1.2, and is kept at 1.0. Max itself is kept even when it lies off
            // the step grid.
            v = Math.min(max, min + Math.round((v - min) / step) * step);
        }
        return BigDecimal.valueOf(v).setScale(9, RoundingMode.HALF_UP).doubleValue();
    }

    @Override
    public JsonElement toJson() {
        return new JsonPrimitive(get());
    }

    @Override
    protected Double parse(JsonElement json) {
        return json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber() ? json.getAsDouble() : null;
    }
}
