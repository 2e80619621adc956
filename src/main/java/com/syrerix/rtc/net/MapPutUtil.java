package com.syrerix.rtc.net;

import java.util.HashMap;

/** Util to put two int values into a HashMap. */
public abstract class MapPutUtil {
    /**
     * key1 is set before key2, so an equal key keeps value2.
     */
    public static void putIntPair(int value1, HashMap map, String key1, int value2, String key2) {
        map.put(key1, value1);
        map.put(key2, value2);
    }
}
