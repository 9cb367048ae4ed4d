/*
 * Turns each incoming FCM message into a system notification, an in-app message display or a
 * broadcast to an open chat screen, depending on app state. onMessageReceived takes the
 * notification body when it is non-empty, otherwise the data payload via handleDataMessage, and
 * both paths end in handleNotification. That method reads static app state
 * (MyApplication.isAppRunnning, MyLifecycleHandler visibility, commonActivity.activity) and sets
 * commonActivity.isformbackground before acting. The prefs field must be assigned in
 * onMessageReceived before generateNotification runs, since that method reads it. onNewToken
 * stores a new token in the same "restapp" preferences.
 */
package com.talrera.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.talrera.ChatActivity;
import com.talrera.ChatUserList;
import com.talrera.MainActivity;
import com.talrera.MyApplication;
import com.talrera.MyLifecycleHandler;
import com.talrera.R;
import com.talrera.commonActivity;
import com.talrera.utils.PrefUtils;
import com.talrera.utils.constants;
import com.talrera.utils.globalfunction;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Shared "restapp" preferences, assigned by onNewToken and onMessageReceived;
     * generateNotification reads it without assigning it, so it depends on one of those running
     * first.
     */
    SharedPreferences prefs;

    /**
     * Same rule as the token refresh service: the new token replaces the stored registration id.
     */
    @Override
    public void onNewToken(String token) {
        try {
            prefs = getSharedPreferences("restapp", MODE_PRIVATE);
            // Saving reg id to shared preferences
            PrefUtils.SaveGCMRegisterId(prefs, token);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Assigned before any dispatch because generateNotification reads this field for the
        // logged-in check.
        prefs = getSharedPreferences("restapp", MODE_PRIVATE);

        if (remoteMessage.getNotification() != null) {
            // A notification with an empty body falls back to the data payload, so a message with
            // an empty body and no MESSAGE key produces nothing.
            if (!TextUtils.isEmpty(remoteMessage.getNotification().getBody())) {
                handleNotification(remoteMessage.getNotification().getBody(), 0, remoteMessage.getData());
            } else {
                handleDataMessage(remoteMessage);
            }
        } else {
            handleDataMessage(remoteMessage);
        }
    }

    /**
     * Acts only when the data map has the MESSAGE key; otherwise the message is dropped silently.
     */
    private void handleDataMessage(RemoteMessage remoteMessage) {
        if (remoteMessage.getData() != null) {
            Map<String, String> data = remoteMessage.getData();

            if (data.containsKey(constants.MESSAGE)) {

                String message = data.get(constants.MESSAGE);

                int notification_type = 0;
                // The type defaults to 0 when absent; a non-numeric value throws
                // NumberFormatException, which nothing in this class catches on this path.
                if (data.containsKey(constants.NOTIFICATION_TYPE))
                    notification_type = Integer.parseInt(data.get(constants.NOTIFICATION_TYPE));

                handleNotification(message, notification_type, remoteMessage.getData());
            }
        }
    }

    /**
     * Three app states are handled: visible in the foreground, running in the background, and not
     * running. Only the background and not-running branches always post a system notification.
     */
    private void handleNotification(String message, int notification_type, Map<String, String> data) {
        SharedPreferences pref = this.getSharedPreferences("restapp", MODE_PRIVATE);
        try {

            if (MyApplication.isAppRunnning) {
                if (MyLifecycleHandler.isApplicationVisible()) {
                    commonActivity.isformbackground = false;
                    // Type 7 is handled as a chat message. With no logged-in user (getUser not
                    // above 0), a type 7 message in the foreground shows nothing at all.
                    if (notification_type == 7) {
                        //Do user action (update chat list and message) if user is loaged in
                        if (PrefUtils.getUser(pref) > 0) {
                            // An open ChatActivity gets a bare ACTION_CHAT_HOME broadcast with no
                            // extras, while ChatUserList gets the full data map.
                            if (commonActivity.activity instanceof ChatActivity) {
                                sendMyBroadcast();
                            } else if (commonActivity.activity instanceof ChatUserList) {
                                sendUpdateBroadcast(message, notification_type, data);
                            } else {
                                //Not on a chat screen: notify and display the message
                                generateNotification(message, notification_type);
                                globalfunction.displayMessage(this, message, notification_type, data);
                            }
                        }
                    } else {
                        generateNotification(message, notification_type);
                        globalfunction.displayMessage(this, message, notification_type, data);
                    }
                } else {
                    // In the background, the notification is always posted, but the in-app display
                    // only runs for a logged-in user.
                    commonActivity.isformbackground = true;
                    generateNotification(message, notification_type);
                    //Do user action if user is loaged in
                    if (PrefUtils.getUser(pref) > 0)
                        globalfunction.displayMessage(this, message, notification_type, data);
                }
            } else {
                // The flag is reset here because no screen is in the background to resume.
                commonActivity.isformbackground = false;
                generateNotification(message, notification_type);
                //App is not running: only show the notification
            }

        } catch (Exception e) {
            // Any failure in display or notification is logged and swallowed, so the message is
            // lost without a retry.
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts ACTION_CHAT_USER, with the data extras, to the open chat user list's receiver. As in
     * sendMyBroadcast, intent1 (aimed at the ChatUserList screen) is built but not sent.
     */
    private void sendUpdateBroadcast(String message, int notification_type, Map<String, String> data) {
        // This intent has no component; its action alone matches any registered receiver.
        Intent intent = new Intent();
        Intent intent1 = new Intent(this, ChatUserList.class);

        intent1.putExtra("notification_msg", message);
        intent1.putExtra("notification_type", notification_type);

        intent1.setAction(constants.ACTION_CHAT_USER);
        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(constants.ACTION_CHAT_USER);
        // Every data entry is copied as a String extra under its own key, so receivers read the
        // same keys the server sent.
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        sendBroadcast(intent);
    }

    private void sendMyBroadcast() {
        Intent intent = new Intent();
        Intent intent1 = new Intent(this, ChatActivity.class);
        intent1.setAction(constants.ACTION_CHAT_HOME);
        intent.setAction(constants.ACTION_CHAT_HOME);
        sendBroadcast(intent);
    }

    //This is a function to generate notification in the system.
    private void generateNotification(String message, int notification_type) {
        Intent notificationIntent;
        // A logged-in user with type 7 opens ChatUserList; every other case opens MainActivity.
        if (PrefUtils.getUser(prefs) > 0) {
            if (notification_type == 7) {
                notificationIntent = new Intent(this, ChatUserList.class);
            } else {
                notificationIntent = new Intent(this, MainActivity.class);
            }
        } else {
            notificationIntent = new Intent(this, MainActivity.class);
        }
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("notification_type", notification_type);
        notificationIntent.putExtra("notification_msg", message);

        Date date = new Date();
        // Derives the request code from the day and time, so it fits in an int: for example, the
        // 25th at 14:03:09 gives "25140309", which is 25140309, and the largest possible value is
        // 31235959. Two messages in the same second share a code.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddHHmmss", Locale.US);
        String notificationId = simpleDateFormat.format(date);

        int nId = Integer.parseInt(notificationId);

        // This intent is replaced further down by the TaskStackBuilder intent that uses the same
        // request code.
        PendingIntent contentIntent = PendingIntent.getActivity(this, nId, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        // The device ringtone is used only as the channel sound on Android O and later.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
        long[] pattern = {800};
        
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build();

        Notification notification;
        String channelId = "ChCoManager";

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_ch_app)
                .setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.mipmap.ic_ch_app)).getBitmap())
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(message).setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setWhen(System.currentTimeMillis()).setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(contentIntent);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists leaves its sound unchanged, so the sound
            // set here applies only when the channel is first created.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId + " App", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setSound(sound, audioAttributes);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(notificationIntent);
        // Replaces the earlier content intent with one built from a task stack, so back navigation
        // from the opened screen follows that stack.
        notificationBuilder.setContentIntent(stackBuilder.getPendingIntent(nId, PendingIntent.FLAG_ONE_SHOT));
        notification = notificationBuilder.build();

        // This custom tone applies only below Android O; on later versions the channel's sound is
        // used instead.
        notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_tone);
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Get an instance of the NotificationManager service
        int mNotificationId = (int) System.currentTimeMillis();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Guards against the service lookup returning null before posting.
        if (null != notificationManager) {
            notificationManager.notify(mNotificationId, notification);
        }
    }
}
