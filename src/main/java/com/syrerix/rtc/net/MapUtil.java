package com.syrerix.rtc.net;

import java.util.HashMap;

/** Util class get a Map with only one entry. */
public abstract class MapUtil {
    /**
     * Returns a fresh mutable HashMap, so callers may add more entries.
     */
    public static HashMap singletonMap(String key, String value) {
        HashMap map = new HashMap();
        map.put(key, value);
        return map;
    }
}
