/* Stand-in for Google Tag Manager's Container: its values, 0 for a key it lacks. */
package com.google.android.gms.tagmanager;

import org.json.JSONObject;

public class Container {

    private final JSONObject values;

    Container(JSONObject values) {
        this.values = values;
    }

    public long getLong(String key) {
        return values.optLong(key);
    }
}
