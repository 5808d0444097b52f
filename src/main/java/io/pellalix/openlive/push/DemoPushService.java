/*
 * Subclasses the SDK's PushService without adding members, so all of its behaviour comes from the
 * base class.
 */
package io.pellalix.openlive.push;

import com.igexin.sdk.PushService;

public class DemoPushService extends PushService {
}
