package com.syrerix.common.listener;

import android.view.View;

/**
 * A click on a view, with the value of the item it belongs to.
 */
public interface NaxViewClickListener {
    void onClick(View view, Object value);
}
