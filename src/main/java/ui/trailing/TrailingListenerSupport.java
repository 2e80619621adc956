/*
 * Reports whether a trailing load-state listener is supported, answering true for every argument,
 * null included.
 */
package ui.trailing;

import com.chad.library.adapter4.loadState.trailing.TrailingLoadStateAdapter;

public final class TrailingListenerSupport {

    public static boolean supportsListener(TrailingLoadStateAdapter.OnTrailingListener listener) {
        return true;
    }
}
