/* Stand-in for the Android_CN_OAID library, which no registry here serves: only the members the plug-in uses. This phone has no vendor OAID service, so OAID reads fail as they do on such phones. */
package com.github.gzuliyujiang.oaid;

/** Answer of an OAID read. */
public interface IGetter {
    void onOAIDGetComplete(String result);

    void onOAIDGetError(Exception error);
}
