/*
 * Stores two ints under two keys in a map; equal keys keep the second.
 */
package app.p2p;

import java.util.HashMap;

public abstract class MapUtils {

    public static void putPair(int first, HashMap map, String firstKey, int second, String secondKey) {
        map.put(firstKey, first);
        map.put(secondKey, second);
    }
}
