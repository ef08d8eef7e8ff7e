/*
 * Binds a list of NotificationDetail entries to item_notification rows for a RecyclerView. Each
 * row is filled from its entry's title, message and seen flag, and the code button is shown only
 * for a promotion entry with a non-empty code. The list is held by reference and replaced whole
 * through setNewData, which redraws every row. Clicks on a row and on its code button both go
 * through the view holder, which tells them apart by the view and passes the adapter position on,
 * so the caller can read the entry back with getItemAtPosition.
 */
package mobi.melvevo.hidevpn.notification;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import mobi.melvevo.hidevpn.R;
import mobi.melvevo.hidevpn.database.notification.NotificationDetail;
import mobi.melvevo.hidevpn.util.StringUtils;

/**
 * Rows of the notification centre: title, message and a dot while unseen. Promotion rows that
 * carry a code also show the enter-code button. Taps go to the NotificationClickListener by
 * adapter position.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

    private Context context;
    /**
     * Held by reference: later changes to the caller's list show only after a notify call, and a
     * null list makes getItemCount throw.
     */
    private List<NotificationDetail> listNotifications;
    private NotificationClickListener listener;

    public NotificationAdapter(Context context, List<NotificationDetail> listNotifications, NotificationClickListener listener) {
        this.context = context;
        this.listNotifications = listNotifications;
        this.listener = listener;
    }

    /**
     * Redraws every row, because notifyDataSetChanged gives the RecyclerView no per-item changes
     * to animate.
     */
    public void setNewData(List<NotificationDetail> listNotifications) {
        this.listNotifications = listNotifications;
        notifyDataSetChanged();
    }

    public NotificationDetail getItemAtPosition(int position) {
        return listNotifications.get(position);
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_notification, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {
        NotificationDetail detail = listNotifications.get(position);
        holder.title.setText(detail.getTitle());
        holder.message.setText(detail.getMessage());
        holder.unseen.setVisibility(detail.isSeen() ? View.GONE : View.VISIBLE);
        // Both conditions are needed: a promotion with an empty code, or any other type that has a
        // code, keeps the button hidden.
        boolean hasCode = detail.getType() == NotificationType.TYPE_PROMOTION && !StringUtils.isEmpty(detail.getCode());
        holder.code.setVisibility(hasCode ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return listNotifications.size();
    }

    class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView title;
        TextView message;
        View unseen;
        View code;

        NotificationViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_notification_title);
            message = itemView.findViewById(R.id.item_notification_message);
            unseen = itemView.findViewById(R.id.item_notification_unseen);
            code = itemView.findViewById(R.id.item_notification_code);
            itemView.setOnClickListener(this);
            code.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Compared by identity: the code button has its own listener, so its taps never reach
            // the row's handler. getAdapterPosition returns RecyclerView.NO_POSITION (-1) while
            // the rows are being rebuilt, and that value reaches the listener as it is.
            if (v == code) {
                listener.onEnterCode(v, getAdapterPosition());
            } else {
                listener.onItemNotificationClick(v, getAdapterPosition());
            }
        }
    }
}
