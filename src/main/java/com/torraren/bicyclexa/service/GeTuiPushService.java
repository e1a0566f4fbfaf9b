/*
 * An empty subclass of the push SDK's PushService that adds no behaviour of its own.
 */
package com.torraren.bicyclexa.service;

import com.igexin.sdk.PushService;

public class GeTuiPushService extends PushService {
}
