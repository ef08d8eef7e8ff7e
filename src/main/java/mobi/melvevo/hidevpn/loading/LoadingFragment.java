package mobi.melvevo.hidevpn.loading;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mobi.melvevo.hidevpn.R;

/**
 * The loading screen (logo and spinner) that LoadingActivity.showLoading puts in place of the
 * tutorial while the user data is fetched. It shows the activity's own loading layout.
 */
public class LoadingFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_loading, container, false);
    }
}
