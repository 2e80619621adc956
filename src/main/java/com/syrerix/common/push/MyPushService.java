/*
 * Subclasses the igexin SDK PushService without adding or overriding any behaviour.
 */
package com.syrerix.common.push;

import com.igexin.sdk.PushService;

public class MyPushService extends PushService {


}
