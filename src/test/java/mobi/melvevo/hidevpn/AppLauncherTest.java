/*
 * Exercises the main screen's grid of app launchers and the bottom sheet each app cell opens,
 * under Robolectric. Each test starts on a new device with two fake launchable apps. It stores
 * launcher entries either directly through ApplicationHelper or through the SettingsAllowedApps
 * picker, then reads the grid back by each cell's title and flag drawable. Helpers idle the main
 * looper before reading views, so posted adapter and layout work has run. The sheet helpers treat
 * the newest fragment in the support fragment manager as the open sheet.
 */
package mobi.melvevo.hidevpn;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNApplication;
import de.blinkt.openvpn.core.VpnStatus;
import mobi.melvevo.hidevpn.connect.ConnectVPN;
import mobi.melvevo.hidevpn.core.MainActivity;
import mobi.melvevo.hidevpn.core.SettingsAllowedApps;
import mobi.melvevo.hidevpn.database.ApplicationHelper;
import mobi.melvevo.hidevpn.database.ApplicationObject;
import mobi.melvevo.hidevpn.database.LocationObject;
import mobi.melvevo.hidevpn.loading.LoadingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app launchers of the main screen's grid and the app's sheet. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncherTest {

    /**
     * Package names of the fake apps; they exist on the device only after install registers them
     * in setUp.
     */
    private static final String BROWSER = "com.example.browser";
    private static final String MAPS = "com.example.maps";

    /**
     * Serves both as the Context for ApplicationHelper and as the source of the shadowed package
     * manager.
     */
    private VPNApplication app;

    /** The device has two other launchable apps, "Browser" and "Maps". */
    @Before
    public void setUp() throws Exception {
        AppHost.newDevice();
        app = VPNApplication.getInstance();
        install(BROWSER, "Browser");
        install(MAPS, "Maps");
    }

    /**
     * Registers an activity with a MAIN/LAUNCHER filter, which is what a query for launchable apps
     * matches. It then sets nonLocalizedLabel so the app's label loads as this plain text without
     * any string resource.
     */
    private void install(String packageName, String label) {
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addActivityIfNotPresent(activity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(activity, launcher);
        // Comes after addActivityIfNotPresent, which adds the package whose info is edited here.
        packageManager.getInternalMutablePackageInfo(packageName).applicationInfo.nonLocalizedLabel = label;
    }

    /** The connect test leaves the tunnel connected. */
    @After
    public void tearDown() {
        // Both calls act on static VPN state, so the next test begins with a disconnected tunnel
        // and profile.
        VpnStatus.updateStateString("NOTCONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        ProfileManager.setConntectedVpnProfileDisconnected(app);
    }

    /**
     * getChildAt indexes the attached child views, which match adapter positions only while every
     * cell is laid out on screen at once.
     */
    private static View cell(MainActivity main, int position) {
        AppHost.idle();
        return ((RecyclerView) main.findViewById(R.id.main_detail_list_apps)).getChildAt(position);
    }

    private static String title(View cell) {
        return ((TextView) cell.findViewById(R.id.item_app_launcher_title)).getText().toString();
    }

    /**
     * Gives the drawable resource id the flag image was created from, so it can be compared with
     * ids such as R.drawable.ic_flag_de.
     */
    private static int flag(View cell) {
        return shadowOf(((ImageView) cell.findViewById(R.id.item_app_launcher_flag)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Calls the list's item-click listener as a tap would, with the position doubling as the row
     * id. Idling afterwards runs whatever work the click posted.
     */
    private static void pick(ListView list, int position) {
        list.performItemClick(null, position, position);
        AppHost.idle();
    }

    /** The main screen with Browser in the grid through Germany, stored on an earlier run. */
    private MainActivity mainWithBrowser() throws Exception {
        // Stored before the screen is created, so MainActivity finds the entry on its first load;
        // Gson fills only the two country fields of LocationDetail.
        ApplicationHelper.addApp(app, BROWSER, new Gson().fromJson(
                "{\"countryShort\":\"DE\",\"countryLong\":\"Germany\"}", LocationObject.LocationDetail.class));
        return UserHost.main();
    }

    /** Taps the first app's cell and gives its sheet. */
    private static Dialog openSheet(MainActivity main) {
        cell(main, 0).performClick();
        AppHost.idle();
        // The sheet is taken to be the last fragment added; its dialog holds the action views.
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        return ((BottomSheetDialogFragment) fragments.get(fragments.size() - 1)).getDialog();
    }

    /** Taps the first app's cell and clicks the action on its sheet. */
    private static void sheet(MainActivity main, int action) {
        openSheet(main).findViewById(action).performClick();
        AppHost.idle();
    }

    /** The titles of the grid's cells, in order. */
    private static List<String> titles(MainActivity main) {
        RecyclerView grid = main.findViewById(R.id.main_detail_list_apps);
        List<String> titles = new ArrayList<>();
        // Loops to the adapter's item count rather than the child count, so the padding cells are
        // included.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            titles.add(title(cell(main, i)));
        }
        return titles;
    }

    /** Taps an empty cell, picks an app and a location in the picker and hands its answer back. */
    private static void addThroughPicker(MainActivity main, int emptyCell, int appRow, int locationRow) {
        // The tap must start SettingsAllowedApps, which the test then launches itself. The picker
        // must list exactly the two installed apps. Picking an app opens a location dialog, and
        // picking a location must finish the picker. receiveResult delivers the picker's result to
        // MainActivity's onActivityResult.
        cell(main, emptyCell).performClick();
        Intent picker = AppHost.started(SettingsAllowedApps.class);
        SettingsAllowedApps settings = AppHost.launch(SettingsAllowedApps.class, picker).get();
        ListView apps = settings.findViewById(R.id.allowed_apps_list);
        assertEquals(2, apps.getCount());
        assertEquals("Browser", apps.getItemAtPosition(0).toString());
        assertEquals("Maps", apps.getItemAtPosition(1).toString());
        pick(apps, appRow);
        pick(AppHost.dialog().getListView(), locationRow);
        assertTrue(settings.isFinishing());
        shadowOf(main).receiveResult(picker, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    }

    @Test
    public void emptyCellPicksAnAppAndALocationWhichTheGridShows() throws Exception {
        MainActivity main = UserHost.main();
        // With nothing stored, the grid is one row of three empty cells.
        assertEquals(Arrays.asList("Add app", "Add app", "Add app"), titles(main));
        // Empty cell 0, app row 0 (Browser) and location row 2, which the assertions below show is
        // Germany (DE).
        addThroughPicker(main, 0, 0, 2);

        ApplicationObject stored = ApplicationHelper.getListApp(app).get(0);
        assertEquals(BROWSER, stored.getPackageName());
        assertEquals("DE", stored.getCountryShort());
        assertEquals("Browser", title(cell(main, 0)));
        assertEquals(R.drawable.ic_flag_de, flag(cell(main, 0)));
    }

    /** The grid is padded to whole rows of three and keeps at least one empty cell. */
    @Test
    public void gridFillsWholeRowsOfThreeAroundTheStoredApps() throws Exception {
        // Maps through Vietnam is stored before Browser, so it comes first in the grid.
        ApplicationHelper.addApp(app, MAPS, new Gson().fromJson(
                "{\"countryShort\":\"VN\",\"countryLong\":\"Vietnam\"}", LocationObject.LocationDetail.class));
        MainActivity main = mainWithBrowser();
        // Two stored apps plus one empty cell make a row of three.
        assertEquals(Arrays.asList("Maps", "Browser", "Add app"), titles(main));
        // Adds Maps a second time at empty cell 2, through location row 5, which is Canada (flag
        // ic_flag_ca).
        addThroughPicker(main, 2, 1, 5);
        // Three apps fill the first row, so a whole row of empty cells follows. The counts go from
        // 0 apps to 3 cells, 2 apps to 3 cells, and 3 apps to 6 cells. The same package may be
        // stored twice.
        assertEquals(Arrays.asList("Maps", "Browser", "Maps", "Add app", "Add app", "Add app"), titles(main));
        assertEquals(R.drawable.ic_flag_ca, flag(cell(main, 2)));

        // Deletes cell 0, the first Maps entry through Vietnam, after its confirmation dialog.
        sheet(main, R.id.app_detail_delete);
        AppHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // The later Maps entry stays, and two apps go back to one row of three cells.
        assertEquals(Arrays.asList("Browser", "Maps", "Add app"), titles(main));
        assertEquals(2, ApplicationHelper.getListApp(app).size());
    }

    @Test
    public void sheetChangesTheLocationAndDeletesTheApp() throws Exception {
        MainActivity main = mainWithBrowser();
        // Location row 5 is Canada; the change reaches both the store and the cell's flag.
        sheet(main, R.id.app_detail_change_location);
        pick(AppHost.dialog().getListView(), 5);
        assertEquals("CA", ApplicationHelper.getListApp(app).get(0).getCountryShort());
        assertEquals(R.drawable.ic_flag_ca, flag(cell(main, 0)));

        sheet(main, R.id.app_detail_delete);
        AppHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(ApplicationHelper.getListApp(app).isEmpty());
        assertEquals("Add app", title(cell(main, 0)));
    }

    /** An app gone from the device makes no shortcut; an app deleted twice, or moved once deleted, stays gone. */
    @Test
    public void sheetOfAnAppUninstalledOrAlreadyDeletedChangesNothingElse() throws Exception {
        MainActivity main = mainWithBrowser();
        shadowOf(app.getPackageManager()).removePackage(BROWSER);
        // Counts the broadcasts sent so far, so that any shortcut broadcast would show as an
        // increase.
        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        sheet(main, R.id.app_detail_create_shortcut);
        assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());

        // The location dialog and two delete confirmations are all opened from one sheet before
        // any of them is answered. The second delete and the late location pick then act on an
        // entry that is already gone. The store must stay empty and the grid must return to its
        // empty row.
        Dialog sheet = openSheet(main);
        sheet.findViewById(R.id.app_detail_change_location).performClick();
        AlertDialog locations = AppHost.dialog();
        sheet.findViewById(R.id.app_detail_delete).performClick();
        AlertDialog first = AppHost.dialog();
        sheet.findViewById(R.id.app_detail_delete).performClick();
        AlertDialog second = AppHost.dialog();
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        pick(locations.getListView(), 5);
        assertTrue(ApplicationHelper.getListApp(app).isEmpty());
        assertEquals(Arrays.asList("Add app", "Add app", "Add app"), titles(main));
    }

    @Test
    public void sheetConnectsThroughTheAppsLocationAndOpensTheAppOnceConnected() throws Exception {
        MainActivity main = mainWithBrowser();
        sheet(main, R.id.app_detail_connect);
        // The connect action hands the app's package and stored country to ConnectVPN as extras.
        Intent connect = AppHost.started(ConnectVPN.class);
        assertEquals(BROWSER, connect.getStringExtra("packageName"));
        assertEquals("DE", connect.getStringExtra("countryShort"));
        // The main screen's server detail already names the app's country before the tunnel is up.
        assertTrue(AppHost.text(main, R.id.main_vpn_server_detail).contains("Germany"));

        ShadowVpnService.setPrepareResult(null); // the VPN permission was granted before
        // A binder is registered before ConnectVPN starts, so the app's bind to the VPN service
        // finds a service.
        AppHost.bindTunnel(Robolectric.buildService(OpenVPNService.class).create().get());
        AppHost.launch(ConnectVPN.class, connect);
        AppHost.startTunnel();
        AppHost.idle();
        // Once connected, the next activity started belongs to the Browser package, that is, the
        // app opened through the tunnel.
        assertEquals(BROWSER, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void shortcutOpensTheLoadingScreenStraightToConnect() throws Exception {
        MainActivity main = mainWithBrowser();
        sheet(main, R.id.app_detail_create_shortcut);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The shortcut request is the last broadcast sent.
        Intent install = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Browser", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(LoadingActivity.class.getName(), shortcut.getComponent().getClassName());
        // The shortcut carries direct=1, which sends LoadingActivity straight on to connecting.
        assertEquals(1, shortcut.getIntExtra("direct", 0));

        AppHost.launch(LoadingActivity.class, shortcut);
        // Polls until the loading screen starts any activity; started then insists that it is
        // ConnectVPN.
        AppHost.waitFor("the loading screen to go on", new AppHost.Condition() {
            @Override
            public boolean met() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        Intent connect = AppHost.started(ConnectVPN.class);
        assertEquals(BROWSER, connect.getStringExtra("packageName"));
        assertEquals("Germany", connect.getStringExtra("countryLong"));
    }
}
