/*
 * Builds the app list once in onCreate from the launcher activities the package manager reports,
 * leaves out this app's own, and sorts them by display label. Only the labels go into the
 * ListView, in the same order as listApps, so a clicked position indexes straight into listApps. A
 * click reads the loaded server locations from VpnStatus. With none it shows a toast and stays
 * open; otherwise a second dialog picks the location before the pair is stored and the activity
 * returns.
 */
package mobi.melvevo.hidevpn.core;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobi.melvevo.hidevpn.R;
import mobi.melvevo.hidevpn.database.ApplicationHelper;
import mobi.melvevo.hidevpn.database.LocationObject;

/**
 * Adds an app launcher: the user picks one of the installed launchable apps, then the server
 * location it connects through. The pair is stored with ApplicationHelper.addApp and its row id
 * goes back to MainActivity as the result extra "id".
 */
public class SettingsAllowedApps extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Sorted launcher entries; entry i belongs to row i of the list view.
     */
    private List<ResolveInfo> listApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_allowed_apps);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.allowed_apps_title);

        PackageManager packageManager = getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        listApps = new ArrayList<>();
        for (ResolveInfo info : packageManager.queryIntentActivities(launcherIntent, 0)) {
            // Leaves out this app's own launcher entry so it cannot be picked.
            if (!getPackageName().equals(info.activityInfo.packageName)) {
                listApps.add(info);
            }
        }
        // Sorting before the labels are built keeps the labels and listApps in the same order.
        Collections.sort(listApps, new ResolveInfo.DisplayNameComparator(packageManager));

        List<CharSequence> names = new ArrayList<>();
        for (ResolveInfo info : listApps) {
            names.add(info.loadLabel(packageManager));
        }
        ListView listView = findViewById(R.id.allowed_apps_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An app with several launcher activities shows up once per activity, but it is stored
        // only by its package name.
        final String packageName = listApps.get(position).activityInfo.packageName;
        // Read at click time rather than in onCreate, so locations loaded after the screen opened
        // are still offered.
        final ArrayList<LocationObject.LocationDetail> list = getLocations();
        if (list == null || list.isEmpty()) {
            Toast.makeText(this, R.string.allowed_apps_no_location, Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                .setTitle(R.string.allowed_apps_pick_location)
                .setAdapter(new ListServerAdapter(this, list), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row of the ListServerAdapter built on this same
                        // list, so list.get(which) is the location shown in that row.
                        long rowId = ApplicationHelper.addApp(SettingsAllowedApps.this, packageName, list.get(which));
                        AppTracker.log(SettingsAllowedApps.this, "added app " + packageName + " : " + rowId);
                        // The result is set before finish so that it reaches the calling activity.
                        setResult(RESULT_OK, new Intent().putExtra("id", rowId));
                        finish();
                    }
                })
                .show();
    }

    /**
     * The server locations MainActivity loaded (the first group), or null while none are loaded.
     */
    private static ArrayList<LocationObject.LocationDetail> getLocations() {
        LocationObject locationObject = VpnStatus.getLocationObject();
        // Each level is checked because Gson leaves missing keys null; the inner group list can
        // still be null, and onItemClick checks for that.
        if (locationObject == null || locationObject.getData() == null || locationObject.getData().isEmpty()) {
            return null;
        }
        return locationObject.getData().get(0).getData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the screen without setting a result, so the caller receives
        // RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
