/*
 * Lists the user's notifications in a pull-to-refresh list and reacts to taps on them. The data
 * comes from UserManager: it is shown at start, and a swipe asks loadListNotification to reload
 * it. This activity acts as the RequestListener that stops the spinner and, on success, hands the
 * fresh list to the adapter. Item taps come back through NotificationClickListener; they mark the
 * item seen and may open the payment or invite screen.
 */
package mobi.melvevo.hidevpn.notification;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.VolleyError;

import de.blinkt.openvpn.core.VPNApplication;

import mobi.melvevo.hidevpn.R;
import mobi.melvevo.hidevpn.database.notification.NotificationDetail;
import mobi.melvevo.hidevpn.payment.InviteFriendActivity;
import mobi.melvevo.hidevpn.payment.PaymentActivity;
import mobi.melvevo.hidevpn.request.RequestListener;
import mobi.melvevo.hidevpn.user.UserManager;
import mobi.melvevo.hidevpn.view.RecyclerViewEmptySupport;

public class NotificationActivity extends AppCompatActivity implements RequestListener, NotificationClickListener {

    @BindView(R.id.list_notifications)
    RecyclerViewEmptySupport listNotificationRecycleView;

    @BindView(R.id.list_empty)
    View emptyView;

    @BindView(R.id.swipe_layout)
    SwipeRefreshLayout swipeRefreshLayout;

    NotificationAdapter adapter;

    UserManager userManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userManager = VPNApplication.getInstance().getUserManager();
        setContentView(R.layout.activity_notifications);

        // Must follow setContentView, since binding looks up views in the layout that was just
        // set.
        ButterKnife.bind(this);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.drawer_notification);
        // The empty view is handed to the list so it can be shown when the adapter has no items.
        listNotificationRecycleView.setEmptyView(emptyView);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Both arguments are this activity: once as the context and once as the listener
                // for the result.
                userManager.loadListNotification(NotificationActivity.this, NotificationActivity.this);
            }
        });

        listNotificationRecycleView.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL, false));
        adapter = new NotificationAdapter(this, userManager.getListNotifications(), this);

        listNotificationRecycleView.setAdapter(adapter);


    }

    @Override
    public void requestStart(String link) {

    }

    @Override
    public void requestSuccess(String link, String response) {
        swipeRefreshLayout.setRefreshing(false);

        // The list is read again from userManager, so the response string itself is not parsed
        // here.
        adapter.setNewData(userManager.getListNotifications());
    }

    @Override
    public void requestFail(String link, VolleyError error) {
        // Only the spinner stops on failure; the list keeps its previous items.
        swipeRefreshLayout.setRefreshing(false);

    }

    @Override
    public void onEnterCode(View view, int position) {
        Intent intent = new Intent(this, PaymentActivity.class);
        NotificationDetail detail = adapter.getItemAtPosition(position);
        // The row is redrawn only when addSeenNotification returns true, so its seen state shows.
        if (userManager.addSeenNotification(detail)) {
            adapter.notifyItemChanged(position);
        }
        // The action and the extra carry the notification's code to PaymentActivity.
        intent.setAction("show_dialog_enter_code");
        intent.putExtra("tag_sale_code", detail.getCode());
        startActivity(intent);
    }

    @Override
    public void onItemNotificationClick(View view, int position) {
        NotificationDetail detail = adapter.getItemAtPosition(position);
        if (userManager.addSeenNotification(detail)) {
            adapter.notifyItemChanged(position);
        }

        // Only invite notifications open a screen; other types are just marked seen.
        if (detail.getType() == NotificationType.TYPE_INVITE) {
            Intent intent = new Intent(this, InviteFriendActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow closes this screen instead of navigating to a parent.
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
