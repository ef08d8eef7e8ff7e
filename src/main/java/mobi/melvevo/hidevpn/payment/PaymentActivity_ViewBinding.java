/*
 * Binds PaymentActivity's view fields to views looked up by id under a root view, and sends clicks
 * on the enter-code view to the activity's onClick. Each lookup fails with an error naming the
 * field if the view is absent. Required lookups also fail if the view is not of the requested
 * class. unbind reverses every assignment and detaches the click listener. It may run only once
 * per binding.
 */
package mobi.melvevo.hidevpn.payment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.gms.common.SignInButton;

import mobi.melvevo.hidevpn.R;

public class PaymentActivity_ViewBinding implements Unbinder {
    /**
     * Holds the activity so unbind can clear its fields. It becomes null after unbind, which is
     * how a second unbind call is detected.
     */
    private PaymentActivity target;

    /**
     * Kept only so unbind can remove the click listener set on the enter-code view.
     */
    private View view2131689658;

    @UiThread
    public PaymentActivity_ViewBinding(PaymentActivity target) {
        // Searches from the window's decor view, so the activity's content layout must already be
        // set when this runs, or the required lookups fail.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public PaymentActivity_ViewBinding(final PaymentActivity target, View source) {
        // Every field below is assigned in this constructor, so the activity can use them right
        // after binding.
        this.target = target;

        View view;
        // findRequiredView returns a plain View; the findRequiredViewAsType calls below also cast
        // to the given class, so a layout change of widget type breaks binding here.
        target.userLayout = Utils.findRequiredView(source, R.id.payment_user_layout, "field 'userLayout'");
        target.userLoginLayout = Utils.findRequiredView(source, R.id.payment_user_layout_login, "field 'userLoginLayout'");
        target.userLogin = Utils.findRequiredViewAsType(source, R.id.payment_user_login, "field 'userLogin'", SignInButton.class);
        target.userEmail = Utils.findRequiredViewAsType(source, R.id.payment_user_email, "field 'userEmail'", TextView.class);
        target.userFreeTut = Utils.findRequiredViewAsType(source, R.id.payment_free_user_tut, "field 'userFreeTut'", TextView.class);
        target.userExpireTime = Utils.findRequiredViewAsType(source, R.id.payment_vip_left, "field 'userExpireTime'", TextView.class);
        target.paymentSetup = Utils.findRequiredView(source, R.id.payment_setup, "field 'paymentSetup'");
        target.listItemPayment = Utils.findRequiredView(source, R.id.payment_list_item, "field 'listItemPayment'");
        target.paymentSetupError = Utils.findRequiredView(source, R.id.payment_setup_error, "field 'paymentSetupError'");
        target.userDetailLayout = Utils.findRequiredView(source, R.id.payment_user_detail, "field 'userDetailLayout'");
        target.userDetailLoading = Utils.findRequiredView(source, R.id.payment_user_detail_loading, "field 'userDetailLoading'");
        target.onemonthCostTextView = Utils.findRequiredViewAsType(source, R.id.payment_item_one_month_cost, "field 'onemonthCostTextView'", TextView.class);
        target.onemonthDefaultCostTextView = Utils.findRequiredViewAsType(source, R.id.payment_item_one_month_default_cost, "field 'onemonthDefaultCostTextView'", TextView.class);
        target.onemonthCostPerMonthButton = Utils.findRequiredViewAsType(source, R.id.payment_item_one_month_cost_per_month, "field 'onemonthCostPerMonthButton'", Button.class);
        target.onemonthSubcribed = Utils.findRequiredViewAsType(source, R.id.payment_item_one_month_cost_per_month_buyed, "field 'onemonthSubcribed'", TextView.class);
        target.monthlyCostTextView = Utils.findRequiredViewAsType(source, R.id.payment_subscription_monthly_cost, "field 'monthlyCostTextView'", TextView.class);
        target.monthlyDefaultCostTextView = Utils.findRequiredViewAsType(source, R.id.payment_subscription_monthly_default_cost, "field 'monthlyDefaultCostTextView'", TextView.class);
        target.monthlyCostPerMonthButton = Utils.findRequiredViewAsType(source, R.id.payment_subscription_monthly_cost_per_month, "field 'monthlyCostPerMonthButton'", Button.class);
        target.monthlySubcribed = Utils.findRequiredViewAsType(source, R.id.payment_subscription_monthly_cost_per_month_subscribed, "field 'monthlySubcribed'", TextView.class);
        target.threemonthCostTextView = Utils.findRequiredViewAsType(source, R.id.payment_item_three_month_cost, "field 'threemonthCostTextView'", TextView.class);
        target.threemonthDefaultCostTextView = Utils.findRequiredViewAsType(source, R.id.payment_item_three_month_default_cost, "field 'threemonthDefaultCostTextView'", TextView.class);
        target.threemonthCostPerMonthButton = Utils.findRequiredViewAsType(source, R.id.payment_item_three_month_cost_per_month, "field 'threemonthCostPerMonthButton'", Button.class);
        target.threemonthSubcribed = Utils.findRequiredViewAsType(source, R.id.payment_item_three_month_cost_per_month_subscribed, "field 'threemonthSubcribed'", TextView.class);
        target.salecodeLayout = Utils.findRequiredView(source, R.id.payment_sale_code_layout, "field 'salecodeLayout'");
        target.onemonthSaleOff = Utils.findRequiredViewAsType(source, R.id.payment_item_one_month_sale_off, "field 'onemonthSaleOff'", ImageView.class);
        target.threemonthSaleOff = Utils.findRequiredViewAsType(source, R.id.payment_item_three_month_sale_off, "field 'threemonthSaleOff'", ImageView.class);
        // The description text only feeds the error message if the enter-code view is missing from
        // the layout.
        view = Utils.findRequiredView(source, R.id.payment_enter_code, "method 'onClick'");
        view2131689658 = view;
        // The debouncing listener drops rapid repeat clicks, so one burst of taps leads to a
        // single onClick call on the activity.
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
        PaymentActivity target = this.target;
        // Reading the field into a local and clearing it before the field resets makes a second
        // unbind throw instead of nulling again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clearing the fields stops the activity from holding views after unbinding; any activity
        // code that uses them after this point sees null.
        target.userLayout = null;
        target.userLoginLayout = null;
        target.userLogin = null;
        target.userEmail = null;
        target.userFreeTut = null;
        target.userExpireTime = null;
        target.paymentSetup = null;
        target.listItemPayment = null;
        target.paymentSetupError = null;
        target.userDetailLayout = null;
        target.userDetailLoading = null;
        target.onemonthCostTextView = null;
        target.onemonthDefaultCostTextView = null;
        target.onemonthCostPerMonthButton = null;
        target.onemonthSubcribed = null;
        target.monthlyCostTextView = null;
        target.monthlyDefaultCostTextView = null;
        target.monthlyCostPerMonthButton = null;
        target.monthlySubcribed = null;
        target.threemonthCostTextView = null;
        target.threemonthDefaultCostTextView = null;
        target.threemonthCostPerMonthButton = null;
        target.threemonthSubcribed = null;
        target.salecodeLayout = null;
        target.onemonthSaleOff = null;
        target.threemonthSaleOff = null;

        // Removing the listener breaks the view's reference to the activity held by the anonymous
        // listener.
        view2131689658.setOnClickListener(null);
        view2131689658 = null;
    }
}
