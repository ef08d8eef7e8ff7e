/*
 * Bottom sheet that shows one saved app entry, an ApplicationObject passed in the arguments
 * bundle, with its installed label and icon, the country it is tied to, and four actions. Connect
 * starts ConnectVPN with the country and package and asks MainActivity to show the connection
 * detail. Change location offers the locations from VpnStatus and saves the choice through
 * ApplicationHelper and the activity's list adapter. Create shortcut asks the launcher for a home
 * screen shortcut to LoadingActivity with a flag-badged icon, and delete removes the entry after
 * confirmation. The sheet closes after each finished action, and also when it is dragged to
 * hidden.
 */
package mobi.melvevo.hidevpn.core;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;

import mobi.melvevo.hidevpn.R;
import mobi.melvevo.hidevpn.connect.ConnectVPN;
import mobi.melvevo.hidevpn.database.ApplicationHelper;
import mobi.melvevo.hidevpn.database.ApplicationObject;
import mobi.melvevo.hidevpn.database.LocationObject;
import mobi.melvevo.hidevpn.loading.LoadingActivity;
import mobi.melvevo.hidevpn.util.ResourceUtil;

public class AppDetailDialog extends BottomSheetDialogFragment implements View.OnClickListener {

    MainActivity activity;
    PackageManager packageManager;
    ApplicationInfo applicationInfo;
    ApplicationObject app;

    /**
     * The app travels as a Serializable argument so it survives fragment re-creation; setupDialog
     * reads it back under the same "app" key.
     */
    public static AppDetailDialog newInstance(ApplicationObject app) {
        AppDetailDialog bottomSheetDialogFragment = new AppDetailDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("app", app);
        bottomSheetDialogFragment.setArguments(bundle);
        return bottomSheetDialogFragment;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.layout_app_detail, null);
        dialog.setContentView(contentView);
        contentView.findViewById(R.id.app_detail_connect).setOnClickListener(this);
        contentView.findViewById(R.id.app_detail_change_location).setOnClickListener(this);
        contentView.findViewById(R.id.app_detail_create_shortcut).setOnClickListener(this);
        contentView.findViewById(R.id.app_detail_delete).setOnClickListener(this);

        // The cast means this sheet may only be shown from a MainActivity.
        activity = (MainActivity) getActivity();
        app = (ApplicationObject) getArguments().getSerializable("app");
        packageManager = getActivity().getPackageManager();
        try {
            // For a package that is no longer installed, the lookup throws and applicationInfo
            // stays null.
            applicationInfo = packageManager.getApplicationInfo(app.getPackageName(), 0);
        } catch (Exception e) {
            AppTracker.log(this, Log.getStackTraceString(e));
        }

        // If applicationInfo is null, the first setText throws and the NPE is logged; the location
        // text and flag are then left unset.
        try {
            ((TextView) contentView.findViewById(R.id.app_detail_title)).setText(applicationInfo.loadLabel(packageManager));
            ((TextView) contentView.findViewById(R.id.app_detail_location)).setText(app.getCountryLong());
            ((ImageView) contentView.findViewById(R.id.app_detail_icon)).setImageDrawable(applicationInfo.loadIcon(packageManager));
            ((ImageView) contentView.findViewById(R.id.app_detail_flag))
                    .setImageResource(ResourceUtil.getFlagFromCountryShort(activity, app.getCountryShort()));
        } catch (NullPointerException e) {
            AppTracker.log(this, Log.getStackTraceString(e));
        }

        // The content view's parent is the sheet container created by the dialog. The callback is
        // hooked onto its BottomSheetBehavior so that swiping the sheet hidden dismisses the
        // fragment.
        CoordinatorLayout.LayoutParams params =
                (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_detail_connect:
                connect();
                break;
            case R.id.app_detail_change_location:
                changeLocation();
                break;
            case R.id.app_detail_create_shortcut:
                createShortcut();
                break;
            case R.id.app_detail_delete:
                delete();
                break;
        }
    }

    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Dismissing on STATE_HIDDEN removes the fragment once the user drags the sheet fully
            // down.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    public void connect() {
        // The extras carry countryShort, countryLong and packageName for ConnectVPN, with
        // ACTION_MAIN as the action.
        Intent intent = new Intent(activity, ConnectVPN.class);
        intent.putExtra("countryShort", app.getCountryShort());
        intent.putExtra("countryLong", app.getCountryLong());
        intent.putExtra("packageName", app.getPackageName());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
        // ConnectVPN is started from this fragment first; then MainActivity is told which country
        // to show, and the sheet closes.
        activity.showConnectDetailFromShortcut(app.getCountryShort());
        dismiss();
    }

    public void changeLocation() {
        try {
            // Only the first group's location list is offered. A missing location object or an
            // empty group throws, the exception is caught below, and the sheet stays open.
            final ArrayList<LocationObject.LocationDetail> list =
                    VpnStatus.getLocationObject().getData().get(0).getData();
            if (list != null) {
                String[] data = new String[list.size()];
                for (int i = 0; i < list.size(); i++)
                    data[i] = list.get(i).getCountryLong();

                new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                        .setAdapter(new ListServerAdapter(activity, list), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the tapped position, matching the adapter built from
                                // the same list.
                                LocationObject.LocationDetail locationObject = list.get(which);
                                app.setCountryShort(locationObject.getCountryShort());
                                app.setCountryLong(locationObject.getCountryLong());
                                // The change is saved through ApplicationHelper first, then the
                                // visible list item is refreshed.
                                ApplicationHelper.updateApp(activity, app);
                                activity.listAppAdapter.update(app);
                                dismiss();
                            }
                        }).show();
            }

        } catch (Exception e) {
            AppTracker.log(this, Log.getStackTraceString(e));
        }
    }

    public void createShortcut() {
        // A package uninstalled since it was saved has no label or icon to make the shortcut from.
        if (applicationInfo == null) {
            dismiss();
            return;
        }
        // Uses the launcher's install-shortcut broadcast; duplicate set to false asks the launcher
        // not to add a second shortcut with the same name.
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra("duplicate", false);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, applicationInfo.loadLabel(packageManager));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, createIcon());

        Intent targetIntent = new Intent(activity.getApplicationContext(), LoadingActivity.class);
        // The shortcut opens LoadingActivity in direct-connect mode with the same three extras
        // that connect sends to ConnectVPN.
        targetIntent.putExtra(LoadingActivity.DIRECT, LoadingActivity.DIRECT_CONNECT);
        targetIntent.putExtra("countryShort", app.getCountryShort());
        targetIntent.putExtra("countryLong", app.getCountryLong());
        targetIntent.putExtra("packageName", app.getPackageName());
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, targetIntent);
        activity.sendBroadcast(shortcut);

        Toast.makeText(activity, R.string.create_shortcut_success, Toast.LENGTH_SHORT).show();

        dismiss();
    }

    /**
     * Draws the app icon into a bitmap and overlays the country flag in its bottom-right corner,
     * scaled to half the icon width by a third of it. For a 96x96 icon the flag becomes 48x32 and
     * is drawn at (48, 64).
     */
    public Bitmap createIcon() {
        Drawable appIcon = applicationInfo.loadIcon(packageManager);
        // The icon is drawn at its own size, whatever its drawable type (a bitmap or an adaptive icon).
        Bitmap appIconBitmap = Bitmap.createBitmap(appIcon.getIntrinsicWidth(), appIcon.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        appIcon.setBounds(0, 0, appIconBitmap.getWidth(), appIconBitmap.getHeight());
        appIcon.draw(new Canvas(appIconBitmap));
        Bitmap flagBitmapTemp = BitmapFactory.decodeResource(activity.getResources(),
                ResourceUtil.getFlagFromCountryShort(activity, app.getCountryShort()));
        Bitmap flagBitmap = Bitmap.createScaledBitmap(flagBitmapTemp, appIconBitmap.getWidth() / 2,
                appIconBitmap.getWidth() / 3, true);
        // A fresh bitmap with the icon's size and config, so the flag is composited without
        // drawing onto the icon bitmap.
        Bitmap bmOverlay = Bitmap.createBitmap(appIconBitmap.getWidth(),
                appIconBitmap.getHeight(), appIconBitmap.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(appIconBitmap, 0, 0, null);
        canvas.drawBitmap(flagBitmap, appIconBitmap.getWidth() - flagBitmap.getWidth(),
                appIconBitmap.getHeight() - flagBitmap.getHeight(), null);
        return bmOverlay;
    }

    public void delete() {
        new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                .setMessage(R.string.delete_launcher)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes the stored row by id and then the adapter item, so the list
                        // matches the saved data.
                        ApplicationHelper.removeApp(activity, app.getId());
                        activity.listAppAdapter.removeItem(app);
                        dismiss();
                    }
                }).show();
    }
}
