/*
 * Wraps an enum-keyed map of string values and parses a value on request into Boolean, Double,
 * Integer or String. Each getter returns null when the key is absent.
 */
package org.draberen.common;

import java.util.Map;

/**
 * プロパティマップです。getのラップクラスです。
 */
public class PropertyMap<N extends Enum<?>> {

    private final Map<N, String> map;

    public PropertyMap(final Map<N, String> map) {
        this.map = map;
    }

    /**
     * Boolean.parseBoolean returns false for any text other than "true" in any case, including a
     * null value stored under the key.
     */
    public Boolean getBoolean(final N token) {
        if (map.containsKey(token)) {
            return Boolean.parseBoolean(map.get(token));
        } else {
            return null;
        }
    }

    public Double getDouble(final N token) {
        if (map.containsKey(token)) {
            return Double.parseDouble(map.get(token));
        } else {
            return null;
        }
    }

    /**
     * Text that is not a valid integer throws NumberFormatException to the caller instead of
     * returning null.
     */
    public Integer getInteger(final N token) {
        if (map.containsKey(token)) {
            return Integer.parseInt(map.get(token));
        } else {
            return null;
        }
    }

    public String getString(final N token) {
        return map.containsKey(token) ? map.get(token) : null;
    }

}
