/*
 * Shows a bottom-sheet dialog where the user types a promotion code, optionally prefilled with a
 * code and showing an error message. Pressing apply passes the text to the hosting PaymentActivity
 * and closes the dialog. Pressing cancel only closes it.
 */
package mobi.melvevo.hidevpn.payment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import mobi.melvevo.hidevpn.R;

public class PromotionCodeDialog extends BottomSheetDialogFragment implements View.OnClickListener {
    @BindView(R.id.dialog_enter_promo_code_layout_enter_code)
    TextInputLayout enterCodeLayout;
    @BindView(R.id.dialog_enter_promo_code_edittext_enter_code)
    EditText enterCodeEditText;

    /**
     * Null code or message is stored as is; onCreateView skips null or empty values.
     */
    public static PromotionCodeDialog newInstance(@Nullable String code, @Nullable String message) {
        PromotionCodeDialog dialog = new PromotionCodeDialog();
        Bundle bundle = new Bundle();
        bundle.putString("code", code);
        bundle.putString("message", message);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_enter_promo_code, container, false);
        ButterKnife.bind(this, view);
        // getArguments() is used without a null check, so the dialog must be created through
        // newInstance.
        String code = getArguments().getString("code");
        String message = getArguments().getString("message");
        if (code != null && !code.isEmpty()) {
            enterCodeEditText.setText(code);
        }
        if (message != null && !message.isEmpty()) {
            enterCodeLayout.setError(message);
        }
        // Asks for the keyboard as soon as the view is created, so the user can type the code at
        // once.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(enterCodeEditText, InputMethodManager.SHOW_IMPLICIT);
        return view;
    }

    /**
     * One handler serves both buttons; the switch on the view id picks the action.
     */
    @OnClick({R.id.dialog_enter_promo_code_button_apply, R.id.dialog_enter_promo_code_button_cancel})
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The cast means this dialog works only when hosted by PaymentActivity. The entered
            // text is passed as is, together with the flag true.
            case R.id.dialog_enter_promo_code_button_apply:
                ((PaymentActivity) getActivity()).applyCode(enterCodeEditText.getText().toString(), true);
                dismiss();
                break;
            case R.id.dialog_enter_promo_code_button_cancel:
                dismiss();
                break;
        }
    }
}
