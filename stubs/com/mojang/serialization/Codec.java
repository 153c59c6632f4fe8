// Stand-in for DataFixerUpper's Codec (stubs/): only what MelneTra and the stand-in options use.
package com.mojang.serialization;

/** Converts a T to and from a serialized format given by DynamicOps. */
public interface Codec<T> {
    <R> DataResult<R> encodeStart(DynamicOps<R> ops, T input);

    <R> DataResult<T> parse(DynamicOps<R> ops, R input);

    Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public <R> DataResult<R> encodeStart(DynamicOps<R> ops, Boolean input) {
            return DataResult.success(ops.createBoolean(input));
        }

        @Override
        public <R> DataResult<Boolean> parse(DynamicOps<R> ops, R input) {
            return ops.getBooleanValue(input);
        }
    };

    Codec<Integer> INT = new Codec<>() {
        @Override
        public <R> DataResult<R> encodeStart(DynamicOps<R> ops, Integer input) {
            return DataResult.success(ops.createNumeric(input));
        }

        @Override
        public <R> DataResult<Integer> parse(DynamicOps<R> ops, R input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }
    };

    Codec<Double> DOUBLE = new Codec<>() {
        @Override
        public <R> DataResult<R> encodeStart(DynamicOps<R> ops, Double input) {
            return DataResult.success(ops.createNumeric(input));
        }

        @Override
        public <R> DataResult<Double> parse(DynamicOps<R> ops, R input) {
            return ops.getNumberValue(input).map(Number::doubleValue);
        }
    };

    /** An enum by its constant name; names that are not constants of the enum fail to parse. */
    static <E extends Enum<E>> Codec<E> ofEnum(Class<E> type) {
        return new Codec<>() {
            @Override
            public <R> DataResult<R> encodeStart(DynamicOps<R> ops, E input) {
                return DataResult.success(ops.createString(input.name()));
            }

            @Override
            public <R> DataResult<E> parse(DynamicOps<R> ops, R input) {
                String name = ops.getStringValue(input).result().orElse(null);
                for (E constant : type.getEnumConstants()) {
                    if (constant.name().equals(name)) {
                        return DataResult.success(constant);
                    }
                }
                return DataResult.error(() -> "Not a " + type.getSimpleName() + ": " + input);
            }
        };
    }
}
