package mobi.melvevo.hidevpn;

import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mobi.melvevo.hidevpn.core.MainActivity;
import mobi.melvevo.hidevpn.loading.LoadingActivity;

/**
 * The README's start command: Robolectric launches LoadingActivity as the launcher does, against
 * the server stand-in, and prints each screen reached. A new user: the tutorial, its free-user
 * button, the main screen; then a second start, straight through the loading screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost.newDevice();
        System.out.println("Server stand-in: " + System.getProperty("hidevpn.domain"));
        for (int run = 1; run <= 2; run++) {
            LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
            AppHost.idle();
            Fragment screen = loading.getSupportFragmentManager().findFragmentById(android.R.id.content);
            System.out.println("Run " + run + ": LoadingActivity shows " + screen.getClass().getSimpleName());
            if (screen.getView().findViewById(R.id.tutorial_button_freeuser) != null) {
                System.out.println("  tapping the tutorial's free-user button");
                screen.getView().findViewById(R.id.tutorial_button_freeuser).performClick();
            }
            MainActivity main = AppHost.follow(MainActivity.class);
            AppHost.waitFor("the server list", new AppHost.Condition() {
                @Override
                public boolean met() {
                    return main.findViewById(R.id.main_vpn_connect).isEnabled();
                }
            });
            System.out.println("  reached MainActivity: server " + AppHost.text(main, R.id.main_vpn_server_detail)
                    + ", free traffic " + AppHost.text(main, R.id.main_total_traffic_left));
        }
    }
}
