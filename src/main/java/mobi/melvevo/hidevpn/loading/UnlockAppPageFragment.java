/*
 * Renders one page of the unlock-app tutorial from an image resource id and a description string
 * id that newInstance passes through the arguments bundle. The extra detail view appears only on
 * the page whose image is unlock_app_1.
 */
package mobi.melvevo.hidevpn.loading;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.melvevo.hidevpn.R;

public class UnlockAppPageFragment extends Fragment {
    public static UnlockAppPageFragment newInstance(int resourceId, int descriptionID)
    {
        UnlockAppPageFragment f = new UnlockAppPageFragment();

        Bundle bundle = new Bundle();

        bundle.putInt("resource", resourceId);
        bundle.putInt("description", descriptionID);
        f.setArguments(bundle);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_unlock_app_tutorial, container, false);

        // The keys read here must match those written in newInstance.
        Bundle data = getArguments();

        ImageView image = view.findViewById(R.id.unlock_app_tut_image);
        int resourceId = data.getInt("resource");
        image.setImageResource(resourceId);

        View detailFunction = view.findViewById(R.id.unlock_app_description);
        // The choice is made by comparing the image id. The first page of
        // UnlockAppTutorialActivity shows the detail block and pages 2 to 5 hide it; GONE also
        // frees the space it would take.
        if (resourceId == R.drawable.unlock_app_1) {
            detailFunction.setVisibility(View.VISIBLE);
        } else {
            detailFunction.setVisibility(View.GONE);
        }

        TextView description = view.findViewById(R.id.unlock_app_tut_description);
        description.setText(data.getInt("description"));
        return view;
    }
}
