/*
 * Handles callbacks from the push SDK's intent service, and only the client id and pass-through
 * message callbacks do any work. The client id is logged. A message payload is decoded to text,
 * logged along with the client id, and handed to the application object's sendToastMessage. The
 * pid, online-state and command-result callbacks are left empty.
 */
package com.torraren.bicyclexa.service;

import android.content.Context;
import android.util.Log;

import com.torraren.bicyclexa.UmApplication;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public class UmIntentService extends GTIntentService {

    @Override
    public void onReceiveServicePid(Context context, int pid) {
    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        Log.e("bike11", "onReceiveClientId -> clientid = " + clientid);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        byte[] payload = msg.getPayload();
        // A message without a payload is dropped before any field is read or shown.
        if (payload == null) {
            return;
        }
        String appid = msg.getAppid();
        String taskId = msg.getTaskId();
        String messageId = msg.getMessageId();
        String pkg = msg.getPkgName();
        String cid = msg.getClientId();

        // Decoded with the platform default charset, since no charset is given.
        String data = new String(payload);

        Log.e("bike11", "UmIntentService -> onReceiveMessageData = " + data);
        Log.e("bike11", "UmIntentService -> onReceiveMessageData = cid" + cid);
        // The cast requires the running application class to be UmApplication; any other class
        // throws ClassCastException here.
        UmApplication application = (UmApplication) getApplication();
        application.sendToastMessage(data);
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {

    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {

    }
}
