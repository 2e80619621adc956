/*
 * Forwards an error report and its tag to its own CommonProtocol, passing null as the callback.
 */
package com.syrerix.presenter;

import com.syrerix.base.CommonProtocol;
import com.syrerix.bean.ErrorBean;

public class ErrorPresenter {
    public CommonProtocol mProtocol = new CommonProtocol();
    public void setError(String tag, ErrorBean errorBean) {
        mProtocol.setError(null, tag, errorBean);
    }
}
