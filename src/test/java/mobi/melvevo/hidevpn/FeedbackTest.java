/*
 * Robolectric tests of the feedback dialog that the main screen's drawer opens. setUp starts a new
 * device and the main screen, taps the drawer's improve entry and keeps the dialog that appears.
 * send fills the feedback and email fields, presses the positive button and idles the looper so
 * posted work runs. One test checks that the feedback reaches the fake server. The other checks
 * that bad input shows a hint and leaves the dialog open.
 */
package mobi.melvevo.hidevpn;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import de.blinkt.openvpn.core.VPNApplication;
import mobi.melvevo.hidevpn.core.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Feedback from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    private AlertDialog dialog;

    @Before
    public void setUp() throws Exception {
        AppHost.newDevice();
        final MainActivity main = MainHost.start();
        dialog = AppHost.nextDialog(new Runnable() {
            @Override
            public void run() {
                main.findViewById(R.id.drawer_improve).performClick();
            }
        });
    }

    private void send(String feedback, String email) {
        ((EditText) dialog.findViewById(R.id.feedback)).setText(feedback);
        ((EditText) dialog.findViewById(R.id.email_recovery)).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    @Test
    public void feedbackReachesTheServerAndTheDialogClosesWithAToast() throws Exception {
        // The count is taken before sending, so the entry this test adds is the one at index
        // before, even if the server already holds feedback.
        final int before = AppHost.server().getFeedback().size();
        // The ampersand, equals and percent signs in the text and the plus in the address check
        // that both values arrive unchanged, since the asserts below compare them exactly.
        send("Fast & stable = 100% good", "john+vpn@example.com");
        assertFalse(dialog.isShowing());
        assertEquals(dialog.getContext().getString(R.string.dialog_feedback_success), ShadowToast.getTextOfLatestToast());
        // The dialog closes and the toast shows before the upload is sure to be done, so the test
        // polls until the server's list grows past before.
        AppHost.waitFor("the feedback", new AppHost.Condition() {
            @Override
            public boolean met() {
                return AppHost.server().getFeedback().size() > before;
            }
        });
        Map<String, String> sent = AppHost.server().getFeedback().get(before);
        assertEquals(VPNApplication.getUUID(), sent.get("uuid"));
        assertEquals("Fast & stable = 100% good", sent.get("sdesc"));
        assertEquals("john+vpn@example.com", sent.get("email"));
    }

    @Test
    public void invalidEmailOrEmptyTextShowsTheHintAndKeepsTheDialog() {
        // "user@" has no domain part, so it must be rejected as an invalid email.
        send("Fine", "user@");
        assertHint(R.string.dialog_feedback_invalid_email);
        // The address is valid here, so only the empty feedback text can cause this hint.
        send("", "user@example.com");
        assertHint(R.string.dialog_feedback_empty_pas);
        // A null latest toast means neither failed attempt toasted anything, including the success
        // message.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Checks that the dialog's hint view is visible with the given string and that the dialog is
     * still open.
     */
    private void assertHint(int text) {
        TextView hint = dialog.findViewById(R.id.password_tut);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(dialog.getContext().getString(text), hint.getText().toString());
        assertTrue(dialog.isShowing());
    }
}
