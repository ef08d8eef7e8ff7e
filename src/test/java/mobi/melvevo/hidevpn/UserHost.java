package mobi.melvevo.hidevpn;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;


import de.blinkt.openvpn.core.VPNApplication;
import mobi.melvevo.hidevpn.core.MainActivity;
import mobi.melvevo.hidevpn.payment.PaymentActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The user's ways through the app for the launcher, sign-in, VIP, invite and rewarded video
 * tests: the main screen as a later start reaches it, the sign-in screen's answer, friends' devices, the promotion code dialog.
 */
public final class UserHost {

    private UserHost() {
    }

    /** The main screen as the app reaches it: a later start through the loading screen. */
    public static MainActivity main() throws Exception {
        return MainHost.start();
    }

    /** Clicks the button and launches the screen it starts. */
    public static <T extends Activity> T open(Activity from, int button, Class<T> screen) throws Exception {
        from.findViewById(button).performClick();
        T opened = AppHost.follow(screen);
        AppHost.idle();
        return opened;
    }

    /** Clicks the sign-in button and answers the sign-in screen with the result. */
    public static void signIn(Activity activity, int button, int resultCode, Intent result) {
        activity.findViewById(button).performClick();
        AppHost.idle();
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), resultCode, result);
    }

    /** The sign-in screen's result for the Google account with this id. */
    public static Intent account(String id) {
        return new Intent()
                .putExtra(GoogleSignInAccount.EXTRA_ID, id)
                .putExtra(GoogleSignInAccount.EXTRA_ID_TOKEN, "google-" + id)
                .putExtra(GoogleSignInAccount.EXTRA_EMAIL, id + "@example.com")
                .putExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME, "User " + id);
    }

    /** This device's ANDROID_ID. */
    public static String device() {
        return Settings.Secure.getString(VPNApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Goes back to a device used before. */
    public static void use(String device) {
        Settings.Secure.putString(VPNApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, device);
    }

    /** A friend's invite code: the app starts on the friend's device; the test goes on on a new one. */
    public static String friendCode() throws Exception {
        main();
        String code = VPNApplication.getInstance().getUserManager().getUserDetail().getScode();
        AppHost.newDevice();
        return code;
    }

    /** The payment screen's promotion code dialog, once it is on screen. */
    public static View codeDialog(final PaymentActivity payment) throws Exception {
        AppHost.waitFor("the code dialog", new AppHost.Condition() {
            @Override
            public boolean met() {
                Fragment dialog = payment.getSupportFragmentManager().findFragmentByTag("enter_code");
                return dialog != null && dialog.isResumed();
            }
        });
        return payment.getSupportFragmentManager().findFragmentByTag("enter_code").getView();
    }

    public static EditText codeText(View codeDialog) {
        return codeDialog.findViewById(R.id.dialog_enter_promo_code_edittext_enter_code);
    }

    /** Types the code in the code dialog on screen and applies it; waits for a sale when it gives one. */
    public static void applyCode(final PaymentActivity payment, String code, boolean sale) throws Exception {
        View dialog = codeDialog(payment);
        codeText(dialog).setText(code);
        dialog.findViewById(R.id.dialog_enter_promo_code_button_apply).performClick();
        AppHost.idle();
        if (sale) {
            AppHost.waitFor("the sale", new AppHost.Condition() {
                @Override
                public boolean met() {
                    return payment.findViewById(R.id.payment_sale_code_layout).getVisibility() == View.VISIBLE;
                }
            });
        }
    }
}
