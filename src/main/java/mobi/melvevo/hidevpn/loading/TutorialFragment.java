/*
 * Shows the onboarding tutorial: a swipeable pager of seven fixed pages with a dot indicator, plus
 * two buttons that hand control back to the hosting LoadingActivity. onCreateView inflates the
 * layout, wires both buttons to onClick and attaches SlideFragmentAdapter, which builds one
 * TutorialPageFragment per position from three parallel resource arrays. The free-user button
 * shows the loading state and goes straight to onStartUser. The login button is tracked, shows the
 * loading state and then starts Google sign-in.
 */
package mobi.melvevo.hidevpn.loading;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.relex.circleindicator.CircleIndicator;

import mobi.melvevo.hidevpn.R;
import mobi.melvevo.hidevpn.core.AppTracker;

public class TutorialFragment extends Fragment implements View.OnClickListener {

    ViewPager viewPager;
    View freeuser, loginButton;
    CircleIndicator indicator;
    LoadingActivity activity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast requires the host to be LoadingActivity; any other host throws
        // ClassCastException here, and onClick relies on this field being set.
        activity = (LoadingActivity) getActivity();
        View view = inflater.inflate(R.layout.layout_turotial, container, false);
        freeuser = view.findViewById(R.id.tutorial_button_freeuser);
        loginButton = view.findViewById(R.id.tutorial_button_login);
        freeuser.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        viewPager = view.findViewById(R.id.tutorial_viewpager);
        // Uses the child fragment manager because the page fragments live inside this fragment
        // rather than directly in the activity.
        viewPager.setAdapter(new SlideFragmentAdapter(getChildFragmentManager()));
        indicator = view.findViewById(R.id.tutorial_pager_indicator);
        // Set after the adapter so the indicator sees the seven pages when it is bound.
        indicator.setViewPager(viewPager);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Views other than the two buttons match no case and do nothing.
        switch (v.getId()) {
            case R.id.tutorial_button_freeuser:
                activity.showLoading();
                activity.onStartUser();
                break;
            case R.id.tutorial_button_login:
                AppTracker.trackerButton(activity, "LoginTutorial");
                activity.showLoading();
                activity.signInGoogle();
                break;
        }
    }

    public class SlideFragmentAdapter extends FragmentPagerAdapter {

        /**
         * Must equal the length of ICON, TITLE and DESCRIPTION, because getItem indexes all three
         * with positions 0 to 6.
         */
        private static final int TOTAL_PAGE = 7;

        private final int[] ICON = new int[]{
                R.drawable.tutorial_icon_free,
                R.drawable.tutorial_icon_entertainment,
                R.drawable.tutorial_icon_privacy,
                R.drawable.tutorial_icon_restricted_site,
                R.drawable.tutorial_icon_incornitor,
                R.drawable.tutorial_icon_retricted_site_work,
                R.drawable.tutorial_icon_multi_device
        };

        private final int[] TITLE = new int[]{
                R.string.tutorial_1_title_free,
                R.string.tutorial_2_title_entertainment,
                R.string.tutorial_3_title_anonymity,
                R.string.tutorial_4_title_restricted,
                R.string.tutorial_5_title_incornitor,
                R.string.tutorial_6_title_restricted,
                R.string.tutorial_7_title_multi_device
        };

        private final int[] DESCRIPTION = new int[]{
                R.string.tutorial_1_description_free,
                R.string.tutorial_2_description_entertainment,
                R.string.tutorial_3_description_anonymity,
                R.string.tutorial_4_description_restricted,
                R.string.tutorial_5_description_incornitor,
                R.string.tutorial_6_description_restricted,
                R.string.tutorial_7_description_multi_device
        };

        public SlideFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position n picks the n-th entry of each array. For example, position 2 pairs the
            // privacy icon with the third title and the third description.
            return TutorialPageFragment.newInstance(ICON[position], TITLE[position], DESCRIPTION[position]);
        }

        @Override
        public int getCount() {
            return TOTAL_PAGE;
        }
    }
}
