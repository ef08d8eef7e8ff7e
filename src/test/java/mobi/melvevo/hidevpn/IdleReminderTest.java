/*
 * Robolectric tests of the IdleNotification service, with the test playing the system's part.
 * VpnStatus.updateStateString sets the VPN state. deliver then takes the next service intent the
 * app started, checks that it targets IdleNotification with the expected action, and passes it to
 * onStartCommand. A stop queues ACTION_STOP_CONNECT_VPN, which sets a daily alarm. Firing the
 * alarm's PendingIntent queues ACTION_SHOW_NOTIFICATION. VpnStatus is process-wide, so tearDown
 * puts it back to not connected.
 */
package mobi.melvevo.hidevpn;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

import de.blinkt.openvpn.core.VPNApplication;
import de.blinkt.openvpn.core.VpnStatus;
import mobi.melvevo.hidevpn.core.MainActivity;
import mobi.melvevo.hidevpn.loading.LoadingActivity;
import mobi.melvevo.hidevpn.notification.IdleNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The idle reminder that the VPN's stopping and starting drive. */
@RunWith(RobolectricTestRunner.class)
public class IdleReminderTest {

    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private Application app;
    private IdleNotification service;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = AppHost.newDevice();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The single service instance that deliver hands every intent to, until the second test
        // replaces it.
        service = Robolectric.buildService(IdleNotification.class).create().get();
    }

    @After
    public void tearDown() {
        VpnStatus.updateStateString("NOTCONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    @Test
    public void vpnStopSetsADailyAlarmOnceWhoseNotificationCountsTheDaysAndProtects() throws Exception {
        // Captured before the stop, so the alarm's trigger time can be checked as exactly one day
        // after it.
        long stop = SystemClock.elapsedRealtime();
        stopVpnAndRing();
        // An hour later the VPN reports a stop again. The assert below still expects stop + DAY,
        // so the second stop must not move the alarm set by the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        VpnStatus.updateStateString("NOTCONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        deliver(IdleNotification.ACTION_STOP_CONNECT_VPN);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(stop + DAY, alarm.triggerAtTime);
        assertEquals(DAY, alarm.interval);
        // Sending the alarm's PendingIntent starts the service with the show action, which the
        // next deliver picks up.
        alarm.operation.send();
        deliver(IdleNotification.ACTION_SHOW_NOTIFICATION);
        // The notification's RemoteViews are applied into a throwaway FrameLayout so their text
        // and buttons become real views that can be read and clicked.
        View shown = notifications.getNotification(IdleNotification.NOTIFICATION_ID).contentView
                .apply(app, new FrameLayout(app));
        assertEquals(app.getString(R.string.notification_idle_description, 2),
                ((TextView) shown.findViewById(R.id.notification_text)).getText().toString());

        // The protect button's click starts the service with ACTION_PROTECT_NOTIFICATION, which
        // the service then receives.
        shown.findViewById(R.id.notification_protect).performClick();
        deliver(IdleNotification.ACTION_PROTECT_NOTIFICATION);
        assertCleared();
        // Protecting also opens LoadingActivity, with DIRECT_MAIN_AUTO_CONNECT as its target.
        Intent loading = AppHost.started(LoadingActivity.class);
        assertEquals(LoadingActivity.DIRECT_MAIN_AUTO_CONNECT, loading.getIntExtra(LoadingActivity.DIRECT, 0));
        // With the tutorial disabled, LoadingActivity goes straight on to MainActivity, which must
        // get the auto-connect flag.
        VPNApplication.getInstance().getUserManager().disableShowTutorial();
        AppHost.launch(LoadingActivity.class, loading);
        MainActivity main = AppHost.follow(MainActivity.class);
        assertTrue(main.getIntent().getBooleanExtra(MainActivity.DIRECT_AUTO_CONNECT, false));
    }

    @Test
    public void connectingOrCancellingClearsTheReminderAlsoAfterTheServiceIsRecreated() throws Exception {
        stopVpnAndRing();
        // A new service instance must still clear the alarm and notification set through the old
        // one.
        service = Robolectric.buildService(IdleNotification.class).create().get();
        VpnStatus.updateStateString("CONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        deliver(IdleNotification.ACTION_START_CONNECT_VPN);
        assertCleared();

        stopVpnAndRing();
        // Built here rather than taken from the started services. The cancel path is checked by
        // handing its intent to the service directly.
        service.onStartCommand(new Intent(app, IdleNotification.class)
                .setAction(IdleNotification.ACTION_CANCEL_NOTIFICATION), 0, 1);
        assertCleared();
    }

    /** The VPN stops and the alarm it sets goes off once. */
    private void stopVpnAndRing() throws Exception {
        VpnStatus.updateStateString("NOTCONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        deliver(IdleNotification.ACTION_STOP_CONNECT_VPN);
        // Fires the alarm at once instead of waiting a day.
        alarms.peekNextScheduledAlarm().operation.send();
        deliver(IdleNotification.ACTION_SHOW_NOTIFICATION);
    }

    /** The system hands the service the intent the app (or its alarm) started it with. */
    private void deliver(String action) {
        // getNextStartedService removes the intent it returns, so each deliver consumes the
        // started intents one at a time, in order.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(IdleNotification.class.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getAction());
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * Cleared means no idle notification, no pending alarm and a stored idle time of 0.
     */
    private void assertCleared() {
        assertNull(notifications.getNotification(IdleNotification.NOTIFICATION_ID));
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, VPNApplication.getInstance().getUserManager().getIdleTimeConnectVPN());
    }
}
