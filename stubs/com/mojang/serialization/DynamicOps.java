// Stand-in for DataFixerUpper's DynamicOps (stubs/): only what the stand-in codecs use.
package com.mojang.serialization;

/** Reads and writes primitive values of a serialized format T. */
public interface DynamicOps<T> {
    T createBoolean(boolean value);

    T createNumeric(Number value);

    T createString(String value);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);
}
