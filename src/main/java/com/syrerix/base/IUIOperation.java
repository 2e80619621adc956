/*
 * Screen setup contract: layout resource, view, data and listener initialization, and clicks.
 */
package com.syrerix.base;

import android.view.View;

public interface IUIOperation extends View.OnClickListener {
    public int getLayoutRes();

    public void initView();

    public void initData();

    public void initListener();

    public void onClick(View view, int position);
}
