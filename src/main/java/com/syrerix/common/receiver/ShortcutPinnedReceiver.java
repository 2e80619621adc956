/*
 * Shows a short toast for the pinned-shortcut broadcast; the public constants let senders build
 * the matching intent.
 */
package com.syrerix.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.syrerix.v720.R;

public class ShortcutPinnedReceiver extends BroadcastReceiver {

    public static final String ACTION_SHORTCUT_PINNED = "com.syrerix.v720.action.SHORTCUT_PINNED";
    public static final String EXTRA_SHORTCUT_ID = "shortcut_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // A null intent or any other action returns with no toast shown.
        if (!ACTION_SHORTCUT_PINNED.equals(intent.getAction())) {
            return;
        }
        Toast.makeText(context, R.string.NAX_text_475, Toast.LENGTH_SHORT).show();
    }
}
