/*
 * Robolectric tests of the app's start. On a first run LoadingActivity shows the tutorial, and on
 * later runs it shows the loading fragment; either way it fetches user data and then opens
 * MainActivity. Other tests drive version checks, a failed fetch and malformed answers into the
 * loading screen's alert dialogs. start() builds and sets up LoadingActivity and lets the looper
 * idle. starting() wraps that call in a Runnable for AppHost.nextDialog and stores the activity in
 * the started field, so the test can later check that it finishes.
 */
package mobi.melvevo.hidevpn;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.blinkt.openvpn.core.VPNApplication;
import mobi.melvevo.hidevpn.core.MainActivity;
import mobi.melvevo.hidevpn.loading.LoadingActivity;
import mobi.melvevo.hidevpn.loading.LoadingFragment;
import mobi.melvevo.hidevpn.loading.TutorialFragment;
import mobi.melvevo.hidevpn.request.Links;
import mobi.melvevo.hidevpn.user.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start through LoadingActivity, the tutorial, and the loading screen's alerts. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private UserManager userManager;
    /**
     * Set only when the Runnable from starting() runs, so it is read after AppHost.nextDialog has
     * run that Runnable.
     */
    private LoadingActivity started;

    @Before
    public void setUp() {
        AppHost.newDevice();
        userManager = VPNApplication.getInstance().getUserManager();
    }

    private LoadingActivity start() {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        AppHost.idle();
        return loading;
    }

    /**
     * The fragment in the activity's content frame; the tests tell the tutorial from the loading
     * screen by its type.
     */
    private static Fragment screen(LoadingActivity loading) {
        return loading.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void firstRunShowsTheTutorialWhoseFreeUserButtonLeadsToMain() throws Exception {
        LoadingActivity loading = start();
        Fragment tutorial = screen(loading);
        assertTrue(tutorial instanceof TutorialFragment);
        ViewPager pager = tutorial.getView().findViewById(R.id.tutorial_viewpager);
        assertEquals(7, pager.getAdapter().getCount());
        // No user data is asked for while the tutorial shows.
        Thread.sleep(300);
        // The sleep leaves time for any background request to begin, and idling runs its
        // callbacks. A detail that is still null therefore means no fetch was made.
        AppHost.idle();
        assertNull(userManager.getUserDetail());

        tutorial.getView().findViewById(R.id.tutorial_button_freeuser).performClick();
        AppHost.idle();
        assertTrue(screen(loading) instanceof LoadingFragment);
        AppHost.follow(MainActivity.class);
        assertTrue(loading.isFinishing());
        assertTrue(userManager.isUserDataValid());
        assertFalse(userManager.needToShowTutorial());
    }

    @Test
    public void tutorialLoginButtonStartsSignIn() {
        LoadingActivity loading = start();
        screen(loading).getView().findViewById(R.id.tutorial_button_login).performClick();
        AppHost.idle();
        // The sign-in screen is started for a result. Only the presence of an action is checked,
        // not which action it is.
        Intent signIn = shadowOf(loading).getNextStartedActivityForResult().intent;
        assertNotNull(signIn.getAction());
        assertTrue(screen(loading) instanceof LoadingFragment);
    }

    @Test
    public void laterRunFetchesTheUserOnTheLoadingScreenAndOpensMain() throws Exception {
        // Marks the tutorial as seen, so start() goes straight to the loading fragment and its
        // user fetch.
        userManager.disableShowTutorial();
        LoadingActivity loading = start();
        assertTrue(screen(loading) instanceof LoadingFragment);
        AppHost.follow(MainActivity.class);
        assertTrue(loading.isFinishing());
        assertNotNull(userManager.getUserDetail().getScode());
    }

    @Test
    public void updateAlertShowsForCode2WithCancelAndForCode3WithExit() throws Exception {
        userManager.disableShowTutorial();
        // A latest version one above this build gives the optional update alert (code 2 in the
        // test's name). Its negative button reads Cancel and lets the start go on to main.
        AppHost.server().setLatestVersion(BuildConfig.VERSION_CODE + 1);
        try {
            AlertDialog update = AppHost.nextDialog(starting());
            assertTrue(AppHost.dialogMessage().contains("update"));
            assertEquals(VPNApplication.getInstance().getString(R.string.button_cancel),
                    update.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            // While the optional alert is up, no activity has been started; main opens only after
            // Cancel.
            assertNull(shadowOf(started).peekNextStartedActivity());
            update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            AppHost.follow(MainActivity.class);

            // Raising the minimum version as well gives the forced alert (code 3). Its negative
            // button exits the app, so the loading activity finishes instead of opening main.
            AppHost.server().setMinimumVersion(BuildConfig.VERSION_CODE + 1);
            AlertDialog forced = AppHost.nextDialog(starting());
            assertEquals(VPNApplication.getInstance().getString(R.string.button_exit_app),
                    forced.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            forced.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            AppHost.idle();
            assertTrue(started.isFinishing());
        } finally {
            // Both versions go back to 0 in the finally, so later tests get no update alerts even
            // when an assertion here fails.
            AppHost.server().setLatestVersion(0);
            AppHost.server().setMinimumVersion(0);
        }
    }

    @Test
    public void failedFetchOffersTryAgainWhichGoesOnOnceTheServerAnswers() throws Exception {
        userManager.disableShowTutorial();
        // With the server down the first fetch fails. The server is brought back right after the
        // alert appears, so pressing Try again (the positive button) can fetch the data and reach
        // main.
        AppHost.serverDown();
        AlertDialog alert;
        try {
            alert = AppHost.nextDialog(starting());
        } finally {
            AppHost.serverUp();
        }
        assertEquals("Server : internet connection error", AppHost.dialogMessage());
        // The neutral button is checked only for being present.
        assertNotNull(alert.getButton(DialogInterface.BUTTON_NEUTRAL));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.follow(MainActivity.class);
    }

    /**
     * BaseActivity's answers: code 1, a 0 that carries no user, and an empty or broken body fail the
     * data; try again fetches it.
     */
    @Test
    public void errorCode1AnAnswerWithoutUserOrABrokenBodyShowsTheDataErrorAndTryAgainFetchesIt() throws Exception {
        // Four bad bodies go straight into MainActivity.requestSuccess for the user-data link,
        // without the network. They are error 1, error 0 with an empty data list, an empty string
        // and an HTML page. Each must raise the same client-side data error and leave the user
        // data invalid.
        final MainActivity main = MainHost.start();
        for (final String answer : new String[] {"{\"error\":1,\"message\":\"Refused\",\"data\":[]}",
                "{\"error\":0,\"message\":\"Success\",\"data\":[]}", "", "<html>Bad Gateway</html>"}) {
            AppHost.nextDialog(new Runnable() {
                @Override
                public void run() {
                    main.requestSuccess(Links.getLinkUserData(), answer);
                }
            });
            assertEquals("Client : user data error", AppHost.dialogMessage());
            assertFalse(userManager.isUserDataValid());
        }
        // Only the last alert's positive button is pressed. That retry fetches from the server,
        // and the wait ends once the data is valid.
        AppHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor("the user data", new AppHost.Condition() {
            @Override
            public boolean met() {
                return userManager.isUserDataValid();
            }
        });
    }

    private Runnable starting() {
        return new Runnable() {
            @Override
            public void run() {
                started = start();
            }
        };
    }
}
