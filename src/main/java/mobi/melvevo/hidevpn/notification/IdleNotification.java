/*
 * Runs a started service that reminds the user about an idle VPN connection once a day. When the
 * VPN stops, idleConnect schedules a repeating alarm that sends ACTION_SHOW_NOTIFICATION back to
 * this service. Each firing bumps the idle count in the user manager and posts a custom
 * notification with a protect button. Starting the VPN, cancelling or pressing protect all go
 * through cancelNotification, which clears the idle time, removes the notification and stops the
 * alarm; protect also opens LoadingActivity. isAlarming keeps repeated stop events from scheduling
 * the alarm twice.
 */
package mobi.melvevo.hidevpn.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import de.blinkt.openvpn.core.VPNApplication;

import java.text.DateFormat;
import java.util.Date;

import mobi.melvevo.hidevpn.R;
import mobi.melvevo.hidevpn.core.AppTracker;
import mobi.melvevo.hidevpn.loading.LoadingActivity;

public class IdleNotification extends Service {

    public static final String ACTION_START_CONNECT_VPN = "vn.app.vpnpro.notification.action.startconnect";

    public static final String ACTION_STOP_CONNECT_VPN = "vn.app.vpnpro.notification.action.stopconnect";

    public static final String ACTION_SHOW_NOTIFICATION = "vn.app.vpnpro.notification.action.shownotification";
    public static final String ACTION_PROTECT_NOTIFICATION = "vn.app.vpnpro.notification.action.protectnotification";
    public static final String ACTION_CANCEL_NOTIFICATION = "vn.app.vpnpro.notification.action.cancelnotification";

    /**
     * Shared by notify and cancel, so only one idle notification exists at a time.
     */
    public static final int NOTIFICATION_ID = 3365;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in int before it is widened to long.
     */
    private static final long DURATION_ONE_DAY = 1000 * 60 * 60 * 24; //unit ms
    /**
     * Kept per instance only, so it starts false again whenever the system recreates the service.
     */
    private boolean isAlarming = false;

    NotificationManager notificationManager;

    NotificationCompat.Builder notifiBuilder;

    RemoteViews remoteviews;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null intent, which is
        // ignored here.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                AppTracker.log(IdleNotification.this, "Idle Notification Action : " + action);
                switch (action) {
                    case ACTION_START_CONNECT_VPN:
                        cancelNotification();
                        break;

                    case ACTION_STOP_CONNECT_VPN:
                        idleConnect();
                        break;

                    case ACTION_SHOW_NOTIFICATION:
                        showNotification();
                        break;

                    case ACTION_PROTECT_NOTIFICATION:
                        protectNotification();
                        break;

                    case ACTION_CANCEL_NOTIFICATION:
                        cancelNotification();
                        break;
                }
            }
        }
        // Asks the system to recreate the service after it is killed, without redelivering the
        // last intent.
        return START_STICKY;
    }

    private void idleConnect() {
        if (!isAlarming) {
            AppTracker.log(IdleNotification.this, "idle Connect");
            isAlarming = true;

            Intent repeatIntent = new Intent(getApplicationContext(), IdleNotification.class);
            repeatIntent.setAction(ACTION_SHOW_NOTIFICATION);

            // The action and request code 0 must match the intent built in cancelNotification, or
            // alarmManager.cancel there would not find this alarm.
            PendingIntent repeatPendingIntent = PendingIntent.getService(getApplicationContext(), 0, repeatIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // ELAPSED_REALTIME counts from boot and does not wake the device. The first reminder
            // comes one day after the VPN stops, then every 24 hours.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                    + DURATION_ONE_DAY, DURATION_ONE_DAY, repeatPendingIntent );
        }
    }

    private void showNotification() {
        // Incremented on every alarm, even when the user has turned the notification off, so the
        // count keeps changing until cancelNotification calls removeIdleTimeConnectVPN.
        int time = VPNApplication.getInstance().getUserManager().addIdleTimeConnectVPN();
        boolean shouldShowNotification = VPNApplication.getInstance().getPreferences().getBoolean("notification_idle", true);
        if (shouldShowNotification) {
            AppTracker.log(IdleNotification.this, "show Notification at time : " + DateFormat.getTimeInstance().format(new Date()));
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            }

            Intent activityIntent = new Intent(getApplicationContext(), LoadingActivity.class);
            PendingIntent returnUiItent = PendingIntent.getActivity(getApplicationContext(), 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            remoteviews = new RemoteViews(getPackageName(), R.layout.layout_notification);
            notifiBuilder = new NotificationCompat.Builder(this);

            notifiBuilder.setSmallIcon(R.mipmap.ic_launcher).setContentIntent(returnUiItent)
                    .setAutoCancel(true).setContent(remoteviews);


            Intent protectIntent = new Intent(this, IdleNotification.class);
            protectIntent.setAction(ACTION_PROTECT_NOTIFICATION);

            // Request code 0 matches the alarm's PendingIntent, but the different action keeps the
            // two separate. FLAG_CANCEL_CURRENT replaces any earlier protect intent.
            PendingIntent protectPendingIntent = PendingIntent.getService(getApplicationContext(), 0, protectIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            remoteviews.setOnClickPendingIntent(R.id.notification_protect, protectPendingIntent);

            // The count from addIdleTimeConnectVPN fills the format argument of
            // notification_idle_description.
            remoteviews.setTextViewText(R.id.notification_text, getString(R.string.notification_idle_description, time));

            notificationManager.notify(NOTIFICATION_ID, notifiBuilder.build());
        }
    }

    private void cancelNotification() {
        VPNApplication.getInstance().getUserManager().removeIdleTimeConnectVPN();
        // Cleared so that the next ACTION_STOP_CONNECT_VPN can schedule the alarm again.
        isAlarming = false;
        // The system may have recreated the service since showNotification posted it.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        AppTracker.log(IdleNotification.this, "cancel Notification");
        notificationManager.cancel(NOTIFICATION_ID);

        Intent repeatIntent = new Intent(getApplicationContext(), IdleNotification.class);
        repeatIntent.setAction(ACTION_SHOW_NOTIFICATION);


        PendingIntent repeatPendingIntent = PendingIntent.getService(getApplicationContext(), 0, repeatIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(repeatPendingIntent);
    }

    private void protectNotification() {
        cancelNotification();

        AppTracker.log(IdleNotification.this, "protect Notification");

        Intent activityIntent = new Intent(getApplicationContext(), LoadingActivity.class);
        activityIntent.putExtra(LoadingActivity.DIRECT, LoadingActivity.DIRECT_MAIN_AUTO_CONNECT);
        // Required because the activity is started from a service, not from an activity context.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(activityIntent);
    }
}
