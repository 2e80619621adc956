package app.p2p;

import java.util.HashMap;

public abstract class MapUtils {

    /**
     * Stores both ints under their keys; if the two keys are equal, the second value wins.
     */
    public static void putPair(int first, HashMap array, String first_key, int second, String second_key) {
        array.put(first_key, first);
        array.put(second_key, second);
    }
}
