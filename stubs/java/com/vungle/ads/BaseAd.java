// Stand-in for the Liftoff (Vungle) ads SDK (not served). No ad network here: initialising works and
// every load answers "no fill" through the listener the caller gives.
package com.vungle.ads;

public interface BaseAd {
}
