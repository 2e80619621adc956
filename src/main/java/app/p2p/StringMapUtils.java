package app.p2p;

import java.util.HashMap;

public abstract class StringMapUtils {

    /**
     * Puts an int and a string; if key equals first_key, the string wins.
     */
    public static void putStringPair(int value, HashMap array, String key, String first_key, String first_value) {
        array.put(key, value);
        array.put(first_key, first_value);
    }
}
