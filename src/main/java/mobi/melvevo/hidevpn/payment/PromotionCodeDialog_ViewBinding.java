/*
 * ButterKnife binding for PromotionCodeDialog: fills the code field and its layout from the
 * dialog's view and sends the apply and cancel clicks to onClick; unbind clears them again.
 */
package mobi.melvevo.hidevpn.payment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import mobi.melvevo.hidevpn.R;

public class PromotionCodeDialog_ViewBinding implements Unbinder {
    private PromotionCodeDialog target;

    /**
     * The clicked buttons, kept so unbind() can detach their listeners.
     */
    private View viewApply;
    private View viewCancel;

    /**
     * The caller supplies the root view to search. Construction throws if the dialog layout lacks
     * any of the four ids or if a field's view has another type.
     */
    @UiThread
    public PromotionCodeDialog_ViewBinding(final PromotionCodeDialog target, View source) {
        this.target = target;

        View view;
        target.enterCodeLayout = Utils.findRequiredViewAsType(source, R.id.dialog_enter_promo_code_layout_enter_code, "field 'enterCodeLayout'", TextInputLayout.class);
        target.enterCodeEditText = Utils.findRequiredViewAsType(source, R.id.dialog_enter_promo_code_edittext_enter_code, "field 'enterCodeEditText'", EditText.class);
        view = Utils.findRequiredView(source, R.id.dialog_enter_promo_code_button_apply, "method 'onClick'");
        viewApply = view;
        // Both buttons call the same target.onClick, which must tell them apart by the view's id.
        // The debouncing wrapper ignores a second tap until its posted re-enable has run.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.dialog_enter_promo_code_button_cancel, "method 'onClick'");
        viewCancel = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        PromotionCodeDialog target = this.target;
        // A second unbind throws here, because the first call already cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.enterCodeLayout = null;
        target.enterCodeEditText = null;

        // Removing the listeners drops their captured reference to the dialog, so the buttons no
        // longer keep it reachable.
        viewApply.setOnClickListener(null);
        viewApply = null;
        viewCancel.setOnClickListener(null);
        viewCancel = null;
    }
}
