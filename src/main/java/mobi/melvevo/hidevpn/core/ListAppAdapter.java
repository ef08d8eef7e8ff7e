/*
 * Shows saved app entries, each with the installed app's icon, label and a country flag, and draws
 * null entries as "add app" placeholder cells. The adapter keeps and changes the caller's list:
 * every add or remove goes through fixBeautyGridView, which re-pads the list with nulls and then
 * refreshes the view. The view holder forwards clicks and long clicks on a cell, with its
 * position, to the OnItemEvent listener that was set before the holders were created.
 */
package mobi.melvevo.hidevpn.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.melvevo.hidevpn.R;
import mobi.melvevo.hidevpn.database.ApplicationObject;
import mobi.melvevo.hidevpn.util.ResourceUtil;

class ListAppAdapter extends RecyclerView.Adapter<ListAppAdapter.AppViewHolder> {

    /**
     * Shared with the caller, because the constructor stores this reference and pads it with
     * nulls, so the caller's list changes too.
     */
    private ArrayList<ApplicationObject> listPackages;
    private Context context;
    private PackageManager packageManager;
    /**
     * Each holder receives this listener when it is created, so setting a new one later does not
     * reach holders that already exist.
     */
    private OnItemEvent listener;

    public OnItemEvent getListener() {
        return listener;
    }

    void setListener(OnItemEvent listener) {
        this.listener = listener;
    }

    ListAppAdapter(Context context, ArrayList<ApplicationObject> listApps) {
        this.listPackages = listApps;
        this.context = context;
        this.packageManager = context.getPackageManager();
        // Pads without notifying, since a new adapter has no observers yet.
        fixBeautyGridView(false);
    }

    // Pads the list with null placeholder slots so the grid fills whole rows of three.
    private void fixBeautyGridView(boolean updateNow) {
        // Step one tops the size up to a multiple of three. For example, 4 entries get 2 nulls to
        // make 6.
        int div3 = this.listPackages.size() % 3;
        if (div3 != 0) {
            for (int i = 0; i < 3 - div3; i++) {
                this.listPackages.add(null);
            }
        }
        // Step two counts nulls anywhere in the list. A list holding exactly 3 apps gains a row of
        // 3 nulls, so there is an "add app" cell to tap.
        int count = 0;
        for (ApplicationObject app : this.listPackages) {
            if (app == null) {
                count++;
            }
        }
        if (count == 0) {
            for (int i = 0; i < 3; i++) {
                this.listPackages.add(null);
            }
        } else if (count > 3) {
            for (int i = 0; i < 3; i++) {
                this.listPackages.remove(this.listPackages.size() - 1);
            }
        }
        if (updateNow) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null both for a placeholder slot and for a position past the end.
     */
    ApplicationObject getItem(int position) {
        return position < listPackages.size() ? this.listPackages.get(position) : null;
    }

    void addItem(ApplicationObject app) {
        // Fills the first placeholder slot so gaps are used before the tail. For example, 2 apps
        // and 1 null become 3 apps, and re-padding then adds a fresh row of 3 nulls.
        for (int i = 0; i < this.listPackages.size(); i++) {
            if (this.listPackages.get(i) == null) {
                this.listPackages.remove(i);
                this.listPackages.add(i, app);
                fixBeautyGridView(true);
                return;
            }
        }
        // Reached only when the list holds no null at all.
        this.listPackages.add(app);
        fixBeautyGridView(true);
    }

    /**
     * Removes whatever sits at that position, placeholder included, then re-pads. Removing the
     * placeholder from 2 apps and 1 null just adds it back.
     */
    public void removeItem(int position) {
        this.listPackages.remove(position);
        fixBeautyGridView(true);
    }

    public void removeItem(ApplicationObject app) {
        // Stops at the first id match; null placeholders are skipped.
        for (int i = 0; i < listPackages.size(); i++) {
            // Ids are plain ints compared by value.
            if (this.listPackages.get(i) != null && this.listPackages.get(i).getId() == app.getId()) {
                removeItem(i);
                break;
            }
        }
    }

    /**
     * Signals a change only for the first entry with the same id. The stored entry is not
     * replaced, so rebinding still reads the object held in the list, and the passed app travels
     * only as the change payload.
     */
    public void update(ApplicationObject app) {
        for (int i = 0; i < listPackages.size(); i++) {
            if (this.listPackages.get(i) != null && this.listPackages.get(i).getId() == app.getId()) {
                notifyItemChanged(i, app);
                break;
            }
        }
    }

    /**
     * Receives the holder's adapter position, which can point at a placeholder; getItem then
     * returns null for it.
     */
    interface OnItemEvent {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_launcher_by_vpn, parent, false);
        // The holder captures whatever listener is set at this moment.
        return new AppViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        ApplicationObject app = this.listPackages.get(position);
        if (app != null) {
            try {
                // A package that is no longer installed throws NameNotFoundException and gets the
                // same placeholder look as an empty slot.
                final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(app.getPackageName(), 0);
                holder.icon.setImageDrawable(applicationInfo.loadIcon(this.packageManager));
                holder.title.setText(applicationInfo.loadLabel(this.packageManager));
                // Visibility is set on every path because a recycled holder keeps whatever state
                // its previous bind left.
                holder.flagLayout.setVisibility(View.VISIBLE);
                holder.flag.setImageResource(ResourceUtil.getFlagFromCountryShort(context, app.getCountryShort()));

            } catch (PackageManager.NameNotFoundException e) {
                holder.icon.setImageResource(R.drawable.ic_app_icon_placeholder);
                holder.title.setText(R.string.add_app);
                holder.flagLayout.setVisibility(View.GONE);
                e.printStackTrace();
            }
        } else {
            holder.icon.setImageResource(R.drawable.ic_app_icon_placeholder);
            holder.title.setText(R.string.add_app);
            holder.flagLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return listPackages.size();
    }

    static class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        ImageView icon;
        TextView title;
        ImageView flag;
        View flagLayout;
        OnItemEvent listener;

        AppViewHolder(View itemView, @Nullable OnItemEvent listener) {
            super(itemView);
            this.listener = listener;
            icon = itemView.findViewById(R.id.item_app_launcher_icon);
            title = itemView.findViewById(R.id.item_app_launcher_title);
            flag = itemView.findViewById(R.id.item_app_launcher_flag);
            flagLayout = itemView.findViewById(R.id.item_app_launcher_flag_layout);

            // Both handlers sit on item_root, so taps anywhere on that view reach the listener.
            itemView.findViewById(R.id.item_root).setOnClickListener(this);
            itemView.findViewById(R.id.item_root).setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (listener != null) {
                listener.onLongClick(v, getAdapterPosition());
                // Consumes the long press only when a listener received it; otherwise it returns
                // false and the event is left unhandled.
                return true;
            }
            return false;
        }
    }

}
