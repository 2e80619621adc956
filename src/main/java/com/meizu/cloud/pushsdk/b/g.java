/*
 * Supplies the unregister step for its base class: a status key, a check that both inherited
 * fields a and b are non-empty, an error status built when that check fails, and the single intent
 * that carries the request.
 */
package com.meizu.cloud.pushsdk.b;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.meizu.cloud.pushsdk.platform.message.BasicStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public class g extends a_2 {
    @Override
    protected String b() {
        return "un_register_status";
    }

    @Override
    protected boolean c() {
        // True only when both a and b are non-empty.
        return !(TextUtils.isEmpty(a) || TextUtils.isEmpty(b));
    }

    @Override
    protected UnRegisterStatus a() {
        UnRegisterStatus unRegisterStatus = new UnRegisterStatus();
        unRegisterStatus.setAppId(a);
        unRegisterStatus.setCode("20001");
        if (TextUtils.isEmpty(a)) {
            unRegisterStatus.setMessage("appId is empty");
            return unRegisterStatus;
        }
        if (TextUtils.isEmpty(b)) {
            unRegisterStatus.setMessage("appKey is empty");
            return unRegisterStatus;
        }
        return unRegisterStatus;
    }

    @Override
    protected String a(BasicStatus status) {
        // Passing any BasicStatus that is not an UnRegisterStatus throws ClassCastException.
        return a((UnRegisterStatus) status);
    }

    @Override
    public Intent[] b(Context context) {
        Intent intent = new Intent();
        intent.putExtra("app_id", a);
        intent.putExtra("app_key", b);
        // Uses the caller's own package name rather than any stored value; the type is fixed at
        // 32.
        intent.putExtra("strategy_package_name", context.getPackageName());
        intent.putExtra("strategy_type", 32);
        return new Intent[]{intent};
    }

    protected String a(UnRegisterStatus unRegisterStatus) {
        return UnRegisterStatus.unregisterStatusToString(unRegisterStatus);
    }
}
