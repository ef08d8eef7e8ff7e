/*
 * Backs the invited-friends list. setData swaps in the list from the referrer request, and each
 * row shows a 1-based index, the friend's device name with an optional email, and the invite time.
 * The list field is non-null only after the first setData, which must run before the adapter is
 * attached because getItemCount reads it directly.
 */
package mobi.melvevo.hidevpn.payment;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mobi.melvevo.hidevpn.R;
import mobi.melvevo.hidevpn.database.referer.RefererDetail;

public class ListInviteFriendAdapter extends RecyclerView.Adapter<ListInviteFriendAdapter.FriendViewHodler> {

    private List<RefererDetail> listData;

    public void setData( @Nullable List<RefererDetail> data) {

        // isInflated is true only when a list was set before. The first call skips
        // notifyDataSetChanged, and every later call triggers a full refresh.
        boolean isInflated = false;
        if (listData != null) {
            isInflated = true;
        }

        if (data == null) {
            listData = new ArrayList<>();
        } else {
            // The caller's list is held by reference, not copied.
            listData = data;
        }

        if (isInflated) {
            notifyDataSetChanged();
        }
    }

    @Override
    public FriendViewHodler onCreateViewHolder( ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_friend_invited, parent, false);
        return new FriendViewHodler(view);
    }

    @Override
    public void onBindViewHolder( FriendViewHodler holder, int position) {
        final RefererDetail data = listData.get(position);

        // Position 0 is shown as 1 and position 4 as 5, through the index format string.
        holder.index.setText(holder.index.getContext().getString(R.string.referer_item_detail_index, position + 1));

        String detail;
        // With an email, the device name and the address are joined by a format string; with a
        // null or empty email, only the device name is shown.
        if (data.getEmail() != null && !data.getEmail().isEmpty()) {
            detail = holder.detail.getContext().getString(R.string.referer_item_detail_device_email, data.getDevicename(), data.getEmail());
        } else {
            detail = data.getDevicename();
        }
        holder.detail.setText(detail);

        // A new formatter is built on each bind from a pattern resource, in the default locale;
        // the invite time goes to Date as milliseconds since the epoch.
        SimpleDateFormat dateFormat = new SimpleDateFormat(holder.time.getContext().getString(R.string.referer_item_time), Locale.getDefault());
        holder.time.setText(dateFormat.format(new Date(data.getInviteTime())));
    }

    @Override
    public int getItemCount() {
        return listData.size();
    }

    static class FriendViewHodler extends RecyclerView.ViewHolder {
        @BindView(R.id.item_friend_invited_detail)
        TextView detail;
        @BindView(R.id.item_friend_invited_time)
        TextView time;
        @BindView(R.id.item_friend_invited_index)
        TextView index;

        FriendViewHodler(final View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
