// Part of the ad network stand-ins (ad networks are services not rebuilt here): which network fills a
// rewarded ad, and the plain placeholder that a shown ad puts on the screen.
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public final class PlaceholderAd {
    private static String firstAsked;

    private PlaceholderAd() {
    }

    /** The first network that the app asks for a rewarded ad fills it, then and later; the others have none. */
    public static synchronized boolean fills(String network) {
        if (firstAsked == null) {
            firstAsked = network;
        }
        return firstAsked.equals(network);
    }

    /**
     * Shows the ad over the activity: a plain full-screen placeholder, which the user closes with back;
     * closed runs then. Without an activity to show over, the ad closes at once.
     */
    public static void show(Context context, Runnable closed) {
        if (!(context instanceof Activity)) {
            closed.run();
            return;
        }
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView ad = new TextView(context);
        ad.setText("Ad");
        ad.setTextSize(40);
        ad.setTextColor(Color.WHITE);
        ad.setGravity(Gravity.CENTER);
        ad.setBackgroundColor(0xff3949ab);
        dialog.setContentView(ad);
        dialog.setOnDismissListener(d -> closed.run());
        dialog.show();
    }
}
