/*
 * Turns each incoming Firebase message into a system notification that opens LoadingActivity.
 * onMessageReceived logs the sender and the body. sendNotification then copies the message's data
 * payload into the launch intent and posts the notification with the message's title, body (for a
 * data-only message, its title and message data) and the default sound.
 */
package mobi.melvevo.hidevpn.message;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import mobi.melvevo.hidevpn.R;
import mobi.melvevo.hidevpn.core.AppTracker;
import mobi.melvevo.hidevpn.loading.LoadingActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppTracker.log(this, "From: " + remoteMessage.getFrom());
        if (remoteMessage.getNotification() != null) {
            AppTracker.log(this, "Notification Message Body: " + remoteMessage.getNotification().getBody());
        }
        sendNotification(remoteMessage);
    }

    private void sendNotification(RemoteMessage remoteMessage) {
        Intent intent = new Intent(this, LoadingActivity.class);
        // SINGLE_TOP reuses LoadingActivity if it is already on top, delivering the intent to
        // onNewIntent instead of stacking a copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Each data key becomes a string extra of the same name.
        if(remoteMessage.getData().size() > 0) {
            for (String key: remoteMessage.getData().keySet()) {
                intent.putExtra(key, remoteMessage.getData().get(key));
            }
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
        // replaced by those of the latest message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // A data-only message has no notification part: its title and message are data entries,
        // the ones LoadingActivity reads.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(notification != null ? notification.getTitle() : remoteMessage.getData().get("title"))
                .setContentText(notification != null ? notification.getBody() : remoteMessage.getData().get("message"))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new message replace the previous notification rather than add
        // another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
