// Stand-in for Amazon Publisher Services (not served). No bidding service here: every ad request
// answers "no fill" through the callback the caller gives.
package com.amazon.device.ads;

public class DTBAdNetworkInfo {
    public DTBAdNetworkInfo(DTBAdNetwork network) {
    }
}
