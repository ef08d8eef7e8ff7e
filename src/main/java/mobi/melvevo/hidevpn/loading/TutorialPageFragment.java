/*
 * Renders one tutorial page with an icon, a title and a description, all given as resource ids.
 * newInstance stores the ids in the fragment's arguments bundle, and onCreateView reads them back
 * under the same keys.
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

public class TutorialPageFragment extends Fragment {

    public static TutorialPageFragment newInstance(int iconID , int titleID, int descriptionID)
    {
        TutorialPageFragment f = new TutorialPageFragment();

        Bundle bundle = new Bundle();

        bundle.putInt("icon", iconID);
        bundle.putInt("title_id", titleID);
        bundle.putInt("desc_id",descriptionID);
        // The framework keeps the arguments and restores them when the fragment is recreated, so
        // the page survives rotation without extra state.
        f.setArguments(bundle);

        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_page_tutorial, container, false);
        // Only newInstance sets these; a fragment built another way has no arguments.
        Bundle data = getArguments();
        ImageView imageView = view.findViewById(R.id.tutorial_page_icon);
        imageView.setImageResource(data.getInt("icon"));
        TextView title = view.findViewById(R.id.tutorial_page_title);
        title.setText(data.getInt("title_id"));
        TextView description = view.findViewById(R.id.tutorial_page_description);
        description.setText(data.getInt("desc_id"));
        return view;
    }
}
