/*
 * Formats a date with one of four patterns picked by number, using the default locale and a new
 * formatter on each call.
 */
package com.syrerix.widget.aviplayer.tool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyTimeTool {
    public static String getCurrentDataStr(int stytleInt_, Date date) {
        SimpleDateFormat sdf;
        // 1 gives minutes, 2 the date only, and 3 seconds with dashes and colons. 4 uses
        // underscores throughout, as in file names. Any other value falls back to pattern 3.
        switch (stytleInt_) {
            case 1:
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                break;
            case 2:
                sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                break;
            case 3:
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                break;
            case 4:
                sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
                break;
            default:
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                break;
        }
        return sdf.format(date);
    }
}
