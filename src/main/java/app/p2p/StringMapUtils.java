package app.p2p;

import java.util.HashMap;

public abstract class StringMapUtils {

    /**
     * Puts an int and a string; if key equals secondKey, the string wins.
     */
    public static void putStringPair(int value, HashMap map, String key, String secondKey, String secondValue) {
        map.put(key, value);
        map.put(secondKey, secondValue);
    }
}
