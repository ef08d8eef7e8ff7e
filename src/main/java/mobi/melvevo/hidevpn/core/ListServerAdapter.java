/*
 * Serves a list of server locations to a list view. The count and items come straight from the
 * ArrayList, and each item's position is used as its id. Each row shows a flag drawable, looked up
 * from the location's short country code, next to the long country name.
 */
package mobi.melvevo.hidevpn.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.melvevo.hidevpn.R;
import mobi.melvevo.hidevpn.database.LocationObject;
import mobi.melvevo.hidevpn.util.ResourceUtil;

/**
 * Rows of the server location chooser (AlertDialog.Builder.setAdapter): the country's flag and
 * its name.
 */
public class ListServerAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<LocationObject.LocationDetail> listLocations;

    /**
     * The list is kept by reference, not copied, so callers see rows in the same order as their
     * own list.
     */
    public ListServerAdapter(Context context, ArrayList<LocationObject.LocationDetail> listLocations) {
        this.context = context;
        this.listLocations = listLocations;
    }

    @Override
    public int getCount() {
        return listLocations.size();
    }

    @Override
    public LocationObject.LocationDetail getItem(int position) {
        return listLocations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Recycled rows are reused as they are, and both the flag and the name are set on every
        // call, so a reused row never keeps the previous location's values.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_server, parent, false);
        }
        LocationObject.LocationDetail location = getItem(position);
        ImageView flag = view.findViewById(R.id.item_server_flag);
        TextView name = view.findViewById(R.id.item_server_name);
        flag.setImageResource(ResourceUtil.getFlagFromCountryShort(context, location.getCountryShort()));
        name.setText(location.getCountryLong());
        return view;
    }
}
