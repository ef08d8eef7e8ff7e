/*
 * Shows a feedback form with a message box and a reply email field, and sends it to the feedback
 * link through a GET request. The dialog is built in onCreateDialog, and the send button is
 * attached to onClick only once the dialog is shown. On invalid input onClick puts a hint on
 * screen and leaves the dialog open. On valid input it builds the request, fires it without
 * waiting for the reply, shows a success toast and closes.
 */
package mobi.melvevo.hidevpn.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import de.blinkt.openvpn.core.VPNApplication;

import mobi.melvevo.hidevpn.R;
import mobi.melvevo.hidevpn.request.Links;
import mobi.melvevo.hidevpn.request.RequestHelper;
import mobi.melvevo.hidevpn.request.RequestLink;
import mobi.melvevo.hidevpn.request.RequestListener;
import mobi.melvevo.hidevpn.request.RequestStringGet;
import mobi.melvevo.hidevpn.util.StringUtils;

public class DialogFeedback extends AppCompatDialogFragment implements View.OnClickListener {
    private TextView hint;
    private EditText feedback;
    private EditText email;

    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog);

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_feedback, null);

        hint = view.findViewById(R.id.password_tut);
        feedback = view.findViewById(R.id.feedback);
        email = view.findViewById(R.id.email_recovery);

        builder.setTitle(R.string.dialog_feedback_title);
        builder.setView(view);
        builder.setPositiveButton(R.string.button_send, null);
        builder.setNegativeButton(R.string.button_cancel, null);
        final AlertDialog d = builder.create();

        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton only gives a button once the dialog has been shown, which is why this
                // runs inside onShow and not right after create().
                Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(DialogFeedback.this);
            }
        });
        return d;
    }


    @Override
    public void onClick(View v) {
        String feedbacktext = feedback.getText().toString();
        String mailaddress = email.getText().toString();

        if (!StringUtils.isValidEmailAddress(mailaddress)) {
            hint.setText(R.string.dialog_feedback_invalid_email);
            hint.setVisibility(View.VISIBLE);
        } else if (feedbacktext.equals("")) {
            hint.setText(R.string.dialog_feedback_empty_pas);
            hint.setVisibility(View.VISIBLE);
        } else {
            RequestLink request = new RequestLink(Links.getLinkFeedback());
            // The package name goes out as the source; the device details, the email and the
            // message text pass through RequestHelper.parse before they are added.
            request.put("source", getActivity().getPackageName());
            request.put("devicedetail", RequestHelper.parse(VPNApplication.getDeviceDetail()));
            request.put("email", RequestHelper.parse(mailaddress));
            request.put("sdesc", RequestHelper.parse(feedbacktext));

            // All three callbacks are empty, so the outcome of the request is never read; the
            // dialog does not wait for it.
            RequestStringGet.newRequest(request, false, "feedback", new RequestListener() {
                @Override
                public void requestStart(String requestTag) {
                }

                @Override
                public void requestSuccess(String requestTag, String response) {
                }

                @Override
                public void requestFail(String requestTag, VolleyError error) {
                }
            }).request();
            // The toast and dismiss() run right after request() returns, before any reply can come
            // back.
            Toast.makeText(getActivity(), R.string.dialog_feedback_success, Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }
}
