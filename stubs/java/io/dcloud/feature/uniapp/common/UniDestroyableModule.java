/* Stand-in for the uni-app runtime (DCloud), which no registry serves: only the members the plug-in uses. */
package io.dcloud.feature.uniapp.common;

/** A module that the host destroys with its page. */
public abstract class UniDestroyableModule extends UniModule {
    public abstract void destroy();
}
