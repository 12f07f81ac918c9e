package com.pelsavio.tmmssuite.service;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelsavio.fcm.PushIntents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util2.LogTag;

public class TmmsPushMsgService extends FirebaseMessagingService {

    private static final String LOG_TAG = LogTag.buildTag(TmmsPushMsgService.class);

    /**
     * BUTTON_CUSTOMOKCANCEL is in both lists, so it counts as a custom OK button and as an
     * OK/cancel pair.
     */
    static final public List<String> customOkButtons = new ArrayList<>(Arrays.asList(
            "BUTTON_CUSTOMOK", "BUTTON_CUSTOMOKCANCEL"));
    static final public List<String> okCancelButtons = new ArrayList<>(Arrays.asList(
            "BUTTON_CUSTOMOKCANCEL", "BUTTON_OKCANCEL"));

    /**
     * Called when the FCM registration token is updated.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(LOG_TAG, "Refreshed token: " + token);

        sendTokenToServer(token);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(LOG_TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(LOG_TAG, "Message Notification Title: " + remoteMessage.getNotification().getTitle());
            Log.d(LOG_TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Copied into a HashMap before the lookups below.
            Map<String, String> data = new HashMap(remoteMessage.getData());

            Log.d(LOG_TAG, "Message data payload: " + data);

            // Hand the dialog over only if title and text are present
            if (data.containsKey("DIALOG_TITLE") && data.containsKey("DIALOG_TEXT")) {
                Intent intent = new Intent();
                intent.putExtra("DIALOG_TITLE", data.get("DIALOG_TITLE"));
                intent.putExtra("DIALOG_TEXT", data.get("DIALOG_TEXT"));
                intent.putExtra("DIALOG_BUTTON", data.get("DIALOG_BUTTON"));
                intent.putExtra("DIALOG_BUTTON_CAPTION", data.get("DIALOG_BUTTON_CAPTION"));
                intent.putExtra("DIALOG_BUTTON_URL", data.get("DIALOG_BUTTON_URL"));
                intent.putExtra("LINK_CAPTION", data.get("LINK_CAPTION"));
                intent.putExtra("LINK_URL", data.get("LINK_URL"));
                intent.putExtra("DIALOG_ACTION", data.get("DIALOG_ACTION"));

                // The intent has no action or component and is only handed to PushIntents.
                PushIntents.setPendingIntent(intent);
            } else {
                Log.w(LOG_TAG, "Illegal FCM message: title or text missing");
            }
        }
    }

    /**
     * Hook for the new token; currently does nothing.
     *
     * @param token The new token.
     */
    private void sendTokenToServer(String token) {
    }
}
