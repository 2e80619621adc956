package com.syrerix.rtc.net;

import java.util.HashMap;

/** Util to put an int value and a String into a HashMap. */
public abstract class MapPutMixedUtil {
    /**
     * key1 is set before key2, so an equal key keeps value2.
     */
    public static void putIntAndString(int value1, HashMap map, String key1, String key2, String value2) {
        map.put(key1, value1);
        map.put(key2, value2);
    }
}
