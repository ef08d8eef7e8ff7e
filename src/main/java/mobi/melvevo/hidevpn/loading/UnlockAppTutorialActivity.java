/*
 * Hosts the unlock-app tutorial: a full-screen pager of five UnlockAppPageFragment pages with a
 * dot indicator. onCreate sets the layout, attaches SlideFragmentAdapter through the activity's
 * support fragment manager and then binds the indicator to the pager.
 */
package mobi.melvevo.hidevpn.loading;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import me.relex.circleindicator.CircleIndicator;

import mobi.melvevo.hidevpn.R;

public class UnlockAppTutorialActivity extends AppCompatActivity {

    ViewPager viewPager;
    CircleIndicator indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock_app_tutorial);

        viewPager = findViewById(R.id.tutorial_viewpager);
        viewPager.setAdapter(new SlideFragmentAdapter(getSupportFragmentManager()));
        indicator = findViewById(R.id.tutorial_pager_indicator);
        indicator.setViewPager(viewPager);
    }

    public class SlideFragmentAdapter extends FragmentPagerAdapter {

        /**
         * Must match the length of RESOURCE_ID and DESCRIPTION_ID, since getItem indexes both
         * arrays by position.
         */
        private static final int TOTAL_PAGE = 5;

        /**
         * Order matters: the first entry, unlock_app_1, is the page on which UnlockAppPageFragment
         * shows its extra detail view.
         */
        private final int[] RESOURCE_ID = new int[]{
                R.drawable.unlock_app_1,
                R.drawable.unlock_app_2,
                R.drawable.unlock_app_3,
                R.drawable.unlock_app_4,
                R.drawable.unlock_app_5
        };

        private final int[] DESCRIPTION_ID = new int[]{
                R.string.tutorial_unlock_app_1,
                R.string.tutorial_unlock_app_2,
                R.string.tutorial_unlock_app_3,
                R.string.tutorial_unlock_app_4,
                R.string.tutorial_unlock_app_5
        };

        public SlideFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Called only for positions not yet created. For example, position 0 yields
            // unlock_app_1 paired with tutorial_unlock_app_1.
            return UnlockAppPageFragment.newInstance(RESOURCE_ID[position], DESCRIPTION_ID[position]);
        }

        @Override
        public int getCount() {
            return TOTAL_PAGE;
        }
    }
}
