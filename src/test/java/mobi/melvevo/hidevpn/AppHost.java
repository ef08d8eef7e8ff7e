package mobi.melvevo.hidevpn;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import apiserver.ApiServer;
import de.blinkt.openvpn.core.OpenVPNService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host and the outside world for the tests and the start program: the server stand-in
 * on 127.0.0.1, the device, the main looper, the activities the system would start and the tunnel.
 */
public final class AppHost {

    private static ApiServer server;
    private static HttpServer broken;
    private static int port;

    private AppHost() {
    }

    /** Starts the server stand-in once per test JVM and points the app at it. */
    public static ApiServer server() {
        if (server == null) {
            try {
                server = ApiServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            port = server.getPort();
            System.setProperty("hidevpn.domain", "http://127.0.0.1:" + port);
        }
        return server;
    }

    /** Takes the server stand-in down, as an unreachable network would. */
    public static void serverDown() {
        server().stop();
    }

    /** Brings a new server stand-in up on the same port (its state starts empty). */
    public static void serverUp() throws IOException {
        if (broken != null) {
            broken.stop(0);
            broken = null;
        }
        server = ApiServer.start(port);
    }

    /** In the stand-in's place, a broken server that answers every request with this body. */
    public static void serverAnswers(String body) throws IOException {
        serverDown();
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        broken = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        broken.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        broken.start();
    }

    /** A new device with its own ANDROID_ID, so that the server keeps a user of its own for it. */
    public static Application newDevice() {
        server();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        return app;
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    /** Runs the main looper until the condition holds: the server answers on Volley's threads. */
    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity the app asked the system to start next; fails unless it is of the given class. */
    public static Intent started(Class<? extends Activity> activity) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started, expected " + activity.getSimpleName(), intent);
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts an activity the way the system does for the intent the app sent. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** Waits for the next started activity of that class and launches it. */
    public static <T extends Activity> T follow(Class<T> activity) throws Exception {
        return following(activity).get();
    }

    /** Like follow, but gives the controller, to end the activity as the system does. */
    public static <T extends Activity> ActivityController<T> following(Class<T> activity) throws Exception {
        waitFor(activity.getSimpleName() + " to be started", new Condition() {
            @Override
            public boolean met() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        return launch(activity, started(activity));
    }

    /** The newest dialog on screen (the app's support AlertDialogs included). */
    public static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        return (AlertDialog) dialog;
    }

    /** Waits until a dialog other than the newest one now is on screen, and returns it. */
    public static AlertDialog nextDialog(Runnable action) throws Exception {
        final Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        waitFor("a dialog", new Condition() {
            @Override
            public boolean met() {
                Dialog latest = ShadowDialog.getLatestDialog();
                return latest != null && latest != before && latest.isShowing();
            }
        });
        return dialog();
    }

    public static String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The app's request to start the VPN service with a profile, or null. Robolectric records the
     * app's binds among the starts: those are dropped.
     */
    public static Intent tunnelStart() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).peekNextStartedService()) != null
                && !next.hasExtra(OpenVPNService.EXTRA_PROFILE_UUID)) {
            shadowOf(app).getNextStartedService();
        }
        return next;
    }

    /**
     * The tunnel: once the app asks for it, starts the VPN service as the system would
     * (CONNECTING, then CONNECTED) and registers its binder for the app's binds.
     */
    public static OpenVPNService startTunnel() throws Exception {
        waitFor("the VPN service to be started", new Condition() {
            @Override
            public boolean met() {
                return tunnelStart() != null;
            }
        });
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class, start).create().startCommand(0, 1).get();
        bindTunnel(service);
        idle();
        return service;
    }

    /** Hands the service's binder to whoever binds it with the app's START_SERVICE action. */
    public static void bindTunnel(OpenVPNService service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, OpenVPNService.class), service.onBind(bind));
    }
}
