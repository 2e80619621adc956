// Stand-in for the Honor push SDK (not served): one data message.
package com.hihonor.push.sdk;

public class HonorPushDataMsg {
}
