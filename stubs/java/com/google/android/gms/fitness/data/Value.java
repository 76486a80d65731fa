/* Stand-in for Google Fit's Value: one field's value in the field's format. */
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;

public final class Value {

    private final int format;
    private double number;
    private String string;
    private final Map<String, Float> map = new HashMap<>();

    Value(int format) {
        this.format = format;
    }

    public int asInt() {
        check(Field.FORMAT_INT32);
        return (int) number;
    }

    public float asFloat() {
        check(Field.FORMAT_FLOAT);
        return (float) number;
    }

    public String asString() {
        check(Field.FORMAT_STRING);
        return string;
    }

    public Float getKeyValue(String key) {
        check(Field.FORMAT_MAP);
        return map.get(key);
    }

    public void setInt(int value) {
        check(Field.FORMAT_INT32);
        number = value;
    }

    public void setFloat(float value) {
        check(Field.FORMAT_FLOAT);
        number = value;
    }

    public void setString(String value) {
        check(Field.FORMAT_STRING);
        string = value;
    }

    public void setKeyValue(String key, float value) {
        check(Field.FORMAT_MAP);
        map.put(key, value);
    }

    private void check(int expected) {
        if (format != expected) {
            throw new IllegalStateException("Value has format " + format + ", not " + expected);
        }
    }
}
