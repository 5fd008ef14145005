/*
 * Receives Firebase Cloud Messaging callbacks. It registers three notification channels when the
 * service is created, turns each incoming message into either a token broadcast or a system
 * notification, and stores refreshed tokens through AppSettings. onMessageReceived first merges
 * the notification payload into the data map, so notification messages and data-only messages take
 * the same branches. A posted notification opens StartupActivity, which receives an action and an
 * id when one of the known data keys is present.
 */
package com.w38s.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.hpulsa.android.R;
import com.w38s.StartupActivity;
import com.w38s.model.AppSettings;

import java.util.Map;

public class W38sMessagingService extends FirebaseMessagingService {

    // Create notification channels
    private void createNotificationChannels() {
        // Notification channels exist only from API 26 (O). On older versions nothing is created
        // here, and NotificationCompat ignores the channel id passed to its builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = getSystemService(NotificationManager.class);

            // Transactions
            if (mNotificationManager.getNotificationChannel("transactions") == null) {
                // A channel is created only when it is absent, so repeated service creation leaves
                // existing channels as they are. These ids must match the channel_id values in
                // incoming messages for a notification to use one of these channels.
                NotificationChannel mChannel = new NotificationChannel(
                        "transactions",
                        getString(R.string.transactions_status),
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                mNotificationManager.createNotificationChannel(mChannel);
            }

            // Promotions
            if (mNotificationManager.getNotificationChannel("promo") == null) {
                NotificationChannel mChannel = new NotificationChannel(
                        "promo",
                        getString(R.string.promotions),
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                mNotificationManager.createNotificationChannel(mChannel);
            }

            // Info
            if (mNotificationManager.getNotificationChannel("info") == null) {
                NotificationChannel mChannel = new NotificationChannel(
                        "info",
                        getString(R.string.informations),
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Create notification channels
        createNotificationChannels();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> data = remoteMessage.getData();
        // Notification fields overwrite data keys of the same name. For example, a data title is
        // replaced by the notification's title when both are present.
        if (remoteMessage.getNotification() != null){
            // Copy the notification's title, body and channel into data to be processed
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification.getTitle() != null) data.put("title", notification.getTitle());
            if (notification.getBody() != null) data.put("body", notification.getBody());
            if (notification.getChannelId() != null) data.put("channel_id", notification.getChannelId());
        }

        // A token message takes precedence: when the data has a token key, no notification is
        // built, even if title and body are also present.
        if (data.containsKey("token")) {// Receiving token
            // Send intent to broadcast receiver
            Intent i = new Intent();
            i.setAction("com.w38s.TOKEN_RECEIVER");
            // Setting the package limits the broadcast to receivers inside this app.
            i.setPackage(getPackageName());
            i.putExtra("token", data.get("token"));
            sendBroadcast(i);
        }

        else if (data.containsKey("title") && data.containsKey("body")) {

            String title = data.get("title");
            String body = data.get("body");
            String channelId = null;
            if(data.containsKey("channel_id")) channelId = data.get("channel_id");
            // A message without channel_id is dropped silently, as is one whose title or body
            // value is null.
            if (title != null && body != null && channelId != null) {

                // unique request code for the pending intent
                int notificationId = (int)System.currentTimeMillis();
        	    Intent intent = new Intent(this,StartupActivity.class);
        	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        	    // Only the first matching key is used, checked in the order transaction_id,
        	    // deposit_id, webview. If none of them is present, StartupActivity gets no action
        	    // or data extra.
        	    if(data.containsKey("transaction_id")){
                    intent.putExtra("action","transaction_details");
                    intent.putExtra("data", data.get("transaction_id"));
                }else if(data.containsKey("deposit_id")) {
                    intent.putExtra("action", "deposit_details");
                    intent.putExtra("data", data.get("deposit_id"));
                }else if(data.containsKey("webview")) {
                    intent.putExtra("action", "webview");
                    intent.putExtra("data", data.get("webview"));
                }

                // notificationId is the millisecond clock cast to int, which keeps only its low 32
                // bits, so it can be negative. It is used both as the request code here and as the
                // notification id below, so each message gets its own PendingIntent and
                // notification. Two messages in the same millisecond would share an id.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, 0);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId);
                mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                mBuilder.setContentTitle(title);
                mBuilder.setContentText(body);
                mBuilder.setStyle(new NotificationCompat.BigTextStyle());
                mBuilder.setContentIntent(pendingIntent);
                // Tapping the notification removes it from the shade.
                mBuilder.setAutoCancel(true);
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                notificationManager.notify(notificationId, mBuilder.build());
            }
        }
    }

    /**
     * Called when Firebase issues a new registration token; the token is handed to AppSettings for
     * storage.
     */
    @Override
    public void onNewToken(String token) {
        // Save the new token
        AppSettings.getInstance(getApplicationContext()).saveFcmToken(token);
    }

}
