/*
 * Holds one shared instance that turns the calls below into push-SDK requests. Each public method
 * loads its arguments into one of six long-lived collaborator objects through setters and then
 * returns the boolean result of that collaborator's a(context). Because the collaborators are
 * fields reused on every call, a call's setters must all run before its a(context). Methods that
 * share a collaborator differ only in the integer code they set and in which optional value they
 * fill.
 */
package com.meizu.cloud.pushsdk.a;

import android.content.Context;

import com.meizu.cloud.pushsdk.request.c;
import com.meizu.cloud.pushsdk.request.d_2;
import com.meizu.cloud.pushsdk.request.e;
import com.meizu.cloud.pushsdk.request.f_2;
import com.meizu.cloud.pushsdk.request.g;

public class a_2 {


    /**
     * Used by the three overloads that set a package name, plus the two-argument-key overload at
     * 120, each finishing with a(context).
     */
    private final c a = new c();
    private final g b = new g();
    private final f_2 c = new f_2();
    private final e d = new e();
    /**
     * Declared but not referenced by any method below.
     */
    private final d_2 e = new d_2();
    /**
     * Shared by the three overloads whose integer code is 0, 1 or 2; each one also sets both
     * optional inputs, so nothing from an earlier call is left in place.
     */
    private final com.meizu.cloud.pushsdk.b.b_2 f = new com.meizu.cloud.pushsdk.b.b_2();

    /**
     * Private, so the only instance is the one created in the nested holder.
     */
    private a_2() {}

    public boolean a(Context context, String appId, String appKey, String packageName) {
        c.a(appId);
        c.b(appKey);
        c.c(packageName);
        c.a(2);
        return c.a(context);
    }

    public boolean b(
            Context context, String appId, String appKey, String packageName) {
        e.a(appId);
        e.b(appKey);
        e.d(packageName);
        e.a(2);
        return e.a(context);
    }

    public boolean c(
            Context context, String appId, String appKey, String packageName) {
        d.a(appId);
        d.b(appKey);
        d.c(packageName);
        d.a(3);
        return d.a(context);
    }

    public boolean d(
            Context context, String appId, String appKey, String packageName) {
        d.a(appId);
        d.b(appKey);
        d.c(packageName);
        d.a(2);
        return d.a(context);
    }

    public boolean a(Context context) {
        f.a(0);
        // Ids and name are cleared explicitly, so values from an earlier tag call on the same
        // shared object are not reused.
        f.a((int[])null);
        f.c(null);
        return f.a(context);
    }

    public boolean b(
            Context context, String appId, String appKey, String packageName, String virtualIMeiId) {
        d.a(appId);
        d.b(appKey);
        d.c(packageName);
        // This overload and d(..., account) differ only in code 0 versus 1; both pass their fifth
        // argument to d.d.
        d.a(0);
        d.d(virtualIMeiId);
        return d.a(context);
    }

    public boolean c(
            Context context, String appId, String appKey, String packageName, String virtualIMeiId) {
        e.a(appId);
        e.b(appKey);
        e.d(packageName);
        e.a(1);
        e.c(virtualIMeiId);
        return e.a(context);
    }

    public boolean d(
            Context context, String appId, String appKey, String packageName, String account) {
        d.a(appId);
        d.b(appKey);
        d.c(packageName);
        d.a(1);
        d.d(account);
        return d.a(context);
    }

    public boolean a(Context context, int... tagIds) {
        f.a(1);
        f.a(tagIds);
        f.c(null);
        return f.a(context);
    }

    public boolean b(Context context, String appId, String appKey) {
        b.a(appId);
        b.b(appKey);
        return b.a(context);
    }

    public boolean a(Context context, String tagName) {
        f.a(2);
        // Code 2 pairs with a name and no ids; code 1 at 97 pairs with ids and no name.
        f.a((int[])null);
        f.c(tagName);
        return f.a(context);
    }

    /**
     * The holder class is initialised on first use, so the instance is built lazily when this is
     * first called, and the JVM's class initialisation keeps it to one instance.
     */
    public static a_2 a() {
        return b_2.a;
    }

    public boolean a(Context context, String appId, String appKey) {
        a.a(appId);
        a.b(appKey);
        return a.a(context);
    }

    public boolean a(
            Context context, String appId, String appKey, String packageName, String virtualImeiId) {
        e.a(appId);
        e.b(appKey);
        e.d(packageName);
        e.a(0);
        e.c(virtualImeiId);
        return e.a(context);
    }

    public boolean a(
            Context context,
            String appId,
            String appKey,
            String packageName,
            int tagCode,
            boolean isPush) {
        c.a(appId);
        c.b(appKey);
        c.c(packageName);
        c.a(tagCode);
        c.a(isPush);
        return c.a(context);
    }

    public boolean a(Context context, String appId, String appKey, String packageName, boolean isPush) {
        c.a(appId);
        c.b(appKey);
        c.c(packageName);
        c.a(3);
        c.a(isPush);
        return c.a(context);
    }

    private abstract static class b_2 {

        private static a_2 a = new a_2();
    }
}
